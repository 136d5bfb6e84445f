/*
 * A settings screen that binds its rows and switches and routes every click through onClick. A
 * click either opens another screen or runs a local handler for push mode, lock delay, gestures,
 * fingerprint, battery optimization or logout. onCreate runs refresh to find the views, then
 * hideEmpty to attach listeners. onResume re-reads the battery exemption, the push preference and
 * the lock state, so values changed elsewhere show on return. getHiddenViewIds names the
 * lock-related rows hidden for guests. Logout shuts services down and posts to the logout URL. On
 * either outcome it resets app state, closes every activity and opens login.
 */
package com.dortarex.mixin.app.setting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.dbhelper.LockScreenTimeDb;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.callback.StringCallback;
import com.dortarex.mixin.lib.okgo.request.PostRequest;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushManager;
import com.dortarex.mixin.otherpush.PushType;
import com.dortarex.mixin.service.PushUtil;
import com.dortarex.mixin.utils.BatteryUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.PushDialogUtil;
import com.dortarex.mixin.utils.UpdateManager;
import com.dortarex.mixin.webrtc.WebrtcUtil;

import okhttp3.Call;
import okhttp3.Response;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout feedbackLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout aboutUsLayout;
    private RelativeLayout logoutLayout;
    private SwitchCompat ignoreBatterySwitch;
    private RelativeLayout ignoreBatteryLayout;
    /**
     * Changed only on API 23 and above by refreshBatteryState; otherwise it stays false.
     */
    private boolean isIgnoringBattery = false;
    private boolean unusedFlag = false;

    private SwitchCompat systemPushSwitch;

    private RelativeLayout systemPushLayout;
    private TextView systemPushText;
    private TextView lockTimeText;
    private SwitchCompat fingerprintSwitch;

    /**
     * NEW_TASK is added only for a non-Activity context, since starting an activity from outside
     * an activity task requires it.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // refresh must run first, because hideEmpty attaches listeners to the fields it assigns.
        refresh();
        hideEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values can change while the screen is in the background, for example through the
        // system battery settings or the lock-time and fingerprint choices, so they are re-read on
        // every resume.
        refreshBatteryState();
        systemPushSwitch.setChecked(SPConfig.isSystemPush(this));
        showLockState();
    }

    public void refresh() {
        setupToolbar(getString(R.string.setting_title));
        ignoreBatterySwitch = (SwitchCompat) findViewById(R.id.btn_ignore_battery_opt);
        ignoreBatteryLayout = (RelativeLayout) findViewById(R.id.rl_ignore_battery_opt);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.rl_check_update);
        feedbackLayout = (RelativeLayout) findViewById(R.id.rl_feedback);
        aboutUsLayout = (RelativeLayout) findViewById(R.id.rl_about_us);
        logoutLayout = (RelativeLayout) findViewById(R.id.rl_logout);
        helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
        systemPushLayout = findViewById(R.id.rl_system_push);
        systemPushSwitch = findViewById(R.id.btn_system_push);
        systemPushText = findViewById(R.id.text_system_push);
        lockTimeText = findViewById(R.id.tv_lock_time);
        fingerprintSwitch = findViewById(R.id.btn_fingerprint);
        helpLayout.setVisibility(View.GONE);
        // isIgnoringBatteryOptimizations exists only from API 23, so the row is hidden on older
        // releases.
        ignoreBatteryLayout.setVisibility(Build.VERSION.SDK_INT >= 23 ? View.VISIBLE : View.GONE);
    }

    public void hideEmpty() {
        feedbackLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        ignoreBatterySwitch.setOnClickListener(this);
        systemPushSwitch.setOnClickListener(this);
        // These rows have no fields, so they are looked up only to attach the listener.
        findViewById(R.id.rl_lock_time).setOnClickListener(this);
        findViewById(R.id.rl_super_gesture).setOnClickListener(this);
        findViewById(R.id.rl_visitor_gesture).setOnClickListener(this);
        fingerprintSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ignore_battery_opt:
                // When openBatterySettings returns false, the switch, already toggled by the
                // click, is reset from PowerManager. Otherwise onResume resyncs it on return.
                if (!BatteryUtil.openBatterySettings(this)) {
                    refreshBatteryState();
                }
                break;
            case R.id.rl_check_update:
                UpdateManager.getInstance().checkAndInstall(true);
                break;
            case R.id.rl_feedback:
                FeedbackActivity.start(this);
                break;
            case R.id.rl_help:
                String helpTitle = getString(R.string.setting_help);
                String url = Urls.getInstance().getHelperUrl();
                WebViewActivity.startWebView(this, url, helpTitle);
                break;
            case R.id.rl_about_us:
                AboutUsActivity.start(this);
                break;
            case R.id.rl_logout:
                logout();
                break;
            case R.id.btn_system_push:
                // When the stored flag is true, enableSystemPush stores false and starts the TPN
                // service. When it is false, disableSystemPush stores true and connects
                // PushManager. Each click thus flips the stored flag, and the switch is then set
                // from the stored value rather than from the click.
                if (SPConfig.isSystemPush(this)) {
                    enableSystemPush();
                } else {
                    disableSystemPush();
                }
                systemPushSwitch.setChecked(SPConfig.isSystemPush(this));
                break;
            case R.id.rl_lock_time:
                chooseLockTime();
                break;
            case R.id.rl_super_gesture:
                // Changing the owner gesture first asks for the current one.
                if (appContext.isGesturePasswordSet()) {
                    VerifyGestureActivity.start(this, 1);
                } else {
                    SetGesturePwdActivity.launch(this, EnumType.GestureType.GESTURE_SUPER.code);
                }
                break;
            case R.id.rl_visitor_gesture:
                // The visitor gesture is kept under the owner gesture's key, so the owner one comes first.
                SetGesturePwdActivity.launch(this, appContext.isGesturePasswordSet()
                        ? EnumType.GestureType.GESTURE_VISITOR.code : EnumType.GestureType.GESTURE_SUPER.code);
                break;
            case R.id.btn_fingerprint:
                // The click has already toggled the switch, so its new state is what gets saved.
                SPConfig.setFingerprintEnabled(this, fingerprintSwitch.isChecked());
                break;
        }
    }

    /**
     * The lock delay after going to the background, kept per user (LockScreenTimeDb) and read by
     * ActivityLifecycleCallbackImpl through AppContext.getLockType.
     */
    private void chooseLockTime() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.setting_lock_time)
                .setItems(R.array.setting_lock_time_items, (dialog, which) -> {
                    // The tapped index selects a LockType by ordinal, so the items in
                    // setting_lock_time_items must be in LockType declaration order. For example,
                    // tapping the third item stores LockType.values()[2].code in both the database
                    // and appContext.
                    int lockType = EnumType.LockType.values()[which].code;
                    new LockScreenTimeDb(this).updateLockTime(lockType, appContext.getUserId());
                    appContext.setLockType(lockType);
                    showLockState();
                })
                .show();
    }

    private void showLockState() {
        String[] names = getResources().getStringArray(R.array.setting_lock_time_items);
        // Shows the array entry at the ordinal of the LockType whose code equals the current lock
        // type. If no code matches, the text keeps its previous value.
        for (EnumType.LockType type : EnumType.LockType.values()) {
            if (type.code == appContext.getLockType()) {
                lockTimeText.setText(names[type.ordinal()]);
            }
        }
        // Refreshed here so onResume also picks up a fingerprint setting changed elsewhere.
        fingerprintSwitch.setChecked(SPConfig.isFingerprintEnabled(this));
    }

    /**
     * A guest (visitor gesture or disguise password) cannot see or change the lock.
     */
    @Override
    public int[] getHiddenViewIds() {
        return new int[]{R.id.rl_lock_time, R.id.rl_super_gesture, R.id.rl_visitor_gesture, R.id.rl_fingerprint};
    }

    /**
     * 注销
     */
    private void logout() {
        // Logout does nothing while a call is in progress.
        if (WebrtcUtil.isInCall2()) {
            return;
        }
        showConfirmCancelDialog(this, null, getString(R.string.dialog_content_logout),
                dialog -> {
                    showProgress(R.string.setting_logout);

                    // Services are stopped before the request is sent, so they are down whatever
                    // the server answers.
                    appContext.shutdownServices();

                    String logoutUrl = Urls.getInstance().getLogoutUrl();
                    PostRequest request = OkGoUtils.postRequest(logoutUrl, null);

                    // The request uses a 10-second timeout. Success and error are handled the same
                    // way, so logout always finishes locally and returns to LoginActivity even
                    // when the server is unreachable.
                    request.timeout(10000L).execute(new StringCallback() {
                        @Override
                        public void onSuccess(String json, Call call, Response response) {
                            LogUtil.logDebug("dds_net", "logout：" + json);
                            hideProgress5();
                            hideProgress();
                            AppManager.getInstance().finishAllActivities();
                            LoginActivity.start(SettingActivity.this);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            hideProgress5();
                            hideProgress();
                            AppManager.getInstance().finishAllActivities();
                            LoginActivity.start(SettingActivity.this);
                        }
                    });
                },
                null);
    }

    public void hideProgress5() {
        // Clears the app-wide state through resetState. Both logout callbacks call this before
        // closing activities.
        appContext.resetState();
    }

    public void refreshBatteryState() {
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                isIgnoringBattery = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            }
            ignoreBatterySwitch.setVisibility(View.INVISIBLE);
            ignoreBatterySwitch.setChecked(isIgnoringBattery);
            ignoreBatterySwitch.setVisibility(View.VISIBLE);
        }
    }

    public void enableSystemPush() {
        SPConfig.setSystemPush(this, false);
        // Registers the stored device number as a TPN token, starts the TPN service with the
        // session key, then shows the auto-start dialog.
        PushUtil.saveToken(SPConfig.getMixinDeviceNo(this), PushType.TPN.code);
        TpnClientServices.startTpnService(this, appContext.getSessionKey());
        PushDialogUtil.showAutoStartDialog(this);
    }

    public void disableSystemPush() {
        SPConfig.setSystemPush(this, true);
        // Connects the push manager and fetches a token with a null second argument.
        PushManager.INSTANCE.connectPush(this);
        PushManager.INSTANCE.fetchToken(this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs only a timestamp for this lifecycle step.
        LogUtil.logDebug("dds", "onPause:" + System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug("dds", "onDestroy:" + System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with request code 10086 repeats the same update check as the check-update row.
        if (requestCode == 10086) {
            UpdateManager.getInstance().checkAndInstall(true);
        }
    }
}
