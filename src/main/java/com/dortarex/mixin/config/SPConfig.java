/*
 * Keeps app settings, login details, device identifiers and server host strings in Android
 * SharedPreferences, so they survive restarts. Each getter and setter pair names its own
 * preference file and key inline, such as first_pref, db_version, server_config or
 * mixin_login_info, or uses the default preferences. A getter therefore sees a setter's value only
 * when both use the same file and key. Every setter commits with apply(), which updates the
 * in-memory map at once and writes to disk in the background, so a read right after a write in the
 * same process already sees the new value. ServerConfig reads the host strings stored here through
 * getServerConfig to build its addresses.
 */
package com.dortarex.mixin.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * All members are static, so callers never create an instance, and each method opens its
 * preference file by name through the Context it is given.
 */
public class SPConfig {
    public static String systemPushKey = "Is_SyatemPush"; //true-系统推送；fals自建推送
    public static String openTpnServerKey = "Is_OpenTpnServer";
    /**
     * The six host keys name entries in the server_config file. ServerConfig reads them through
     * getServerConfig, and Urls.saveServerHosts writes four of them through saveServerConfig.
     * These fields are public and not final, so reassigning one changes which entry every later
     * read and write uses.
     */
    public static String oneWayHostKey = "one_way_host";
    public static String twoWayHostKey = "two_way_host";
    public static String pushHostKey = "push_host";
    public static String tpnHostKey = "tpn_host";
    public static String taianHostKey = "taian_host";
    public static String webrtcHostKey = "webrtc_host";
    /**
     * This file name is shared by saveServerConfig and getServerConfig and is kept apart from
     * first_pref and the other files used here.
     */
    private static String serverConfigPrefName = "server_config";

    public static void setSystemPush(Context context, boolean isSystemPush) {
        // The push flag shares the first_pref file with the version number, under a different key.
        SharedPreferences prefs = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(systemPushKey, isSystemPush);
        editor.apply();
    }

    public static boolean isSystemPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        // Reads false until setSystemPush has stored a value.
        return prefs.getBoolean(systemPushKey, false);
    }
