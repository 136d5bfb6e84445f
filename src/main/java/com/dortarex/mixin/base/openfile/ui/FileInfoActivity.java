/*
 * Shows the details of one file handed over as a serialized ShowFileInfo extra under the key
 * "show". onCreate runs refresh to bind the views and hide the optional size, duration and mark
 * rows. It then runs hideEmpty to read the extra, and bidFile to fill the views. bidFile reads
 * both the views and showFileInfo, so it has to come last. At most one of the size and duration
 * rows is shown again, chosen from the file's values.
 */
package com.dortarex.mixin.base.openfile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;

/**
 * Show Android file info
 */
public class FileInfoActivity extends BaseActivity {

    private TextView tv_source, tv_create_time, tv_length, tv_size, tv_duration;

    private EditText et_name;

    private LinearLayout ll_size, ll_duration;

    private ShowFileInfo showFileInfo;

    /**
     * Callers such as the image, video and voice screens open this screen here, so the object
     * lands under the same key hideEmpty looks for.
     */
    public static void start(Activity context, ShowFileInfo showFileInfo) {
        Intent intent = new Intent(context, FileInfoActivity.class);
        intent.putExtra("show", showFileInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_info);
        refresh();
        hideEmpty();
        bidFile();
    }

    private void refresh() {
        setupToolbar(getString(R.string.file_info_detail_title));
        tv_source = (TextView) findViewById(R.id.tv_source);
        et_name = (EditText) findViewById(R.id.et_name);
        tv_create_time = (TextView) findViewById(R.id.tv_create_time);
        tv_length = (TextView) findViewById(R.id.tv_length);
        ll_size = (LinearLayout) findViewById(R.id.ll_size);
        tv_size = (TextView) findViewById(R.id.tv_size);
        ll_size.setVisibility(View.GONE);
        ll_duration = (LinearLayout) findViewById(R.id.ll_duration);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        ll_duration.setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.ll_mark)).setVisibility(View.GONE);
    }

    private void hideEmpty() {
        Intent intent = getIntent();
        if (intent.hasExtra("show")) {
            showFileInfo = (ShowFileInfo) intent.getSerializableExtra("show");
        }
    }

    private void bidFile() {
        String sourceName = "";
        // The source type picks the label; a code matching none of the five branches leaves the
        // label as an empty string.
        int type = showFileInfo.getType();
        if (EnumType.SafeFileFromType.SecEMS.code == type) {
            sourceName = getString(R.string.file_from_me);
        } else if (EnumType.SafeFileFromType.Gallery.code == type) {
            sourceName = getString(R.string.file_from_image);
        } else if (EnumType.SafeFileFromType.SafeGallery.code == type) {
            sourceName = getString(R.string.file_from_safe);
        } else if (EnumType.SafeFileFromType.CloudFiles.code == type) {
            sourceName = getString(R.string.file_from_cloud);
        } else if (EnumType.SafeFileFromType.FriendCircle.code == type) {
            // Only the FriendCircle source adds the remark, after a space.
            sourceName = getString(R.string.file_from_group) + " " + showFileInfo.getRemark();
        }

        tv_source.setText(sourceName);
        et_name.setText(showFileInfo.getFileName());
        tv_create_time.setText(showFileInfo.getFilePath());
        tv_length.setText(showFileInfo.getLabel());
        // The size row wins when duration and size are both positive and the trimmed, lower-cased
        // name does not end in ".gif": duration 1920 and size 1080 on "a.JPG" shows "1920x1080".
        // Otherwise the duration row shows getUrl, unless it is null or exactly "00:00:00".
        if (showFileInfo.getDuration() > 0 && showFileInfo.getSize() > 0 && !showFileInfo.getFileName().toLowerCase().trim().endsWith(".gif")) {
            ll_size.setVisibility(View.VISIBLE);
            tv_size.setText(showFileInfo.getDuration() + "x" + showFileInfo.getSize());
        } else if (showFileInfo.getUrl() != null && !"00:00:00".equals(showFileInfo.getUrl())) {
            ll_duration.setVisibility(View.VISIBLE);
            tv_duration.setText(showFileInfo.getUrl());
        }

    }
}
