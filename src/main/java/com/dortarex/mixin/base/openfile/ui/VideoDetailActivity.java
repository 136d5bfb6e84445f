/*
 * Plays a video file from a path in a VideoView with a MediaController, starting on its own once
 * the media is prepared. onCreate binds the views in refresh, then hideEmpty reads the extras and
 * calls playVideo, so loading begins inside hideEmpty. The toolbar button opens FileInfoActivity
 * except for the SecEMS source. onPause pauses playback, and onDestroy deletes the file when
 * clearFile is set.
 */
package com.dortarex.mixin.base.openfile.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

/**
 * Show Android videos (normal videoView)
 */
public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {

    TextView toolbarButton5;

    private VideoView videoView;
    private boolean clearFile;
    private String path;
    private int fromType;
    private ShowFileInfo showFileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        refresh();
        hideEmpty();
    }

    private void refresh() {
        setupToolbarWithListener("", this);
        toolbarButton5 = (TextView) findViewById(R.id.btn_toolbar);
        toolbarButton5.setText(R.string.file_info_btn_right);
        toolbarButton5.setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.vd_video);
    }

    private void hideEmpty() {
        Bundle bundle = getIntent().getExtras();
        fromType = bundle.getInt("fromType", EnumType.SafeFileFromType.CloudFiles.code);
        path = bundle.getString("path");
        // A missing extra counts as true, so the file is deleted on destroy unless the caller
        // passes false.
        clearFile = bundle.getBoolean("clearFile", true);
        showFileInfo = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");
        if (fromType == EnumType.SafeFileFromType.SecEMS.code) {
            toolbarButton5.setVisibility(View.GONE);
        }
        playVideo(path);
    }

    private void playVideo(String path) {
        // A null or empty path leaves the VideoView blank, with no controller attached.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MediaController mediaController = new MediaController(this);
        // Anchoring to the VideoView places the play, pause and seek controls over the video.
        mediaController.setAnchorView(videoView);
        Uri uri = Uri.parse(path);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // Playback starts with no user action once the media is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar:
                FileInfoActivity.start(this, showFileInfo);
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Nothing in this class resumes playback later; the user restarts it from the controller.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Deletion is queued after super.onDestroy and runs on a pool thread, unless a turn of the
        // screen makes the activity again for the same file.
        super.onDestroy();
        if (clearFile && !isChangingConfigurations()) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    FilesUtil.deleteFileOrDir(path);
                }
            });
        }
    }
}
