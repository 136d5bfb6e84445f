/*
 * Lock screen that is passed with the account password, the disguise password or a fingerprint.
 * loadUserInfo fills the avatar, the nickname and the two stored values to compare against on an
 * io thread. verifyPassword matches the MD5 of the typed text against them and records which
 * password type is active in appContext and SPConfig. With doubleCheck the activity only reports
 * RESULT_OK to its caller; otherwise it finishes or restarts MainActivity. fingerHandler gets a
 * delayed message 0 on each resume, removed again in onDestroy.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.fingerprintidentify.FingerprintIdentify;
import com.dalsanor.fingerprintidentify.base.BaseFingerprint;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.setting.handler.FingerHandlerPwd;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType.IsExit;
import com.dortarex.mixin.config.EnumType.PasswordType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.callback.StringCallback;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.utils.StatusBarCompat;

import okhttp3.Call;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 解锁
 *
 */
public class UnlockActivity extends BaseActivity implements View.OnClickListener {
    private Button unlockButton;
    private Button forgetPwdButton;
    private Button switchAccountButton;
    private EditText pwdInput;
    private ImageView avatarView;
    private TextView nickNameView;
    private UserBean userBean;
    private Subscription subscription;

    private PersonalService personalService;
    /**
     * True when the outcome goes back to the caller through setResult instead of opening
     * MainActivity; it is read from the intent once, in applyDoubleCheck.
     */
    private boolean doubleCheck;
    /**
     * 用户密码
     */
    private String password;
    /**
     * Starts empty and is replaced by getCurrentUserData() once loadUserInfo's io work runs;
     * verifyPassword skips it when it is null.
     */
    private String disguisePassword = "";

    private FingerprintIdentify fingerprintIdentify;
    private FingerHandlerPwd fingerHandler = new FingerHandlerPwd(this);

