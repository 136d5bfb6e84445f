package com.dortarex.mixin.lib.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.ServerConfig;

public class UriUtil {

	public static Uri resourceUri(Context context, int id) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
	}
	
	/**
	 * Local paths (the app's data and the shared storage, under /data/ and /storage/ on a phone)
	 * and anything starting with "http" pass through unchanged. Any other value has its first
	 * character dropped and is appended to the base URL, for example "/img/a.png"
	 * becomes base + "img/a.png".
	 */
	public static String resolveUrl(final String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		
		if (url.startsWith("/data/") || url.startsWith("/storage/")
				|| url.startsWith(AppContext.getInstance().getApplicationInfo().dataDir)
				|| url.startsWith(Environment.getExternalStorageDirectory().getPath())
				|| url.startsWith("http")) {
			return url;
		}
		
		return ServerConfig.getOneWayUrl()
				+ url.substring(1, url.length()); //去除开头的斜杠
	}
}
