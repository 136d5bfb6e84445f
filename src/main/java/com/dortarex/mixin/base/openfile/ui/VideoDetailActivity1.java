/*
 * Plays a video file with the MNVideoPlayer widget. onCreate calls hideEmpty first, which binds
 * the player and measures the screen, then readArguments, which uses both to prepare the video;
 * swapping them would call methods on a null player. Playback starts one second after preparation
 * through a Handler, and onDestroy releases the player and drops that pending post. Back presses
 * leave full screen before closing, and only a back press deletes the file.
 */
package com.dortarex.mixin.base.openfile.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalsanor.videoplayer.player.MNVideoPlayer;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;

/**
 * Show Android videos (complex player controls)
 */
public class VideoDetailActivity1 extends BaseActivity implements MNVideoPlayer.OnVideoInfoListener {

    private MNVideoPlayer player;
    /**
     * Unlike the other viewers, this reads false when the extra is absent, so the file is kept
     * unless the caller asks for deletion.
     */
    private boolean clearFile = false;
    private String path;
    private String playerTag = "";
    private int fromType;
    private ShowFileInfo showFileInfo;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail1);
        hideEmpty();
        readArguments();
    }

    private void readArguments() {
        Bundle bundle = getIntent().getExtras();
        fromType = bundle.getInt("fromType", EnumType.SafeFileFromType.CloudFiles.code);
        path = bundle.getString("path");
        clearFile = bundle.getBoolean("clearFile", false);

        showFileInfo = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");

        player.setScreenSize(screenWidth, screenHeight); // full screen size
        player.setIsNeedBatteryListen(true); // battery ui switch
        player.setIsNeedNetChangeListen(true); // network ui switch
        player.prepareVideo(path, playerTag);

        // onVideoInfoClick, and with it FileInfoActivity, is wired only for sources other than
        // SecEMS.
        if (fromType != EnumType.SafeFileFromType.SecEMS.code) {
            player.setOnVideoInfoListener(VideoDetailActivity1.this);
        }

        playDelayed(path);
    }

    private void hideEmpty() {
        player = (MNVideoPlayer) findViewById(R.id.video_player);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Without a WindowManager the metrics keep their default of 0, so the player gets a screen
        // size of 0 by 0.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    final Handler handler = new Handler();

    private void playDelayed(final String path) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                player.playVideo(path, playerTag);//auto play after delay 1s
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pauseVideo();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.destroyVideo();
            player = null;
        }
        // Removing the pending post keeps the delayed playVideo from running against the player
        // field just set to null.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // at full screen state, exit full screen first!
        if (player.isFullScreen()) { // switch to small screen
            player.exitFullScreen();
            return;
        }
        // Deletion runs synchronously on the main thread and only on this path, so leaving the
        // screen any other way keeps the file.
        if (clearFile) {
            FilesUtil.deleteFileOrDir(path);
        }

        super.onBackPressed();
    }

    //-------- VideoInfoListener-------

    @Override
    public void onVideoInfoClick() {
        FileInfoActivity.start(this, showFileInfo);
    }

}
