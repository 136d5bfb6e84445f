/*
 * Scans QR codes through the camera preview and acts on the decoded text. The camera opens only
 * when the activity is resumed and the preview surface exists. Whichever of onResume or
 * surfaceCreated happens second calls initCamera, which opens the CameraManager driver and then
 * creates the CaptureActivityHandler that calls handleDecode with each result. A result beeps and
 * vibrates, then is routed by its content: a friend code opens AddFriendActivity, a group code
 * goes through joinGroup, a URL opens WebViewActivity, and any other text is reported as an error.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.zxing.camera.CameraManager;
import com.dortarex.mixin.widget.zxing.decoding.CaptureActivityHandler;
import com.dortarex.mixin.widget.zxing.decoding.InactivityTimer;
import com.dortarex.mixin.widget.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Null except between a successful initCamera and the next onPause; getHandler exposes this,
     * including the null.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    private CameraManager cameraManager;

    /**
     * Tracks whether the preview surface currently exists, so onResume can open the camera at once
     * instead of waiting for surfaceCreated.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    /**
     * Rewinds the beep when it ends, so the single prepared player can be started again for the
     * next scan.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    public static void start(Activity context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        context.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setupToolbar(getResources().getString(R.string.scanner));
        this.initViews();
        this.initState();
    }

    private void initViews() {
        this.surfaceView = (SurfaceView) this.findViewById(R.id.surfaceview);
        this.viewfinderView = (ViewfinderView) this.findViewById(R.id.viewfinderview);
    }

    private void initState() {
        this.hasSurface = false;
        this.inactivityTimer = new InactivityTimer(this);
    }

    /**
     * Orientation 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; it is set only when it differs,
     * since requesting an orientation can restart the activity.
     */
    protected void onResume() {
        super.onResume();
        if (this.getRequestedOrientation() != 1) {
            this.setRequestedOrientation(1);
        }

        // A new CameraManager is made on every resume, because onPause closed the previous driver.
        this.cameraManager = new CameraManager(this.getApplication());
        this.viewfinderView.setCameraManager(this.cameraManager);
        SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
        if (this.hasSurface) {
            this.initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Type 3 is SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS, which the camera preview needs on
            // older Android versions.
            surfaceHolder.setType(3);
        }

        // Both null when handed to the handler in initCamera, so no format or charset limit is set
        // from this class.
        this.decodeFormats = null;
        this.characterSet = null;
        this.playBeep = true;
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        // Ringer mode 2 is AudioManager.RINGER_MODE_NORMAL; in silent or vibrate mode no beep
        // player is made, but vibration stays on.
        if (audioManager != null && audioManager.getRingerMode() != 2) {
            this.playBeep = false;
        }

        this.initBeepSound();
        this.vibrate = true;
    }

    protected void onPause() {
        super.onPause();
        // Stopping the handler before closeDriver keeps decoding work from touching a camera that
        // has already been released.
        if (this.handler != null) {
            this.handler.quitSynchronously();
            this.handler = null;
        }

        this.cameraManager.closeDriver();
    }

    protected void onStop() {
        super.onStop();
        if (this.mediaPlayer != null) {
            this.mediaPlayer = null;
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        this.inactivityTimer.shutdown();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Opening can fail with IOException or a RuntimeException (for example when camera permission
     * is denied); the handler is then not created and no decoding starts.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            this.cameraManager.openDriver(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            showStatus(R.string.permission_take_photo);
            return;
        }

        // The check stops a second handler from being made if initCamera runs again before onPause
        // has cleared the first.
        if (this.handler == null) {
            this.handler = new CaptureActivityHandler(this, this.decodeFormats, this.characterSet);
        }

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The flag guards against a second initCamera from a repeated callback on the same
        // surface.
        if (!this.hasSurface) {
            this.hasSurface = true;
            this.initCamera(surfaceHolder);
        }

    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that the next onResume registers the callback again and waits, rather than
        // opening the camera on a surface that is gone.
        this.hasSurface = false;
    }

    public CameraManager refresh() {
        return this.cameraManager;
    }

    public ViewfinderView hideEmpty() {
        return this.viewfinderView;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    /**
     * Called with each decoded result; it resets the inactivity timer, gives feedback, then acts
     * on the text.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        this.inactivityTimer.onActivity();
        this.playBeepAndVibrate();
        this.processResult(rawResult, barcode);
    }

    private void processResult(Result rawResult, Bitmap barcode) {
        String result = rawResult.getText();
        // Friend codes are the prefix followed by AES-encrypted text. The prefix is removed, the
        // rest is decrypted to an account, and AddFriendActivity opens. The scanner closes whether
        // or not decryption works.
        if (result.contains("Example_SecretSMS_ID_")) {
            try {
                result = result.replaceAll("Example_SecretSMS_ID_", "");
                result = EncDecUtil.aesDecryptMode(result,
                        "YOUR_QR_CODE_KEY", 16);
                AddFriendActivity.startWithAccount(this, result);
            } catch (Exception e) {
                showStatus(R.string.add_friend_failed);
            }
            finish();
        } else if (result.contains("Example_GroupID_")) {
            try {
                result = result.replaceAll("Example_GroupID_", "");
                result = EncDecUtil.aesDecryptMode(result,
                        "YOUR_QR_CODE_KEY", 16);
                // The decrypted group text must be two or three parts joined by "_". "12_34" calls
                // joinGroup(12, 34, true). "12_34_56" calls joinGroup(12, 34, false). "12_34_34"
                // calls joinGroup(12, 34, true). Any other count, or a part that is not a number,
                // ends in the catch and shows add_friend_failed.
                String[] arr = result.split("_");
                if (arr.length == 2 ||
                        arr.length == 3) {
                    String groupId = arr[0];
                    String user1 = ((arr[1].equals(arr[arr.length - 1])
                            ? arr[1] : ""));
                    if (user1.equals(arr[arr.length - 1])) {
                        joinGroup(Long.parseLong(groupId),
                                Long.parseLong(user1), true);
                    } else {
                        joinGroup(Long.parseLong(groupId),
                                Long.parseLong(arr[1]), false);
                    }
                } else {
                    throw new Exception("dds");
                }
            } catch (Exception e) {
                showStatus(R.string.add_friend_failed);
            }
        } else if (StringUtils.isUrl(result)) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", result);
            // The URL goes straight to startWebViewWithOptions; the bundle built above is not
            // passed on.
            WebViewActivity.startWebViewWithOptions(this, result, null, null, false);
            finish();
        } else {
            showStatus(R.string.scanner_result_error);
            finish();
        }
    }

    /**
     * Sends the invite with the WITHOUT_APPLY type and the current user as inviter. The progress
     * shown here is hidden in onNext or onError. The screen closes only after the result has been
     * handled on the main thread.
     */
    public void joinGroup(long groupId, long userId, boolean hasActivation) {
        GroupListModelImpl model = new GroupListModelImpl();
        showProgress(R.string.dialog_loading);
        int inviteType = EnumType.GroupInviteType.WITHOUT_APPLY.code;
        model.inviteGroupUserResult(appContext, groupId, userId,
                String.valueOf(appContext.getUserId()), inviteType)
                .map(new Func1<com.dortarex.mixin.base.bean.Result, com.dortarex.mixin.base.bean.Result>() {
                    @Override
                    public com.dortarex.mixin.base.bean.Result call(com.dortarex.mixin.base.bean.Result result) {
                        // Runs before observeOn, so it is not on the main thread. A success for a
                        // group the user already has locally becomes error "-1" with a message, so
                        // the subscriber shows a dialog instead of a success toast.
                        if (result.getErrorCode().equals("0")) {
                            if (GroupService.getInstance(appContext)
                                    .hasGroup(appContext.getUserId(), groupId)) {
                                result.setErrorCode("-1");
                                result.setErrorMsg(
                                        getString(R.string.group_has_invite_group));
                            } else {
                                // For a new group, the friend circle list is fetched first; only
                                // when it finishes is the local "joined group" prompt message
                                // added.
                                BusinessService.getInstance(appContext)
                                        .fetchFriendCircleList(new com.dortarex.mixin.utils.Callback() {
                                            @Override
                                            public void onCallback() {
                                                String userName = appContext.getString
                                                        (R.string.new_notify_prompt_you_join_group_success);
                                                UIHelper.addGroupPromptMessage(appContext, groupId, "", null,
                                                        appContext.getUserId(), userName);

                                            }
                                        });

                            }
                        }
                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<com.dortarex.mixin.base.bean.Result>() {
            public void onCompleted() {

            }

            public void onNext(com.dortarex.mixin.base.bean.Result result) {
                this.handleResult(result);
            }

            // On error only the progress is hidden: no message is shown and the screen stays open.
            public void onError(Throwable throwable) {
                hideProgress();
            }

            public void handleResult(com.dortarex.mixin.base.bean.Result result) {
                hideProgress();
                if (result.getErrorCode().equals("0")) {
                    showStatus(R.string.group_add_success);
                    finish();
                } else {
                    showDialog(CaptureActivity.this,
                            "", result.getErrorMsg(),
                            new IDialogCallBack() {
                                @Override
                                public void onResult(Object result) {
                                    finish();
                                }
                            });
                }
            }
        });
    }

    private void initBeepSound() {
        // Creates the player only once and only when the beep is allowed. Stream 3 is
        // AudioManager.STREAM_MUSIC, so the volume keys control the same stream as the beep.
        if (this.playBeep && this.mediaPlayer == null) {
            this.setVolumeControlStream(3);
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(3);
            this.mediaPlayer.setOnCompletionListener(this.beepListener);

            try {
                AssetFileDescriptor descriptor = this.getAssets().openFd("qrbeep.ogg");
                this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                this.mediaPlayer.setVolume(0.1F, 0.1F);
                this.mediaPlayer.prepare();
            } catch (IOException e) {
                // If the asset cannot be loaded, the player is dropped, and playBeepAndVibrate
                // then skips the sound without failing.
                this.mediaPlayer = null;
            }

        }
    }

    private void playBeepAndVibrate() {
        if (this.playBeep && this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }

        if (this.vibrate) {
            Vibrator vibrator = (Vibrator) this.getSystemService("vibrator");
            if (vibrator != null) {
                // Vibrates for 200 milliseconds on each successful scan.
                vibrator.vibrate(200L);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is KEYCODE_BACK and closes with RESULT_CANCELED (0). Keys 80 (KEYCODE_FOCUS) and
        // 27 (KEYCODE_CAMERA) are consumed, so the system camera does not react while scanning.
        if (keyCode == 4) {
            this.setResult(0);
            this.finish();
            return true;
        } else {
            if (keyCode != 80 && keyCode != 27) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
    }
}
