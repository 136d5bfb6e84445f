/*
 * Detects an edge swipe-back gesture for the activity that is last in AppContext.activities. A
 * single shared instance keeps the down position and a tracking flag between events, so it must
 * receive one gesture at a time, in order from ACTION_DOWN. The down event decides whether to
 * track, move events keep or drop the gesture, and the up event finishes the activity if the
 * finger went far enough.
 */
package com.dortarex.mixin.utils.slideback;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.dortarex.mixin.AppContext;

import java.util.List;

/**
 * 侧滑返回: 从屏幕左边缘开始向右滑过屏幕宽度的三分之一时关闭当前界面。
 * 界面在 dispatchTouchEvent 里先交给 onTouchEvent, 返回 true 表示手势已被消费。
 */
public class SwipeHelper {

    private static SwipeHelper instance;

    /** 起点离左边缘不超过 24dp 才算侧滑 */
    private static final float EDGE_DP = 24f;

    private float downX;
    private float downY;
    private boolean tracking;

    public static synchronized SwipeHelper getInstance() {
        if (instance == null) {
            instance = new SwipeHelper();
        }
        return instance;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        Activity activity = currentActivity();
        if (activity == null) return false;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // At density 3 the touch must start within 72 px of the left edge. Otherwise no
                // later event of this gesture is consumed.
                tracking = downX <= EDGE_DP * metrics.density;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                float dx = ev.getRawX() - downX;
                float dy = Math.abs(ev.getRawY() - downY);
                // A move that is more vertical than horizontal drops the gesture, so vertical
                // scrolling still reaches the screen. Equal distances keep it tracked.
                if (dy > Math.abs(dx)) {
                    tracking = false;
                    return false;
                }
                return dx > 0;
            case MotionEvent.ACTION_UP:
                if (!tracking) return false;
                tracking = false;
                // On a 1080 px wide screen the finger must end more than 360 px to the right of
                // where it went down.
                if (ev.getRawX() - downX > metrics.widthPixels / 3f) {
                    activity.finish();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                // Other actions, such as a second finger, are consumed only while a swipe is being
                // tracked.
                return tracking;
        }
    }

    private static Activity currentActivity() {
        AppContext appContext = AppContext.getInstance();
        if (appContext == null || appContext.activities == null || appContext.activities.isEmpty()) {
            return null;
        }
        List<Activity> activities = appContext.activities;
        return activities.get(activities.size() - 1);
    }
}
