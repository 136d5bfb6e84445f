/*
 * Shows the upload tasks for one group and lets the user pause, resume, retry or delete them
 * through GroupFileUpPresenterImpl. onCreate builds the RecyclerView and an adapter over
 * uploadList, then reads groupId and creates the presenter. It then asks the presenter to load,
 * wires the click listener and, if UploadService is running, a presenter listener, and finally
 * registers a local broadcast receiver. The presenter fills the list through showUploadList, while
 * upload_progress, upload_finish and upload_failed broadcasts update or remove rows by uniqueId.
 * uploadList is the one list given to the adapter, and it is only changed in place, with the
 * adapter notified at the same index.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.GroupFileUpAdapter;
import com.dortarex.mixin.app.message.presenter.GroupFileUpPresenterImpl;
import com.dortarex.mixin.app.message.view.GroupFileUpView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 群文件上传列表
 *
 */

public class GroupFileUpListActivity extends BaseActivity implements GroupFileUpView, OnItemClickListener {

    private RecyclerView recyclerView;
    private ImageView emptyView;
    private long groupId;
    /**
     * Created once and passed to the adapter; it is never reassigned, only cleared, refilled and
     * trimmed.
     */
    private List<UploadInfo> uploadList = new ArrayList<>();
    private GroupFileUpAdapter adapter;
    private GroupFileUpPresenterImpl presenter;

    /**
     * Kept so that onDestroy can unregister it; it stays null if registration was never reached.
     */
    private ProgressBroadcastReceiver progressReceiver = null;