    /**
     * context must be an Activity, since it is cast for startActivity and
     * overridePendingTransition; any other Context throws ClassCastException.
     */
    public static void start(Context context, boolean doubleCheck) {
        Intent intent = new Intent(context, UnlockActivity.class);
        intent.putExtra("doubleCheck", doubleCheck);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.normal_in, R.anim.normal_out);
    }

    public static void start(Context context) {
        UnlockActivity.start(context, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_unlock);

        // hideEmpty must run first, because applyDoubleCheck hides buttons that hideEmpty looks up
        // and loadUserInfo's callback writes to its views.
        hideEmpty();
        applyDoubleCheck();
        loadUserInfo();

        fingerprintIdentify = new FingerprintIdentify(this, new BaseFingerprint.FingerprintIdentifyExceptionListener() {

            @Override
            public void onException(Throwable throwable) {
                LogUtil.logError("finger", throwable.toString());
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fingerHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fingerprintIdentify != null) {
            fingerprintIdentify.cancelIdentify();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (fingerprintIdentify != null) {
            fingerprintIdentify.resumeIdentify();
        }
    }

    /**
     * Starts fingerprint listening only when the setting is on, the device runs API 23 or later,
     * hardware is present, a fingerprint is enrolled and the library reports ready. Any failed
     * check returns silently. A success unlocks as the base password, just as a typed base
     * password does in verifyPassword.
     */
    public void refresh() {
        boolean isFingerprintEnable = SPConfig.isFingerprintEnabled(appContext);
        if (!isFingerprintEnable || fingerprintIdentify == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断是否可以启动指纹
            if (fingerprintIdentify.isHardwareEnabled()) {
                if (fingerprintIdentify != null && fingerprintIdentify.hasEnrolledFingerprint()) {
                    // 支持指纹，开启监听
                    if (!fingerprintIdentify.isFingerprintReady()) {
                        return;
                    }
                    fingerprintIdentify.startIdentify(5, new BaseFingerprint.FingerprintIdentifyListener() {
                        @Override
                        public void onSucceeded() {
                            if (doubleCheck) {
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }
                            int type = appContext.getPasswordType();
                            appContext.setDisguisePassword(false);
                            SPConfig.setLoginPasswordType(UnlockActivity.this, PasswordType.BASE_PASSWORD.code);
                            if (type == PasswordType.BASE_PASSWORD.code) {
                                finish();
                            } else {
                                MainActivity.start(UnlockActivity.this);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }

                        @Override
                        public void onFailedAttempt(int errorTimes) {
                            showStatus(R.string.fingerprint_recognition_failed);
                        }

                        // Only cancels identification; the screen stays up for a typed password.
                        @Override
                        public void onFailure() {
                            fingerprintIdentify.cancelIdentify();
                        }
                    });
                }
            }
        }
    }

    public void hideEmpty() {
        unlockButton = (Button) findViewById(R.id.btn_unlock);
        forgetPwdButton = (Button) findViewById(R.id.btn_forget_pwd);
        switchAccountButton = (Button) findViewById(R.id.btn_switch_account);
        pwdInput = (EditText) findViewById(R.id.et_pwd);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nickNameView = (TextView) findViewById(R.id.tv_nick_name);
        unlockButton.setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        switchAccountButton.setOnClickListener(this);
    }

    /**
     * 是否需要二次解锁
     */
    private void applyDoubleCheck() {
        Intent intent = getIntent();
        if (intent.hasExtra("doubleCheck")) {
            doubleCheck = intent.getBooleanExtra("doubleCheck", false);
        }

        if (doubleCheck) {
            forgetPwdButton.setVisibility(View.INVISIBLE);
            switchAccountButton.setVisibility(View.INVISIBLE);
        }
    }

    public void loadUserInfo() {
        // Lookups run on Schedulers.io and view updates on the main thread. Until the io work
        // finishes the password field stays null, so an early unlock attempt cannot match it. The
        // subscription is kept so onDestroy can unsubscribe.
        subscription = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                personalService = PersonalService.getInstance(appContext);
                userBean = personalService.getUser(appContext.getUserId());
                password = personalService.getUserName(appContext.getUserId());
                disguisePassword = personalService.getCurrentUserData();
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onNext(Object object) {
                // 加载头像
                ImageLoader.getInstance().loadAvatar(UnlockActivity.this, avatarView, userBean.getAvatar());
                // 加载显示昵称/手机号码
                nickNameView.setText(userBean.getNickname());
            }

            @Override
            public void onError(Throwable e) {
                // Any exception from the lookups lands here and shows a generic error instead of
                // the user info.
                Logger.e("error:" + e.toString());
                showStatus(R.string.app_exception);
            }

            @Override
            public void onCompleted() {
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_unlock:
                // 解锁聊天窗口
                String password = pwdInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    showToast(getString(R.string.unlock_pwd_is_required));
                    return;
                }
                // The same hash the login stores as the base password (LoginPresenterImpl).
                password = EncDecUtil.md5Hex(password);
                verifyPassword(password);
                break;
            case R.id.btn_forget_pwd:
                // 忘记密码
                ForgetPwdActivity.start(this);
                break;
            case R.id.btn_switch_account:
                // 切换帐号
                //清除用户登录状态信息
                OkGo.post(Urls.getInstance().getLogoutUrl()).execute(new StringCallback() {
                    @Override
                    public void onSuccess(String body, Call call, Response response) {

                    }
                });
                SPConfig.setLoginState(this, IsExit.EXIT.code);
                //停止TPN客户端连接
                TpnClientServices.stopTpnService(UnlockActivity.this);
                AppManager.getInstance().finishAllActivities();
                LoginActivity.start(this);
                break;
            default:
                break;
        }
    }

    /**
     * 验证密码
     *
     * @param password 待验证密码
     */
    public void verifyPassword(String password) {
        // The base password is checked before the disguise one, so if both are equal the base path
        // wins. pwdType is the type active before this unlock: if the matched type is already
        // active, the activity just finishes; otherwise MainActivity is restarted. For example,
        // with DISGUISE active and the base password entered, the flag becomes false, the stored
        // type becomes BASE and MainActivity starts.
        int pwdType = appContext.getPasswordType();
        if (this.password != null && this.password.equals(password)) {
            if (doubleCheck) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            appContext.setDisguisePassword(false);
            SPConfig.setLoginPasswordType(UnlockActivity.this, PasswordType.BASE_PASSWORD.code);
            if (pwdType == PasswordType.BASE_PASSWORD.code) {
                finish();
            } else {
                MainActivity.start(UnlockActivity.this);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
            return;
        }
        if (disguisePassword != null && disguisePassword.equals(password)) {
            if (doubleCheck) {
                // In double-check mode the disguise password is refused while the base type is
                // active. A toast is shown and the activity finishes without setResult, so the
                // caller gets RESULT_CANCELED.
                if (pwdType == PasswordType.BASE_PASSWORD.code) {
                    Toast.makeText(this, R.string.chat_unlock_messge_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                setResult(RESULT_OK);
                finish();
                return;
            }

            appContext.setDisguisePassword(true);
            SPConfig.setLoginPasswordType(UnlockActivity.this, PasswordType.DISGUISE_PASSWORD.code);
            if (pwdType == PasswordType.DISGUISE_PASSWORD.code) {
                finish();
            } else {
                MainActivity.start(UnlockActivity.this);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
            return;
        }
        // Neither value matched, so the error is shown and the screen stays.
        showStatus(R.string.unlock_label_password_err);
    }

    @Override
    public void onBackPressed() {
        // Outside double-check mode, back closes every activity through AppManager instead of
        // returning to the screen underneath.
        if (doubleCheck) {
            finish();
        } else {
            AppManager.getInstance().finishAllActivities();
        }


    }

    @Override
    protected void onDestroy() {
        // Dropping the pending message 0 and the load subscription keeps them from touching this
        // activity after it is destroyed.
        if (fingerHandler != null) {
            fingerHandler.removeMessages(0);
        }
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

}
