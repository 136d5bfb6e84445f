/*
 * On Xiaomi-branded devices, checks through a reflective MIUI API whether the app may auto-start
 * and, if not, shows a confirm dialog whose confirm action opens MIUI's auto-start settings
 * screen.
 */
package com.dortarex.mixin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;

import java.lang.reflect.Method;

public class PushDialogUtil {

    /**
     * 不同机型的跳转
     *
     * @param context
     */
    public static void showAutoStartDialog(final BaseActivity context) {
        final AppContext appContext = AppContext.getInstance();
        // Compares the brand case-insensitively, so "Xiaomi" and "XIAOMI" both match.
        String manufacturer = Build.BRAND;
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            // The dialog appears only when auto-start is reported as not allowed.
            if (!isAutoStartAllowed(context, appContext.getPackageName())) {
                context.showConfirmCancelDialog(context, context.getString(R.string.dialog_Self_startup_title),
                        context.getString(R.string.dialog_Self_startup_content), new IDialogCallBack() {
                            // Confirming opens the settings screen; cancelling does nothing.
                            @Override
                            public void onResult(Object onResult) {
                                PushDialogUtil.openAutoStartSettings(context);
                            }
                        }, new IDialogCallBack() {
                            @Override
                            public void onResult(Object onResult) {
                            }
                        });
            }
        }

    }

    /**
     * 跳转到自启动管理界面
     */
    private static void openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets the screen open from any Context passed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        context.startActivity(intent);
    }

    /**
     * 获取自启动管理权限
     *
     * @param context
     * @param pkgName
     * @return
     */
    public static boolean isAutoStartAllowed(Context context, String pkgName) {
        // Calls a static MIUI method (hence the null target) and treats state 0 as allowed.
        try {
            Class<?> opsUtils = Class.forName("android.miui.AppOpsUtils");
            Method m = opsUtils.getMethod("getApplicationAutoStart", Context.class, String.class);
            Object appOpsObj = m.invoke(null, context, pkgName);
            int state = (Integer) appOpsObj;
            return state == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, such as the class not existing, so the result is true and
        // no dialog is shown.
        return true;
    }

}
