/*
 * Plays one encrypted voice file from the safe box. The SafeFile arrives as an intent extra, and
 * decryptFile decrypts it on an IO thread, records the preview path and measures its length with a
 * throwaway MediaPlayer. Tapping the voice icon resets the shared MediaPlayer, prepares it
 * asynchronously and starts it in onPrepared. Meanwhile a Timer posts a message every 300 ms so
 * the handler can show duration minus position on the main thread. Completion, pause or opening
 * the info screen put the UI back to idle, which shows the full duration.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.skyfishjy.library.RippleBackground;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafePlayVoiceActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * Intent key under which start stores the SafeFile and hideEmpty reads it back as a
     * Serializable.
     */
    private static String SAFE_FILE_EXTRA = "SAFE_FILE";

    private SafeFile safeFile;
    private TextView burnTimeText;
    private ImageView burnVoiceIcon;
    private RippleBackground rippleBackground;

    private MediaPlayer mediaPlayer;
    /**
     * Created in hideEmpty and cancelled in onDestroy; each startPlayback schedules a fresh
     * progressTask on it.
     */
    private Timer timer = null;
    private TimerTask progressTask = null;
    /**
     * Built during construction of the activity, so it handles messages on that thread rather than
     * on the Timer's thread. Ticks do nothing while paused or after onDestroy has nulled the
     * player. Example: with a 60000 ms duration at position 15000 it shows 45000 ms.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
                long ms = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                updateRemainingTime(ms);
            }
        }
    };

    public static void start(Context context, SafeFile safeFile) {
        Intent intent = new Intent(context, SafePlayVoiceActivity.class);
        intent.putExtra(SAFE_FILE_EXTRA, safeFile);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_play_voice);

        // refresh binds the views first because hideEmpty ends in stopPlaybackUi, which touches
        // the ripple view, the icon and the time text.
        refresh();

        hideEmpty();
    }

    public void refresh() {
        rippleBackground = (RippleBackground) findViewById(R.id.rippleView);

        burnVoiceIcon = (ImageView) findViewById(R.id.iv_burn_voice);
        burnVoiceIcon.setOnClickListener(this);

        burnTimeText = (TextView) findViewById(R.id.tv_burn_voice_time);
    }

    public void hideEmpty() {
        Intent intent = getIntent();

        timer = new Timer();
        safeFile = (SafeFile) intent.getSerializableExtra(SAFE_FILE_EXTRA);
        // The activity is passed as the toolbar's info-button listener, so that button reaches
        // onClick as btn_toolbar.
        setupToolbarFull(safeFile.getFileName(), -1, null, -1, R.string.safe_file_info, this);

        mediaPlayer = new MediaPlayer();

        // 先解密文件
        decryptFile();
        // Shows whatever duration the SafeFile already carries until decryptFile's completion
        // redraws it with the measured one.
        stopPlaybackUi();
    }

    public void decryptFile() {
        showProgress(R.string.dialog_loading);

        // The work runs on an IO thread; results come back on the main thread, where onCompleted
        // redraws the idle UI and hides the loading dialog.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // 先获取文件解密秘钥
                String userId = PersonalService.getInstance(appContext).findUserId(appContext.getAccount());
                try {
                    // 解开文件的秘钥
                    String fileKey = EncDecUtil.decryptText(safeFile.getEncryptKey(), userId);

                    // 解密文件
                    String encryptPath = safeFile.getFilePath();
                    File encryptFile = new File(encryptPath);

                    // The decrypted copy keeps the encrypted file's name; if that copy already
                    // exists it is reused without decrypting again.
                    String decryptPath = PathConfig.getSafeDecryptedDir() + encryptFile.getName();
                    File decryptFile = new File(decryptPath);
                    if( !decryptFile.exists() ) {
                        EncDecUtil.decryptFile(encryptPath, decryptPath, fileKey);
                    }

                    safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
                    safeFile.setPreviewPath(decryptPath);

                    // A local player measures the duration so the activity's own player stays
                    // untouched; the finally releases it even when prepare throws.
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(decryptPath);
                        mediaPlayer.prepare();
                        safeFile.setDurationMillis(mediaPlayer.getDuration());
                    } finally {
                        mediaPlayer.release();
                    }

                } catch (Exception e){
                    subscriber.onError(e);
                }

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {

                    }

                    @Override
                    public void onCompleted() {
                        // Redraws the time using the duration just measured.
                        stopPlaybackUi();
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        showStatus(R.string.app_exception);
                        Logger.e("decryptFile error:" + e.toString());
                    }
                });
    }

    public void startPlayback() {
        try {
            // reset returns the shared player to idle so a new data source can be set after an
            // earlier play, pause or completion; as a result, playing after a pause starts from
            // the beginning.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(safeFile.getPreviewPath());
            // Playback itself begins in onPrepared once preparation finishes.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);

            progressTask = new TimerTask() {
                @Override
                public void run() {
                    progressHandler.obtainMessage().sendToTarget();
                }
            };
            // First tick at once, then every 300 ms until onCompletion cancels the task.
            timer.schedule(progressTask, 0, 300);

        } catch (Exception e) {
            showStatus(R.string.app_exception);
            Logger.e("init MediaPlayer error:" + e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
    }

    @Override   // 录音播放完回调
    public void onCompletion(MediaPlayer mp) {
        stopPlaybackUi();

        if(progressTask != null){
            progressTask.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Playback is paused before the info screen opens, which receives the local id and the
        // measured duration.
        if (v.getId() == R.id.btn_toolbar) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                stopPlaybackUi();
            }
            SafeFileInfoActivity.startWithDuration(this, safeFile.getLocalId(), safeFile.getDurationMillis());
        } else {
            // The icon toggles: idle starts playback with ripple and pause icon, playing pauses
            // and restores the idle look.
            if (!mediaPlayer.isPlaying()) {
                startPlayback();    // 开始播放
                rippleBackground.startRippleAnimation();
                burnVoiceIcon.setImageResource(R.drawable.btn_bg_pause_voice);
            } else {
                mediaPlayer.pause();
                stopPlaybackUi();   // 暂停播放
            }
        }
    }

    // 停止播放 UI 变更
    public void stopPlaybackUi() {
        // Shows the whole duration, not the position reached, whenever playback stops or pauses.
        updateRemainingTime(safeFile.getDurationMillis());
        rippleBackground.stopRippleAnimation();
        burnVoiceIcon.setImageResource(R.drawable.btn_bg_play_voice);
    }

    // 设置剩余的播放时间
    public void updateRemainingTime(long ms) {
        String remainingTime = UnitConversion.formatDuration(ms);
        burnTimeText.setText(remainingTime);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the player makes progressHandler skip any tick still queued, and cancelling the
        // timer stops further ticks.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        timer.cancel();
    }

}