    public static void start(Activity activity, long groupId) {
        Intent intent = new Intent(activity, GroupFileUpListActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_file_up_list);
        // hideEmpty must run first because it creates the adapter that refresh and showUploadList
        // use, and initData must come before loadUploads so that groupId and the presenter are
        // set.
        hideEmpty();// 第一步
        initData();
        loadUploads();
        refresh();
        registerProgressReceiver();
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

        UploadInfo info = uploadList.get(position);
        // State 3 resumes, states 0, 1 and 2 pause, and state 5 (the state that upload_failed
        // sets) asks whether to retry; any other state ignores the click.
        if (info.getState() == 3) {// 暂停的可以点击继续
            startUpload(info);
        } else if (info.getState() == 2 ||
                info.getState() == 1 ||
                info.getState() == 0) {// 等待和上传的点击后可以暂停
            pauseUpload(info);
        } else if (info.getState() == 5) {
            reUpload(info);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, final int position) {

        final UploadInfo info = uploadList.get(position);
        // The passed position is only a hint, because removeUpload looks the task up again in case
        // the list changed while the dialog was open.
        showConfirmCancelDialog(this, "", getString(R.string.cloud_delete_upload), new IDialogCallBack() {
            @Override
            public void onResult(Object object) {
                removeUpload(info, position);
            }
        }, null);
        return false;
    }

    @Override
    public void showUploadList(List<UploadInfo> list) {

        uploadList.clear();
        uploadList.addAll(list);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void refresh() {

        adapter.setOnItemClickListener(this);
        if (UploadService.isRunning()) {
            // The presenter listener is attached only when the service is already running.
            UploadService.getInstance().setListener(appContext.getUserId(), 2, presenter.new UploadFileListener());
        }
    }

    private void hideEmpty() {
        setupToolbar(getString(R.string.cloud_menu_upload));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (ImageView) findViewById(R.id.download_default_bg);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        adapter = new GroupFileUpAdapter(this, uploadList);
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        // 获得传递过来的数据
        Intent intent = getIntent();
        // Without the extra, groupId stays 0 and is still passed to loadUploads.
        if (intent.hasExtra("groupId")) {
            groupId = intent.getLongExtra("groupId", 0);
        }
        presenter = new GroupFileUpPresenterImpl(this);
    }

    /**
     * 加载上传数据
     */
    private void loadUploads() {
        presenter.loadUploads(groupId);
    }

    /**
     * 注册接收器
     */
    private void registerProgressReceiver() {

        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("upload_start");
        intentFilter.addAction("upload_progress");
        intentFilter.addAction("upload_finish");
        intentFilter.addAction("upload_failed");
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);
    }


    /**
     * 开始上传
     */
    private void startUpload(UploadInfo info) {
        presenter.addUpload(info);
    }

    /**
     * 暂停上传
     */
    private void pauseUpload(UploadInfo info) {
        presenter.pauseUpload(info);
    }

    /**
     * 删除上传任务
     */
    private void removeUpload(UploadInfo info, int position) {
        // The passed position is replaced by a fresh lookup. If the task is no longer listed, no
        // row is touched, but the presenter still removes the task.
        position = uploadList.indexOf(info);
        if (position >= 0) {
            adapter.notifyItemRemoved(position);
            uploadList.remove(position);
            adapter.notifyItemRangeChanged(position, uploadList.size() - position);
        }
        presenter.removeUpload(info);
    }

    /**
     * 上传失败的任务重新上传
     */
    private void reUpload(final UploadInfo info) {

        showConfirmCancelDialog(this, "", getString(R.string.cloud_re_upload), new IDialogCallBack() {
            @Override
            public void onResult(Object object) {
                presenter.addUpload(info);
            }
        }, null);
    }

    /**
     * 根据uniqueId删除任务
     */
    private void removeByUniqueId(String uniqueId) {

        int position = -1;
        int size = uploadList.size();
        for (int i = 0; i < size; i++) {
            UploadInfo info = uploadList.get(i);
            // The first match wins, and uniqueId must be non-null because equals is called on it.
            if (uniqueId.equals(info.getUniqueId())) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            adapter.notifyItemRemoved(position);
            uploadList.remove(position);
            adapter.notifyItemRangeChanged(position, uploadList.size() - position);
            updateEmptyView();
        }
    }

    /**
     * 状态和进度更新
     */
    private void updateProgress(String uniqueId, int state, int progress) {
        int position = -1;
        int size = uploadList.size();
        for (int i = 0; i < size; i++) {
            UploadInfo info = uploadList.get(i);
            if (uniqueId.equals(info.getUniqueId())) {
                position = i;
                info.setState(state);
                info.setErrorCount(progress);
                break;
            }
        }

        if (position >= 0) {
            // Passing 2 as a payload lets the adapter refresh part of the row, whereas updateState
            // asks for a full rebind.
            adapter.notifyItemChanged(position, 2);
        }
    }

    /**
     * 状态和进度更新
     */
    private void updateState(String uniqueId, int state, int progress) {
        int position = -1;
        int size = uploadList.size();
        for (int i = 0; i < size; i++) {
            UploadInfo info = uploadList.get(i);
            if (uniqueId.equals(info.getUniqueId())) {
                position = i;
                info.setState(state);
                info.setErrorCount(progress);
                break;
            }
        }

        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * 广播接收器,监听文件上传的动作
     */
    private class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "upload_progress".equals(intent.getAction())) {
                int state = intent.getIntExtra("state", 0);
                String uniqueId = intent.getStringExtra("uniqueId");
                int progress = intent.getIntExtra("progress", 0);
                updateProgress(uniqueId, state, progress);
            }
            if (intent != null && "upload_finish".equals(intent.getAction())) {
                String uniqueId = intent.getStringExtra("uniqueId");
                removeByUniqueId(uniqueId);
            }
            if (intent != null && "upload_failed".equals(intent.getAction())) {
                String uniqueId = intent.getStringExtra("uniqueId");
                // A failure sets state 5 with progress 0, which onItemClick turns into the retry
                // dialog.
                updateState(uniqueId, 5, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters the receiver and detaches the presenter before super.onDestroy, so later
        // upload broadcasts are no longer delivered here.
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        }
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * 更新空视图
     */
    private void updateEmptyView() {
        if (uploadList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
