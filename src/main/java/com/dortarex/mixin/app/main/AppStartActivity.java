/*
 * Launch screen that decides where the app opens. onCreate stores the notification launch type
 * from the "launch" extra, and closes the screen at once when a plain launch only brought an
 * existing task forward. On each onResume, refresh reads the login flag and the stored version
 * code and re-registers the push token if that version differs from the running build. hideEmpty
 * then routes the user. A logged-in user has the session checked, sync started when online, and
 * goes to the screen picked by launchType; anyone else goes to the login pre-screen. The current
 * version is written back only after the routing.
 */
package com.dortarex.mixin.app.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.activity.CalendarActivity;
import com.dortarex.mixin.app.main.presenter.UpdateServerHost;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.app.message.activity.NewNotifyActivity;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.otherpush.PushType;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.service.PushUtil;
import com.dortarex.mixin.utils.LogUtil;

public class AppStartActivity extends BaseActivity {

    /**
     * Stays 0 when the intent has no "launch" extra. 1 to 5 pick a notification target in
     * startTargetActivity, and any other non-zero value opens MainActivity.
     */
    public int launchType;
    private static final String logTag = "AppStartActivity";
    private boolean loggedIn;

    private int savedVersionCode = 0;
    private long splashDelayMs = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStatusManager.getInstance().setStatus(2);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("launch"))
            launchType = intent.getIntExtra("launch", 0);
        if (intent.hasExtra("key_home_action")) {
            LogUtil.logDebug("dds_" + logTag, "app status:" + intent.getIntExtra("key_home_action", 0));
        }
        // A launch without a notification type that only brought an existing task to the front
        // finishes before any layout is set. Because finish() is called inside onCreate, onResume
        // does not run, so no routing happens.
        if (launchType == 0 && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_app_start);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    protected void onResume() {
        LogUtil.logError("dds_test", "AppStartActivity onResume");
        // Server settings are loaded before hideEmpty can make any network call.
        ServerConfig.init(this);
        appContext.syncLockState();
        // refresh must run before hideEmpty, because hideEmpty overwrites the stored version that
        // refresh compares against.
        refresh();
        hideEmpty();
        super.onResume();
    }

    /*获取是否已登录及保存的版本号*/
    private void refresh() {
        loggedIn = SPConfig.isLoggedIn(this);
        savedVersionCode = SPConfig.getVersion(this);
        //保存的版本号与当前版本不同时重新注册推送
        if (savedVersionCode != AppContext.getInstance().getPackageInfo2().versionCode) {
            PushUtil.saveToken(SPConfig.getMixinDeviceNo(this), PushType.TPN.code);
        }
    }

    private void hideEmpty() {
            // finish() in the routing helpers does not stop this method, so the version write
            // below runs on both branches.
            if (loggedIn) {
                checkContractAndRoute();
            } else {
                //初始化网络操作工具类
                OkGoUtils.initHttpClient(appContext);
                //更新服务器地址
                UpdateServerHost.updateInBackground(appContext);
                goToLoginPre();
            }
            SPConfig.setVersion(this, AppContext.getInstance().getPackageInfo2().versionCode);
    }

    //检查session,并同步本地数据
    private void checkContractAndRoute() {
        // When offline, the session check and syncs are skipped and the user still reaches the
        // target screen.
        if (isNetworkAvailable(this)) {
            //判断session是否有效
            if (!OkGoUtils.initForUser(appContext, String.valueOf(appContext.getUserId()))) {
                appContext.shutdownServices();
                appContext.resetState();
                goToLoginPre();
                return;
            }
            //更新本地状态
            ContractService.startOfflineMessageSync(this);
            ContractService.startFullBusinessSync(this);
        }
        startTargetActivity();
    }

    //判断当前网络是否可用
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, so null and unavailable both
        // count as offline.
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {

            return true;
        }
        return false;
    }

    //处理push中定义click动作
    private void startTargetActivity() {
        if (launchType != 0) {
            Intent targetIntent = new Intent();
            // Each case builds the intent from extras of the launching notification intent. A
            // missing id extra becomes 0 and a missing name becomes null.
            switch (launchType) {
                //程序默认跳转
                case 1:
                    targetIntent.setClass(this, MainActivity.class);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    targetIntent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    break;
                //单聊跳转
                case 2:
                    targetIntent.setClass(this, MessageDetail.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole task with the chat
                    // screen, so back does not return to older screens.
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    targetIntent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    targetIntent.putExtra("friendId", getIntent().getLongExtra("friendId", 0));
                    // The displayed friend name is taken from the "markName" extra, not a
                    // "friendName" one.
                    targetIntent.putExtra("friendName", getIntent().getStringExtra("markName"));
                    targetIntent.putExtra("chatId", getIntent().getStringExtra("chatId"));
                    break;
                //群聊跳转
                case 3:
                    targetIntent.setClass(this, MessageGroupDetail.class);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    targetIntent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    targetIntent.putExtra("groupId", getIntent().getLongExtra("groupId", 0));
                    targetIntent.putExtra("groupName", getIntent().getStringExtra("groupName"));
                    break;
                //公告跳转
                case 4:
                    targetIntent.setClass(this, NewNotifyActivity.class);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    targetIntent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    break;
                //日程跳转
                case 5:
                    // Unlike the other cases, the calendar target gets no entryType extra.
                    targetIntent.setClass(this, CalendarActivity.class);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                //其他进入类型
                default:
                    targetIntent.setClass(this, MainActivity.class);
                    break;
            }
            startActivity(targetIntent);
        } else {
            // A plain launch opens MainActivity with no extras.
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing keeps the launch screen off the back stack on every routing path.
        finish();
    }

    private void goToLoginPre() {
        LoginPreActivity.launch(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
