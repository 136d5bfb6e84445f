/*
 * Activity base class that asks for a fixed set of location, storage and phone-state permissions
 * at runtime. On each onResume, if both the device API and the target SDK are 23 or higher, it
 * uses reflection to find permissions that are either not granted or flagged for a rationale. It
 * requests those with request code 0. If any result is denied, a dialog offers the app settings
 * page or finishing the activity, and shouldRequestPermissions stops the prompt on later resumes.
 * It also provides progress dialog helpers and a non-reflective request helper.
 */
package com.dalsanor.gpslib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于处理Android6.0运行时权限检测。
 */
public class CheckPermissionsActivity extends Activity {

	/**
	 * 进度对话框
	 */
	protected ProgressDialog progressDialog;

	/**
	 * 所需的全部权限 PERMISSIONS
	 */
	protected String[] permissions = {//需要的权限
			Manifest.permission.ACCESS_COARSE_LOCATION,//地理，网络定位
			Manifest.permission.ACCESS_FINE_LOCATION,//地理，gps定位
			Manifest.permission.WRITE_EXTERNAL_STORAGE,//SD卡写入
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,//手机状态
	};

	/**
	 * 开始提交请求权限的标识
	 */
	private boolean shouldRequestPermissions = true;

	//region 生命周期和回调===============================================================================================

	/**
	 * 显示进度对话框
	 */
	public void showProgress(int messageId) {
		// A new dialog is built only when none exists or the current one is hidden. While one is
		// showing, a second call does nothing, even with a different message.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(messageId));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			// The back key can cancel the dialog, but a touch outside it cannot.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

	/**
	 * 隐藏进度对话框
	 */
	public void dismissProgress() {
		// Does nothing when no dialog was created or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// PERMISSION----------start
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.M) {
			// Becomes false after the first denied result and stays false for this activity
			// instance. Returning from the settings page therefore does not trigger a new request.
			if (shouldRequestPermissions) {
				requestMissingPermissions(permissions);
			}
		}
		// PERMISSION----------end
	}

	/**
	 * 请求所有的未授权权限
	 *
	 * @param permissions 需权限
	 */
	private void requestMissingPermissions(String... permissions) {
		try {
			// The same API and target check as onResume.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
					&& getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.M) {
				//产生所有非授权或禁用授权权限的集合
				List<String> list = filterDeniedPermissions(permissions);
				// Nothing is requested when every permission passed the filter, for example when
				// all are granted.
				if (list != null && list.size() > 0) {
					//将List转数组
					String[] deniedPermissions = list.toArray(new String[list.size()]);
					//申请权限
					Method requestPermissions = getClass().getMethod("requestPermissions", new Class[]{String[].class, int.class});
					// Request code 0 is the one onRequestPermissionsResult looks for. Any
					// reflection failure ends in the empty catch, so nothing is requested and no
					// error shows.
					requestPermissions.invoke(this, new Object[]{deniedPermissions, 0});
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * 产生所有非授权或禁用授权权限的集合
	 */
	private List<String> filterDeniedPermissions(String[] permissions) {
		List<String> list = new ArrayList<>();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.M) {
			try {
				for (String item : permissions) {
					// Both methods are looked up by name on the runtime class; getMethod also
					// finds inherited public methods.
					Method checkSelfPermission = getClass().getMethod("checkSelfPermission", String.class);
					Method shouldShowRequestPermissionRationale = getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
					// A permission is added if it is not granted or if the rationale call returns
					// true.
					if (((Integer) checkSelfPermission.invoke(this, item)).intValue() != PackageManager.PERMISSION_GRANTED
							|| ((Boolean) shouldShowRequestPermissionRationale.invoke(this, item)).booleanValue()) {
						list.add(item);
					}
				}
			} catch (Throwable t) {
			}
		}
		// If a call throws partway through, the list holds only the items checked before it. Below
		// API 23 or target 23, the list is always empty.
		return list;
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with any other request code are ignored.
		if (requestCode == 0) {
			boolean allGranted = allGranted(grantResults);
			if (!allGranted) {
				showPermissionDialog();
				shouldRequestPermissions = false;
			}
		}
	}

	/**
	 * An empty array counts as all granted. Android returns empty arrays when a request is
	 * interrupted, so an interrupted request is treated as all granted.
	 */
	protected boolean allGranted(int[] grantResults) {
		for (int authResult : grantResults) {
			if (authResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 点击取消,关闭页面
	 */
	private void showPermissionDialog() {
		// The dialog cannot be cancelled, so the user has to press one of its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示")
				.setMessage("请到设置中打开相关权限")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettings();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" URI opens this app's own details page in the system settings.
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity at once, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//endregion

	//region 方法===============================================================================================

	protected int checkPermission(Activity activity, String permission) {
		return ContextCompat.checkSelfPermission(activity, permission);
	}

	/**
	 * 请求缺失权限
	 *
	 * @param activity    上下文
	 * @param permissions 需要权限
	 * @return true表示存在缺失权限并已发起请求
	 */
	protected boolean requestPermissionsIfNeeded(Activity activity, String... permissions) {
		// Checks only the grant state, with no API check and no rationale check. Passing fine and
		// coarse location when only fine is granted requests coarse alone and returns true.
		List<String> permissionNeeded = new ArrayList<>();
		for (String permission : permissions) {
			if (checkPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionNeeded.add(permission);
			}
		}
		if (permissionNeeded.size() > 0) {
			ActivityCompat.requestPermissions(activity, permissionNeeded.toArray(new String[permissionNeeded.
					size()]), 0);
			return true;
		}
		return false;
	}

	//endregion
}
