/*
 * Lists the files of one safe-box folder and handles everything done to them. The presenter loads
 * the folder's files into showFiles, which fills the list and queues decryption for any file not
 * yet decrypted; two local broadcasts later refresh single rows or names. A long press enters
 * selection mode, which is tracked both by each file's checked flag and by selectedFiles. It also
 * shows an operation bar whose buttons pass selectedFiles to info, forward, move, delete or
 * export. A tap outside selection mode opens the file in a viewer chosen by its type, and results
 * from the move screen and the text editor trigger a reload.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.safebox.adapter.SafeOtherListAdapter;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.presenter.SafeOtherListPresenterImpl;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeOtherListView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FileDecryptManager;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 保险柜-其它类型列表
 */
public class SafeOtherListActivity extends BaseActivity implements View.OnClickListener,
        ISafeOtherListView, OnItemClickListener {

    private RecyclerView recyclerView;
    private SafeOtherListAdapter adapter;
    private SafeOtherListPresenterImpl presenter;
    private LinearLayout operationBar;
    private Button fileInfoButton;
    private Button forwardButton;
    private Button moveButton;
    private Button deleteButton;
    private Button exportButton;

    /**
     * Request codes that onActivityResult uses to tell a returning move screen from a returning
     * text editor.
     */
    private final int moveRequestCode = 1;
    private final int alterRequestCode = 2;

    private String folderName = null;
    private int folderId;
    private int folderType;
    /**
     * Shared with the adapter and changed in place; rows are found by their index in this list.
     */
    private List<SafeFile> files = new ArrayList<>();
    /**
     * Holds the same objects as files. It is cleared whenever selection mode ends, in
     * refreshOperationBar.
     */
    private ArrayList<SafeFile> selectedFiles = new ArrayList<>(); //选中的文件

    /**
     * Both receivers are registered with this manager in onCreate and unregistered from it in
     * onDestroy.
     */
    private LocalBroadcastManager broadcastManager = null;
    private BroadcastReceiver decryptReceiver = null;
    private BroadcastReceiver updateNameReceiver = null;

    public static void launch(Context sourceContext, String folderName, int folderId, int folderType) {
        Intent intent = new Intent(sourceContext, SafeOtherListActivity.class);
        intent.putExtra("folder_name", folderName);
        intent.putExtra("folder_id", folderId);
        intent.putExtra("folder_type", folderType);
        sourceContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_other_list);

        // refresh binds the views and buttons, hideEmpty then builds the adapter and starts
        // loading, and the receivers are registered last.
        refresh();
        hideEmpty();
        registerReceivers();
    }

    private void registerReceivers() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        decryptReceiver = new DecryptFileBroadcastReceiver();
        // Per-file notifications under this action are handled by DecryptFileBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_DECRYPT_FILE");
        broadcastManager.registerReceiver(decryptReceiver, intentFilter);

        updateNameReceiver = new UpdateFileNameBroadcastReceiver();
        IntentFilter actionUpdateFileName = new IntentFilter("action_update_file_name");
        broadcastManager.registerReceiver(updateNameReceiver, actionUpdateFileName);
    }

    /**
     * Despite its name, this only looks up the views and routes all five operation buttons to
     * onClick.
     */
    public void refresh() {
        recyclerView = findViewById(R.id.recyclerView);
        operationBar = findViewById(R.id.ll_operation_bar);
        fileInfoButton = findViewById(R.id.btn_file_info);
        forwardButton = findViewById(R.id.btn_forward);
        moveButton = findViewById(R.id.btn_move);
        deleteButton = findViewById(R.id.btn_delete);
        exportButton = findViewById(R.id.btn_export);

        fileInfoButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
    }

    public void hideEmpty() {
        Intent intent = getIntent();
        folderName = intent.getStringExtra("folder_name");
        // Missing extras become -1 for both the id and the type.
        folderId = intent.getIntExtra("folder_id", -1);
        folderType = intent.getIntExtra("folder_type", -1);

        // Only a text folder gets the toolbar add button, which creates a new text file in
        // onClick.
        if (folderType == EnumType.FolderType.TEXT.code) {
            setupToolbarFull(folderName, -1, null, -1, R.string.toolbar_btn_add, this);
        } else {
            setupToolbar(folderName);
        }

        presenter = new SafeOtherListPresenterImpl(this, folderId);

        // The adapter is given the files field itself, so showFiles and removals change what it
        // shows.
        adapter = new SafeOtherListAdapter(this, R.layout.recycler_view_item_safe_other, files);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setAdapter(adapter);

        presenter.loadOtherList();
    }

    @Override
    public void showFiles(List<SafeFile> files) {
        // The contents are replaced rather than the list reference, which keeps the adapter's list
        // in sync.
        this.files.clear();
        this.files.addAll(files);
        adapter.notifyDataSetChanged();

        decryptFiles(files);
    }

    public void decryptFiles(List<SafeFile> files) {
        for (SafeFile file : files) {
            // Files already marked DESCRYPT_OVER are skipped. Every other file is handed to the
            // decrypt manager, and this happens again on each reload.
            if (file.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
                continue;
            }

            //解密文件项
            FileDecryptManager.getInstance(this).addDecryptTask(file);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_toolbar) {
            // Selection mode is left only if it is active, because exitSelectionMode would
            // otherwise finish the screen.
            if (adapter.isSelectMode()) {
                exitSelectionMode();
            }

            SafeAlterTextActivity.startForResult(this, alterRequestCode, createTextFile());
        } else if (view.getId() == R.id.btn_file_info) {
            // The button is enabled only when exactly one non-text file is selected, so the first
            // entry is that file.
            SafeFileInfoActivity.startWithId(this, selectedFiles.get(0).getLocalId());

            // Selection mode ends here; refreshOperationBar then hides the bar, clears
            // selectedFiles and redraws.
            adapter.setSelectMode(false);
            adapter.notifyDataSetChanged();
            refreshOperationBar();
        } else if (view.getId() == R.id.btn_forward) {
            // When shouldShowLock is false, forwarding is refused and the selection stays as it
            // is.
            if (!appContext.shouldShowLock()) {
                showStatus(R.string.general_userInfolimit);
                return;
            }

            // Any text file in the selection switches to the privacy forward path; otherwise all
            // options are offered.
            if (hasTextSelected()) {
                ForwardActivity.forwardWithPrivacy(this, selectedFiles);
            } else {
                ForwardActivity.forwardAllOptions(this, selectedFiles);
            }

            exitSelectionMode();
        } else if (view.getId() == R.id.btn_move) {
            // The current folder id is excluded from the destinations. Selection mode is left when
            // the move screen returns.
            SafeMoveActivity.launch(this, moveRequestCode, selectedFiles, folderId);
        } else if (view.getId() == R.id.btn_delete) {
            showConfirmCancelDialog(this, null, appContext.getString(R.string.safe_dialog_content_delete_file), new IDialogCallBack() {
                @Override
                public void onResult(Object result) {
                    // Deletion runs only after confirmation. onRefreshFinished then drops the
                    // selected files from the list.
                    presenter.deleteSafeFiles(selectedFiles);
                }
            }, null);
        } else if (view.getId() == R.id.btn_export) {
            showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_exportFromSafe), new IDialogCallBack() {
                @Override
                public void onResult(Object result) {
                    presenter.exportFromSafe(selectedFiles);
                }
            }, null);
        }
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        SafeFile safeFile = files.get(position);

        if (adapter.isSelectMode()) {
            // The checked flag and selectedFiles are toggled together so that both stay in step.
            safeFile.setChecked(!safeFile.isChecked());
            adapter.notifyItemChanged(position);

            if (safeFile.isChecked()) {
                selectedFiles.add(safeFile);
            } else {
                selectedFiles.remove(safeFile);
            }

            // For example, a single picture enables file info, while a second selected file or any
            // text file disables it. Deselecting every file keeps selection mode on with nothing
            // chosen.
            if (selectedFiles.size() == 1 && !hasTextSelected()) {
                fileInfoButton.setEnabled(true);
            } else {
                fileInfoButton.setEnabled(false);
            }
        } else {
            int fileType = safeFile.getFileType();
            // Outside selection mode, the file type picks the viewer. Unmatched types fall through
            // to the generic opener.
            if (fileType == EnumType.SafeFileType.PICTURE.code) {
                PictureActivity.startWithScaleAnimation(this, view, safeFile.getIconPath(), safeFile.getLocalId());
            } else if (fileType == EnumType.SafeFileType.VIDEO.code) {
                SafeVideoPreviewActivity.start(this, safeFile);
            } else if (fileType == EnumType.SafeFileType.VOICE.code) {
                SafePlayVoiceActivity.start(this, safeFile);
            } else if (fileType == EnumType.SafeFileType.TEXT.code) {
                SafeAlterTextActivity.startForResult(this, alterRequestCode, safeFile);
            } else if (fileType == EnumType.SafeFileType.LINK.code) {
                // A link's text content is a JSON object. Its linkUrl, title and content keys are
                // each optional and default to empty.
                String htmlDetails = safeFile.getTextContent();

                String linkUrl = "";
                String title = "";
                String content = "";

                try {
                    JSONObject jsonObject = new JSONObject(htmlDetails);
                    if (jsonObject.has("linkUrl")) {
                        linkUrl = jsonObject.getString("linkUrl");
                    }

                    if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                    }

                    if (jsonObject.has("content")) {
                        content = jsonObject.getString("content");
                    }
                } catch (Exception e) {
                    Logger.e("getHtmlDetails error:" + e.toString());
                    showProgress(R.string.app_exception);
                }

                // With no content, the link opens in the web view. A parse failure also leaves
                // content empty, so it takes this branch with whatever values were read before the
                // failure.
                if (TextUtils.isEmpty(content)) {
                    WebViewActivity.startWebView(this, linkUrl, title);
                } else {
                    SafeAlterTextActivity.startForResult(this, alterRequestCode, safeFile);
                }
            } else {
                // The generic opener gets the stored path, the display info from buildShowFileInfo
                // and the file's sequence value.
                FileFormatToOpen.open(this, safeFile.getFilePath(), buildShowFileInfo(safeFile), safeFile.getSequence(), false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        // A long press while in selection mode is not consumed and changes nothing.
        if (adapter.isSelectMode()) {
            return false;
        }

        // Checked flags are reset on entering selection mode, because leaving it only clears
        // selectedFiles and not the flags.
        selectedFiles.clear();
        for (SafeFile safeFile : files) {
            safeFile.setChecked(false);
        }

        adapter.setSelectMode(true);

        SafeFile safeFile = files.get(position);
        safeFile.setChecked(true);
        selectedFiles.add(safeFile);

        // File info starts enabled unless the first pick is a text file, matching the rule in
        // onItemClick.
        if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.code) {
            fileInfoButton.setEnabled(false);
        } else {
            fileInfoButton.setEnabled(true);
        }

        refreshOperationBar();
        return true;
    }

    /**
     * Builds an unsaved text file for the editor. A fresh AES key from EncDecUtil and the user
     * name go through aesEncrypt, and the result becomes the tenth constructor argument.
     */
    public SafeFile createTextFile() {
        SafeFile safeFile;
        try {
            String userName = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
            String fileCode = EncDecUtil.generateAesKey();
            String fileName = EncDecUtil.aesEncrypt(fileCode, userName);

            // The id is the service's current count plus one; for example, a count of 41 gives id
            // 42.
            long localId = SafeService.getInstance(appContext).getCount() + 1;
            String fileName1 = getString(R.string.safe_file_default_name);
            safeFile = new SafeFile(localId, folderId, folderName, fileName1, "",
                    0L, 0L, 0L, 0L, fileName,
                    "", EnumType.SafeFileType.TEXT.code, "", EnumType.SafeFromWhere.SafeBox.source, EnumType.SafeFileFromType.SafeGallery.code);
        } catch (Exception e) {
            // Any failure while building shows an error and returns null, which the caller passes
            // on as it is.
            Logger.e(e.toString());
            showCount(R.string.app_exception);
            safeFile = null;
        }

        return safeFile;
    }

    @Override
    public void onRefreshFinished() {
        // Reports a delete, then removes the selected files before refreshOperationBar clears
        // selectedFiles. The reverse order would leave those files in the list.
        showCount(R.string.delete_success);

        files.removeAll(selectedFiles);
        adapter.setSelectMode(false);
        refreshOperationBar();
    }

    public void refreshOperationBar() {
        // The bar is visible exactly while the adapter is in selection mode.
        operationBar.setVisibility(adapter.isSelectMode() ? View.VISIBLE : View.GONE);

        if (!adapter.isSelectMode()) {
            selectedFiles.clear();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The ShowFileInfo fields carry display text here. The file path field holds the formatted
     * creation time, the label holds the formatted size, and the type is always CloudFiles.
     */
    public ShowFileInfo buildShowFileInfo(SafeFile safeFile) {
        ShowFileInfo showFileInfo = new ShowFileInfo();
        showFileInfo.setFileName(safeFile.getFileName());
        showFileInfo.setType(EnumType.SafeFileFromType.CloudFiles.code);
        showFileInfo.setFilePath(DateFormat.format("yyyy-MM-dd kk:mm:ss", safeFile.getCreateTime()).toString());
        showFileInfo.setLabel(UnitConversion.formatFileSize((double) safeFile.getFileSize()));

        return showFileInfo;
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves selection mode; a back press outside selection mode closes
        // the screen.
        exitSelectionMode();
    }

    public void exitSelectionMode() {
        if (!adapter.isSelectMode()) {
            finish();
        } else {
            adapter.setSelectMode(false);

            refreshOperationBar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning move screen always leaves selection mode and reloads, whatever its result
        // code.
        if (requestCode == moveRequestCode) {
            exitSelectionMode();
            presenter.loadOtherList();
        } else if (requestCode == alterRequestCode) {
            // An edit triggers a reload only when the editor reports RESULT_OK.
            if (resultCode == RESULT_OK) {
                presenter.loadOtherList();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed before the activity is torn down, so no broadcast reaches a
        // destroyed activity.
        broadcastManager.unregisterReceiver(decryptReceiver);
        broadcastManager.unregisterReceiver(updateNameReceiver);

        super.onDestroy();
        // After that, the directory given by PathConfig.getSafeDecryptedDir is deleted each time
        // this screen is destroyed.
        FilesUtil.deletePath(PathConfig.getSafeDecryptedDir());
    }

    /**
     * Returns true as soon as any selected file is of text type, and false for an empty selection.
     */
    boolean hasTextSelected() {
        for (SafeFile file : selectedFiles) {
            if (file.getFileType() == EnumType.SafeFileType.TEXT.code) {
                return true;
            }
        }

        return false;
    }

    public void updateFileName(long fileId, String fileName) {
        // Every row with the given id is renamed and redrawn; the loop does not stop at the first
        // match.
        for (int i = 0; i < files.size(); i++) {
            SafeFile file = files.get(i);
            if (file.getLocalId() == fileId) {
                file.setFileName(fileName);

                adapter.notifyItemChanged(i);
            }
        }
    }

    //定义广播接收器
    public class DecryptFileBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as -1 and is ignored. Otherwise only the first row with that id
            // is redrawn.
            long fileId = intent.getLongExtra("INTENT_KEY_FILE_ID", -1L);
            if (fileId < 0) {
                return;
            }

            for (int i = 0; i < files.size(); i++) {
                long fileId1 = files.get(i).getLocalId();

                if (fileId == fileId1) {
                    adapter.notifyItemChanged(i);

                    break;
                }
            }
        }
    }

    public class UpdateFileNameBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long fileId = intent.getLongExtra("file_id", -1L);
            String fileName = intent.getStringExtra("file_name");

            // Without a usable id or name, the whole list is reloaded instead of patching one row.
            if (fileId < 0 || TextUtils.isEmpty(fileName)) {
                presenter.loadOtherList();
            } else {
                updateFileName(fileId, fileName);
            }
        }
    }
}
