/*
 * Shows a group's shared files in a pull-to-refresh list and feeds user actions and upload and
 * download progress back into that list. GroupFilesPresenterImpl loads, deletes, downloads and
 * opens files, and reports back through the GroupFileView methods here, which refill or patch the
 * files list and notify the adapter. Counts of pending uploads and downloads are kept in fields,
 * and invalidateOptionsMenu makes onCreateOptionsMenu read them to show or hide the toolbar
 * actions. Two receivers, one registered on the context and one through LocalBroadcastManager, are
 * set up in onCreate and removed in onDestroy; they reload files and recount tasks when transfers
 * start or finish.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.GroupFileAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.app.message.presenter.GroupFilesPresenterImpl;
import com.dortarex.mixin.app.message.view.GroupFileView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.widget.DividerItemDecoration;
import com.dortarex.mixin.widget.ListPicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群文件
 */
public class GroupFileActivity extends BaseActivity implements GroupFileAdapter.GroupItemListener, GroupFileView {

    private RecyclerView recyclerView;
    private TextView     emptyView;
    private SwipeRefreshLayout refreshLayout;

    private long                  groupId;
    private String                fileName;
    private boolean               isManager;
    /**
     * Filled from the "errorMsg" extra. start puts an empty string there, so loadData shows
     * nothing, while startWithError passes the text that loadData displays.
     */
    String                        errorMessage;
    private GroupFileAdapter      adapter;
    /**
     * The same list instance is handed to the adapter in initData, so showFiles and the
     * item-patching methods change it in place and never assign a new list.
     */
    private List<FriendCircleFile> files = new ArrayList<>();

    private ListPicker                 listPicker;
    private GroupFilesPresenterImpl    presenter;
    private DownloadManager            downloadManager;

    /**
     * Both counts only decide whether the upload and download toolbar actions are visible; each is
     * reset to zero before it is recomputed.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;

    /**
     * Stays null until registerRefreshReceiver builds it, and onDestroy checks for null before
     * unregistering.
     */
    private BroadcastReceiver      refreshReceiver   = null;
    private ProgressBroadcastReceiver progressReceiver  = null;

    /**
     * Puts an empty "errorMsg" so the opened screen shows no message; use startWithError to make
     * loadData show one.
     */
    public static void start(Activity activity, long groupId, boolean isManager) {
        Intent intent = new Intent(activity, GroupFileActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("isManager", isManager);
        intent.putExtra("errorMsg", "");
        activity.startActivity(intent);
    }

    public static void startWithError(Activity activity, long groupId, boolean isManager, String errorMsg) {
        Intent intent = new Intent(activity, GroupFileActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("isManager", isManager);
        intent.putExtra("errorMsg", errorMsg);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_file);

        // Order matters: initData needs the views found by initViews, loadData needs the presenter
        // created in initData, and setListeners needs the adapter.
        initViews();
        initData();
        loadData();
        setListeners();

        // Receivers are registered last, after the presenter exists, because their callbacks call
        // into it.
        registerRefreshReceiver();
        registerUploadReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, each listed file whose URL gives a non-null entry from the download
        // manager has a fresh presenter.MyDownLoadListener attached. The listener is built from
        // the FriendCircleFile stored as that entry's tag, not from the list item, and only when
        // getState() is not 4. showFiles runs the same pass, so keep the two loops in step.
        for (int i = 0; i < files.size(); i++) {
            FriendCircleFile item = files.get(i);
            DownloadInfo    info = downloadManager.getDownloadInfo(item.getUrl());
            if (info != null) {
                Serializable downloadUserTag = info.getData();
                if (downloadUserTag instanceof FriendCircleFile && info.getState() != 4) {
                    FriendCircleFile downloadInfo = (FriendCircleFile) downloadUserTag;
                    info.setListener(presenter.new MyDownLoadListener(downloadInfo));
                }
            }
        }
        // Recomputes the upload count and then the download count, so the toolbar actions match
        // tasks that changed while the screen was paused.
        hideEmpty();
        refreshDownloadCount();
    }

    private void initViews() {
        setupToolbar(getString(R.string.group_file_title));
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.tv_group_file_null);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner shows from the start and is cleared only when showFiles delivers a list.
        refreshLayout.setRefreshing(true);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent.hasExtra("groupId")) {
            // groupId stays 0 when the extra is absent, and that 0 is passed on to every presenter
            // call.
            groupId = intent.getLongExtra("groupId", 0);
        }
        if (intent.hasExtra("fileName")) {
            fileName = intent.getStringExtra("fileName");
        }
        if (intent.hasExtra("isManager")) {
            isManager = intent.getBooleanExtra("isManager", false);
        }
        if (intent.hasExtra("errorMsg")) {
            errorMessage = intent.getStringExtra("errorMsg");
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        adapter = new GroupFileAdapter(this, files);
        recyclerView.setAdapter(adapter);

        // The presenter receives this activity as its view, so its results come back through
        // showFiles, showFile, removeFile and the other view methods.
        presenter = new GroupFilesPresenterImpl(this);
        downloadManager = DownloadService.getDownloadManager();
    }

