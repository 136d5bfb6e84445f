/*
 * Static string helpers for the UI: blank checks, two width measures that count ASCII as narrow,
 * format checks with precompiled regexes, time and countdown display, lenient JSON extraction, and
 * turning a content Uri into a file path. formatDate and getFriendlyTime share one pattern, so the
 * text from the first parses in the second. parseMap goes through toPlainJson and JsonUtil and
 * never throws.
 */
package com.dortarex.mixin.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 字符串工具类: 判空、长度、格式校验、时间显示
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Exactly 11 digits, starting with 1 and then a digit from 3 to 9: "13812345678" passes,
     * "12812345678" fails.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * An optional '+', one digit, then 4 to 19 digits or dashes; "010-12345678" passes, and
     * "+1234" fails because only three characters follow its first digit.
     */
    private static final Pattern TEL = Pattern.compile("^\\+?[0-9][0-9-]{4,19}$");
    private static final Pattern ACCOUNT = Pattern.compile("^[A-Za-z0-9_]+$");
    private static final Pattern URL = Pattern.compile("^(https?|ftp)://[^\\s/$.?#].[^\\s]*$", Pattern.CASE_INSENSITIVE);

    /** 显示和解析消息时间用的格式 */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty, unlike TextUtils.isEmpty, which the validators
        // below use.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * 按中文字符计算长度: 汉字算1, ASCII字符算半个, 四舍五入。"ab" 为 1, "汉字" 为 2。
     */
    public static int calculateLength(CharSequence text) {
        if (text == null) return 0;
        double length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Codes 1 to 126 count as half and everything else, including '\0' and DEL, as one.
            // For example "a汉" is 0.5+1=1.5, which rounds to 2, and "abc" is 1.5, which also gives
            // 2.
            length += (c > 0 && c < 127) ? 0.5 : 1;
        }
        return (int) Math.round(length);
    }

    /**
     * 按字节宽度计算长度: ASCII字符算1, 其它字符算2。"ab" 为 2, "汉字" 为 4。
     */
    public static int getLength(CharSequence text) {
        if (text == null) return 0;
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 units, so an emoji made of a surrogate pair has width 4.
            length += charWidth(text.charAt(i));
        }
        return length;
    }

    /**
     * 按 getLength 的宽度截取 [start, end) 之间的字符, 不会把一个汉字截成两半。
     */
    public static String subString(String text, int start, int end) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = charWidth(c);
            // A character is kept only if it starts at or after start and ends at or before end,
            // so a wide character across a bound is dropped. For "a汉b" (widths 1, 2, 1),
            // subString(0, 2) gives "a", and subString(1, 4) gives "汉b".
            if (width >= start && width + w <= end) {
                sb.append(c);
            }
            width += w;
            // Once the width reaches end, no later character can fit, so the loop stops.
            if (width >= end) break;
        }
        return sb.toString();
    }

    private static int charWidth(char c) {
        // Integer version of the rule calculateLength uses, shared by getLength and subString.
        return (c > 0 && c < 127) ? 1 : 2;
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isMobile(String text) {
        return !TextUtils.isEmpty(text) && MOBILE.matcher(text.trim()).matches();
    }

    /**
     * 电话号码(手机或座机), 可带 + 和 -
     */
    public static boolean isValidTel(String text) {
        return !TextUtils.isEmpty(text) && TEL.matcher(text.trim()).matches();
    }

    /**
     * 账号只能由字母、数字和下划线组成
     */
    public static boolean isValidAccount(String text) {
        // Unlike the other checks this one does not trim, so " abc" fails.
        return !TextUtils.isEmpty(text) && ACCOUNT.matcher(text).matches();
    }

    public static boolean isUrl(String text) {
        return !TextUtils.isEmpty(text) && URL.matcher(text.trim()).matches();
    }

    /**
     * 当天日期, 如 "2024-05-01"
     */
    public static String getCurrentDate() {
        // A new SimpleDateFormat for each call, because that class is not thread-safe to share;
        // the default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", getFriendlyTime 读的就是这个格式
     */
    public static String formatDate(Date date) {
        if (date == null) return "";
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * 把 formatDate 的结果变成友好时间: 当天 "HH:mm", 当年 "MM-dd HH:mm", 更早 "yyyy-MM-dd HH:mm"。
     * 解析不了的文本原样返回。
     */
    public static String getFriendlyTime(Context context, String time) {
        if (TextUtils.isEmpty(time)) return "";
        Date date;
        try {
            // DateFormat.parse accepts a leading match, so text after the seconds is ignored
            // rather than rejected.
            date = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            return time;
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        String pattern;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            // Same day means the same year and the same DAY_OF_YEAR in the default zone;
            // yesterday, and a later day this year, both give "MM-dd HH:mm".
            pattern = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd HH:mm";
        } else {
            pattern = "yyyy-MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 阅后即焚倒计时, 参数为秒: 59 为 "59s", 65 为 "1:05", 3725 为 "1:02:05"。负数按 0 算。
     */
    public static String formatCountDown(Context context, long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        // The longer form is chosen by the largest nonzero unit: 3600 gives "1:00:00", 60 gives
        // "1:00" and 0 gives "0s".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        if (minutes > 0) {
            return String.format(Locale.US, "%d:%02d", minutes, secs);
        }
        return secs + "s";
    }

    /**
     * 快速解析一个只含字符串值的 JSON 对象; 不是 JSON 对象时返回空 Map, 不抛异常。
     */
    public static Map<String, String> parseMap(String text) {
        Map<String, String> map = new HashMap<>();
        String json = toPlainJson(text);
        // Input without a pair of braces returns the empty map without calling Gson.
        if (TextUtils.isEmpty(json)) return map;
        try {
            // An object or array value makes Gson throw; the catch leaves the map empty, since
            // nothing was added before the failure.
            Map<String, String> parsed = JsonUtil.stringJson2Map(json);
            if (parsed != null) map.putAll(parsed);
        } catch (Exception e) {
            map.clear();
        }
        return map;
    }

    /**
     * 取出文本中从第一个 '{' 到最后一个 '}' 的 JSON 对象; 没有时返回 ""。
     */
    public static String toPlainJson(String text) {
        if (TextUtils.isEmpty(text)) return "";
        String trimmed = text.trim();
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        // Text outside the outermost braces is dropped, so x{"a":"1"}y gives {"a":"1"}. Braces
        // inside string values are not told apart, and "}{" gives "" because end is not after
        // start.
        if (start < 0 || end <= start) return "";
        return trimmed.substring(start, end + 1);
    }

    /**
     * 是否为分享链接的 JSON (带 "url" 键)
     */
    public static boolean isLinkJson(String text) {
        // Any text whose braces parse to a map with a "url" key counts; the value is not checked.
        return parseMap(text).containsKey("url");
    }

    /**
     * content:// 或 file:// 的 Uri 转成本地文件路径, 找不到时返回 null
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // DocumentsContract exists only from API 19, hence the version test before it is used.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // The document id is the volume, a colon, then the relative path; only the primary
                // volume maps to a path, so "primary:DCIM/a.jpg" becomes the external storage
                // directory plus "/DCIM/a.jpg", and any other volume gives null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Ids look like "image:42": the part before the colon picks the MediaStore table,
                // and the number is queried as _id; an unknown type or a missing number gives
                // null.
                String[] split = docId.split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null || split.length < 2) return null;
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri is asked for its DATA column directly.
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is checked because a provider may leave DATA out; only the
                // first row is read.
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            // Query failures, such as a missing read permission, are logged and end in null.
            LogUtil.logError("StringUtils", "getPathFromUri: " + e.toString());
        } finally {
            // The finally closes the cursor on every path, including the early return above.
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
