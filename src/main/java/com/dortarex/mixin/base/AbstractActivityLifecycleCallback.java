/*
 * Application-wide lifecycle hook that tracks whether the app is in the foreground and decides
 * when the app lock should appear. Static counters of started/stopped and resumed/paused
 * activities, all skipping AppStartActivity, answer whether anything is visible or resumed. Each
 * stop calls recordBackground so the subclass can note that the app went to the background. Each
 * resume calls lockIfNeeded before clearing the shared lockPending flag. Every created activity is
 * marked FLAG_SECURE and appended to AppContext's activity list, which onActivityDestroyed trims
 * and AppManager reads.
 */
package com.dortarex.mixin.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.main.AppStartActivity;
import com.dortarex.mixin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * The counters are static and shared by every instance; they only grow, so only their
     * differences carry meaning.
     */
    private static int resumeCount;
    private static int pauseCount;
    private static int startCount;
    private static int stopCount;
    /**
     *  true代表回到前台时需要解锁
     */
    protected static boolean lockPending = true;

    /**
     * 忽略解锁的类
     */
    private static List<Class<?>> ignoredClasses = new ArrayList<>();
    private static boolean ignoreAll;

    /**
     * 保留了一个androidApplication的实例，用户代码能够调用
     */
    protected final AppContext appContext = AppContext.getInstance();

    /**
     * 回到前台时按需解锁，进入后台时记录状态
     */
    abstract void lockIfNeeded(Activity activity);
    /**
     * Subclass hook run after stopCount has been incremented, so isAppVisible already reflects the
     * stop.
     */
    abstract void recordBackground(Activity activity);

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        //判定是不是启动页面
        if (activity instanceof AppStartActivity) {
            // BaseActivity.launchAppStart sends 1 when it restarts from an uninitialised status;
            // any other value, including a missing extra, skips the forced lock.
            int code = activity.getIntent().getIntExtra("key_home_action",0);
            if (code == 1) {
                //app被系统杀死后重新启动，需要lock住
                lockPending = true;
                lockIfNeeded(activity);
            }
            LogUtil.logDebug("dds_test", "onActivityCreated    " + code);
        }
        //防止截屏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // 添加到activity栈中
        appContext.activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        appContext.activities.remove(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isStartActivity(activity)) {
            return;
        }
        resumeCount ++;
        // lockIfNeeded runs while lockPending still holds the value set by recordBackground;
        // clearing it afterwards means moving between activities in the foreground never locks
        // again until the next backgrounding.
        lockIfNeeded(activity);
        lockPending = false;

        LogUtil.logDebug("dds_test", "onActivityResumed    " + activity.toString());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isStartActivity(activity)) {
            return;
        }
        pauseCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isStartActivity(activity)) {
            return;
        }
        startCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isStartActivity(activity)) {
            return;
        }
        stopCount++;
        // Example: one visible activity gives start=1, stop=0; its stop makes 1 and 1, so
        // isAppVisible is false inside recordBackground.
        recordBackground(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public static boolean isAppResumed() {
        // Example: after A resumes (1,0), then B starting pauses A (1,1) and resumes B (2,1), the
        // result is true; it is false only once every resume has a matching pause.
        return resumeCount > pauseCount;
    }

    public static boolean isAppVisible() {
        return startCount > stopCount;
    }

    public static boolean isLockPending() {
        return lockPending;
    }

    public static void addIgnoredClass(Class<?> className) {
        // Keeps the list free of duplicates, so a single removeIgnoredClass call always undoes any
        // number of adds.
        if (ignoredClasses.contains(className)) return;
        ignoredClasses.add(className);
    }

    public static void removeIgnoredClass(Class<?> className) {
        ignoredClasses.remove(className);
    }

    public static boolean isIgnored(Class<?> className){
        return ignoreAll || ignoredClasses.contains(className);
    }

    public boolean isStartActivity(Activity activity) {
        return activity instanceof AppStartActivity;
    }
}
