/*
 * Pre-login landing screen with login and register buttons over a looping background zoom.
 * onCreate binds the views, starts the zoom, and runs any pending database migration on a pool
 * thread behind a progress dialog the user cannot dismiss. It then requests runtime permissions
 * and creates a 16-character session key if none exists. The zoom pauses in onStop, resumes in
 * onResume and is cancelled in onDestroy. A static flag shared by all instances keeps a recreated
 * screen from starting a second migration while one is running.
 */
package com.dortarex.mixin.app.main;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.app.user.activity.Register1Activity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.upgrade.Upgrade18;
import com.dortarex.mixin.dbhelper.upgrade.Upgrade21;
import com.dortarex.mixin.utils.DeviceInfoUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import java.security.SecureRandom;

import rx.Subscriber;

public class LoginPreActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backgroundView;
    private ImageView iconView;

    private Button loginButton;
    private Button registerButton;

    //背景缩放动画集合
    private AnimatorSet animatorSet;
    /**
     * Counts taps on the logo. On the fifth tap the update message is shown and the count goes
     * back to 0.
     */
    private volatile int clickCount = 0;
    /**
     * True while a database migration started by this screen is still running.
     */
    private static volatile boolean upgrading = false;

    /**
     * The caller is not finished here; callers such as the launch screen call finish() themselves.
     */
    public static void launch(Activity from) {
        from.startActivity(new Intent(from, LoginPreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_login_pre);
        // Views must be bound before startLogoAnimation, which animates backgroundView.
        hideEmpty();
        startLogoAnimation();
        checkUpgrade();
        refresh();
    }

    /**
     * 获取界面控件，设定点击事件
     */
    private void hideEmpty() {
        backgroundView = (ImageView) findViewById(R.id.iv_loginpre_bg);
        iconView = (ImageView) findViewById(R.id.iv_loginpre_icon);

        loginButton = (Button) findViewById(R.id.btn_loginpre_login);
        registerButton = (Button) findViewById(R.id.btn_loginpre_register);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        registerButton.setEnabled(true);
    }

    /**
     * 检查更新
     * 取得sharedPreference的相应值，
     */
    private void checkUpgrade() {
        int version = SPConfig.getDbHandle(this);
        if (upgrading) {
            return;
        }
        // Handles 18 and 21 each select their own migration steps. After either one finishes, the
        // handle is set to 0, so later starts skip the migration.
        if (version == 18) {
            upgrading = true;
            showProgress(R.string.upgrade_tips);
            //后台线程执行数据库升级
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("dds_update", "开始升级");
                    Upgrade18 upgrade18 = new Upgrade18(appContext);
                    upgrade18.upgradeSafeFiles();
                    upgrade18.upgradeMessages();
                    upgrade18.upgradeGroupMessages();
                    upgrade18.upgradeFaces();
                    upgrade18.upgradeGestures();
                    try {
                        // The 2-second sleep keeps the progress dialog up that much longer after
                        // the steps finish. An interrupt only prints a stack trace, and the method
                        // carries on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The handle is reset before the flag is cleared, so a screen created after
                    // the flag drops reads 0 and does not migrate again.
                    SPConfig.setDbHandle(LoginPreActivity.this, 0);
                    upgrading = false;
                    // The dialog was created on the UI thread, so it is hidden there rather than
                    // from the pool thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            });
        }
        if (version == 21) {
            upgrading = true;
            showProgress(R.string.upgrade_tips);
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("dds_update", "开始升级");
                    Upgrade21 upgrade21 = new Upgrade21(appContext);
                    upgrade21.upgradeMessageTable();
                    upgrade21.upgradeGroupMessageTable();
                    upgrade21.upgradeChatListTable();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SPConfig.setDbHandle(LoginPreActivity.this, 0);
                    upgrading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            });
        }
    }

    /**
     * 点击事件，移动页面
     *  登陆，注册，logo
     * @param v 被点击的控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_loginpre_login:
                LoginActivity.start(this);
                // Login finishes this screen, but register does not, so back from registration
                // returns here.
                finish();
                break;
            case R.id.btn_loginpre_register:
                Register1Activity.start(this);
                break;
            case R.id.iv_loginpre_icon:
                clickCount++;
                if (clickCount == 5) {
                    showDialog((Context) this, "", UIHelper.getUpdateMessage(), (IDialogCallBack) null);
                    clickCount = 0;
                }
                break;
            default:
                break;
        }
    }

    //背景缩放动画效果
    private void startLogoAnimation() {
        // Scales the background from 1.0 to 1.3 in both directions and back again, repeating
        // without end. The set's 10000 ms duration applies to each pass.
        ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(backgroundView,
                "scaleX", 1.0f, 1.3f);
        logoAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        logoAnimator.setRepeatMode(ValueAnimator.REVERSE);

        ObjectAnimator logoAnimator2 = ObjectAnimator.ofFloat(backgroundView,
                "scaleY", 1.0f, 1.3f);
        logoAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
        logoAnimator2.setRepeatMode(ValueAnimator.REVERSE);

        animatorSet = new AnimatorSet();
        animatorSet.setDuration(10000)
                .play(logoAnimator)
                .with(logoAnimator2);
        animatorSet.start();
    }

    public void refresh(){
        RxPermissions rxPermissions = new RxPermissions(this);
        // The handler runs the same key logic whether the permissions were granted or not.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.CALL_PHONE
                , Manifest.permission.DISABLE_KEYGUARD)
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        onPermissionResult((Boolean) o);
                    }

                    public void onPermissionResult(Boolean grantedPermission) {
                        String sn;
                        // A key is made only when none exists. It is the MD5 hex of the device id,
                        // the current time and a random long, which is 32 characters, cut to its
                        // first 16.
                        if(TextUtils.isEmpty(appContext.getSessionKey())){
                            sn = Md5Util.md5Hex(DeviceInfoUtil.getDeviceId(LoginPreActivity.this) + System.currentTimeMillis()
                                    + new SecureRandom().nextLong());
                            sn = sn.substring(0,16);
                            appContext.setSessionKey(sn);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AnimatorSet pause and resume need KITKAT or later, so on older versions the zoom keeps
        // running in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animatorSet.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animatorSet.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void showProgress(int messageId) {
        // Returns early while a dialog is already showing, so repeated calls do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(messageId));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, which keeps the screen blocked until hideProgress runs
        // after the migration.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
