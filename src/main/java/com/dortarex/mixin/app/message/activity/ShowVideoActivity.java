/*
 * Plays a video message full screen after making sure it is decrypted. onCreate reads the message
 * and chat type, and hideEmpty runs one RxJava job on an io thread. That job may mark the message
 * read, then either reuses an already decrypted path or decrypts the file into the decrypt
 * directory, and the main thread plays the result. The lifecycle methods resume, pause and stop
 * the VideoView, onDestroy drops a pending job, and back navigation returns the updated bean to
 * the caller.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShowVideoActivity extends BaseActivity{

    private VideoView videoView;
    private MessageBean message;
    /**
     * Chat type from the intent; it stays 0 when the extra is absent. Only person chats send a
     * read notice.
     */
    private int chatType;
    /**
     * Kept so onDestroy can unsubscribe, which stops a late result from starting playback on a
     * destroyed activity.
     */
    private Subscription decryptSubscription;

    /**
     * Request code 2004; the caller gets the message back with its read and decrypt state updated.
     */
    public static void launch(Activity activity, MessageBean message, int chatType) {
        Intent intent = new Intent(activity, ShowVideoActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("type", chatType);
        activity.startActivityForResult(intent, 2004);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_show_video);
        Intent intent = getIntent();
        if (intent.hasExtra("message")) {
            message = (MessageBean) intent.getSerializableExtra("message");
        }
        if (intent.hasExtra("type")) {
            chatType = intent.getIntExtra("type", EnumType.CHATTYPE.PERSON.code);
        }

        refresh();
        hideEmpty();

    }

    private void refresh() {
        videoView = (VideoView) findViewById(R.id.vd_burn_video);
    }


    private void hideEmpty() {
        // Everything inside call runs on an io thread and changes the shared message bean; results
        // are delivered on the main thread.
        decryptSubscription = Observable.create(
                new Observable.OnSubscribe<MessageBean>() {
                    @Override
                    public void call(Subscriber<? super MessageBean> subscriber) {
                        int readStatus = ShowVideoActivity.this.message.getReadStatus();
                        // A read notice is sent only when the app is in the foreground, the
                        // message is hidden, the chat is a person chat and the status is not yet
                        // HAS_READ_SUCCESS. Setting that status afterwards keeps the notice from
                        // repeating for this bean.
                        if (WindowUtils.isAppForeground(appContext) && (readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS.code)
                                && message.isHidden() && chatType == EnumType.CHATTYPE.PERSON.code) {
                            UIHelper.notifyMessageRead(appContext, message);
                            // A positive voice length in seconds becomes an absolute end time in
                            // milliseconds, stored through setWidth: a length of 10 at time T
                            // gives T + 10000.
                            if (ShowVideoActivity.this.message.getVoiceLength() > 0L) {
                                long endTime = ShowVideoActivity.this.message.getVoiceLength() * 1000L
                                        + System.currentTimeMillis();
                                ShowVideoActivity.this.message.setWidth(endTime);
                            }
                            ShowVideoActivity.this.message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                        }
                        // If the bean is already marked decrypted and has raw content, that
                        // content is played directly and decryption is skipped.
                        if (ShowVideoActivity.this.message.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
                            if (!TextUtils.isEmpty(ShowVideoActivity.this.message.getRawContent())) {
                                ShowVideoActivity.this.message.setFilePath(ShowVideoActivity.this.message.getRawContent());
                                subscriber.onNext(ShowVideoActivity.this.message);
                                subscriber.onCompleted();
                                return;
                            }
                        }
                        try {
                            PersonalService personService =
                                    PersonalService.getInstance(appContext);
                            // The value returned by getUserName serves as the key for decrypting
                            // the message's encrypted key.
                            String privateKey = personService.getUserName(appContext.getUserId());
                            String encryptedKey = ShowVideoActivity.this.message.getEncryptedKey();
                            // An empty encrypted key sets the status to DESCRYPT_FAILED; the steps
                            // below still run.
                            if (TextUtils.isEmpty(encryptedKey)) {
                                ShowVideoActivity.this.message.setDecryptStatus(
                                        EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                            }
                            String filePath = ShowVideoActivity.this.message.getFilePath();
                            String decryptedKey = EncDecUtil.aesDecryptDefault(encryptedKey, privateKey);
                            // The output goes to the decrypt directory with a "decrypt_" prefix,
                            // so a file named clip.mp4 becomes the decrypt directory followed by
                            // decrypt_clip.mp4.
                            String destPath = PathConfig.getDecryptDir(appContext)
                                    + "decrypt_" + FilesUtil.getFileName(filePath);
                            EncDecUtil.aesDecryptFixedMode( filePath, destPath, decryptedKey);
                            // Once the file decrypt returns, the bean is marked done and points at
                            // the decrypted copy, which playVideo reads.
                            ShowVideoActivity.this.message.setDecryptStatus(
                                    EnumType.DecryptStatus.DESCRYPT_OVER.code);
                            ShowVideoActivity.this.message.setFilePath(destPath);
                            subscriber.onNext(ShowVideoActivity.this.message);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d("dds", "ShowVideoActivity---解密失败");
                    }

                    // Called from onNext with the emitted bean, already on the main thread.
                    public void onDecrypted(MessageBean bean) {
                        ShowVideoActivity.this.playMessage(bean);
                    }

                    @Override
                    public void onNext(Object o) {
                        onDecrypted((MessageBean) o);
                    }
                });
    }

    private void playMessage(MessageBean messageBean) {
        playVideo(messageBean);
    }

    private void playVideo(MessageBean message) {
        // Reads getFilePath, which the job has set to either the raw content or the decrypted
        // copy.
        String filePath = message.getFilePath();
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        Uri uri = Uri.parse(filePath);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("message", message);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 19 and above this uses sticky immersive full screen with a stable layout; older
        // versions only hide the status bar. It is applied again each time the activity starts.
        if (Build.VERSION.SDK_INT >= 19)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume, pause and stop keep playback in step with the activity lifecycle; onStop
        // releases the player through stopPlayback.
        videoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        if (decryptSubscription != null && !decryptSubscription.isUnsubscribed()) {
            decryptSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that AUDIO_SERVICE is answered by the application context,
        // which keeps the AudioManager that VideoView obtains from holding this activity. Every
        // other service comes from the normal context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }
}
