/*
 * Clears Glide's disk and memory caches for the application context, meeting Glide's thread rules.
 * Disk clearing is moved off the main thread, and memory clearing runs only on the main thread.
 */
package com.dortarex.mixin.lib.okglide;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.AppContext;

public class GlideCacheUtil {
    /**
     * Created lazily on the first getInstance call.
     */
    private static GlideCacheUtil instance;

    public static GlideCacheUtil getInstance() {
        if (instance == null) {
            instance = new GlideCacheUtil();
        }
        return instance;
    }

    /**
     * 清除缓存
     */
    public boolean clearDiskCache() {
        try {
            // Glide's clearDiskCache cannot run on the main thread, so a new thread is started.
            // The method returns true at once, so true means clearing started, not that it
            // finished.
            if (Looper.myLooper() == Looper.getMainLooper()) {//主线程中不能执行，另开线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(AppContext.getInstance()).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(AppContext.getInstance()).clearDiskCache();

            }
            return true;
        } catch (Exception e) {
            // Only exceptions thrown on the calling thread are caught here. Failures inside the
            // started thread are not caught here.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 只能清理内存缓存
     */
    public boolean clearMemoryCache() {
        try {
            // Glide's clearMemory must run on the main thread. Called from any other thread, this
            // returns false and clears nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {//只能在主线程执行
                Glide.get(AppContext.getInstance()).clearMemory();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

}
