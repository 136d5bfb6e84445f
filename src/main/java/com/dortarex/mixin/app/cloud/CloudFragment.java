/*
 * Shows one cloud-drive folder as a swipe-to-refresh list and sends file operations to a
 * CloudPresenterImpl, which answers through the CloudView methods to fill the list, switch between
 * list and empty views, update progress and post messages. A normal tap opens a subfolder in a new
 * CloudActivity or opens a file. A long press or a check enters a multi-select mode, and the
 * bottom action icons are then enabled from the current selection. The fragment owns cloudInfos,
 * folderId and editMode, and every list update refills cloudInfos in place. Results from the
 * picker, search and move screens arrive in onActivityResult by request code. Receivers registered
 * in onCreate and removed in onDestroy reload the list and the task icons after upload and
 * download events.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.adapter.CloudAdapter;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.presenter.CloudPresenterImpl;
import com.dortarex.mixin.app.cloud.utils.CloudFileUtil;
import com.dortarex.mixin.app.cloud.utils.OnCloudAdapterCallBack;
import com.dortarex.mixin.app.cloud.utils.OnCloudItemCheckListener;
import com.dortarex.mixin.app.cloud.view.CloudView;
import com.dortarex.mixin.app.cloud.widget.CloudProgressBar;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.message.activity.GroupFileDownListActivity;
import com.dortarex.mixin.app.message.activity.LocalFileExplorerActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseLazyFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.EnumType.CloudFolderFile;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.IDialogBtnClickListener;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.widget.DividerItemDecoration;
import com.dortarex.mixin.widget.MenuPopupWindowCloud;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter reports back through OnCloudAdapterCallBack, OnCloudItemCheckListener and
 * OnItemClickListener, the presenter reports back through CloudView, and View.OnClickListener
 * handles the fragment's own icons and header.
 */
