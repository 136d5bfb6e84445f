/*
 * Helps the user exempt the app from battery optimisation, from Android 6.0 (API 23) onward.
 * showBatteryOptimizationDialog decides, from a stored preference and the current exemption state,
 * whether to offer a dialog. Its callbacks either ask the system for the exemption or turn off the
 * prompt for good. openBatterySettings opens the general exemption list instead.
 */
package com.dortarex.mixin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.SPConfig;

/**
 *	电池管理辅助类
 */

public class BatteryUtil {
	public static void showBatteryOptimizationDialog(final BaseActivity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// isPrompt stays true until the user picks never show, which writes false.
		boolean isPrompt = SPConfig.isIgnoreBatteryOptimizePrompt(activity);
		PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager counts as not exempt, so the dialog may still appear.
		boolean isIgnoringBatteryOpt = powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
		if (!isIgnoringBatteryOpt && isPrompt) {
			final String promptContent = activity.getString(R.string.dialog_content_ignoring_battery_opt);
			final String neverShowContent = activity.getString(R.string.dialog_content_never_show);
			// The first callback requests the exemption; the last stores the never-show choice and
			// then shows a notice with neverShowContent.
			activity.showThreeButtonDialog(activity, null, promptContent, activity.getString(R.string.dialog_btn_never_show), new IDialogCallBack() {

						@Override
						public void onResult(Object o) {
							//忽略电池优化
							requestIgnoreBatteryOptimization(activity);
						}
					}, null, new IDialogCallBack() {

						@Override
						public void onResult(Object o) {
							SPConfig.setIgnoreBatteryOptimizePrompt(activity, false);
							activity.showDialog((Context) activity, (String)null, neverShowContent, (IDialogCallBack)null);
						}
					}
			);
		}
	}

	/**
	 * 打开 设置->电池优化(省电策略)/忽略后台耗电名单 界面
	 * @return 是否开启成功
	 */
	public static boolean openBatterySettings(Activity context) {
		// Returns true only when startActivity did not throw; a failure shows a toast and returns
		// false, and API levels below 23 return false at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Toast.makeText(context, R.string.battery_optimization_list_failed, Toast.LENGTH_LONG).show();
		}
		return false;
	}

    /**
     * 请求忽略电池优化
     */
	private static void requestIgnoreBatteryOptimization(final Activity activity) {

        // Devices whose Build.BRAND matches this string, ignoring case, get no request at all.
        if (android.os.Build.BRAND.equalsIgnoreCase("motorola"))
            return;
        try {
            // Targets this package through a package: URI so the system asks about this app
            // directly; a failure is logged and shown as a toast.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("requestIgnoreBatteryOpt exception:" + e.toString());
            Toast.makeText(activity, R.string.ignore_battery_optimization_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
