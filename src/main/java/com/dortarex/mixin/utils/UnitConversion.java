/*
 * Formats byte counts, timestamps and durations as display strings; every method is static and
 * keeps no state.
 */
package com.dortarex.mixin.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件大小、时间和时长的显示格式
 */
public class UnitConversion {

    private static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * 字节数转成 B/KB/MB/GB, 最多两位小数: 512 为 "512B", 1536 为 "1.5KB", 1572864 为 "1.5MB"
     */
    public static String formatFileSize(double size) {
        if (size <= 0) return "0B";
        // "#.##" keeps at most two decimals and drops trailing zeros: 2500 bytes is 2500/1024 =
        // 2.44140625, shown as "2.44KB".
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) return df.format(size) + "B";
        if (size < 1024 * 1024) return df.format(size / 1024) + "KB";
        if (size < 1024 * 1024 * 1024) return df.format(size / (1024 * 1024)) + "MB";
        return df.format(size / (1024 * 1024 * 1024)) + "GB";
    }

    /**
     * 毫秒时间戳按 pattern 显示; pattern 为空时用 "yyyy-MM-dd HH:mm"
     */
    public static String formatTime(long timeMillis, String pattern) {
        String p = TextUtils.isEmpty(pattern) ? DEFAULT_TIME_PATTERN : pattern;
        // A new SimpleDateFormat is built per call because that class cannot be shared across
        // threads. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(p, Locale.getDefault()).format(new Date(timeMillis));
    }

    public static String formatTime(long timeMillis) {
        return formatTime(timeMillis, null);
    }

    /**
     * 毫秒时长显示为 "mm:ss", 满一小时为 "h:mm:ss"; 负数按 0 算
     */
    public static String formatDuration(long millis) {
        // Integer division drops partial seconds. 3725999 ms becomes 3725 s, which is 1 h 2 min 5
        // s, or "1:02:05"; 65000 ms gives "01:05".
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
