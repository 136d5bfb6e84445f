/*
 * Lazily created singleton that acts on the activity list kept in AppContext, which the lifecycle
 * callback fills on create and trims on destroy. It looks up the newest and second-newest
 * activities, finishes activities by class or all of them, and kills the process on exit.
 */
package com.dortarex.mixin.base;

import android.app.Activity;
import android.content.Context;

import com.dortarex.mixin.AppContext;

public class AppManager {
    private static AppManager instance;
    private AppContext appContext;

    private AppManager() {
        appContext = AppContext.getInstance();
    }

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 获取当前Activity
     */
    public Activity getCurrentActivity() {
        // The last element is the most recently created activity still alive; an empty list makes
        // get(-1) throw, so at least one activity must be tracked.
        Activity activity = appContext.activities.get(appContext.activities.size() - 1);
        return activity;
    }

    // 获取前一个Activity
    public Activity getPreviousActivity() {
        int count = appContext.activities.size();
        // Returns null rather than throwing when fewer than two activities are tracked.
        if (count < 2) {
            return null;
        }
        Activity activity = appContext.activities.get(count - 2);
        return activity;
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Class<?> cls) {
        try {
            int count = appContext.activities.size();
            for (int i = 0; i < count; i++) {
                Activity ac = appContext.activities.get(i);
                // Matching uses simple names, so same-named classes from different packages are
                // all finished.
                if (ac.getClass().getSimpleName().equals(cls.getSimpleName())) {
                    ac.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivities() {
        try {
            // The catch sits outside the loop, so an exception stops it and leaves the remaining
            // activities unfinished.
            int count = appContext.activities.size();
            for (int i = 0; i < count; i++) {
                appContext.activities.get(i).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出应用程序
     */
    public void exitApp(Context context) {
        try {
            finishAllActivities();
            // The activities are asked to finish first, then the process is killed outright;
            // System.exit is only reached if killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