    private void loadData() {
        // Both a load and a refresh are requested for the group; whatever each delivers arrives
        // through showFiles, which replaces the whole list.
        presenter.loadFiles(groupId);
        presenter.refreshFiles(groupId);

        if (!TextUtils.isEmpty(errorMessage)) {
            // Only the exact single-file oversize text, built from
            // UserConfig.maxCloudFileSizeBytes, opens a dialog. Any other non-empty text goes to
            // showMessage, and the method returns early.
            if (!errorMessage.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
                showMessage(errorMessage);
                return;
            }
            showDialog(this, "", errorMessage, (IDialogCallBack) null);
        }
    }

    private void setListeners() {

        adapter.setItemListener(this);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, final int position) {

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, final int position) {
                // The picker holds a single entry, so index 0 is the only pick that can arrive and
                // it means delete.
                ArrayList<String> menuItems = new ArrayList<>();
                menuItems.add(getString(R.string.message_delete));
                listPicker = new ListPicker(GroupFileActivity.this, menuItems, new ListPicker.OnPicker() {
                    @Override
                    public void onPick(int index) {
                        listPicker.dismiss();
                        switch (index) {
                            case 0: {
                                // The position comes from the long click, and the item at that
                                // position is read only when the user picks.
                                FriendCircleFile selectedFileItem = files.get(position);
                                deleteFile(position, selectedFileItem);
                                break;
                            }
                        }
                    }
                });
                listPicker.show(view);
                return true;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only asks for a refresh; the spinner stops once showFiles runs.
                presenter.refreshFiles(groupId);
            }
        });
    }

    private void registerUploadReceiver() {
        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("upload_start");
        intentFilter.addAction("upload_progress");
        intentFilter.addAction("upload_finish");
        intentFilter.addAction("upload_failed");
        // Registered through LocalBroadcastManager, so these actions reach
        // ProgressBroadcastReceiver only when sent through the same local manager, and onDestroy
        // must unregister it there too.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);
    }

    private void deleteFile(int position, final FriendCircleFile selectedFileItem) {
        // The presenter is asked to delete when the item's getCreateTime() equals the current user
        // id or the user is a manager; anyone else only sees an explanatory dialog.
        if (selectedFileItem.getCreateTime() == appContext.getUserId() || isManager) {
            presenter.deleteFile(position, groupId, selectedFileItem.getFileId());
        } else {
            showDialog(this, getString(R.string.dialog_title), getString(R.string.group_file_delete_tips), (IDialogCallBack) null);
        }
    }

    @Override
    public void showFiles(List<FriendCircleFile> files) {
        // The empty label and the list swap visibility based on the incoming list, checked before
        // the stored list is refilled.
        if (files.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // Clearing and refilling keeps the adapter's list instance, so one notifyDataSetChanged is
        // enough.
        this.files.clear();
        this.files.addAll(files);

        for (int i = 0; i < this.files.size(); i++) {
            FriendCircleFile item = this.files.get(i);
            DownloadInfo    info = downloadManager.getDownloadInfo(item.getUrl());
            if (info != null) {
                Serializable downloadUserTag = info.getData();
                if (downloadUserTag instanceof FriendCircleFile && info.getState() != 4) {
                    FriendCircleFile downloadInfo = (FriendCircleFile) downloadUserTag;
                    info.setListener(presenter.new MyDownLoadListener(downloadInfo));
                }
            }
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void showProgress() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void showFile(FriendCircleFile file) {
        replaceFileItem(file);
    }

    @Override
    public void removeFile(FriendCircleFile file) {
        replaceFileItem(file);

        refreshDownloadCount();
    }

    @Override
    public void renameFile(FriendCircleFile file) {
        replaceFileItem(file);
    }

    @Override
    public void downloadFile(FriendCircleFile file) {
        replaceFileItem(file);
    }

    @Override
    public void showFileCount(int position) {
        // The adapter is told about the removal before the item leaves the list. With 5 items and
        // position 1, 4 remain, and positions 1 to 3 are rebound so their stored positions shift
        // down.
        adapter.notifyItemRemoved(position);
        files.remove(position);
        adapter.notifyItemRangeChanged(position, (files.size() - position));

        // Only the empty label is shown here; the RecyclerView is left visible.
        if (files.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps in the updated item wherever its file id matches and refreshes that single row.
     * Nothing happens when no item matches.
     */
    private void replaceFileItem(FriendCircleFile file) {
        int index = -1;
        int size = files.size();
        for (int i = 0; i < size; i++) {
            // The loop runs over every item, so with duplicate ids all matches are replaced but
            // only the last index is notified: with matches at 2 and 5, only row 5 is redrawn.
            if (file.getFileId() == files.get(i).getFileId()) {
                files.set(i, file);
                index = i;
            }
        }
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Despite the name, this sets no visibility. It recomputes uploadCount and asks for the menu
     * to be rebuilt.
     */
    public void hideEmpty() {
        uploadCount = 0;
        // When UploadService is not running the count stays 0, which hides the upload action.
        if (UploadService.isRunning()) {
            uploadCount = UploadService.getInstance().getUploadCount(appContext.getUserId(), 3, groupId);
            if (uploadCount == 0) {
                // Falls back to the group-wide upload count when the user-scoped query with 3 and
                // the group id returns 0.
                uploadCount = UploadService.getInstance().getGroupUploadCount(groupId);
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Only entries tagged with a FriendCircleFile and whose getState() is not 4 are counted. The download
     * action shows only when this is above zero.
     */
    public void refreshDownloadCount() {
        downloadCount = 0;
        if (downloadManager.getAllTask().size() > 0) {
            for (DownloadInfo item : downloadManager.getAllTask()) {
                    if (item.getData() instanceof FriendCircleFile && item.getState() != 4)
                        downloadCount++;
            }
        }
        // Forces onCreateOptionsMenu to run again so the download action follows the new count.
        invalidateOptionsMenu();
    }

    @Override
    public void onDownloadClick(ViewHolder viewHolder, final FriendCircleFile file, int position) {
        // The cellular-data warning appears only when appContext.isLockEnabled() is false and the
        // device is on a mobile network; the download starts only if the user confirms, and
        // otherwise it starts at once.
        if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(this)) {
            final Activity activityInstance = this;
            IDialogCallBack dialogCallBack = new IDialogCallBack() {
                @Override
                public void onResult(Object result) {
                    presenter.downloadFile(file);
                }
            };
            showConfirmCancelDialog(activityInstance, null, getString(R.string.dialog_content_allow_cellular_data), dialogCallBack, null);
        } else {
            presenter.downloadFile(file);
        }
    }

    @Override
    public void onViewClick(ViewHolder viewHolder, FriendCircleFile file, int position) {
        // The activity is passed in so the presenter can open the decrypted file from this screen.
        presenter.openDecryptedFile(this, file);
    }

    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // A finished group upload triggers a refresh and an upload recount, while a
                    // finished download triggers a load and a download recount.
                    if ((UIConfig.groupUploadCompleteAction.equals(intent.getAction()))) {
                        presenter.refreshFiles(groupId);
                        hideEmpty();
                    } else if (UIConfig.groupDownloadCompleteAction.equals(intent.getAction())) {
                        presenter.loadFiles(groupId);
                        refreshDownloadCount();
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConfig.groupUploadCompleteAction);
        intentFilter.addAction(UIConfig.groupDownloadCompleteAction);
        // Priority affects only ordered broadcasts of these actions, where receivers with higher
        // values get them first.
        intentFilter.setPriority(800);
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_file, menu);
        // The menu is inflated again on each invalidateOptionsMenu, so visibility always reflects
        // the latest stored counts.
        menu.findItem(R.id.action_upload).setVisible(uploadCount > 0);
        menu.findItem(R.id.action_download).setVisible(downloadCount > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_download) {
            // Opens the download list with the fixed argument 1; the group id is passed only to
            // the upload list.
            GroupFileDownListActivity.start(this, 1);
        }  else if (id == R.id.action_upload) {
            GroupFileUpListActivity.start(this, groupId);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        // Both receivers are unregistered before presenter.detachView, since both can call into the
        // presenter.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        }

        presenter.detachView();
        super.onDestroy();
    }

    /**
     * Inner class, so it can call the activity's hideEmpty and loadData directly; it acts only on
     * the start and finish actions.
     */
    private class ProgressBroadcastReceiver extends BroadcastReceiver {

        public ProgressBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "upload_start".equals(intent.getAction())) {
                // A new upload changes the pending count, so the upload action may need to appear.
                hideEmpty();
            }
            if (intent != null && "upload_finish".equals(intent.getAction())) {
                // loadData asks the presenter to load and refresh the group's files again, so the
                // finished upload shows up in the list.
                loadData();
                hideEmpty();
            }
        }
    }
}
