/*
 * Shows the gesture-pattern lock screen, checks a drawn pattern against the user's stored
 * passwords, and offers fingerprint unlock as well. onCreate looks up the views, reads the intent
 * extras and loads the super and visitor passwords from GuestDb, then sets up the screen for the
 * verify type. onResume posts a delayed message through FingerHandler, which calls
 * startFingerprint. Each completed pattern is transformed with a per-user random key on an IO
 * thread, then compared on the main thread. In unlock mode (type 0) a match selects visitor or
 * super mode, and five wrong patterns fall back to UnlockActivity. Type 1 only accepts the super
 * password and then opens SetGesturePwdActivity.
 */
package com.dortarex.mixin.app.setting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.fingerprintidentify.FingerprintIdentify;
import com.dalsanor.fingerprintidentify.base.BaseFingerprint;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.setting.handler.FingerHandler;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.UnlockActivity;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.GuestDb;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.LockPatterView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 验证手势密码
 * 
 */

public class VerifyGestureActivity extends BaseActivity implements View.OnClickListener,LockPatterView.OnPatterChangeLister {

    /** 0:解锁验证  1:验证超级密码后进入设置手势密码界面*/
    private int verifyType = 0;

    /**
     * Intent extra keys written by start and read back in initData, so both sides share these
     * constants.
     */
    private static final String EXTRA_VERIFY_TYPE = "VERIFY_TYPE";
    private static final String EXTRA_DOUBLE_CHECK = "doubleCheck";
    //提示文字
    private TextView tvPrompt;
    //手势密码解锁View
    private LockPatterView lockPatternView;
    private ImageView imageView;
    private TextView tvNickName;
    private Button btnUnlockByPwd;

    /**
     * Loaded once in initData. superPassword and basePassword are the stored forms that
     * onPatternComplete compares its transformed gesture with, and userKey is the key used to
     * unwrap the per-user random key.
     */
    private GuestDb guestDb;
    private String userKey;
    private String superPassword;
    private String basePassword;

    /**
     * Wrong-pattern budget for unlock mode. onWrongPassword decrements before checking, so the
     * prompt shows 4, 3, 2 and 1 left, and the fifth miss ends the screen.
     */
    private int remainingTimes = 5;
    private FingerprintIdentify fingerprintIdentify;

    /**
     * When true, the screen confirms the user for a caller: success returns RESULT_OK instead of
     * opening MainActivity, back only finishes this screen, and the fallback button is hidden.
     */
    private boolean doubleCheck;

    /**
     * Posting message 0 to this handler triggers startFingerprint, and onDestroy removes that
     * message.
     */
    private FingerHandler fingerHandler = new FingerHandler(this);

    /**
     * Launches without the double-check behaviour.
     */
    public static void start(Context context, int verifyType) {
        start(context, verifyType, false);
    }

    public static void start(Context context, int verifyType, boolean doubleCheck) {
        Intent intent = new Intent(context, VerifyGestureActivity.class);
        intent.putExtra(EXTRA_VERIFY_TYPE, verifyType);
        intent.putExtra(EXTRA_DOUBLE_CHECK, doubleCheck);
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP is set in both cases, so
        // if this screen is already in the task, the activities above it are cleared.
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_gesture_pwd);

