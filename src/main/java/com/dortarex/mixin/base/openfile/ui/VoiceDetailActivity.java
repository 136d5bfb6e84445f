/*
 * Plays an audio file from a path with a play/stop button, a ripple animation and a countdown of
 * the time left. hideEmpty reads the extras and measures the total duration once with VoiceUtils.
 * A click on the icon starts a new RecoderPlayer or stops the current one through RecoderPlayer's
 * static methods. While playing, the tm runnable fires every second and messages the Handler,
 * which advances currentTime and shows totalTime minus it. Stopping by toggle, completion, toolbar
 * button or onPause stops the ripple, restores the play icon, removes tm and resets currentTime to
 * 0.
 */
package com.dortarex.mixin.base.openfile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skyfishjy.library.RippleBackground;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.utils.VoiceUtils;
import com.dortarex.mixin.app.message.widget.RecoderPlayer;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UnitConversion;

/**
 * currentTime grows by 1000 on each one-second tick, so totalTime has to be in the same units for
 * the countdown to track real time.
 */
public class VoiceDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView voiceIcon;
    private TextView durationText;
    private TextView toolbarButton6;
    private RippleBackground rippleView;

    private String path;
    private boolean clearFile;
    private int fromType;

    private ShowFileInfo showFileInfo;

    private RecoderPlayer recorder;

    private long totalTime = 0;
    private long currentTime = 0;

    /**
     * The Context is cast to Activity to start for a result, so a caller must pass an Activity or
     * the cast throws.
     */
    public static void start(Context context, int fromType, boolean clearFile,
                             String path, ShowFileInfo showFileInfo, int resultCode) {
        Intent intent = new Intent(context, VoiceDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fromType", fromType);
        bundle.putBoolean("clearFile", clearFile);
        bundle.putString("path", path);
        bundle.putSerializable("ShowFileInfo", showFileInfo);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_detail);
        refresh();
        hideEmpty();
    }

    private void refresh() {
        setupToolbarWithListener("", this);
        toolbarButton6 = (TextView) findViewById(R.id.btn_toolbar);
        toolbarButton6.setText(R.string.file_info_btn_right);
        toolbarButton6.setOnClickListener(this);
        rippleView = (RippleBackground) findViewById(R.id.rippleView);
        durationText = (TextView) findViewById(R.id.tv_voice_time);
        voiceIcon = (ImageView) findViewById(R.id.iv_voice_default);
        voiceIcon.setOnClickListener(this);
    }

    private void hideEmpty() {
        Bundle bundle = getIntent().getExtras();
        fromType = bundle.getInt("fromType", EnumType.SafeFileFromType.CloudFiles.code);
        path = bundle.getString("path");
        // When the extra is missing this is true, so the file is removed on destroy unless the
        // caller passes false.
        clearFile = bundle.getBoolean("clearFile", true);
        showFileInfo = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");
        if (fromType == EnumType.SafeFileFromType.SecEMS.code) {
            toolbarButton6.setVisibility(View.GONE);
        }
        // The duration is read once here and shown in full until playback starts the countdown.
        totalTime = VoiceUtils.getAudioDuration(path);
        currentTime = 0;
        durationText.setText(UnitConversion.formatDuration(totalTime));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar:
                // Playback is stopped first so the audio and the ticker do not run on behind the
                // info screen.
                if (RecoderPlayer.isPlaying()) {
                    rippleView.stopRippleAnimation();
                    voiceIcon.setImageResource(R.drawable.btn_bg_play_voice);
                    RecoderPlayer.stop();
                    handler.removeCallbacks(tm);
                    currentTime = 0;
                }
                openFileInfo();
                break;
            case R.id.iv_voice_default:
                btnVoicePlayerClick(path);
                break;
            // A view id of -1 is handled as a back press.
            case -1: // default back
                onBackPressed();
                break;
        }
    }

    private void btnVoicePlayerClick(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (RecoderPlayer.isPlaying()) {
            rippleView.stopRippleAnimation();
            voiceIcon.setImageResource(R.drawable.btn_bg_play_voice);
            RecoderPlayer.stop();
            handler.removeCallbacks(tm);
            currentTime = 0;
            // After a stop the text goes back to the full length, since currentTime is 0 again.
            durationText.setText(UnitConversion.formatDuration(totalTime - currentTime));
        } else {
            rippleView.startRippleAnimation();
            voiceIcon.setImageResource(R.drawable.btn_bg_pause_voice);
            // A new RecoderPlayer plays each time, and the completion listener is set through the
            // static method after play begins.
            recorder = new RecoderPlayer();
            recorder.play(path);
            RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    RecoderPlayer.release();
                    voiceIcon.setImageResource(R.drawable.btn_bg_play_voice);
                    rippleView.stopRippleAnimation();
                    currentTime = 0;
                    durationText.setText(UnitConversion.formatDuration(totalTime - currentTime));
                    handler.removeCallbacks(tm);
                }
            });
            // The first tick comes one second after play starts.
            handler.postDelayed(tm, 1000);
        }
    }

    private void openFileInfo() {
        FileInfoActivity.start(this, showFileInfo);
    }

    /**
     * Each run messages the Handler and then reposts itself, so ticking continues until tm is
     * removed.
     */
    private Runnable tm = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, 1000);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The message is handled after run has reposted tm, so removeCallbacks here
                // cancels that repost. With totalTime 3000, the ticks show 2000, 1000 and 0; the
                // fourth tick finds currentTime 3000, shows 3000 again and stops.
                if (currentTime >= totalTime) {
                    durationText.setText(UnitConversion.formatDuration(totalTime));
                    handler.removeCallbacks(tm);
                    currentTime = 0;
                } else {
                    currentTime = currentTime + 1000;
                    durationText.setText(UnitConversion.formatDuration(totalTime - currentTime));
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback and resets the countdown, and nothing here restarts it
        // on return.
        rippleView.stopRippleAnimation();
        voiceIcon.setImageResource(R.drawable.btn_bg_play_voice);
        RecoderPlayer.stop();
        if (handler != null) {
            handler.removeCallbacks(tm);
        }
        currentTime = 0;
        durationText.setText(UnitConversion.formatDuration(totalTime - currentTime));
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(tm);
        }
        // Deletion runs on a pool thread; clearFile defaults to true when the extra is missing. A
        // turn of the screen makes the activity again, which plays the same file.
        if (clearFile && !isChangingConfigurations()) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    FilesUtil.deleteFileOrDir(path);
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK to the caller and finishes without calling
        // super.onBackPressed.
        setResult(RESULT_OK);
        finish();
    }
}
