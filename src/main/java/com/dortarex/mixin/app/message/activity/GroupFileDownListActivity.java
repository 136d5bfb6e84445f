/*
 * Lists the download tasks held by the shared DownloadManager, filtered by the kind of data
 * attached to each task, and lets the user pause, resume, restart or delete them. onCreate binds
 * the views, reads the filter and the manager, builds the list and adapter, and then attaches the
 * long-click handler. That order matters because setListeners uses the adapter that showDownloads
 * creates. Each bound row gets a MyDownloadListener that redraws the row through bindItemState on
 * progress and error. On finish, the listener records the result for group or cloud files, drops
 * the row and removes the task. downloadList is handed to the adapter, and each removal edits it
 * in place and notifies the adapter at the same index.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.cloud.CloudToSafe;
import com.dortarex.mixin.dbhelper.friend.FriendCircleFileDb;
import com.dortarex.mixin.dbhelper.friend.GroupToSafe;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 落地文件列表页面
 *
 */

public class GroupFileDownListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ImageView emptyView;
    /**
     * Filter read from the launching intent; it stays 0, meaning all tasks, when the extra is
     * absent.
     */
    private int downType;
    private DownloadManager downloadManager;
    /**
     * Set in showDownloads. For downType 0 it is the same list object that getAllTask returned;
     * for 1 and 2 it is a new filtered list.
     */
    private List<DownloadInfo> downloadList;
    private GroupFileDownAdapter adapter;
    /**
     * Used from the thread pool in removeDownload and from the listener callbacks to update group
     * file records.
     */
    private FriendCircleFileDb fileDb;

    /**
     * downType selects which tasks are listed: 0 shows every task, 1 only those whose getData() is a
     * FriendCircleFile, 2 only those whose getData() is a CloudBaseInfo.
     */
    public static void start(Activity activity, int downType) {
        Intent intent = new Intent(activity, GroupFileDownListActivity.class);
        intent.putExtra("downType", downType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_file_down_list);

        // refresh must run first so recyclerView and emptyView exist before showDownloads uses
        // them, and setListeners must run last because the adapter is only created inside
        // loadData.
        refresh();
        hideEmpty();
        loadData();
        setListeners();
    }

    private void refresh() {
        setupToolbar(getString(R.string.cloud_menu_download));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (ImageView) findViewById(R.id.download_default_bg);
    }

    private void hideEmpty() {
        Intent intent = getIntent();
        // Without the extra, downType keeps its default of 0 and every task is listed.
        if (intent.hasExtra("downType")){
            downType = intent.getIntExtra("downType",0);
        }
        fileDb = new FriendCircleFileDb(appContext);
        // Every list operation here reads and removes tasks through this one manager instance.
        downloadManager = DownloadService.getDownloadManager();
    }

    private void loadData() {
        loadDownloads(downType);
    }

    private void setListeners() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, final int position) {

                // The task is taken when the dialog opens and its current position is looked up
                // again on confirmation, since the list may change in between.
                final DownloadInfo info = downloadList.get(position);
                showConfirmCancelDialog(GroupFileDownListActivity.this, "", getString(R.string.cloud_delete_download), new IDialogCallBack() {
                    @Override
                    public void onResult(Object object) {

                        int index = downloadList.indexOf(info);
                        if (index >= 0) {
                            removeDownload(info, index);
                        }

                    }
                }, null);
                return false;
            }
        });
    }

    /**
     * 删除下载记录
     */
    private void removeDownload(final DownloadInfo info,int position) {
        // The row is notified and removed at the same index, and the later cancel and removal use
        // the captured info rather than the list.
        adapter.notifyItemRemoved(position);
        downloadList.remove(position);
        adapter.notifyItemChanged(position,downloadList.size()-position);
        // Cancels any OkGo request tagged with the task URL, then drops the task from the manager
        // by its key.
        OkGo.getInstance().cancelTag(info.getUrl());
        downloadManager.removeTask(info.getTaskKey());

        // The follow-up bookkeeping goes by the task's data, so type 0 lists get it too.
        if (info.getData() instanceof FriendCircleFile){

            // For group files, the database write and broadcast run on the pool; status NOT with
            // progress 0 marks the file as not downloaded.
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    FriendCircleFile file = (FriendCircleFile) info.getData();
                    fileDb.updateDownload(appContext.getUserId(), file.getGroupId(),
                            EnumType.FileControlStatus.NOT.code, file.getFileId(), info.getTargetPath(), 0);
                    UIHelper.notifyGroupFileChanged(appContext);
                }
            });
        }else if (info.getData() instanceof CloudBaseInfo){
            // Cloud files only get a deleted-file notification by file id, with no database change
            // here.
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    CloudBaseInfo cloudInfo = (CloudBaseInfo) info.getData();
                    UIHelper.notifyCloudFileDeleted(appContext, cloudInfo.getFileId());

                }
            });
        }
        // Runs on the calling thread right after the list edit, without waiting for the pool work.
        updateEmptyView();
    }

    /**
     * 加载下载列表
     */
    public void loadDownloads(int downType) {
        // Filtering keeps the manager's task order.
        List<DownloadInfo> allList = downloadManager.getAllTask();
        List<DownloadInfo> downList = new ArrayList<>();
        int size = allList.size();
        // Any downType other than 0, 1 or 2 leaves downList empty, so for example 3 shows only the
        // empty image.
        if (downType == 0) {
            downList = allList;
        } else if (downType == 1) {
            for (int i = 0; i < size; i++) {
                DownloadInfo info = allList.get(i);
                if (info.getData() instanceof FriendCircleFile) {
                    downList.add(info);
                }
            }
        } else if (downType == 2) {
            for (int i = 0; i < size; i++) {
                DownloadInfo info = allList.get(i);
                if (info.getData() instanceof CloudBaseInfo) {
                    downList.add(info);
                }
            }
        }
        showDownloads(downList);
    }

    /**
     * 显示下载的文件列表
     */
    public void showDownloads(List<DownloadInfo> downList) {

        // Replacing the field means that removals and onFinish look up positions in the same list
        // this adapter is given.
        downloadList = downList;
        adapter = new GroupFileDownAdapter(this, R.layout.item_down_list, downloadList, downType);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setAdapter(adapter);

        // 空界面判断
        updateEmptyView();
    }

    /**
     * Binds one task per row with a file-type icon, name, size and state, and attaches a fresh
     * listener that keeps the holder as its tag.
     */
    private class GroupFileDownAdapter extends CommonAdapter<DownloadInfo> {

        private int downType;

        public GroupFileDownAdapter(Context context, int layoutId, List<DownloadInfo> datas, int downType) {
            super(context, layoutId, datas);
            this.downType = downType;
        }

        @Override
        protected void convert(ViewHolder holder, DownloadInfo info, int position) {

            // The icon is chosen from the type of the file name; for cloud rows it is later
            // replaced by loadIcon, using the thumb and a fallback icon.
            int fileType = ImageTypeIcon.getFileType(info.getFileName());
            int icon = ImageTypeIcon.getIconRes(fileType);

            ImageView iv_icon = (ImageView) holder.getView(R.id.iv_down_item_icon);
            ImageLoader.getInstance().loadResource(context2, iv_icon, icon);
            holder.setText2(R.id.tv_down_item_filename, info.getFileName());
            // This size comes from the task itself; for types 1 and 2 it is replaced below with
            // the size stored on the getData() object.
            holder.setText2(R.id.tv_down_item_size, Formatter.formatFileSize(context2, info.getTotalLength()));

            holder.setDownloadInfo(info);// 贴在item上
            // setDownloadInfo ties the task to the holder so that listener callbacks can find the
            // task the row currently shows.
            bindItemState(GroupFileDownListActivity.this, (ViewHolder) holder, info, downloadManager);

            // These casts rely on the filter in loadDownloads: with downType 1 every row's data is
            // a FriendCircleFile, and with 2 every row's data is a CloudBaseInfo.
            if (GroupFileDownListActivity.this.downType == 1) {
                FriendCircleFile baseFile = (FriendCircleFile) info.getData();
                holder.setText2(R.id.tv_down_item_size, Formatter.formatFileSize(context2, baseFile.getTotalSize()));

            } else if (GroupFileDownListActivity.this.downType == 2) {
                CloudBaseInfo baseInfo = (CloudBaseInfo) info.getData();
                holder.setText2(R.id.tv_down_item_size, Formatter.formatFileSize(context2, (long) baseInfo.getFileSize()));
                String thumb = baseInfo.getThumb();
                int iconRes = baseInfo.getIconRes();
                ImageLoader.getInstance().loadIcon(context2, iv_icon, thumb, iconRes);
            }

            // A new listener replaces the task's listener on every bind, and the holder tag tells
            // the callbacks which row to redraw.
            MyDownloadListener listener = new MyDownloadListener(GroupFileDownListActivity.this);
            listener.setUserTag(holder);
            info.setListener(listener);
        }

    }

    /**
     * Reacts to one task's events; the weak reference lets callbacks skip the UI work once the
     * activity has been collected.
     */
    private class MyDownloadListener extends DownloadListener {

        private WeakReference<GroupFileDownListActivity> activityRef;

        public MyDownloadListener(GroupFileDownListActivity activity) {
            this.activityRef = new WeakReference<GroupFileDownListActivity>(activity);
        }

        @Override
        public void onProgress(DownloadInfo info) {
            // 更新进度
            if (getUserTag() == null) {
                return;
            }
            GroupFileDownListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Redraws from holder.getDownloadInfo(), which is the task now bound to that holder;
            // after recycling, this can be another task than the one reporting.
            ViewHolder holder = (ViewHolder) getUserTag();
            bindItemState(GroupFileDownListActivity.this, holder, holder.getDownloadInfo(), downloadManager);

        }

        @Override
        public void onFinish(final DownloadInfo info) {

            // 下载完成
            if (info.getData() instanceof FriendCircleFile) {

                // For a group file, status OVER, progress 100 and the target path are stored, the
                // file is copied into the safe through GroupToSafe, and a change is broadcast.
                FriendCircleFile file = (FriendCircleFile) info.getData();
                fileDb.updateDownload(appContext.getUserId(), file.getGroupId(),
                        EnumType.FileControlStatus.OVER.code, file.getFileId(), info.getTargetPath(), 100);
                GroupToSafe.getInstance(appContext).saveToSafe(file,info.getTargetPath());
                UIHelper.notifyGroupFileChanged(appContext);

            } else if (info.getData() instanceof CloudBaseInfo) {
                // For a cloud file, countFiles is called with the file id and path before the copy
                // into the safe and the change notification.
                CloudBaseInfo baseInfo = (CloudBaseInfo) info.getData();
                CloudService.getInstance(appContext).countFiles(baseInfo.getFileId(), info.getTargetPath());
                // 把下载的文件复制到保险箱
                CloudToSafe.getInstance(appContext).copyToSafe(baseInfo, info.getTargetPath());
                UIHelper.notifyCloudFileChanged(appContext);
            }

            // The bookkeeping above runs even when no row is bound. Only the list edit needs a
            // holder tag and a live activity, and the task is removed from the manager at the end
            // either way.
            if (getUserTag() == null) {
                return;
            }
            GroupFileDownListActivity activity = activityRef.get();
            if (activity != null) {

                // The loop has no break, so if the same getTaskKey() value appears more than once, the last
                // match is the one removed.
                int position = -1;
                // Rows are matched by task key, not by object identity.
                int length = GroupFileDownListActivity.this.downloadList.size();
                for (int i = 0; i < length; i++) {
                    DownloadInfo item = GroupFileDownListActivity.this.downloadList.get(i);
                    if (item.getTaskKey().equals(info.getTaskKey())) {
                        position = i;
                    }
                }
                if (position >= 0) {
                    adapter.notifyItemRemoved(position);
                    GroupFileDownListActivity.this.downloadList.remove(position);
                    GroupFileDownListActivity.this.adapter.notifyItemRangeChanged(position, GroupFileDownListActivity.this.downloadList.size() - position);
                }
                // Called even when no matching row was found, so the empty state stays in step
                // with the list.
                updateEmptyView();
            }

            // 删除这个任务
            GroupFileDownListActivity.this.downloadManager.removeTask(info.getTaskKey());

        }

        @Override
        public void onError(DownloadInfo info, String errorMsg, Exception e) {

            // 下载失败
            if (info.getData() instanceof FriendCircleFile) {

                // Only group files get a FAILED status stored; a cloud failure changes nothing
                // outside the row.
                FriendCircleFile file = (FriendCircleFile) info.getData();
                fileDb.updateStatus(appContext.getUserId(), file.getGroupId(),
                        EnumType.FileControlStatus.FAILED.code, file.getFileId());
            }

            if (getUserTag() == null) {
                return;
            }
            GroupFileDownListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The redraw shows the ERROR state text, and tapping it then restarts the task.
            ViewHolder holder = (ViewHolder) getUserTag();
            bindItemState(GroupFileDownListActivity.this, holder, holder.getDownloadInfo(), downloadManager);
        }

    }


    /**
     * 根据下载状态更新界面
     */
    public void bindItemState(Context context, ViewHolder holder, final DownloadInfo info, final DownloadManager downloadManager) {

        // Speed text and progress bar are reset first so that a recycled row keeps nothing from
        // its earlier state; only PAUSE and DOWNLOADING show the bar again.
        holder.setText2(R.id.tv_down_item_speed, "");
        holder.setVisible(R.id.pb_down_item_progress, false);
        if (info.getState() == DownloadManager.NONE) {
            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.waiting));

        } else if (info.getState() == DownloadManager.PAUSE) {
            holder.setText2(R.id.tv_down_item_speed, context.getString(R.string.pausing));
            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.keepon));
            // getProgress is scaled by 100 and truncated, so 0.376 shows 37 on the bar.
            int progress = (int) (info.getProgress() * 100);
            holder.setVisible(R.id.pb_down_item_progress, true);
            holder.setProgress2(R.id.pb_down_item_progress, progress);

        } else if (info.getState() == DownloadManager.ERROR) {
            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.download_failed));

        } else if (info.getState() == DownloadManager.WAITING) {
            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.waiting));

        } else if (info.getState() == DownloadManager.FINISH) {

            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.download_succ));

        } else if (info.getState() == DownloadManager.DOWNLOADING) {
            holder.setText2(R.id.tv_down_item_state, context.getString(R.string.downloading));

            int progress = (int) (info.getProgress() * 100);
            holder.setVisible(R.id.pb_down_item_progress, true);
            holder.setProgress2(R.id.pb_down_item_progress, progress);

            // The network speed is formatted as a file size with "/s" appended.
            holder.setText2(R.id.tv_down_item_speed, Formatter.formatFileSize(context, info.getNetworkSpeed()) + "/s");
        }

        // The state text acts as the control. NONE, WAITING and DOWNLOADING pause the task, PAUSE
        // re-adds it with its URL, request and current listener, ERROR restarts it by key, and
        // FINISH does nothing. The state is read at click time, not at bind time.
        holder.setOnClickListener2(R.id.tv_down_item_state, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (info.getState() == DownloadManager.NONE) {
                    downloadManager.pauseTask(info.getTaskKey());

                } else if (info.getState() == DownloadManager.PAUSE) {
                    downloadManager.addTask(info.getUrl(), info.getRequest(), info.getListener());

                } else if (info.getState() == DownloadManager.ERROR) {
                    downloadManager.restartTask(info.getTaskKey());

                } else if (info.getState() == DownloadManager.WAITING) {
                    downloadManager.pauseTask(info.getTaskKey());

                } else if (info.getState() == DownloadManager.FINISH) {

                } else if (info.getState() == DownloadManager.DOWNLOADING) {
                    downloadManager.pauseTask(info.getTaskKey());

                }
            }
        });
    }

    /**
     * 更新空视图
     */
    private void updateEmptyView() {
        // Called after every list change so that the empty image replaces the list once the last
        // row goes.
        if (downloadList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