        // refresh must run first because hideEmpty and bindListeners use the views it looks up.
        // hideEmpty also needs verifyType and doubleCheck, which initData sets.
        refresh();
        initData();
        hideEmpty();
        bindListeners();
        // Created in onCreate so it exists before onResume posts the fingerprint start;
        // initialisation exceptions are only logged.
        fingerprintIdentify = new FingerprintIdentify(this, new BaseFingerprint.FingerprintIdentifyExceptionListener() {
            @Override
            public void onException(Throwable exception) {
                LogUtil.logError("finger",exception.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any identification left from an earlier resume, then starts a fresh one 100 ms
        // later through FingerHandler.
        fingerprintIdentify.cancelIdentify();
        fingerHandler.sendEmptyMessageDelayed(0,100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fingerprintIdentify != null){
            fingerprintIdentify.cancelIdentify();
        }
    }

    public void refresh(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvPrompt = (TextView)findViewById(R.id.tv_prompt);
        lockPatternView = (LockPatterView)findViewById(R.id.lockPatterView);
        imageView = (ImageView)findViewById(R.id.iv_image);
        tvNickName = (TextView)findViewById(R.id.tv_nick_name);
        ImageView iv_background = (ImageView) findViewById(R.id.iv_background);
        btnUnlockByPwd = (Button)findViewById(R.id.btn_unlock_by_pwd);
        // Above API 19 the status bar is made translucent, so the toolbar is pushed down by the
        // status bar height to stay below it.
        if (Build.VERSION.SDK_INT > 19) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            layoutParams.topMargin = WindowUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(layoutParams);
            WindowUtils.setTranslucentStatus(this, true);
        }
    }

    private void initData(){
        Intent intent = getIntent();
        // Missing extras keep the defaults: verifyType 0 (unlock) and doubleCheck false.
        if (intent.hasExtra(EXTRA_VERIFY_TYPE)){
            verifyType = intent.getIntExtra(EXTRA_VERIFY_TYPE, 0);
        }
        if (intent.hasExtra(EXTRA_DOUBLE_CHECK)){
            doubleCheck = intent.getBooleanExtra(EXTRA_DOUBLE_CHECK,false);
        }

        guestDb = new GuestDb(this);
        // The user name from PersonalService becomes the key that onPatternComplete uses to unwrap
        // the stored random key.
        userKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        // Both stored passwords are read once per creation, so changes made while this screen is
        // alive are not seen here.
        superPassword = guestDb.querySupperPwd(appContext.getUserId());
        basePassword = guestDb.queryVisitPwd(appContext.getUserId());
    }

    public void hideEmpty() {
        // Unlock mode shows the avatar and nickname. A plain unlock hides the app bar and shows
        // the fallback button, and a double check does the reverse.
        if(this.verifyType == 0){
            if(doubleCheck){
                setupToolbar(getString(R.string.verify_gesture_title));
            }
            tvNickName.setVisibility(View.VISIBLE);
            // The user record is fetched on an IO thread and applied to the avatar and nickname on
            // the main thread; errors are only logged and leave those views unchanged.
            Observable.create(new Observable.OnSubscribe<UserBean>() {
                @Override
                public void call(Subscriber<? super UserBean> subscriber) {
                    subscriber.onNext(PersonalService.getInstance(appContext).getUser(appContext.getUserId()));
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<UserBean>() {
                        @Override
                        public void onCompleted() {
                        }
                        @Override
                        public void onError(Throwable e) {
                            Logger.e("error:" + e.toString());
                        }
                        @Override
                        public void onNext(UserBean user) {
                            ImageLoader.getInstance().loadAvatar(VerifyGestureActivity.this,imageView, user.getAvatar());
                            tvNickName.setText(user.getNickname());
                        }
                    });
            // Made visible first and then hidden when doubleCheck is set; INVISIBLE keeps the
            // button's layout space.
            btnUnlockByPwd.setVisibility(View.VISIBLE);
            if(doubleCheck){
                btnUnlockByPwd.setVisibility(View.INVISIBLE);
            }
            // The layout may have no app_bar, hence the null check.
            View app_bar = findViewById(R.id.app_bar);
            if(app_bar != null) {
                app_bar.setVisibility(View.GONE);
                if(doubleCheck){
                    app_bar.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // Any non-zero type gets the toolbar title and the verify prompt, and none of the
            // unlock-mode views.
            setupToolbar(getString(R.string.verify_gesture_title));
            tvPrompt.setText(R.string.verify_gesture_pwd_title);
        }
    }

    /**
     * Pattern events and the fallback button both route back to this activity.
     */
    private void bindListeners() {
        lockPatternView.setOnPatterChangeLister(this);
        btnUnlockByPwd.setOnClickListener(this);
    }

    /**
     * Returns silently unless the fingerprint setting is on, the API level is at least 23, the
     * hardware is enabled and a fingerprint is enrolled. Only then, if the library reports ready,
     * it replaces the prompt and starts identifying with a limit of 5.
     */
    public void startFingerprint() {
        if (!SPConfig.isFingerprintEnabled(appContext)){
            return;
        }
        if (fingerprintIdentify != null){
            if (Build.VERSION.SDK_INT < 23){
                return;
            }
            if (!fingerprintIdentify.isHardwareEnabled()) {
                return;
            }
            if (!fingerprintIdentify.hasEnrolledFingerprint()){
                return;
            }
            if (fingerprintIdentify.isFingerprintReady()){
                tvPrompt.setText(R.string.fingerprint_verify_tips);
                fingerprintIdentify.startIdentify(5, new BaseFingerprint.FingerprintIdentifyListener() {
                    @Override
                    public void onSucceeded() {
                        // A fingerprint match bypasses the pattern. With doubleCheck the caller
                        // gets RESULT_OK; otherwise MainActivity opens and this screen is not
                        // finished.
                        if (doubleCheck){
                            setResult(RESULT_OK);
                            finish();
                        }else {
                            MainActivity.start(VerifyGestureActivity.this);
                            VerifyGestureActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }

                    @Override
                    public void onFailedAttempt(int failedAttempts) {
                        tvPrompt.setText(R.string.fingerprint_recognition_failed);
                    }

                    @Override
                    public void onFailure() {
                        // After the final failure identification is cancelled, and it does not
                        // restart until the next onResume posts it again.
                        tvPrompt.setText(R.string.fingerprint_verify_failed_tips);
                        fingerprintIdentify.cancelIdentify();
                    }
                });
            }
        }
    }

    @Override
    public void onTouchStateChanged(boolean isDirty) {

    }

    @Override
    public void onPatternComplete(final String gesture) {
        // A null or empty pattern is rejected before any database or key work, and only the
        // point-limit prompt is shown.
        if (null == gesture || gesture.isEmpty()) {
            tvPrompt.setText(R.string.set_gesture_point_limit);
            return;
        }

        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The stored random key is unwrapped with userKey and then used to encrypt the
                // drawn gesture. A stored password matches only if it equals this result, so the
                // check is a plain string comparison.
                String key = guestDb.queryRandomKey(appContext.getUserId());

                String deGesture = null;
                try {
                    String randomKey = EncDecUtil.decrypt(key, userKey);
                    deGesture = EncDecUtil.encrypt(gesture, randomKey);
                } catch (Exception e) {
                    Logger.e("Exceptionerror:" + e.toString());
                    // A failure in either key step goes to onError, which offers the reset dialog.
                    subscriber.onError(new Throwable("解密出错！"));
                    subscriber.onCompleted();
                }
                subscriber.onNext(deGesture);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        // When the key step fails, the dialog callback deletes the stored gesture,
                        // finishes every activity and restarts at MainActivity.
                        showDialog(VerifyGestureActivity.this, getString(R.string.dialog_title),
                                appContext.getString(R.string.update_gesture_tips), new IDialogCallBack(){
                                    @Override
                                    public void onResult(Object result) {
                                        GuestDb guestDb = new GuestDb(appContext);
                                        guestDb.deleteGesture(appContext.getUserId());
                                        AppManager.getInstance().finishAllActivities();

                                        startActivity(new Intent(VerifyGestureActivity.this, MainActivity.class));
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                });
                    }
                    @Override
                    public void onNext(String gesture) {
                        // Unlock mode tries the visitor password first and then the super
                        // password, and each match records which mode the session runs in.
                        if(verifyType == 0){
                            // passwordType is the mode in effect before this unlock. Without
                            // doubleCheck, MainActivity is restarted only when a match changes
                            // that mode.
                            int passwordType = appContext.getPasswordType();
                            if(basePassword.equals(gesture)){
                                Logger.e("Next访客密码");
                                if(doubleCheck){
                                    // In a double check the visitor pattern is refused while the
                                    // session is in base mode, and the refusal counts as a wrong
                                    // attempt.
                                    if(passwordType == EnumType.PasswordType.BASE_PASSWORD.code){
                                        VerifyGestureActivity.this.onWrongPassword();
                                        return;
                                    }
                                    setResult(RESULT_OK);
                                } else {
                                    // The visitor pattern switches the session to disguise mode,
                                    // both in memory and in SPConfig.
                                    appContext.setDisguisePassword(true);
                                    SPConfig.setLoginPasswordType(VerifyGestureActivity.this, EnumType.PasswordType.DISGUISE_PASSWORD.code);
                                    if(passwordType != EnumType.PasswordType.DISGUISE_PASSWORD.code){
                                        MainActivity.start(VerifyGestureActivity.this);
                                        VerifyGestureActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                }
                                finish();
                            }else if(superPassword.equals(gesture)){
                                Logger.e("Next超级密码");
                                if(doubleCheck){
                                    setResult(RESULT_OK);
                                } else {
                                    // The super pattern switches the session back to base mode, in
                                    // memory and in SPConfig.
                                    appContext.setDisguisePassword(false);
                                    SPConfig.setLoginPasswordType(VerifyGestureActivity.this, EnumType.PasswordType.BASE_PASSWORD.code);
                                    if(passwordType != EnumType.PasswordType.BASE_PASSWORD.code){
                                        MainActivity.start(VerifyGestureActivity.this);
                                        VerifyGestureActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                }
                                finish();
                            }else {
                                Logger.e("Next错误密码");
                                onWrongPassword();
                            }
                        }
                        else if(1 == verifyType){//进行验证超级密码
                            // Type 1 accepts only the super password and opens the super-gesture
                            // setup without a transition. A mismatch only updates the prompt and
                            // does not use up remainingTimes.
                            if (superPassword.equals(gesture)){
                                SetGesturePwdActivity.launch(VerifyGestureActivity.this, EnumType.GestureType.GESTURE_SUPER.code);
                                finish();
                                VerifyGestureActivity.this.overridePendingTransition(0, 0);
                            }else{
                                tvPrompt.setText(R.string.verify_gesture_pwd_wrong_pwd);
                            }
                        }
                    }
                });
    }

    /**
     * 密码错误
     */
    private void onWrongPassword() {
        remainingTimes --;
        if (remainingTimes > 0){
            tvPrompt.setText(appContext.getString(R.string.verify_gesture_pwd_wrong_pwd_left_times,remainingTimes));
        }else {
            // Out of attempts: a double check returns RESULT_CANCELED to its caller; otherwise the
            // user is sent to UnlockActivity.
            if (doubleCheck){
                setResult(RESULT_CANCELED);
            }else{
                UnlockActivity.start(this);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the fallback button is bound to this listener, so any click switches to
        // UnlockActivity and closes this screen.
        UnlockActivity.start(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Outside a double check, back closes every activity through AppManager instead of
        // returning to the previous screen.
        if(doubleCheck){
            finish();
        }else{
            AppManager.getInstance().finishAllActivities();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending fingerprint start so the handler does not call into this destroyed
        // activity.
        if(fingerHandler != null){
            fingerHandler.removeMessages(0);
        }
        super.onDestroy();
    }
}
