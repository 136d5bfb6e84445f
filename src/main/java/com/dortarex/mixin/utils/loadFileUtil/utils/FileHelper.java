/*
 * Formats byte counts as text and reads or creates files on disk.
 */
package com.dortarex.mixin.utils.loadFileUtil.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileHelper {

	public  static String formatFileSize(long size) {
		// The pattern "#" prints no decimals and rounds half-even, so 1536 bytes gives "2KB" and
		// 2560 also gives "2KB".
		DecimalFormat format = new DecimalFormat("#");
		if (size == 0)
			return "0B";
		else if (size < 1024)
			return format.format((double) size) + "B";
		else if (size < 1024 * 1024)
			return format.format((double) size / 1024.0) + "KB";
		else if (size < 1024 * 1024 * 1024)
			return format.format((double) size / (1024.0 * 1024.0)) + "MB";
		else
			return format.format((double) size / (1024 * 1024 * 1024)) + "GB";
	}

	public  static long getFileSize(File f) throws IOException {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis;
			fis = new FileInputStream(f);
			try {
				size = fis.available();
			} finally {
				fis.close();
			}
		} else {
			// A missing file is created empty and reported as size 0; if creation fails, an
			// IOException propagates.
			f.createNewFile();
		}
		return size;
	}

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }
}
