/*
 * Holds a static map from file extension to "audio", "video" or "photo", filled once when the
 * class loads, and a helper that turns a video file into a thumbnail bitmap.
 */
package com.dortarex.mixin.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.util.HashMap;
import java.util.Map;

public class MediaUtils {
	/**
	 * Keys are bare extensions without a dot, and lookups are case-sensitive because HashMap
	 * compares exact strings.
	 */
	private static Map<String, String> EXTENSION_TYPES = new HashMap<String, String>();

	static {
		EXTENSION_TYPES.put("mp3", "audio");
		EXTENSION_TYPES.put("mid", "audio");
		EXTENSION_TYPES.put("midi", "audio");
		EXTENSION_TYPES.put("asf", "audio");
		EXTENSION_TYPES.put("wm", "audio");
		EXTENSION_TYPES.put("wma", "audio");
		EXTENSION_TYPES.put("wmd", "audio");
		EXTENSION_TYPES.put("amr", "audio");
		EXTENSION_TYPES.put("wav", "audio");
		EXTENSION_TYPES.put("3gpp", "audio");
		EXTENSION_TYPES.put("mod", "audio");
		EXTENSION_TYPES.put("mpc", "audio");

		EXTENSION_TYPES.put("fla", "video");
		EXTENSION_TYPES.put("flv", "video");
		EXTENSION_TYPES.put("wav", "video");
		EXTENSION_TYPES.put("wmv", "video");
		EXTENSION_TYPES.put("avi", "video");
		EXTENSION_TYPES.put("rm", "video");
		EXTENSION_TYPES.put("rmvb", "video");
		EXTENSION_TYPES.put("3gp", "video");
		EXTENSION_TYPES.put("mp4", "video");
		EXTENSION_TYPES.put("mov", "video");
		EXTENSION_TYPES.put("swf", "video");
		EXTENSION_TYPES.put("null", "video");

		EXTENSION_TYPES.put("jpg", "photo");
		EXTENSION_TYPES.put("jpeg", "photo");
		EXTENSION_TYPES.put("png", "photo");
		EXTENSION_TYPES.put("bmp", "photo");
		EXTENSION_TYPES.put("gif", "photo");
	}

	public static Bitmap getVideoThumbnail(String videoPath, int type) {
		// videoPath and type pass straight to ThumbnailUtils, and type selects which kind of
		// thumbnail the platform produces.
		Bitmap bitmap =  ThumbnailUtils.createVideoThumbnail(videoPath, type);
		// null when no thumbnail could be made. The source bitmap is recycled, so only the
		// returned one may be used.
		if (bitmap == null) {
			return null;
		}
		// The target size equals the source's own width and height, so the frame is neither
		// cropped nor scaled.
		Bitmap result = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(),
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return result;
	}
}
