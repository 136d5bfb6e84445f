/*
 * Controls status bar transparency, colour and dark icons. setDarkStatusBarIcons tries the MIUI
 * reflective flag, then the Flyme reflective field, then the Marshmallow light-status-bar flag,
 * stopping at the first that works. After any success it makes the bar transparent through
 * setStatusBarColor2. Both vendor methods swallow reflection errors and report false, which lets
 * the chain fall through on other ROMs.
 */
package com.dortarex.mixin.utils;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortarex.mixin.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * 透明状态栏
     */
    @TargetApi(19)
    public static void setStatusBarTransparent(FragmentActivity activity) {
        // Lollipop and later draw the bar backgrounds themselves and lay content out beneath the
        // transparent status and navigation bars; KitKat only sets translucent status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            //取消状态栏和导航栏透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //内容延伸到状态栏和导航栏下方
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            //添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(Color.TRANSPARENT);
            //设置状态导航栏颜色
            window.setNavigationBarColor(Color.TRANSPARENT);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * statusColor is a colour resource id resolved through ContextCompat, not a colour value;
     * KitKat ignores it and makes the bar translucent.
     */
    public static void setStatusBarColor2(FragmentActivity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, statusColor));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setStatusBarTransparent(activity);
        }
    }

    /**
     * 设置状态栏黑色字体图标，
     * 仅4.4以上版本
     * @param activity
     * @return 1:MIUI   2:Flyme     3:android6.0以上   0:未设置
     */
    public static int setDarkStatusBarIcons(FragmentActivity activity) {
        // Below KitKat nothing is tried and 0 is returned.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Order matters: the first method that succeeds decides the result code.
            if (setMiuiDarkIcon(activity.getWindow(), true)) {
                result = 1;
            } else if (setMeizuDarkIcon(activity.getWindow(), true)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Replaces the decor view's whole visibility mask with these two flags, clearing
                // any set earlier.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
                   result = 3;
            }
            // After success, Lollipop and later set the bar to R.color.transparent and KitKat
            // makes it translucent.
            if (result != 0) {
                setStatusBarColor2(activity, R.color.transparent);
            }
        }

        return result;
    }

    /**
     * 设置Flyme状态栏黑色字体图标
     * @param win
     * @param dark
     * @return 是否设置成功
     */
    public static boolean setMeizuDarkIcon(Window win, boolean dark) {
        // Reads a flag bit and the meizuFlags field through reflection, sets or clears the bit,
        // and writes the params back; any missing field gives false.
        boolean result = false;
        if (win != null) {
            try {
                WindowManager.LayoutParams lp = win.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    // With value 0x4 and bit 0x200, setting gives 0x204 and clearing returns 0x4.
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The edited params only reach the window through setAttributes.
                win.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置MIUI状态栏黑色字体图标
     * @param win
     * @param darkIcon
     * @return 是否设置成功
     */
    public static boolean setMiuiDarkIcon(Window win, boolean darkIcon) {
        // Reads MIUI's static dark-mode flag and calls the window's setExtraFlags(value, mask) to
        // set or clear it; on ROMs without these members the exception is swallowed and false is
        // returned.
        boolean result = false;
        if (win != null) {
            Class<? extends Window> clazz = win.getClass();
            try {
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                int darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkIcon) {
                    extraFlagField.invoke(win, darkModeFlag, darkModeFlag);
                } else {
                    // A value of 0 with the flag as mask clears only that bit.
                    extraFlagField.invoke(win, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

}
