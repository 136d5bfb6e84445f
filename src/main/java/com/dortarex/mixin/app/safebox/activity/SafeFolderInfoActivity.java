/*
 * Shows and edits one safe-box folder's properties: the launcher passes a folder id, the presenter
 * loads that folder and hands it back through showFolder, and the screen fills its fields from it.
 * Renaming and the password switch only change the in-memory Folder, and nothing is stored until
 * the toolbar save button sends it to presenter.updateFolder. Deleting goes through a confirm
 * dialog to presenter.deleteFolder. Either presenter callback sets RESULT_OK and closes the
 * screen, so the caller can react to the change.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.presenter.SafeFolderInfoPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafeFolderInfoView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;

/**
 * 柜子属性
 */
public class SafeFolderInfoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ISafeFolderInfoView {

    private EditText folderNameEdit;
    private TextView createTimeText;
    private TextView lengthText;
    private TextView deleteText;
    private SwitchCompat passwordSwitch;
    private LinearLayout visitorInvisibleLayout;
    private SafeFolderInfoPresenterImpl presenter;
    private int folderId = 0;
    private Folder folder = null;

    /**
     * Opens the screen for a result; the folder id travels as the FOLDER_ID extra, which hideEmpty
     * reads back.
     */
    public static void launch(Activity sourceActivity, int requestCode, int folderId) {
        Intent intent = new Intent(sourceActivity, SafeFolderInfoActivity.class);
        intent.putExtra("FOLDER_ID", folderId);
        sourceActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_folder_info);
        // Views are looked up first because the presenter's showFolder writes into them; listeners
        // are bound last.
        refresh();
        hideEmpty();
        bindListeners();
    }

    /**
     * Despite its name, this only sets up the toolbar and binds the view fields. The toolbar's
     * save button is routed to onClick as btn_toolbar.
     */
    public void refresh() {
        setupToolbarFull(getString(R.string.safe_folder_info_title), -1, null, -1, R.string.save, this);

        folderNameEdit = findViewById(R.id.et_folder_name);
        createTimeText = findViewById(R.id.tv_create_time);
        lengthText = findViewById(R.id.tv_length);
        deleteText = findViewById(R.id.tv_delete);
        visitorInvisibleLayout = findViewById(R.id.ll_visitor_invisible);
        passwordSwitch = findViewById(R.id.switch_compat);
    }

    public void hideEmpty() {
        // A missing extra yields folder id 0, which is still passed to the presenter.
        folderId = getIntent().getIntExtra("FOLDER_ID", 0);
        presenter = new SafeFolderInfoPresenterImpl(this, folderId);

        presenter.loadFolderInfo();
    }

    private void bindListeners() {
        deleteText.setOnClickListener(this);
        folderNameEdit.setOnClickListener(this);
        passwordSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void showFolder(Folder folder) {
        // Kept so that save, delete and the switch all act on the same object the presenter
        // supplied.
        this.folder = folder;

        folderNameEdit.setText(folder.getName());
        folderNameEdit.setCursorVisible(false); //控制光标是否显示

        // A locked folder can't be renamed. The delete entry is only made visible for unlocked
        // folders; otherwise it keeps its visibility from the layout.
        if (folder.getLockType() == EnumType.FolderLockType.LOCKED.code) {
            folderNameEdit.setEnabled(false);
        } else {
            folderNameEdit.setEnabled(true);
            deleteText.setVisibility(View.VISIBLE);
        }

        createTimeText.setText(StringUtils.formatDate(new Date(folder.getTotalSize())));
        lengthText.setText(FilesUtil.formatFileSize(folder.getSortOrder()));

        // the tag marks programmatic changes so onCheckedChanged ignores them
        passwordSwitch.setTag(folder);
        passwordSwitch.setVisibility(View.INVISIBLE);
        // Checked means the folder uses the base password; any other password type shows as
        // unchecked. The switch is hidden while it is flipped and shown again right after.
        passwordSwitch.setChecked(folder.getPasswordType() == EnumType.PasswordType.BASE_PASSWORD.code);
        passwordSwitch.setVisibility(View.VISIBLE);
        passwordSwitch.setTag(null);

        // The visitor-invisible row is hidden whenever the app reports a disguise password.
        visitorInvisibleLayout.setVisibility(appContext.isDisguisePassword() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_toolbar) {
            String folderName = folderNameEdit.getText().toString();

            // Save first validates the name. An empty name is rejected, and so is one longer than
            // UIConfig.mediumPadding as measured by StringUtils.calculateLength; that message
            // quotes twice the limit.
            if (TextUtils.isEmpty(folderName)) {
                showCount(R.string.safe_folder_name_is_required);
            } else if (StringUtils.calculateLength((CharSequence) folderName) > UIConfig.mediumPadding) {
                showToast(appContext.getString(R.string.safe_floder_space_max, UIConfig.mediumPadding * 2));
            } else {
                // The new name and any earlier switch change are sent together in one update.
                folder.setName(folderName);
                presenter.updateFolder(folder);

            }
        } else if (view.getId() == R.id.tv_delete) {
            // The folder is deleted only from the dialog's confirm callback; cancelling does
            // nothing.
            showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_content_delete_file), new IDialogCallBack() {
                @Override
                public void onResult(Object result) {
                    presenter.deleteFolder(folder);
                }
            }, null);
        } else if (view.getId() == R.id.et_folder_name) {
            // The first tap on the name field reveals the cursor and puts it at the end of the
            // text. Later taps leave it alone.
            if (!folderNameEdit.isCursorVisible()) {
                folderNameEdit.setCursorVisible(true);
                folderNameEdit.setSelection(folderNameEdit.getText().length());
            }
        }
    }

    @Override
    public void onFolderUpdated() {
        // Update and delete end the same way, so the caller can't tell from the result alone which
        // one happened.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onFolderDeleted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // A non-null tag means showFolder is setting the state itself, so the change is not a user
        // choice and is ignored.
        if (compoundButton.getTag() != null) {
            return;
        }

        // Unchecked maps to the disguise password type. The change is only held in memory until
        // save.
        folder.setPasswordType(b ? EnumType.PasswordType.BASE_PASSWORD.code : EnumType.PasswordType.DISGUISE_PASSWORD.code);
    }
}
