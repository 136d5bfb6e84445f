/*
 * Shows the user's upload tasks and lets them act on each one while uploads run.
 * UploadPresenterImpl loads the list and hands it back through showUploadList. Taps are dispatched
 * by each task's state code, and long presses ask for confirmation before removing a row; both
 * then call the presenter. A local broadcast receiver keeps rows current by matching uniqueId: it
 * updates state and progress, drops finished tasks and marks failed ones with state 5. The uploads
 * list is shared by the adapter, the click handlers and the receiver, and the handlers notify the
 * adapter of the rows they change.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.adapter.UploadListAdapter;
import com.dortarex.mixin.app.cloud.presenter.UploadPresenterImpl;
import com.dortarex.mixin.app.cloud.view.UpListView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class UpLoadFileActivity extends BaseActivity implements View.OnClickListener, UpListView, OnItemClickListener {
    private RecyclerView recyclerView;
    private TextView toolbarButton3;
    private ImageView emptyImage;
    private UploadPresenterImpl presenter;
    private UploadListAdapter adapter;
    /**
     * Backing list handed to the adapter; it is edited in place and never replaced, so the adapter
     * keeps seeing the same list.
     */
    private List<UploadInfo> uploads = new ArrayList<>();
    private ProgressBroadcastReceiver progressReceiver = null;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UpLoadFileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_load_file);
        // Order matters: refresh binds the views, hideEmpty needs recyclerView, loadUploads needs
        // the presenter, and setListeners needs the adapter and the button.
        refresh();
        hideEmpty();
        loadUploads();
        setListeners();
        listenProgress();
    }

    private void refresh() {
        setupToolbarWithListener(getString(R.string.cloud_menu_upload), this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarButton3 = (TextView) findViewById(R.id.btn_toolbar);
        toolbarButton3.setText(R.string.cloud_upload_right_btn);
        // The right button gets its label but stays hidden, and onClick does nothing.
        toolbarButton3.setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        emptyImage = (ImageView) findViewById(R.id.download_default_bg);
    }

    private void hideEmpty() {
        presenter = new UploadPresenterImpl(this);
        adapter = new UploadListAdapter(this, R.layout.item_cloud_upload, uploads);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));//添加分隔线
        // With no item animator, the frequent notifyItemChanged calls from progress broadcasts
        // redraw rows without the default change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    private void loadUploads() {
        presenter.loadUploadList();
    }

    private void setListeners() {
        toolbarButton3.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
    }

    private void listenProgress() {
        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // upload_start is registered, but onReceive has no branch for it, so it changes nothing.
        filter.addAction("upload_start");
        filter.addAction("upload_progress");
        filter.addAction("upload_finish");
        filter.addAction("upload_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void showUploadList(List<UploadInfo> result) {
        uploads.clear();
        uploads.addAll(result);

        // An empty result skips the adapter notification; the list is hidden behind the
        // placeholder image instead.
        if (uploads.size() > 0) {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        UploadInfo info = uploads.get(position);
        // State 3 goes to startUpload and states 0, 1 and 2 go to the presenter's updateUpload.
        // State 5, which the receiver also sets on failure, asks before re-uploading. Any other
        // state is ignored.
        if (info.getState() == 3) {
            startUpload(info);
        } else if (info.getState() == 2 ||
                info.getState() == 1 ||
                info.getState() == 0) {
            toggleUpload(info);
        } else if (info.getState() == 5) {
            reUpload(info);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, final int position) {
        final UploadInfo info = uploads.get(position);
        showConfirmCancelDialog(this, "", getString(R.string.cloud_delete_upload), new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                // removeUpload looks the task up again rather than trusting position, since
                // broadcasts may shift the list while the dialog is open.
                removeUpload(info, position);
            }
        }, null);
        return true;
    }

    private void startUpload(UploadInfo info) {
        presenter.removeUpload(info);
    }

    private void removeUpload(UploadInfo info, int position) {
        if (info != null) {
            position = uploads.indexOf(info);
            if (position >= 0) {
                // Rows after the removed one are rebound so their positions stay right: with 5
                // rows and index 1 removed, rows 1 to 3 are marked changed.
                adapter.notifyItemRemoved(position);
                uploads.remove(position);
                adapter.notifyItemRangeChanged(position, uploads.size() - position);
            }
            // The placeholder check and the presenter call run even when the task is no longer in
            // the list.
            updateEmptyView();
            presenter.retryUpload(info);
        }
    }

    private void reUpload(final UploadInfo info) {
        showConfirmCancelDialog(this, "", getString(R.string.cloud_re_upload), new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                presenter.removeUpload(info);
            }
        }, null);
    }

    private void toggleUpload(UploadInfo info) {
        presenter.updateUpload(info);
    }

    private void updateEmptyView() {
        if (uploads.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        // The receiver is unregistered only if listenProgress created it; the presenter is
        // detached after super.onDestroy.
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void removeByUniqueId(String uniqueId) {
        // Every row is scanned and the last match is kept, so with duplicate uniqueIds only one
        // row is removed; with no match the list is unchanged.
        int size = uploads.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            String taskUniqueId = uploads.get(i).getUniqueId();
            if (uniqueId.equals(taskUniqueId)) {
                index = i;
            }
        }

        if (index >= 0) {
            adapter.notifyItemRemoved(index);
            uploads.remove(index);
            adapter.notifyItemRangeChanged(index, uploads.size() - index);
            updateEmptyView();
        }
    }

    private void updateProgress(String uniqueId, int state, int progress) {
        int size = uploads.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            String taskUniqueId = uploads.get(i).getUniqueId();
            if (uniqueId.equals(taskUniqueId)) {
                // Each row with this uniqueId gets the new state and the progress value, stored
                // through setErrorCount, but only the last match is redrawn.
                uploads.get(i).setState(state);
                uploads.get(i).setErrorCount(progress);
                index = i;
            }
        }

        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    private class ProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions are checked independently; missing state and progress extras default to
            // 0.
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
                // A failed upload is marked state 5 with progress 0, which onItemClick treats as a
                // re-upload.
                updateProgress(uniqueId, 5, 0);
            }
        }
    }
}