public class CloudFragment extends BaseLazyFragment implements View.OnClickListener, OnCloudAdapterCallBack,
        OnCloudItemCheckListener, CloudView, OnItemClickListener {
    private RecyclerView recyclerView;

    private CloudAdapter adapter;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private LinearLayout listLayout;
    private SwipeRefreshLayout refreshLayout;

    private MenuPopupWindowCloud popupMenu;
    /**
     * This one list instance is handed to the adapter in initData and is never reassigned, only
     * cleared and refilled, so adapter positions and indexes into this list stay in step.
     */
    private List<CloudBaseInfo> cloudInfos = new ArrayList<>();
    /**
     * Used as the parent for rename, create and upload calls, and compared with the target of a
     * move so that moving into the same folder is refused.
     */
    private long folderId = 0;

    private TextView headerText;
    private RelativeLayout privateCloudLayout;
    /**
     * True while multi-select is active; only setEditMode3 changes it, and the presenter-facing
     * setEditMode never touches it.
     */
    private boolean editMode;
    private LinearLayout choiceOptionLayout;
    private ImageView choiceDownload;
    private ImageView choiceMove;
    private ImageView choiceRename;
    private ImageView choiceShare;
    private ImageView choiceDelete;
    private ImageView uploadTaskIcon;
    private ImageView downloadTaskIcon;
    private LinearLayout linkLabelLayout;
    private CloudProgressBar sizeProgressBar;

    private AlertDialog dialog;
    private CloudPresenterImpl presenter;
    /**
     * Makes loadFolderInfo run only on the first loadData, and keeps onUserInvisible from clearing
     * the cache before any load has happened.
     */
    private boolean firstLoad = true;

    /**
     * Registered on the host activity for upload-complete, download-complete and download-delete
     * actions; progressReceiver listens only to in-process local broadcasts.
     */
    private BroadcastReceiver receiver = null;
    private ProgressBroadcastReceiver progressReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CloudActivity passes the folder to show; without it the root (0) is shown.
        if (getArguments() != null) folderId = getArguments().getLong("folderId", 0);
        // The presenter holds this fragment as its view until onDestroy calls detachView.
        presenter = new CloudPresenterImpl(this);
        // Registered in onCreate rather than with the view, so the receivers stay active until
        // onDestroy even if the view is rebuilt.
        registerReceiver();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.cloud_list);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_cloud_not_data_show);
        headerText = (TextView) view.findViewById(R.id.tv_cloud_header);
        privateCloudLayout = (RelativeLayout) view.findViewById(R.id.ll_cloud_private_cloud);
        emptyImage = (ImageView) view.findViewById(R.id.cloud_no_data_iv);
        listLayout = (LinearLayout) view.findViewById(R.id.ll_cloud_list);
        choiceOptionLayout = (LinearLayout) view.findViewById(R.id.ll_cloud_choice_option);
        // The choice bar only appears when setEditMode3(true) enters multi-select.
        choiceOptionLayout.setVisibility(View.GONE);
        sizeProgressBar = (CloudProgressBar) view.findViewById(R.id.pb_cloud_size);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        linkLabelLayout = (LinearLayout) view.findViewById(R.id.cloud_link_label);

        uploadTaskIcon = (ImageView) view.findViewById(R.id.iv_cloud_upload_task);
        // INVISIBLE rather than GONE keeps the space of the task icons; refreshUploadTask and
        // refreshDownloadTask show them later.
        uploadTaskIcon.setVisibility(View.INVISIBLE);
        downloadTaskIcon = (ImageView) view.findViewById(R.id.iv_cloud_download_task);
        downloadTaskIcon.setVisibility(View.INVISIBLE);

        choiceDownload = (ImageView) view.findViewById(R.id.tv_cloud_choice_download);
        choiceMove = (ImageView) view.findViewById(R.id.tv_cloud_choice_move);
        choiceRename = (ImageView) view.findViewById(R.id.tv_cloud_choice_rename);
        choiceShare = (ImageView) view.findViewById(R.id.tv_cloud_choice_share);
        choiceDelete = (ImageView) view.findViewById(R.id.tv_cloud_choice_delete);

        // All five actions start disabled, and onItemsLoaded enables them once something is
        // selected.
        choiceDownload.setEnabled(false);
        choiceMove.setEnabled(false);
        choiceRename.setEnabled(false);
        choiceShare.setEnabled(false);
        choiceDelete.setEnabled(false);

        linkLabelLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // The adapter is given cloudInfos itself, so later refills show up after
        // notifyDataSetChanged.
        adapter = new CloudAdapter(getActivity(), R.layout.item_cloud_list1, cloudInfos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // With no item animator, notifyDataSetChanged and progress updates redraw rows without
        // animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        bindListeners();

        // The spinner stays on until the presenter calls setEditMode(false).
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes the current list back through the presenter on each resume, and rechecks both
        // task icons because transfers may have started or ended while another screen was in
        // front.
        presenter.showFileList(cloudInfos);

        refreshDownloadTask();
        refreshUploadTask();
    }

    @Override
    protected void loadData() {
        // Folder info is fetched only on the first load, but files and task icons are refreshed on
        // every loadData.
        if (firstLoad) {
            loadFolderInfo();
            firstLoad = false;
        }
        loadFiles();
        refreshDownloadTask();
        refreshUploadTask();
    }

    private void loadFolderInfo() {
        presenter.searchFiles(Long.toString(folderId));
    }

    private void loadFiles() {
        // reload is called before loadFolder, and loadFolder asks for both folders and files of
        // the current folder.
        presenter.reload();
        presenter.loadFolder(folderId, CloudFolderFile.FolderAndFile.code);
    }

    private void bindListeners() {
        choiceDownload.setOnClickListener(this);
        choiceMove.setOnClickListener(this);
        choiceRename.setOnClickListener(this);
        choiceShare.setOnClickListener(this);
        choiceDelete.setOnClickListener(this);
        headerText.setOnClickListener(this);
        emptyImage.setOnClickListener(this);
        uploadTaskIcon.setOnClickListener(this);
        downloadTaskIcon.setOnClickListener(this);

        // These three hooks let the adapter report selection changes (onItemsLoaded), checkbox
        // taps (onItemChecked) and clicks and long presses.
        adapter.setCallBack(this);
        adapter.setItemCheckListener(this);
        adapter.setOnItemClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull calls presenter.refresh first and then does the same reload as loadFiles.
                presenter.refresh();
                loadFiles();
            }
        });

        refreshLayout.setRefreshing(true);
    }

    private void registerUploadReceiver() {
        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload_start");
        filter.addAction("upload_progress");
        filter.addAction("upload_finish");
        filter.addAction("upload_failed");
        // LocalBroadcastManager only delivers broadcasts sent inside this app process, through its
        // own instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void setEditMode(boolean editMode) {
        refreshLayout.setRefreshing(editMode);
    }

    @Override
    public void showFileList(List<CloudBaseInfo> fileList) {
        // Clears and refills in place instead of assigning a new list, so the adapter keeps the
        // same backing list.
        cloudInfos.clear();
        cloudInfos.addAll(fileList);
        adapter.notifyDataSetChanged();

        emptyLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void showEmptyLayout() {
        listLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSelectedFiles(List<CloudBaseInfo> cloudInfos) {
        this.cloudInfos.clear();
        this.cloudInfos.addAll(cloudInfos);
        adapter.notifyDataSetChanged();

        listLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideEmpty() {
        listLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRefreshing() {
    }

    @Override
    public void showProgress(long value, long progress) {
        sizeProgressBar.updateProgress(value, progress);
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        // The position indexes cloudInfos directly, which works because the adapter shows this
        // same list.
        CloudBaseInfo cloudInfo = cloudInfos.get(position);
        if (editMode) {
            adapter.toggleSelection(cloudInfo, position);
        } else {
            // Outside multi-select a folder opens as a new CloudActivity for its id and name, and
            // any other type goes to openFile.
            if (cloudInfo.getFileType() == CloudFolderFile.Folder.code) {
                CloudActivity.start(getActivity(), cloudInfo.getFileId(), cloudInfo.getFileName());
            } else {
                openFile(cloudInfo);
            }
        }
    }

    public void openFile(CloudBaseInfo cloudInfo) {
        // The file opens in place only if it has a local path and that file still exists on disk;
        // an empty path or a deleted copy falls through to the detail screen.
        boolean isOpen = false;
        if (!TextUtils.isEmpty(cloudInfo.getLocalPath())) {
            if (new File(cloudInfo.getLocalPath()).exists()) {
                presenter.openCloudFile(getActivity(), cloudInfo);
                isOpen = true;
            }
        }
        if (!isOpen) {
            CloudFileDetailActivity.start(getActivity(), Long.toString(cloudInfo.getFileId()), cloudInfo.getFileName());
        }
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
        // Only the first long press enters multi-select and selects the pressed row; long presses
        // during multi-select change nothing.
        if (!editMode) {
            CloudBaseInfo cloudInfo = cloudInfos.get(position);
            setEditMode3(true);
            adapter.toggleSelection(cloudInfo, position);
        }
        // Returning true consumes the long press so that no normal click follows it.
        return true;
    }

    /**
     * Both branches change the same four things (header or choice bar, adapter mode, the field and
     * the host notice) so they cannot get out of step.
     */
    public void setEditMode3(boolean editMode) {
        if (editMode) {
            privateCloudLayout.setVisibility(View.GONE);
            choiceOptionLayout.setVisibility(View.VISIBLE);
            adapter.setEditMode(true, false);
            this.editMode = true;
            // Tells the host activity about the new state under the R.id.cloud_edit_mode id.
            notifyActivity(R.id.cloud_edit_mode, this.editMode);
        } else {
            privateCloudLayout.setVisibility(View.VISIBLE);
            choiceOptionLayout.setVisibility(View.GONE);
            adapter.setEditMode(false, false);
            this.editMode = false;
            notifyActivity(R.id.cloud_edit_mode, this.editMode);
        }
    }

    @Override
    public void onItemsLoaded(LongSparseArray<CloudBaseInfo> selectedCFs) {
        // Example: one downloaded file gives rename, move, delete and share enabled and download
        // disabled, while two files with one not downloaded give rename disabled and share and
        // download enabled.
        int size = selectedCFs.size();
        if (size <= 0) {
            choiceDownload.setEnabled(false);
            choiceMove.setEnabled(false);
            choiceRename.setEnabled(false);
            choiceShare.setEnabled(false);
            choiceDelete.setEnabled(false);
        } else {
            choiceRename.setEnabled(true);
            choiceMove.setEnabled(true);
            choiceDelete.setEnabled(true);

            // Rename needs exactly one item, because renameSelected only reads the first entry.
            if (size > 1) {
                choiceRename.setEnabled(false);
            } else {
                choiceRename.setEnabled(true);
            }
            // Any selected folder disables both share and download
            boolean isShare = true;
            boolean isDown = false;
            for (int i = 0; i < size; i++) {
                CloudBaseInfo cloudInfo = selectedCFs.valueAt(i);
                if (cloudInfo.getFileType() == CloudFolderFile.Folder.code) {
                    isShare = false;
                    isDown = false;
                    break;
                }
                // A single file with no local path, or with a local path whose file is gone, is
                // enough to enable download for the whole selection.
                if (TextUtils.isEmpty(cloudInfo.getLocalPath()) || !new File(cloudInfo.getLocalPath()).exists()) {
                    isDown = true;
                }
            }

            choiceDownload.setEnabled(isDown);
            choiceShare.setEnabled(isShare);
        }
    }

    @Override
    public void onItemChecked(CloudBaseInfo cloudInfo, int position) {
        // A check tap outside multi-select works like a long press and enters the mode with that
        // item selected.
        if (!editMode) {
            setEditMode3(true);
            adapter.toggleSelection(cloudInfo, position);
        }
    }

    @Override
    public void hideRefreshing() {
        showStatus(R.string.cloud_toast_create_folder_failed);
    }

    @Override
    public void showNetworkError() {
        // Leaves multi-select and reloads the folder info and the presenter state.
        setEditMode3(false);
        loadFolderInfo();
        presenter.reload();
    }

    @Override
    public void showMessage2(String msg) {
        showToast(msg);
    }

    @Override
    public void clearList() {
        // Leaves multi-select and reloads the current folder.
        setEditMode3(false);
        loadFiles();
    }

    @Override
    public void showUploadProgress() {
        setEditMode3(false);
        loadFolderInfo();
    }

    @Override
    public void showTitle(String msg) {
        showToast(msg);
    }

    @Override
    public void hideUploadProgress() {
        refreshDownloadTask();
    }

    @Override
    public void showPath(String msg) {
        showToast(msg);
    }

    @Override
    public void showFileDetail(CloudBaseInfo cloudInfo) {
        // Copies the file's upload state and local path into its row, found by file id.
        adapter.updateProgress(cloudInfo.getFileId(), cloudInfo.getUploadState(), cloudInfo.getLocalPath());
    }

    @Override
    public void showFolder(CloudBaseInfo cloudInfo) {
        adapter.updateProgress(cloudInfo.getFileId(), 101, cloudInfo.getLocalPath());
        refreshDownloadTask();
    }

    @Override
    public void enterSelectMode() {
        refreshUploadTask();
    }

    @Override
    public void showWarning(String message) {
        ((BaseActivity)getActivity()).showDialog((Context)getActivity(),"",message, (IDialogCallBack) null);
    }

    @Override
    public void exitSelectMode() {
        loadFiles();
        refreshUploadTask();

        // Runs on the local upload_finish broadcast, after the list and the upload icon have been
        // refreshed.
        showToast(appContext.getString(R.string.cloud_upload_success));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cloud_header:
                openSearch(v);
                break;
            case R.id.cloud_no_data_iv:
                showUploadOptions();
                break;
            case R.id.tv_cloud_operate_cancel:
                setEditMode3(false);
                break;
            case R.id.tv_cloud_choice_download:
                downloadSelected();
                break;
            case R.id.tv_cloud_choice_move:
                moveSelected();
                break;
            case R.id.tv_cloud_choice_rename:
                renameSelected();
                break;
            case R.id.tv_cloud_choice_share:
                // Sharing goes ahead only when appContext.shouldShowLock() is true; otherwise a
                // limit message is shown and nothing is forwarded.
                if (!appContext.shouldShowLock()) {
                    showCount(R.string.general_userInfolimit);
                    return;
                }
                forwardSelected();
                break;
            case R.id.tv_cloud_choice_delete:
                deleteSelected();
                break;
            case R.id.iv_cloud_upload_task:
                UpLoadFileActivity.start(getActivity());
                break;
            case R.id.iv_cloud_download_task:
                GroupFileDownListActivity.start(getActivity(), 2);
                break;
        }
    }

    private void forwardSelected() {
        // Walks cloudInfos in display order and keeps the rows whose id is a selected key, so the
        // forwarded items follow list order rather than selection order.
        ArrayList<CloudBaseInfo> cloudInfos2 = new ArrayList<>();
        LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
        for (CloudBaseInfo cloudInfo : cloudInfos) {
            for (int i = 0; i < selectedCFs.size(); i++) {
                if (cloudInfo.getFileId() == selectedCFs.keyAt(i)) {
                    cloudInfos2.add(cloudInfo);
                }
            }
        }

        // If no selected id matches a row, nothing is forwarded.
        if (cloudInfos2.size() > 0) {
            ForwardActivity.forwardRestricted(getActivity(), cloudInfos2);
        }
    }

    private void moveSelected() {
        ArrayList<String> fileIds = new ArrayList<>();
        LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
        int size = selectedCFs.size();
        // With nothing selected the move screen is not opened.
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            fileIds.add(String.valueOf(selectedCFs.keyAt(i)));
        }
        // The move picker starts at root folder 0 under the root name; the chosen target comes
        // back in onActivityResult under 1402.
        MoveFileActivity.start(getActivity(), 0, getString(R.string.cloud_move_root_name), fileIds);
    }

    private void renameSelected() {
        LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
        // The rename icon is only enabled when exactly one item is selected, so index 0 is that
        // item.
        CloudBaseInfo cloudInfo = selectedCFs.valueAt(0);
        if (cloudInfo.getFileType() == CloudFolderFile.Folder.code) {
            showRenameFolderDialog(cloudInfo);
        } else {
            showRenameFileDialog(cloudInfo);
        }
    }

    private void showRenameFileDialog(final CloudBaseInfo cloudInfo) {
        final String fileName = cloudInfo.getFileName();
        // Example: "report.pdf" gives extName ".pdf"; a name with no dot gives an empty extName,
        // and the full name is edited.
        int dotIndex = fileName.lastIndexOf(".");
        final String extName = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_new_folder, null);

        final EditText input = (EditText) view.findViewById(R.id.etDialogInput);
        // The input shows the name without its extension, e.g. "report", and the extension is
        // added back on save.
        final String finalNewName = fileName.replace(extName, "");
        input.setText(finalNewName);
        input.setSelection(finalNewName.length());
        builder.setMessage(getString(R.string.cloud_input_modify_folder_name))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), null);

        builder.setView(view);
        dialog = builder.create();
        // The buttons are rewired after the dialog is shown so that the positive button no longer
        // dismisses on its own; invalid input keeps the dialog open with a message.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String newName = input.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            showStatus(R.string.file_name_is_required);
                        } else if (finalNewName.equalsIgnoreCase(newName)) {
                            showStatus(R.string.cloud_file_name_not_change);
                        } else if (StringUtils.calculateLength((CharSequence) newName) > UIConfig.frameSpacing) {
                            showToast(appContext.getString(R.string.safe_file_space_max, UIConfig.frameSpacing * 2));
                            return;
                        } else {
                            // Sends the current folder, the item's id and the new base name with
                            // the original extension, e.g. "summary" plus ".pdf", then closes the
                            // dialog.
                            presenter.createFolder(folderId, cloudInfo.getFileId(), newName + extName);
                            dialog.dismiss();
                        }
                    }
                });
                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void showRenameFolderDialog(final CloudBaseInfo cloudInfo) {
        final String fileName = cloudInfo.getFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_new_folder, null);

        final EditText input = (EditText) view.findViewById(R.id.etDialogInput);
        // Folders are edited with their full name, since they have no extension to keep.
        input.setText(fileName);
        input.setSelection(fileName.length());
        builder.setMessage(getString(R.string.cloud_input_modify_folder_name))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), null);

        builder.setView(view);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String newName = input.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            showStatus(R.string.safe_folder_name_is_required);
                        } else if (fileName.equalsIgnoreCase(newName)) {
                            showStatus(R.string.cloud_floder_name_not_change);
                        } else if (StringUtils.calculateLength((CharSequence) newName) > UIConfig.frameSpacing) {
                            showToast(appContext.getString(R.string.safe_file_space_max, UIConfig.frameSpacing * 2));
                            return;
                        } else {

                            // Same call as the file rename, but the new name is sent as typed.
                            presenter.createFolder(folderId, cloudInfo.getFileId(), newName);
                            dialog.dismiss();
                        }
                    }
                });
                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void deleteSelected() {
        ((BaseActivity)getActivity()).showConfirmCancelDialog(getActivity(), "", getString(R.string.cloud_dialog_delete_file), new IDialogCallBack() {

            @Override
            public void onResult(Object data) {
                // The selection is read when the user confirms, not when the dialog opens, and
                // passed whole to presenter.cacheFiles.
                LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
                presenter.cacheFiles(selectedCFs);
            }
        }, null);
    }

    private void downloadSelected() {
        // Asks before using cellular data only when appContext.isLockEnabled() is false and
        // NetworkHelper reports a mobile network; otherwise it continues at once.
        if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(getActivity())) {
            ((BaseActivity)getActivity()).showConfirmCancelDialog(getActivity(), null, getString(R.string.dialog_content_allow_cellular_data), new IDialogCallBack() {

                @Override
                public void onResult(Object data) {
                    LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
                    // The selection is handed to presenter.showFiles first, and only then does
                    // setEditMode3(false) leave multi-select.
                    presenter.showFiles(selectedCFs);
                    setEditMode3(false);
                }
            }, null);
        } else {
            LongSparseArray<CloudBaseInfo> selectedCFs = adapter.getSelectedItems();
            presenter.showFiles(selectedCFs);
            setEditMode3(false);
        }
    }

    private void showCreateFolderDialog() {
        ((BaseActivity) getActivity()).showEditTextDialog(getActivity(), getString(R.string.create_new_folder_title), null,
                getString(R.string.cloud_input_new_folder_name), false, getString(R.string.confirm), getString(R.string.cancel), new IDialogBtnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, Object data) {
                        // Only the positive button acts, passing the typed name and the current
                        // folder to presenter.renameItem.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String folderName = (String) data;
                            presenter.renameItem(folderId, folderName);

                        }
                    }
                }, true, null);
    }

    private void uploadFiles(ArrayList<String> files) {
        // The picked local paths go to presenter.deleteFiles together with the current folderId as
        // the target.
        presenter.deleteFiles(folderId, files);
    }

    private void showUploadOptions() {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.cloud_dialog_upload_picture));
        items.add(getString(R.string.cloud_dialog_upload_video));
        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(getActivity(), items);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Position 0 is the picture entry and position 1 is the video entry, matching the
                // order they were added to items.
                switch (position) {
                    case 0:
                        pickPictures();
                        break;
                    case 1:
                        pickVideos();
                        break;
                }
            }
        });
    }

    private void openSearch(View view) {
        CloudSearchActivity.start(getActivity(), view, folderId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cloud_operate) {
            // action_cloud_operate opens the operations popup and action_edit leaves multi-select;
            // any other item is left to other handlers by returning false.
            showOperateMenu();
            return true;
        } else if (item.getItemId() == R.id.action_edit) {
            setEditMode3(false);
            return true;
        } else {
            return false;
        }
    }

    private void showOperateMenu() {
        popupMenu = new MenuPopupWindowCloud(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The popup is closed before each action, so the dialogs or screens it opens are
                // not covered by it.
                popupMenu.dismiss();
                switch (view.getId()) {
                    case R.id.tv_menu_1:
                        showCreateFolderDialog();
                        break;
                    case R.id.tv_menu_2:
                        openLocalExplorer();
                        break;
                    case R.id.tv_menu_3:
                        pickImages();
                        break;
                    case R.id.tv_menu_4:
                        pickVideos();
                        break;
                    case R.id.tv_menu_5:
                        openUploadFile();
                        break;
                    case R.id.tv_menu_6:
                        openDownloadList();
                        break;
                }
            }
        });

        // The popup is placed against the host activity's toolbar view.
        popupMenu.show(getActivity().findViewById(R.id.toolbar), getActivity());
    }

    private void openLocalExplorer() {
        LocalFileExplorerActivity.start(getActivity());
    }

    public void pickPictures() {
        ImageSelectActivity2.launchPhotoOnly(getActivity(), false, 5, true);
    }

    public void pickImages() {
        ImageSelectActivity2.launchSingle(getActivity(), false, 5, true);
    }

    public void pickVideos() {
        ImageSelectActivity2.launchWithVideo(getActivity(), false, 5, true);
    }

    public void openUploadFile() {
        UpLoadFileActivity.start(getActivity());
    }

    public void openDownloadList() {
        GroupFileDownListActivity.start(getActivity(), 2);
    }

    public void refreshUploadTask() {
        // The upload icon shows while presenter.hasMorePages() is true, and the download icon
        // shows while presenter.isLoading() is true.
        boolean isLoading = presenter.hasMorePages();
        uploadTaskIcon.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    public void refreshDownloadTask() {
        boolean isLoading = presenter.isLoading();
        downloadTaskIcon.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showStatus(int res) {
        Toast toast = Toast.makeText(getActivity(), getString(res), Toast.LENGTH_SHORT);
        // Both toast helpers center the short toast on screen; showStatus takes a string resource
        // and showToast takes text.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (UIConfig.cloudUploadCompleteAction.equals(intent.getAction())) {
                        // A "result" extra equal to 1 shows the failure toast; without the extra
                        // no toast appears, but the upload icon and list are still refreshed.
                        if (intent.hasExtra("result")) {
                            if (intent.getIntExtra("result", 1) == 1) {
                                showToast(getString(R.string.cloud_free_failed));
                            }
                        }
                        refreshUploadTask();
                        loadFiles();
                    } else if (UIConfig.cloudDownloadCompleteAction.equals(intent.getAction())) {
                        // A finished download only reloads the folder info.
                        loadFolderInfo();
                    } else if (UIConfig.cloudDownloadDeleteAction.equals(intent.getAction())) {
                        if (intent.hasExtra("fileId")) {
                            long fileId = intent.getLongExtra("fileId", 0);
                            // Only a positive fileId removes that file's progress from the adapter
                            // and redraws the list.
                            if (fileId > 0) {
                                adapter.removeProgress(fileId);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConfig.cloudUploadCompleteAction);
        intentFilter.addAction(UIConfig.cloudDownloadCompleteAction);
        intentFilter.addAction(UIConfig.cloudDownloadDeleteAction);
        // The priority only matters for ordered broadcasts.
        intentFilter.setPriority(800);
        // Registered on the host activity, so onDestroy unregisters it from the same activity.
        getActivity().registerReceiver(receiver, intentFilter);
        // The local upload receiver is registered in the same step, so both receivers share one
        // lifetime.
        registerUploadReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered from the same manager or activity it was registered with.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
        }
        // The view is detached before presenter.refresh runs.
        presenter.detachView();
        presenter.refresh();
        super.onDestroy();
    }

    @Override
    protected void onUserInvisible() {
        super.onUserInvisible();
        // Before the first load nothing has been fetched, so the cloud cache is cleared only after
        // that; a failure is printed and ignored.
        if (!firstLoad) {
            try {
                CloudFileUtil.clearCloudCache(appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result means nothing was picked; otherwise the "outputList" paths are uploaded
        // into the current folder.
        if (requestCode == 66) {
            if (data == null) {
                return;
            }
            ArrayList<String> pathList = data.getStringArrayListExtra("outputList");
            uploadFiles(pathList);
        } else if (requestCode == 1401) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                // The "info" extra is handled like a list tap: folders open a new CloudActivity
                // and files go to openFile.
                CloudBaseInfo cloudInfo = (CloudBaseInfo) data.getSerializableExtra("info");
                if (cloudInfo.getFileType() == CloudFolderFile.Folder.code) {
                    CloudActivity.start(getActivity(), cloudInfo.getFileId(), cloudInfo.getFileName());
                } else {
                    openFile(cloudInfo);
                }
            }
        } else if (requestCode == 1402) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                // This local folderId hides the field, so this.folderId is the folder being shown
                // and folderId is the chosen target.
                long folderId = data.getLongExtra("newFolderId", 0);
                if (this.folderId == folderId) {
                    showToast(getString(R.string.cloud_move_same_folder));
                    return;
                }
                // The current selection and the target folder are passed to presenter.showFolder.
                presenter.showFolder(adapter.getSelectedItems(), folderId);
            }
        } else if (requestCode == 2000) {
            // Only RESULT_OK goes on to upload the "outputList" paths.
            if (resultCode != Activity.RESULT_OK) return;
            uploadFiles(data.getStringArrayListExtra("outputList"));
        }
    }

    private class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // upload_start refreshes the upload icon through enterSelectMode, upload_finish
            // reloads through exitSelectMode, and upload_failed shows a toast; each action is
            // checked separately.
            if (intent != null && "upload_start".equals(intent.getAction())) {
                enterSelectMode();
            }

            if (intent != null && "upload_finish".equals(intent.getAction())) {
                exitSelectMode();
            }

            if (intent != null && "upload_failed".equals(intent.getAction())) {
                showStatus(R.string.upload_failed);
            }
        }
    }
}