/***********version************/
    /**
     * 版本
     */
    public static void setVersion(Context context, int version) {
        // The version is stored as an int under the literal key "version" in first_pref.
        SharedPreferences prefs = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", version);
        editor.apply();
    }

    public static int getVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        // Returns 0 when no version was ever saved, so an unset version and a stored 0 look the
        // same.
        return prefs.getInt("version", 0);
    }

    /**
     * 用户地址
     */
    public static void setUserAddress(Context context, String address) {
        // Address and db handle share the db_version file but use separate keys, so writing one
        // leaves the other as it was.
        SharedPreferences prefs = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_address", address);
        editor.apply();
    }

    public static String getUserAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
        // An address that was never saved reads as an empty string.
        return prefs.getString("user_address", "");
    }

    /**
     * 数据库句柄
     */
    public static void setDbHandle(Context context, int dbHandle) {
        SharedPreferences prefs = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("db_handle", dbHandle);
        editor.apply();
    }

    public static int getDbHandle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
        // Returns 0 when unset, which can't be told apart from a stored handle of 0.
        return prefs.getInt("db_handle", 0);
    }

    /**
     * Writes one host entry into server_config. A null value skips the put, so the earlier stored
     * value stays in place. An empty string is stored, and it then reads back the same as a
     * missing entry.
     */
    public static void saveServerConfig(Context context, String sKey, String sValue) {
        SharedPreferences.Editor config = context.getSharedPreferences(serverConfigPrefName, Context.MODE_PRIVATE).edit();
        if (sValue != null) {
            config.putString(sKey, sValue);
        }
        // apply() runs even when nothing was put; it then commits an empty edit and changes
        // nothing.
        config.apply();
    }

    public static String getServerConfig(Context context, String sKey) {
        SharedPreferences config = context.getSharedPreferences(serverConfigPrefName, Context.MODE_PRIVATE);
        // A missing key reads as "". ServerConfig's TextUtils.isEmpty checks treat that as unset
        // and substitute their built-in defaults.
        return config.getString(sKey, "");
    }

    /**
     * mixin
     */
    public static void setMixinSessionId(Context context, String sessionId) {
        // Session id and device number each get a one-key file of their own, and both getters
        // return an empty string when nothing was stored.
        SharedPreferences prefs = context.getSharedPreferences("mixin_sessionid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mixin_sessionid_value", sessionId);
        editor.apply();
    }

    public static String getMixinSessionId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_sessionid", Context.MODE_PRIVATE);
        return prefs.getString("mixin_sessionid_value", "");
    }

    public static void setMixinDeviceNo(Context context, String deviceNo) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_device_no", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mixin_device_no_value", deviceNo);
        editor.apply();
    }

    public static String getMixinDeviceNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_device_no", Context.MODE_PRIVATE);
        return prefs.getString("mixin_device_no_value", "");
    }

    /**
     * The caller's name is the key, so each name keeps its own counter in notify_count, and saving
     * the same name again overwrites the earlier count.
     */
    public static void setNotifyCount(Context context, String name, int count) {
        SharedPreferences prefs = context.getSharedPreferences("notify_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, count);
        editor.apply();
    }

    /**
     * Login fields from here down share the mixin_login_info file, each under its own key. This id
     * uses mixin_login_user_id, while setLoginInfo writes mixin_generaluser_id, so the two ids are
     * stored apart.
     */
    public static void setLoginUserId(Context context, long userId) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mixin_login_user_id", userId);
        editor.apply();
    }

    public static long getLoginUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        return prefs.getLong("mixin_login_user_id", 0);
    }

    public static void setLoginInfo(Context context, long id, String resetTime, int messageCount) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        // One editor holds all three fields, so a single apply() commits them together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mixin_generaluser_id", id);
        editor.putString("mixin_date_time", resetTime);
        editor.putInt("mixin_msg_count", messageCount);
        editor.apply();
    }

    public static String getLoginInfoSummary(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        long id = prefs.getLong("mixin_generaluser_id", 0);
        String resetTime = prefs.getString("mixin_date_time", null);
        int count = prefs.getInt("mixin_msg_count", 0);
        // Joins id, reset time and count with ':'. A missing reset time defaults to null and is
        // joined as the text "null": with id 42, no time and count 3, the result is "42:null:3".
        return String.valueOf(id) + ":" + resetTime + ":" + String.valueOf(count);
    }

    public static void setLoginEchoAccountNo(Context context, String accountNo) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mixin_login_echo_account_no", accountNo);
        editor.apply();
    }

    public static String getLoginEchoAccountNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        return prefs.getString("mixin_login_echo_account_no", "");
    }

    public static void setLoginPasswordType(Context context, int passwordType) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mixin_login_password_type", passwordType);
        editor.apply();
    }

    public static int getLoginPasswordType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        return prefs.getInt("mixin_login_password_type", 0);
    }

    /**
     * Login state is stored as an int code rather than a boolean, and isLoggedIn compares it
     * against a code.
     */
    public static void setLoginState(Context context, int isLogin) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mixin_is_login", isLogin);
        editor.apply();
    }

    public static Boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        // True only when the stored int equals EnumType.IsExit.LOGIN.code. An unset flag reads as
        // 0 and goes through the same comparison. The primitive result is autoboxed into a
        // Boolean.
        return prefs.getInt("mixin_is_login", 0) == EnumType.IsExit.LOGIN.code;
    }

    public static long getLoginLockTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        // Lock time and server time are longs that read as 0 until they are set.
        return prefs.getLong("mixin_login_lock_time", 0);
    }

    public static void setLoginLockTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mixin_login_lock_time", time);
        editor.apply();
    }

    public static long getServerTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        return prefs.getLong("mixin_server_time", 0);
    }

    public static void setServerTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mixin_server_time", time);
        editor.apply();
    }

    /**
     * 屏幕状态
     */
    public static void setScreenStatus(Context context, int statue) {
        // Screen status lives in its own mixin_screen file.
        SharedPreferences prefs = context.getSharedPreferences("mixin_screen", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mixin_screen_statue", statue);
        editor.apply();
    }

    public static int getScreenStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mixin_screen", Context.MODE_PRIVATE);
        // An unset status reads as EnumType.ScreenStatus.ON.code rather than 0.
        return prefs.getInt("mixin_screen_statue", EnumType.ScreenStatus.ON.code);
    }

    public static void setIgnoreBatteryOptimizePrompt(Context context, boolean isIgnore) {
        // The remaining entries use the app's default preferences instead of a named file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IGNORE_PROMPR_BATTERY_OPTI", isIgnore).apply();
    }

    public static boolean isIgnoreBatteryOptimizePrompt(Context context) {
        // Returns true until a value is stored, unlike isSystemPush and isFingerprintEnabled,
        // which default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IGNORE_PROMPR_BATTERY_OPTI", true);
    }

    public static void setSettingConfig(Context context, String isOpen) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_config", isOpen).apply();
    }

    public static String getSettingConfig(Context context) {
        // The setting is kept as a string, and this returns "OFF" until a value has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("setting_config", "OFF");
    }

    public static void setFingerprintEnabled(Context context, boolean fingerprintEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setting_finger", fingerprintEnabled).apply();
    }

    public static boolean isFingerprintEnabled(Context context) {
        // Reads false until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_finger", false);
    }

}
