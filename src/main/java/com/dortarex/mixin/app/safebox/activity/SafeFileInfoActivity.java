/*
 * Shows the details of one safe file and lets the user rename it and edit its remark. onCreate
 * binds the views, reads the file id and an optional fallback duration, and asks the presenter to
 * load the file. The presenter hands the file back through showFile, which fills the fields and
 * keeps the file for saving. The toolbar action validates the input, passes the new name with the
 * original extension to the presenter, and sends a local "action_update_file_name" broadcast with
 * the id and new name.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.presenter.SafeFileDetailPresenter;
import com.dortarex.mixin.app.safebox.presenter.SafeFileDetailPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafeFileDetailView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UnitConversion;

import java.util.Date;

/**
 * 安全文件详情界面
 */

public class SafeFileInfoActivity extends BaseActivity implements View.OnClickListener ,ISafeFileDetailView{

    private TextView sourceView;
    private EditText nameInput;
    private EditText markInput;
    private SafeFileDetailPresenter presenter;
    private long fileId = -1;
    private TextView createTimeView;
    private TextView sizeView;
    private TextView lengthView;
    private TextView durationView;
    private SafeFile safeFile;
    private LinearLayout durationLayout;
    private LinearLayout sizeLayout;
    /**
     * Fallback duration from the intent, 0 when absent, used only when the stored duration is 0.
     */
    private long timeLength;

    public static void startWithId(Activity activity, long id){

        Intent intent = new Intent(activity,SafeFileInfoActivity.class);
        intent.putExtra("file_id",id);
        activity.startActivity(intent);
    }

    /**
     * Used when the caller knows the media length, which fills the duration row if the file record
     * has none.
     */
    public static void startWithDuration(Activity activity, long id,long timeLenth){

        Intent intent = new Intent(activity,SafeFileInfoActivity.class);
        intent.putExtra("file_id",id);
        intent.putExtra("time_length",timeLenth);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_file_info);
        refresh();
        hideEmpty();
    }

    public void refresh() {

        setupToolbarFull(getString(R.string.safe_file_detail_title), -1,null, -1, R.string.save, this);

        sourceView = (TextView) findViewById(R.id.tv_source);
        nameInput = (EditText) findViewById(R.id.et_name);
        createTimeView = (TextView) findViewById(R.id.tv_create_time);
        sizeView = (TextView) findViewById(R.id.tv_size);
        lengthView = (TextView) findViewById(R.id.tv_length);
        durationView = (TextView) findViewById(R.id.tv_duration);
        markInput = (EditText) findViewById(R.id.et_mark);

        durationLayout = (LinearLayout) findViewById(R.id.ll_duration);
        sizeLayout = (LinearLayout) findViewById(R.id.ll_size);
        // The name field reports clicks here, so the first tap can reveal its cursor.
        nameInput.setOnClickListener(this);
    }

    public void hideEmpty() {
        fileId = getIntent().getLongExtra("file_id",-1);
        timeLength = getIntent().getLongExtra("time_length",0);
        presenter = new SafeFileDetailPresenterImpl(this);
        // The save branch of onClick reads safeFile, which is set only when the presenter calls
        // showFile.
        presenter.loadDetail(fileId);
    }

    @Override
    public void showFile(SafeFile safeFile) {
        this.safeFile = safeFile;
        int fsequence = safeFile.getSequence();
        String fromSource = "";
        // The label is chosen from the file's sequence value, and an unmatched value leaves it
        // empty. For SecEMS the extra info is shown as it is, except the Myself source value,
        // which becomes the localized "from me" text.
        if(EnumType.SafeFileFromType.SecEMS.code==fsequence){
            fromSource = safeFile.getExtraInfo();
            if(fromSource.equals(EnumType.SafeFromWhere.Myself.source))
                fromSource = getString(R.string.file_from_me);
        } else if(EnumType.SafeFileFromType.Gallery.code==fsequence){
            fromSource = getString(R.string.file_from_image);
        } else if(EnumType.SafeFileFromType.SafeGallery.code==fsequence){
            fromSource = getString(R.string.file_from_safe);
        } else if(EnumType.SafeFileFromType.CloudFiles.code==fsequence){
            fromSource = getString(R.string.file_from_cloud);
        } else if(EnumType.SafeFileFromType.FriendCircle.code==fsequence){
            fromSource = getString(R.string.file_from_group);
        }

        sourceView.setText(fromSource);
        // The extension is hidden while editing and added back on save, e.g. "trip.jpg" shows as
        // "trip".
        nameInput.setText(FilesUtil.getFileNameWithoutExtension(safeFile.getFileName()));
        nameInput.setCursorVisible(false);// 初始时光标不显示
        createTimeView.setText(StringUtils.formatDate(new Date(safeFile.getCreateTime())));
        lengthView.setText(FilesUtil.formatFileSize(safeFile.getFileSize()));
        // The duration row appears only for video and voice files, and the pixel-size row, e.g.
        // "1080 x 1920", only for pictures; neither is hidden again here.
        if (safeFile.getFileType()== EnumType.SafeFileType.VIDEO.code || safeFile.getFileType() == EnumType.SafeFileType.VOICE.code){
            durationLayout.setVisibility(View.VISIBLE);
            durationView.setText(UnitConversion.formatDuration(safeFile.getDurationMillis()==0?timeLength:safeFile.getDurationMillis()));
        }
        if (safeFile.getFileType() == EnumType.SafeFileType.PICTURE.code){
            sizeLayout.setVisibility(View.VISIBLE);
            sizeView.setText(safeFile.getWidth()+" x "+safeFile.getHeight());
        }
        // The remark field is filled from the file's remote URL value.
        markInput.setText(safeFile.getRemoteUrl());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_toolbar:
                String fileName = nameInput.getText().toString();
                String mark = markInput.getText().toString();
                // Emptiness is checked on the untrimmed text.
                if (TextUtils.isEmpty(fileName)){
                    showStatus(R.string.file_name_is_required);
                    return;
                }
                // Name and remark are measured with calculateLength against wideSpacing and
                // extraWideSpacing, and the messages show twice those values as the limits.
                if (StringUtils.calculateLength(fileName)>UIConfig.wideSpacing){
                    showToast(appContext.getString(R.string.safe_file_space_max,UIConfig.wideSpacing*2));
                    return;
                }
                if (StringUtils.calculateLength(mark) >UIConfig.extraWideSpacing){
                    showToast(appContext.getString(R.string.safe_file_mark_max,UIConfig.extraWideSpacing*2));
                    return;
                }

                // Continuing the example, renaming "trip" to "beach" saves "beach.jpg".
                fileName = fileName+"."+FilesUtil.getFileExtension(safeFile.getFileName());
                presenter.saveDetail(safeFile,fileName,mark);
                // The broadcast goes out right after saveDetail returns, and the screen stays
                // open.
                Intent intent = new Intent("action_update_file_name");
                intent.putExtra("file_id",fileId);
                intent.putExtra("file_name",fileName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case R.id.et_name:
                //set EditText cursor visible
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!nameInput.isCursorVisible()) {
                        nameInput.setCursorVisible(true);
                        // set cursor location at the end of editText
                        nameInput.setSelection(nameInput.getText().length());
                    }
                }
                break;
        }
    }
}
