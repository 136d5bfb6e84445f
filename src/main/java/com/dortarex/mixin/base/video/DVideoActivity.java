/*
 * Plays one video in an MNVideoPlayer view. onCreate runs four steps in a fixed order: refresh
 * binds the player view, hideEmpty reads the path and title extras and the screen size,
 * startPlayback passes these to the player, and requestWriteSettings may ask for the
 * write-settings permission. All lifecycle callbacks share the player field. onDestroy releases
 * the player and sets the field to null, and the delayed playback runnable checks for that null
 * before it touches the player. A back press leaves full screen first, and closes the activity
 * only when the player is not in full screen.
 */
package com.dortarex.mixin.base.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalsanor.videoplayer.player.MNVideoPlayer;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;

public class DVideoActivity extends BaseActivity {
    /**
     * Screen size in pixels. It is read once in hideEmpty and passed to the player in
     * startPlayback.
     */
    private int screenWidth;
    private int screenHeight;
    private String videoTitle = "";
    private String videoPath;
    private MNVideoPlayer player;

    /**
     * Starts playback from any context. The path and title go in the "path" and "title" extras,
     * which hideEmpty reads back.
     */
    public static void start(Context context, String videoPath, String videoTitle) {
        Intent intent = new Intent(context, DVideoActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("title", videoTitle);
        context.startActivity(intent);
    }

    /**
     * Starts the player for a result, with the extras packed in a Bundle. Of these keys, hideEmpty
     * reads back only "path".
     */
    public static void startForResult(Activity context, int fromType, boolean clearFile, String filePath, ShowFileInfo fileInfo, int requestCode){
        Intent intent = new Intent(context, DVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fromType", fromType);
        bundle.putBoolean("ClearFile", clearFile);
        bundle.putString("path", filePath);
        bundle.putSerializable("ShowFileInfo", fileInfo);
        intent.putExtras(bundle);
        context.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dds_video);
        // The order matters: refresh must bind the player and hideEmpty must fill path, title and
        // screen size before startPlayback uses them.
        refresh();
        hideEmpty();
        startPlayback();
        requestWriteSettings();
    }

    private void refresh() {
        player = (MNVideoPlayer) findViewById(R.id.video_player);
    }

    private void hideEmpty() {
        // 获取视频文件地址
        videoPath = getIntent().getStringExtra("path");
        // 获取视频标题
        videoTitle = getIntent().getStringExtra("title");
        // If getSystemService returns null, the metrics keep their default zero width and height,
        // so the player gets a size of 0 by 0.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }
        // 获取当前设备的屏幕宽
        screenWidth = dm.widthPixels;
        // 获取当前设备的屏幕高
        screenHeight = dm.heightPixels;
    }

    // 开始播放
    private void startPlayback() {
        player.setScreenSize(screenWidth, screenHeight);
        //设置电池监听的Receiver
        player.setIsNeedBatteryListen(true);
        // The video is prepared at once, then prepared again and played after 2000 ms, through a
        // Handler created on the main thread.
        player.prepareVideo(videoPath, videoTitle);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may be destroyed within those 2 s. onDestroy sets player to null,
                // so this check stops the delayed runnable from using a released player.
                if (player == null) {
                    return;
                }
                player.prepareVideo(videoPath, videoTitle);
                player.playVideo(videoPath, videoTitle);
            }
        },2000);
    }

    // 6.0及以上需要申请修改系统设置的权限
    private void requestWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so older versions skip the prompt.
        if (Build.VERSION.SDK_INT >= 23) {
            //Android M，即6.0
            if (!Settings.System.canWrite(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title);
                builder.setMessage(R.string.mnPlayerLightNeed);
                // A null listener only dismisses the dialog; playback is not affected by
                // declining.
                builder.setNegativeButton(R.string.cancel,null);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system screen for this package's write-settings permission,
                        // with request code 100.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 100);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback whenever the activity leaves the foreground.
        player.pauseVideo();
    }


    // 返回键事件处理
    @Override
    public void onBackPressed() {
        if (player.isFullScreen()) {
            player.exitFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and nulls the field, so a still-pending delayed runnable sees null
        // and returns.
        if (player != null) {
            player.destroyVideo();
            player = null;
        }
        super.onDestroy();
    }
}
