/*
 * Serves as the process-wide Application object: onCreate publishes the singleton, installs the
 * crash handler and activity lifecycle callbacks, opens the database, then starts the HTTP client,
 * third-party SDKs, push and broadcast receivers. Login identity (user id, account, session key)
 * is held in memory fields that write through to SPConfig and reload from it lazily while the
 * field is zero or empty. shouldShowLock, isLockEnabled and syncLockState together decide whether
 * the unlock screen is required, and resetState and shutdownServices clear that state on exit. The
 * cache limit and the emoticon collections are static, so one copy is shared by the whole process.
 */
package com.dortarex.mixin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.widget.Toast;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.smtt.sdk.QbSdk;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.setting.activity.VerifyGestureActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.UnlockActivity;
import com.dortarex.mixin.base.ActivityLifecycleCallbackImpl;
import com.dortarex.mixin.broadcast.BatteryReceiver;
import com.dortarex.mixin.broadcast.ScreenOnOffReceiver;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okglide.GlideCacheUtil;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.upload.UploadManager;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushManager;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.voip.VoipUtil;
import com.dortarex.mixin.webrtc.WebrtcUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext extends MultiDexApplication {

    /**
     * Created in onCreate, so it stays null until the application has started.
     */
    public List<Activity> activities = null;

    /**
     * appContext
     */
    private static AppContext instance;
    //用户登陆信息
    private long userId;
    private String account = "";
    private String displayName = "";
    private String sessionKey = "";

    /**
     * Threshold used by shouldShowLock: once the stored count for the same user and date reaches
     * it, the lock is no longer forced unless large-cache mode is on.
     */
    private int maxAttempts = 50;
    /**
     * Tri-state cache for isLockEnabled: empty means not loaded yet, otherwise "ON" or "OFF" as
     * mirrored from SPConfig.
     */
    private String lockSwitch = "";
    private int lockType = EnumType.LockType.NEVER.code;
    private boolean disguisePassword = false;
    private boolean gesturePasswordSet = false;
    private boolean pinSet = false;

    //缓存上限控制
    private static final String logTag = AppContext.class.getSimpleName();
    /**
     * Changed only through setLargeCacheEnabled, which also switches cacheLimit; shouldShowLock
     * reads it to lift the attempt threshold.
     */
    private boolean largeCacheEnabled = false;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes (5 MiB) by default; static, so every caller sees the same
     * limit.
     */
    public static long cacheLimit = 5 * 1024 * 1024;

    /**
     * 获取缓存上限
     *
     * @return
     */
    public static long getCacheLimit() {
        return cacheLimit;
    }

    /**
     * 修改缓存上限
     *
     * @param cacheLimit
     */
    public static void setCacheLimit(long cacheLimit) {
        AppContext.cacheLimit = cacheLimit;
    }

    /**
     * 广播接受电量变化广播
     */
    public BatteryReceiver batteryReceiver = new BatteryReceiver();

    /**
     * 锁屏解锁时候
     */
    public ScreenOnOffReceiver screenReceiver = new ScreenOnOffReceiver();

    private Toast toast = null;

    /**
     * Static and built once by getUserAgent; resetState blanks it so the next call rebuilds it.
     */
    private static String userAgent = "";

    //表情
    public static List<FacesPackageBean> facesPackages = Collections.synchronizedList(new ArrayList<FacesPackageBean>());
    /**
     * Concurrent map from a Long key to lists of emoticon faces; being static, it outlives any
     * single activity.
     */
    public static ConcurrentHashMap<Long, List<FacesBean>> emoticonFacesByPackage = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        activities = new ArrayList<>();
        // Published before any other initialisation, so code reached from the calls below can
        // already use getInstance.
        instance = this;
        // Installed before the rest of startup, so crashes during that work also reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(AppException.createDefault());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackImpl());
        // The unlock and gesture-verification screens, plus each call activity that WebrtcUtil
        // returns, are registered as ignored classes with the lifecycle callback.
        ActivityLifecycleCallbackImpl.addIgnoredClass(UnlockActivity.class);
        ActivityLifecycleCallbackImpl.addIgnoredClass(VerifyGestureActivity.class);
        List<Class<?>> classes = WebrtcUtil.getCallActivities();
        for (Class<?> klass : classes) {
            ActivityLifecycleCallbackImpl.addIgnoredClass(klass);
        }
        // Opens the writable database during startup rather than leaving it to the first caller.
        DBHelper.getInstance(this).getWritableDb();
        OkGoUtils.initHttpClient(this);
        initThirdParty();
        registerReceivers();
        // On API 24 and above this replaces the active VM policy with one built with no detections
        // enabled.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    private void initThirdParty() {
        // LeakCanary setup and initProcess run on a separate thread, so onCreate does not wait for
        // them; the X5, logger, encryption and push setup below runs on the calling thread.
        new Thread(()->{
            setupLeakCanary();
            initProcess();
        }).start();
        QbSdk.initX5Environment(this, null);
        // Boolean options keyed by setting name, handed to initTbsSettings after the X5
        // environment has been started.
        HashMap<String, Object> map = new HashMap<>();
        //x5内核优化设置项
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        //logger
        Logger.init("dds_error")
                .logLevel(LogLevel.NONE)
                .hideThreadInfo();

        //初始化加解密工具
        EncDecUtil.init(this);

        //初始化推送
        initPush();
    }

    private void initPush() {
        PushManager.INSTANCE.initPush(this);
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * 设置当前系统用户id
     *
     * @param userId
     */
    public void setUserId(long userId) {
        // Kept both in the field and in SPConfig, so getUserId can still find the id after the
        // field has been reset to 0.
        this.userId = userId;
        SPConfig.setLoginUserId(this, userId);
    }

    /**
     * 返回当前系统用户id
     *
     * @return
     */
    public long getUserId() {
        // Zero means not loaded: the stored id is adopted only when positive, so with nothing
        // stored the method returns 0 and asks SPConfig again on every call.
        if (this.userId == 0) {
            long loginUserId = SPConfig.getLoginUserId(this);
            if (loginUserId > 0) {
                this.userId = loginUserId;
            }
        }
        return this.userId;
    }

    /**
     * 设置当前账号
     *
     * @param account
     */
    public void setAccount(String account) {
        // Same write-through as setUserId; getAccount falls back to SPConfig only while the field
        // is empty.
        this.account = account;
        SPConfig.setLoginEchoAccountNo(this, account);
    }

    /**
     * 返回当前账号
     *
     * @return
     */
    public String getAccount() {
        if (TextUtils.isEmpty(this.account)) {
            String accountTemp = SPConfig.getLoginEchoAccountNo(this);
            if (!TextUtils.isEmpty(accountTemp)) {
                this.account = accountTemp;
            }
        }
        return account;
    }

    /**
     * 返回用户呢称
     *
     * @return
     */
    public String getDisplayName() {
        String name;

        // A cached non-empty name is returned at once; otherwise the nickname is looked up through
        // PersonalService for the current user id.
        if (!TextUtils.isEmpty(displayName)) return displayName;

        name = PersonalService.getInstance(this).getUser(this.getUserId()).getNickName();

        // Only a non-empty nickname is cached, so an empty result is returned but fetched again on
        // the next call.
        if (!TextUtils.isEmpty(name)) {
            this.displayName = name;
        }

        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 保存解锁状态
     *
     * @param userId
     * @param dateTime
     * @param attempts
     */
    public void saveLockState(long userId, String dateTime, int attempts) {

        // shouldShowLock reads these three values back from the summary as user id, date and
        // attempt count separated by colons.
        SPConfig.setLoginInfo(this, userId, dateTime, attempts);
    }

    /**
     * 判断是否显示解锁屏幕
     *
     * @return
     */
    public boolean shouldShowLock() {

        // The summary is split on ':' into user id [0], date [1] and attempt count [2];
        // Long.valueOf and Integer.valueOf throw if a parsed part is missing or not numeric.
        String loginInfoSummary = SPConfig.getLoginInfoSummary(this);

        String[] inforCnf = loginInfoSummary.split(":");

        String currentDate = StringUtils.getCurrentDate();

        // A user other than the stored one restarts the count at 1 for today and shows the lock.
        if (getUserId() != Long.valueOf(inforCnf[0])) {
            saveLockState(getUserId(), currentDate, 1);
            return true;
        } else if (getUserId() == Long.valueOf(inforCnf[0])
                && !currentDate.equals(inforCnf[1])) {
            //大于1天
            saveLockState(getUserId(), currentDate, 1);
            // The same user on a new date also restarts the count at 1.
            return true;
        } else if (getUserId() == Long.valueOf(inforCnf[0])
                && currentDate.equals(inforCnf[1])
                && Integer.valueOf(inforCnf[2]) >= maxAttempts
                && !isLargeCacheEnabled()) {
            //大缓存模式下不受次数限制
            return false;
        } else {
            // Any other case increments the stored count: a summary of user 42, date D, count 3,
            // read by user 42 on date D, stores count 4 and returns true. A count of 50 or more
            // (maxAttempts) would instead have returned false, unless large-cache mode is on.
            saveLockState(getUserId(), currentDate, Integer.valueOf(inforCnf[2]) + 1);
            return true;
        }
    }


    /**
     * 判断是否开启应用内锁屏功能
     *
     * @return
     */
    public boolean isLockEnabled() {

        // "ON" and "OFF" are answered from the cache; any other value, such as the one resetState
        // leaves, loads the setting from SPConfig and caches it as "ON" or "OFF".
        if (lockSwitch.equals("ON")) {
            return true;
        } else if (lockSwitch.equals("OFF")) {
            return false;
        } else {
            String settings = SPConfig.getSettingConfig(this);
            lockSwitch = settings.equals("ON") ? "ON" : "OFF";
            return settings.equals("ON");
        }
    }

    /**
     * 设置是否开启应用内屏幕锁
     *
     * @param enable
     */
    public void setLockEnabled(boolean enable) {
        lockSwitch = enable ? "ON" : "OFF";
        // Stores the same "ON"/"OFF" string that isLockEnabled compares against.
        SPConfig.setSettingConfig(this, lockSwitch);
    }

    public int getPasswordType() {
        // Read from SPConfig on every call, with no in-memory cache.
        return SPConfig.getLoginPasswordType(this);
    }

    public PackageInfo getPackageInfo2() {

        PackageInfo packageInfo = null;
        try {
            // On NameNotFoundException an empty PackageInfo is returned instead of null, so
            // callers can read its fields without a null check.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logDebug(logTag, e.toString());
        }
        if (packageInfo == null) {
            packageInfo = new PackageInfo();
        }
        return packageInfo;
    }

    public String getUserAgent() {
        if (userAgent == null || "".equals(userAgent)) {
            // Built once in the form "SecEMS;<versionName>.<versionCode>;Android;<release>;<brand>
            // <model>;<locale>"; for example version name 2.1 and code 15 give
            // "SecEMS;2.1.15;Android;...". trim strips only leading and trailing whitespace.
            userAgent = "SecEMS" + ";" + getVersionName() + "." + getVersionCode()
                    + ";Android;" + android.os.Build.VERSION.RELEASE + ";" + android.os.Build.BRAND
                    + " " + android.os.Build.MODEL + ";" + getLocale();
            userAgent = userAgent.trim();
        }
        return userAgent;
    }

    //版本名称
    public String getVersionName() {
        String versionName = "";
        try {
            // Any exception is printed and an empty name is returned.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    //版本号
    public int getVersionCode() {

        int versionCode = 0;
        try {
            // Returns 0 when the package cannot be found.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logDebug(logTag, e.toString());
        }
        return versionCode;
    }

    public String getLocale() {
        String locale = "";
        try {
            Locale cLocale;
            // Below API 24 the single configuration locale is used; from API 24 on, the first
            // entry of the locale list. US English yields "en-US", and any exception leaves the
            // empty string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                cLocale = getResources().getConfiguration().locale;
            } else {
                LocaleList localeList = getResources().getConfiguration().getLocales();
                cLocale = localeList.get(0);
            }
            locale = cLocale.getLanguage() + "-" + cLocale.getCountry();
        } catch (Exception e) {
        }
        return locale;
    }

    public String getSessionKey() {
        // Loaded lazily from the value SPConfig stores as the device number; setSessionKey writes
        // that same value, so the field and storage stay in step.
        if (TextUtils.isEmpty(sessionKey)) {
            sessionKey = SPConfig.getMixinDeviceNo(this);
        }
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        SPConfig.setMixinDeviceNo(this, sessionKey);
        this.sessionKey = sessionKey;
    }

    private void initProcess() {
        String packageName = getApplicationContext().getPackageName();
        String processName = readProcessName(android.os.Process.myPid());
    }

    //判断进程
    protected RefWatcher setupLeakCanary() {
        // Installs LeakCanary in every process except LeakCanary's own analyzer process, where the
        // disabled watcher is returned instead.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return RefWatcher.DISABLED;
        }
        return LeakCanary.install(this);
    }

    private static String readProcessName(int pid) {
        String processName = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/" + pid + "/" + "cmdline"));
            processName = in.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return processName;
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // 电量变化
        IntentFilter filter = new IntentFilter();
        // Registered on the application context, so both receivers stay active for the life of the
        // process; screen on/off broadcasts can only be received through a runtime registration
        // like this.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
        //锁屏解锁
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);
    }

    public void syncLockState() {
        // Does nothing when logged out. Otherwise the gesture flag is set when getGuestPhone is
        // non-empty and the PIN flag when getGuestName is non-empty. The lock type comes from
        // AppService's per-user lock time, and disguise mode is set when the stored password type
        // equals the disguise code.
        if (!SPConfig.isLoggedIn(this)) {
            return;
        }
        String code = PersonalService.getInstance(this).getGuestPhone(getUserId());
        setGesturePasswordSet(!TextUtils.isEmpty(code));
        String pin = PersonalService.getInstance(this).getGuestName(getUserId());
        setPinSet(!TextUtils.isEmpty(pin));
        setLockType(AppService.getInstance(this).getLockTimeout());
        setDisguisePassword(EnumType.PasswordType.DISGUISE_PASSWORD.code == SPConfig.getLoginPasswordType(AppContext.this));
    }

    public boolean isGesturePasswordSet() {
        return gesturePasswordSet;
    }

    public void setGesturePasswordSet(boolean gesturePasswordSet) {
        this.gesturePasswordSet = gesturePasswordSet;
    }

    public boolean isPinSet() {
        return pinSet;
    }

    public void setPinSet(boolean pinSet) {
        this.pinSet = pinSet;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public int getLockType() {
        return lockType;
    }

    public boolean isLargeCacheEnabled() {
        return largeCacheEnabled;
    }

    public void setLargeCacheEnabled(boolean largeCacheEnabled) {
        this.largeCacheEnabled = largeCacheEnabled;
        // Switches cacheLimit between 50 * 1024 * 1024 = 52,428,800 bytes and the default
        // 5,242,880 bytes; because the limit is static, the change applies process-wide.
        if (this.largeCacheEnabled) {
            setCacheLimit(50 * 1024 * 1024);
        } else {
            setCacheLimit(5 * 1024 * 1024);
        }
    }

    /**
     * 关闭服务, 退出应用
     */
    public void shutdownServices() {
        // Polling, background services, transfers, HTTP requests, push and VoIP are stopped before
        // the exit state is stored, the launcher badge is set to 0 and any call is ended.
        PollingUtils.stopPolling(this);
        TpnClientServices.stopTpnService(this);
        DownloadService.getDownloadManager()
                .pauseAllTask();
        UploadManager.getInstance()
                .cancelAll();
        PushManager.INSTANCE.unregisterPush();
        VoipUtil.stopVoip(this);
        OkGo.getInstance()
                .cancelAll();
        SPConfig.setLoginState(this, EnumType.IsExit.EXIT.code);
        UIHelper.setBadgeCount(this, 0);
        WebrtcUtil.endCall(this);
    }

    public void resetState() {

        // Blanking these fields makes the getters reload on next use: userId 0 and an empty
        // account trigger the SPConfig fallbacks, and an empty lockSwitch makes isLockEnabled read
        // the setting again. The stored session id is also blanked in SPConfig.
        userAgent = "";
        displayName = "";
        lockSwitch = "";
        lockType = -1;
        gesturePasswordSet = false;
        disguisePassword = false;
        userId = 0;
        facesPackages.clear();
        account = "";
        SPConfig.setMixinSessionId(this, "");
    }

    public boolean isDisguisePassword() {
        return disguisePassword;
    }

    public void setDisguisePassword(boolean disguisePassword) {
        this.disguisePassword = disguisePassword;
    }

    public static boolean isXiaomiDevice() {
        // Compares Build.MANUFACTURER exactly, case-sensitively, with each entry; adding a name to
        // the array extends the check.
        String[] xiaomiDevices = {"Xiaomi"};
        for (String xiaomiDevice : xiaomiDevices) {
            if (Build.MANUFACTURER.equals(xiaomiDevice)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        // Drops the image memory cache through GlideCacheUtil when the system reports low memory.
        super.onLowMemory();
        //clear memory;
        GlideCacheUtil.getInstance()
                .clearMemoryCache();
        LogUtil.logDebug("dds_test", "低内存警告");
    }
}
