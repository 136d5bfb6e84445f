/*
 * Shows the files of one safe-box folder in a four-column grid and lets the user add, select and
 * act on them. The intent carries the folder id, the folder name and a presenter class. That class
 * is created by reflection and decides whether the screen handles pictures or videos; it loads the
 * files and reports back through showFiles, showLoading and hideLoading. A long press enters
 * selection mode, after which taps toggle items in selectedFiles. In that mode the bottom bar
 * switches from camera and import to forward, move, export and delete. Files that are not cached
 * yet are queued with FileDecryptManager, and two local broadcasts either redraw a cell or rename
 * an entry in place.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.orhanobut.logger.Logger;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.CameraActivity;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.safebox.adapter.SafePreviewAdapter;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.presenter.DialogSharedfiles;
import com.dortarex.mixin.app.safebox.presenter.SafePictureListPresenterImpl;
import com.dortarex.mixin.app.safebox.presenter.SafePreviewListPresenter;
import com.dortarex.mixin.app.safebox.presenter.SafeVideoListPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafePreviewListView;
import com.dortarex.mixin.base.ActivityLifecycleCallbackImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FileDecryptManager;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class SafePreviewListActivity extends BaseActivity implements View.OnClickListener, ISafePreviewListView,
        OnItemClickListener {

    private SafePreviewAdapter adapter;
    /**
     * The adapter is built on this exact list, so every change to it needs a matching adapter
     * notification.
     */
    private List<SafeFile> previewFiles = new ArrayList<>();
    /**
     * Holds the same SafeFile objects as previewFiles, in the order they were checked; removals
     * and indexOf lookups rely on equals to match them.
     */
    private ArrayList<SafeFile> selectedFiles = new ArrayList<>();
    /**
     * Set by onItemLongClick and cleared by exitSelectionOrFinish or hideLoading; it decides
     * whether a tap toggles an item or opens it.
     */
    private boolean selectionMode = false;

    private RecyclerView previewList;

    private Button cameraButton;
    private Button importButton;

    private Button forwardButton;
    private Button moveButton;
    private Button exportButton;
    private Button deleteButton;

    private SafePreviewListPresenter presenter;

    private int folderId;
    /**
     * Used both as the request code and as the mode passed to SafeMoveActivity; onActivityResult
     * matches it to handle the move result.
     */
    private final int defaultMode = 1;
    private DecryptFileBroadcastReceiver receiver;
    UpdateFileNameBroadcastReceiver receiverVideo;
    private LocalBroadcastManager lbm;

    /**
     * The presenter class travels as a Serializable extra; refresh creates it with newInstance, so
     * it needs a public no-argument constructor and must implement SafePreviewListPresenter.
     */
    public static void start(Context context, int folderId, Class<?> presenterClass, String folderNme) {
        Intent intent = new Intent(context, SafePreviewListActivity.class);
        intent.putExtra("FOLDER_ID", folderId);
        intent.putExtra("PRESENTER_CLASS", presenterClass);
        intent.putExtra("FOLDER_NAME", folderNme);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_preview_list);

        // hideEmpty must run first because it binds the RecyclerView and buttons that refresh
        // uses; the receivers are registered last and unregistered in onDestroy.
        hideEmpty();
        refresh();
        registerReceivers();
    }

    private void registerReceivers() {
        lbm = LocalBroadcastManager.getInstance(this);
        receiver = new DecryptFileBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_DECRYPT_FILE");
        lbm.registerReceiver(receiver, intentFilter);

        receiverVideo = new UpdateFileNameBroadcastReceiver();
        IntentFilter intentFilterVideo= new IntentFilter("action_update_file_name");
        lbm.registerReceiver(receiverVideo, intentFilterVideo);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleCallbackImpl.removeIgnoredClass(ImageSelectActivity2.class);
    }

    public void refresh() {
        folderId = getIntent().getIntExtra("FOLDER_ID", -1);
        Class presenterClass = (Class) getIntent().getSerializableExtra("PRESENTER_CLASS");

        // Video folders show the record-video icon on the camera button; other folders keep the
        // layout's icon.
        if (presenterClass.equals(SafeVideoListPresenterImpl.class)) {
            cameraButton.setBackgroundResource(R.drawable.ic_safe_record_video);
        }

        String folderName = getIntent().getStringExtra("FOLDER_NAME");
        setupToolbarFull(folderName, -1, this, -1, -1, null);

        try {
            // If creation or attachView throws, an error is shown and the activity finishes.
            presenter = (SafePreviewListPresenter) presenterClass.newInstance();
            presenter.attachView(this, folderId, folderName);

        } catch (Exception e) {
            Logger.e("ISafePreviewListPresenter newInstance error:" + e.toString());
            showStatus(R.string.app_exception);
            finish();   // 直接退出
        }

        adapter = new SafePreviewAdapter(SafePreviewListActivity.this, R.layout.recycler_view_item_safe_picture, previewFiles);
        adapter.setOnItemClickListener(this);
        // A zero change duration lets notifyItemChanged redraw a checked state or a new name
        // without the cross-fade animation.
        previewList.getItemAnimator().setChangeDuration(0);
        previewList.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(SafePreviewListActivity.this, 4);
        previewList.setLayoutManager(layoutManager);

        // The presenter delivers the loaded list through showFiles.
        presenter.loadSafeFiles();
    }

    public void hideEmpty() {
        previewList = (RecyclerView) findViewById(R.id.rv_picture);

        cameraButton = (Button) findViewById(R.id.btn_camera);
        importButton = (Button) findViewById(R.id.btn_import);

        forwardButton = (Button) findViewById(R.id.btn_forward);
        moveButton = (Button) findViewById(R.id.btn_move);
        exportButton = (Button) findViewById(R.id.btn_export);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        cameraButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * In normal mode only camera and import are visible; in selection mode only the four action
     * buttons are. Those four stay disabled while nothing is selected, for example right after the
     * last item is unchecked.
     */
    public void updateButtons() {
        // 第一级按钮
        cameraButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);   // 相机
        importButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);   // 导入

        // 第二级按钮
        forwardButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);  // 转发
        moveButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);     // 移动
        exportButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);   // 导出
        deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);   // 删除

        // 禁用第二级按钮
        forwardButton.setEnabled(selectedFiles.size() > 0);
        moveButton.setEnabled(selectedFiles.size() > 0);
        exportButton.setEnabled(selectedFiles.size() > 0);
        deleteButton.setEnabled(selectedFiles.size() > 0);
    }

    /**
     * 展示文件列表
     */
    @Override
    public void showFiles(List<SafeFile> result) {
        // The same list instance is cleared and refilled because the adapter holds a reference to
        // it.
        previewFiles.clear();
        previewFiles.addAll(result);
        adapter.notifyDataSetChanged();

        // 将未解密文件加入队列
        for (SafeFile file : result) {
            if (!file.isCached()) {
                // When a BROADCAST_ACTION_DECRYPT_FILE broadcast later arrives for one of these
                // ids, DecryptFileBroadcastReceiver redraws that cell.
                FileDecryptManager.getInstance(this).addDecryptTask(file);
            }
        }
    }

    // -----  import / export / delete / forward -----  //
    public void startCameraCapture () {
        // RxPermissions emits true only when all four permissions are granted; the error and
        // completion callbacks do nothing.
        new RxPermissions(SafePreviewListActivity.this)
                .request(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        a(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    public void a(Boolean granted) {
                        if (!granted) {
                            showStatus(R.string.permission_tips);
                        } else if (!Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            showStatus(R.string.media_error_sdcard_not_ok);
                        } else if (StorageUtils.getExternalAvailableMb() < 100) {
                            showToast(getString(R.string.min_available_storage,
                                    100));
                        } else {
                            String safeDecryptDir = PathConfig.getSafeDecryptedDir();
                            int requestCode;
                            // Picture folders use request code 257 and all others use 258;
                            // onActivityResult treats 257 as a photo path to encrypt and save.
                            if (presenter instanceof SafePictureListPresenterImpl) {
                                requestCode = 257;
                            } else {
                                requestCode = 258;
                            }
                            // The camera writes into the decrypted directory, which onDestroy
                            // later passes to FilesUtil.deletePath.
                            CameraActivity.start(SafePreviewListActivity.this, requestCode, safeDecryptDir);
                        }
                    }
                });
    }

    public void startImportSelection() {
        new RxPermissions(SafePreviewListActivity.this)
                .request(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        a(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    public void a(Boolean granted) {
                        if (!granted) {
                            showStatus(R.string.permission_storage);
                            return;
                        }

                        // Picture and video folders open different pickers; any other presenter
                        // type opens nothing.
                        if (presenter instanceof SafePictureListPresenterImpl) {
                            ImageSelectActivity2.launchSingle(SafePreviewListActivity.this, false, 50, true);
                        } else if (presenter instanceof SafeVideoListPresenterImpl) {
                            ImageSelectActivity2.launchWithVideo(SafePreviewListActivity.this, false, 5, true);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // A clicked view without an id counts as back: it leaves selection mode, or closes the
        // screen when not selecting.
        if (v.getId() == View.NO_ID) {  // 返回 or 取消选择
            exitSelectionOrFinish();
        } else if (v.getId() == R.id.btn_camera) {
            startCameraCapture();
        } else if (v.getId() == R.id.btn_import) {
            startImportSelection();
        } else if (v.getId() == R.id.btn_delete) {
            showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_content_delete_file), new IDialogCallBack() {
                @Override
                public void onResult(Object payload) {
                    // On success hideLoading removes the selected files from the grid and ends
                    // selection mode.
                    presenter.deleteSafeFiles(selectedFiles);
                }
            }, null);
        } else if (v.getId() == R.id.btn_export) {
            showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_exportFromSafe), new IDialogCallBack() {
                @Override
                public void onResult(Object payload) {
                    presenter.exportFromSafe(selectedFiles);
                }
            }, null);
        } else if (v.getId() == R.id.btn_forward) {
            DialogSharedfiles dialogShare = new DialogSharedfiles(this) {

                @Override
                public void onForward() {
                    // Forwarding goes ahead only when shouldShowLock returns true; otherwise a
                    // limit message is shown and the selection stays.
                    if (appContext.shouldShowLock() == true) {
                        ForwardActivity.forwardAllOptions(SafePreviewListActivity.this, selectedFiles);

                        // 延时退出多选状态
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitSelectionOrFinish();
                            }
                        }, 500);
                    } else {
                        showCount(R.string.general_userInfolimit);
                    }
                }

                @Override
                public void onShare() {
                    ArrayList<Uri> fileUri = new ArrayList<>();
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        File cachefile = new File(selectedFiles.get(i).getPreviewPath());
                        Uri imageUri = Uri.fromFile(cachefile);
                        fileUri.add(imageUri);
                        LogUtil.logError("fj_test ", "DecryptedPath" + selectedFiles.get(i).getIconPath());
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.setType("image/*");
                    Intent chooser = Intent.createChooser(shareIntent, getString(R.string.safe_share_title));
                    startActivity(chooser);
                }

                @Override
                public void onCancel() {
                }
            };
            dialogShare.show();
        } else if (v.getId() == R.id.btn_move) {
            // The outcome comes back in onActivityResult with requestCode equal to defaultMode.
            SafeMoveActivity.launch(this, defaultMode, selectedFiles, folderId);
        }
    }

    @Override
    public void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position) {
        // position indexes previewFiles, the list the adapter displays.
        SafeFile file = previewFiles.get(position);
        if (selectionMode) {
            // The checked flag and membership in selectedFiles are changed together so they stay
            // consistent, and the cell is redrawn to show the new state.
            file.setChecked(!file.isChecked());
            adapter.notifyItemChanged(position);

            if (file.isChecked()) {
                selectedFiles.add(file);
            } else {
                selectedFiles.remove(file);
            }
            updateButtons();
        } else {
            if (presenter instanceof SafePictureListPresenterImpl) {
                PictureActivity.startWithScaleAnimation(SafePreviewListActivity.this, itemView, file.getIconPath(), file.getLocalId());
            } else {
                SafeVideoPreviewActivity.start(this, file);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int position) {
        // While already selecting, the long press is left unhandled.
        if (selectionMode)
            return false;

        selectionMode = true;

        // The pressed item becomes the first selection.
        SafeFile file = previewFiles.get(position);
        file.setChecked(true);
        selectedFiles.add(file);
        updateButtons();

        adapter.setSelectMode(selectionMode);
        return true;
    }

    @Override
    public void showLoading() {   // save success: callback
        showStatus(R.string.safe_save_success);

        // 刷新数据
        presenter.loadSafeFiles();
    }

    @Override
    public void hideLoading() {      // export / delete success: callback
        // Each index is looked up just before its file is removed, so the adapter gets the current
        // position. Example: with items at 2 and then 5 selected, it notifies 2 and then 4,
        // because item 5 has shifted down one place.
        for (SafeFile file : selectedFiles) {
            int index = previewFiles.indexOf(file);
            previewFiles.remove(file);
            adapter.notifyItemRemoved(index);
        }

        selectedFiles.clear();
        selectionMode = false;
        adapter.setSelectMode(selectionMode);
        updateButtons();
    }

    /**
     * Unchecks and redraws each selected file and empties the selection; selectionMode itself is
     * left to the caller.
     */
    public void clearSelection() {
        for (SafeFile file : selectedFiles) {
            file.setChecked(false);

            int index = previewFiles.indexOf(file);
            adapter.notifyItemChanged(index);
        }
        selectedFiles.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 加密后保存图片、视频
        if (requestCode == 257) {
            // 获取拍照后保存的文件
            if (data == null)
                return;

            // The camera returns the saved path under "file"; a missing or empty path is ignored.
            String savePath = data.getStringExtra("file");
            if (TextUtils.isEmpty(savePath))
                return;

            // 拍照保存后
            presenter.encryptAndSave(savePath);
        } else if (requestCode == 66) {
            if (data == null)
                return;

            List<String> pendedFiles = data.getStringArrayListExtra("outputList");
            if (pendedFiles.size() <= 0)
                return;
            presenter.importToSafe(pendedFiles);
        } else if (requestCode == defaultMode) {
            // 校验是否移动成功
            if (data != null) {
                // Moved files are dropped from the grid only when the mover reports
                // REMOVED_SUCCESS; either way selection mode ends below.
                boolean result = data.getBooleanExtra("REMOVED_SUCCESS", false);
                if (result) {
                    previewFiles.removeAll(selectedFiles);
                    adapter.notifyDataSetChanged();
                }
            }

            // 退出当前多选状态
            exitSelectionOrFinish();
        }
    }

    @Override
    public void onBackPressed() {
        exitSelectionOrFinish();
    }

    /**
     * Back first leaves selection mode and unchecks every selected file; only a back press outside
     * selection mode closes the screen.
     */
    public void exitSelectionOrFinish() {
        if (!selectionMode) {
            finish();
        } else {
            selectionMode = false;
            clearSelection();
            updateButtons();
            adapter.setSelectMode(selectionMode);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before super.onDestroy; afterwards the decrypted-files
        // directory is passed to FilesUtil.deletePath.
        lbm.unregisterReceiver(receiverVideo);
        lbm.unregisterReceiver(receiver);
        super.onDestroy();
        FilesUtil.deletePath(PathConfig.getSafeDecryptedDir());
    }

    public class DecryptFileBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or negative id is ignored; otherwise only the first cell whose file has
            // that local id is redrawn.
            long fileId = intent.getLongExtra("INTENT_KEY_FILE_ID", -1);
            if (fileId < 0)
                return;

            for (int i = 0; i < previewFiles.size(); i++) {
                if (fileId == previewFiles.get(i).getLocalId()) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }


    public class UpdateFileNameBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long fileId = intent.getLongExtra("file_id", -1);
            String newFileName = intent.getStringExtra("file_name");
            // A missing or negative id, or an empty name, reloads the whole folder from the
            // presenter; otherwise only the matching entries are renamed in place.
            if (fileId < 0 || TextUtils.isEmpty(newFileName)) {
                presenter.loadSafeFiles();
            }else {
                updateFileName(fileId,newFileName);
            }
        }


    }

    public void updateFileName(long safeFileId, String newFileName) {
        // Every entry with the id is renamed and redrawn, not just the first one found.
        for (int i = 0; i < previewFiles.size(); i++) {
            SafeFile file = previewFiles.get(i);
            if (file.getLocalId() == safeFileId) {
                file.setFileName(newFileName);
                adapter.notifyItemChanged(i);
            }
        }
    }
}
