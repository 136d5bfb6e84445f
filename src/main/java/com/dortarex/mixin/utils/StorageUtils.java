package com.dortarex.mixin.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.PathConfig;

import java.io.File;
import java.io.IOException;

public final class StorageUtils {
	private StorageUtils() {
	}

	/**
	 * Returns the log directory. It is placed on external storage if the card
	 * is mounted and the app may write to it, otherwise in the "Log" folder of
	 * the app's internal files directory.
	 * 
	 * @param context
	 *            Application context
	 * @return Log {@link  File directory}.
	 */
	public static File getLogDir(Context context) {
		// A NullPointerException leaves extDir unmatched, so the internal directory is used.
		String extDir = "";
		try {
			extDir = Environment.getExternalStorageState();
		} catch (NullPointerException e) {
		}
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(extDir) && hasStoragePermission(context)) {
			appCacheDir = getExternalLogDir(context);
		}
		if (appCacheDir == null) {
			// The fallback is files/Log. The mkdirs result is not checked.
			appCacheDir = new File(context.getFilesDir(), "Log");
			if (!appCacheDir.exists()) {
				appCacheDir.mkdirs();
			}
		}
		return appCacheDir;
	}

	/**
	 * Returns the log directory on external storage, creating it together with
	 * a ".nomedia" file if it doesn't exist yet.
	 * 
	 * @param context
	 *            Application context
	 * @return Log {@link  File directory}, or null if it can't be created.
	 */
	public static File getExternalLogDir(Context context) {
		// The path is built under the external storage root. The ".nomedia" file is made only when
		// the directory is first created, and failing to make it is only logged.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Examplesoft"), "Mixin");
		File appCacheDir = new File(new File(dataDir, context.getPackageName()), "Log");
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				Log.w("StorageUtils", "Unable to create external log directory");
				return null;
			}
			try {
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.w("StorageUtils",
						"Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return appCacheDir;
	}

	/**
	 * 判断应用是否允许获取外部存储
	 * @param context
	 * @return
	 */
	public static boolean hasStoragePermission(Context context) {
		// From API 23 the runtime check applies. Below that, PermissionChecker also takes app ops
		// into account.
		if (Build.VERSION.SDK_INT >= 23){
			return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		return PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
	}

	public static long getExternalAvailableMb() {
		String extDir = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extDir)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// Both values are long before multiplying, which avoids int overflow. For example,
			// 4096 × 1,000,000 = 4,096,000,000 bytes gives 3906 MB after truncating division.
			// Returns 0 when storage is not mounted.
			return availCount * blockSize / 1024 / 1024;
		} else {
			return 0;
		}
	}

	public static String getDatabasesDir() {
		AppContext appContext = AppContext.getInstance();
		String packageName = appContext.getPackageName();

		// Hard-coded path with a trailing slash.
		return "/data/data/" + packageName + "/databases/";
	}

	public static String getBackupDir() {
		AppContext appContext = AppContext.getInstance();
		String account = appContext.getAccount();
		// The account is appended as is, and the result ends with a slash.
		String bakupDir = PathConfig.externalRootDir + account + "/backup/";
		return bakupDir;
	}
}
