/*
 * Decryption runs inside an Observable on the io scheduler. Only the resulting path crosses to the
 * main thread, where the progress dialog is closed and playback starts. The SafeFile from the
 * intent is read on both threads and is never changed here. Any exception from unwrapping the key
 * or decrypting the file ends in onError with a generic status.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Plays a safe box video: the file is decrypted into the safe decrypted directory (a copy left
 * there before is reused) and shown in a VideoView with playback controls. The toolbar button
 * opens the file info.
 */
public class SafeVideoPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The key used by start; onCreate reads the SafeFile back under it.
     */
    private static final String SAFE_FILE_EXTRA = "SAFE_FILE";

    private SafeFile safeFile;
    private VideoView videoView;

    public static void start(Activity activity, SafeFile safeFile) {
        Intent intent = new Intent(activity, SafeVideoPreviewActivity.class);
        intent.putExtra(SAFE_FILE_EXTRA, safeFile);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_video_preview);
        safeFile = (SafeFile) getIntent().getSerializableExtra(SAFE_FILE_EXTRA);
        // Only a right-hand text button is set up, and its clicks go to onClick.
        setupToolbarFull(safeFile.getFileName(), -1, null, -1, R.string.safe_file_info, this);
        videoView = (VideoView) findViewById(R.id.vv_safe_video_preview);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Started once from onCreate, so a recreated screen decrypts again or reuses the copy.
        decryptAndPlay();
    }

    private void decryptAndPlay() {
        showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The stored key is unwrapped with the user name, as SafeFile does.
                    String password = EncDecUtil.decryptText(safeFile.getEncryptKey(),
                            PersonalService.getInstance(appContext).getUserName(appContext.getUserId()));
                    String encryptPath = safeFile.getFilePath();
                    // The copy keeps the encrypted file's name, so each stored file maps to one
                    // copy; abc.mp4 becomes the decrypted directory followed by abc.mp4. The
                    // directory value must end with a separator for this concatenation to work.
                    String decryptPath = PathConfig.getSafeDecryptedDir() + new File(encryptPath).getName();
                    File decryptFile = new File(decryptPath);
                    // An empty file counts as missing, so a copy left empty is decrypted again.
                    if (!decryptFile.exists() || decryptFile.length() == 0) {
                        // Creates the decrypted directory the first time it is needed.
                        decryptFile.getParentFile().mkdirs();
                        EncDecUtil.decryptFile(encryptPath, decryptPath, password);
                    }
                    // Exactly one path is emitted, then completion.
                    subscriber.onNext(decryptPath);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String path) {
                        hideProgress();
                        // VideoView prepares the file asynchronously; the start request takes
                        // effect once preparation is done.
                        videoView.setVideoPath(path);
                        videoView.start();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The progress dialog is closed on failure as well as on success.
                        hideProgress();
                        showStatus(R.string.app_exception);
                        Logger.e("decrypt video error:" + e.toString());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_toolbar) {
            // Paused so the video does not keep playing behind the info screen.
            videoView.pause();
            // Passes the id and the duration, not the whole SafeFile.
            SafeFileInfoActivity.startWithDuration(this, safeFile.getLocalId(), safeFile.getDurationMillis());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player on exit; the decrypted copy stays on disk and is reused next time.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
