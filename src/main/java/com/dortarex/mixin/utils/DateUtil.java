/*
 * Static helpers that format, parse and compare dates, using the default locale and time zone.
 * Each call builds its own SimpleDateFormat or Calendar, so no formatter state is shared between
 * calls.
 */
package com.dortarex.mixin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	public static String formatTimestamp(long timestamp, String fmt) {
		// Negative timestamps give an empty string, and a null or empty pattern falls back to
		// yyyy-MM-dd HH:mm:ss.
		if (timestamp < 0) {
			return "";
		}

		if (fmt == null || fmt.isEmpty()) {
			fmt = "yyyy-MM-dd HH:mm:ss";
		}

		SimpleDateFormat format = new SimpleDateFormat(fmt);
		return format.format(timestamp);
	}

	/**
	 * 比较两个日期的大小（精确到毫秒）
	 *
	 * @param s 第一个参数，日期型
	 * @param s2 第二个日期参数，日期型
	 * @return 如果第一个参数大于第二个返回true 否则false
	 */
	public static boolean isAfter(Date s, Date s2) {

		Calendar c = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c.setTime(s);
		c2.setTime(s2);
		// Only a strictly later first date gives true; two equal dates give false.
		int result = c.compareTo(c2);
		return result > 0;
	}
	/**
	 * timestamp    1399388700000
	 * @return  2014-05-06 20:05:00
	 */
	public static String formatMillis(String timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			long time = Long.parseLong(timestamp);
			return format.format(new Date(time));
		} catch (Exception e) {
			// Input that is not a number comes back unchanged, so "abc" returns "abc".
			return timestamp;
		}
	}

	/**
	 * 两个时间是否在同一天
	 */
	public static boolean isSameDate(String originTime, String targetTime) throws ParseException {
		// Either string that does not fit the pattern throws ParseException to the caller.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		Date origin = format.parse(originTime);
		Date target = format.parse(targetTime);
		return isSameDay(origin,target);
	}

	public static long parseToMillis(String datetime, String fmt) throws ParseException {
		// The same default pattern as formatTimestamp; a null result from parsing gives 0.
		if (fmt == null || fmt.isEmpty()) {
			fmt = "yyyy-MM-dd HH:mm:ss";
		}

		Date date = parseDate(datetime, fmt);
		if (date == null) {
			return 0;
		}
		return toMillis(date);
	}

	public static int getAmPm(String dateStr) {
		Date date = null;
		try {
			date = parseDate(dateStr,"HH:mm");
		} catch (ParseException e) {

		}
		date.getTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (calendar.get(Calendar.AM_PM) == 0) {
			return 0;
		}
		else {
			return 1;
		}
	}

	public static Date parseDate(String datetime, String fmt) throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat(fmt);
		return sf.parse(datetime);
	}

	public static long toMillis(Date date) {
		return date.getTime();
	}

	public static boolean isSameDay(Date date1, Date date2) {
		// Either date being null gives false; otherwise year, month and day of month are compared
		// in the default time zone, so times of day are ignored.
		if (date1 == null || date2 == null) {
			return false;
		} else {
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(date2);
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(date1);
			return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * 当天0点的时间戳
	 */
	public static long getTodayStartMillis() {
		// Takes the current moment and clears the hour, minute, second and millisecond fields,
		// which gives local midnight at the start of today.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

}
