/*
 * Stores a user's calendar entries in an encrypted SQLCipher table and turns the rows back into
 * Schedule objects for day, month and sorted views. Writes use the writable database taken once in
 * the constructor, and reads go through DBHelper.rawQueryArgs. Start and end times are kept as
 * epoch milliseconds in text columns. On the way in they come from the schedule's remarks and
 * notes. On the way out they are formatted back into those fields, or cut into one Schedule per
 * calendar day by cursorToSchedules. The month view first marks entries whose end has passed, and
 * the day view filters that month list.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.utils.CalendarUtils;
import com.dortarex.mixin.utils.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ScheduleDb {
    /**
     * Table that every query and update in this class targets; the raw SQL strings spell the same
     * name out literally.
     */
    private final String tableName = "Schedule";
    private DBHelper dbHelper;
    /**
     * Writable handle opened once per instance and used for saveSchedule, deleteSchedule and
     * markExpiredSchedules.
     */
    private SQLiteDatabase database;

    /**
     * Supplies the string resource for index keys and the user id passed to markExpiredSchedules.
     */
    private AppContext appContext;

    /**
     * Takes the shared DBHelper singleton and opens the writable database up front, so every later
     * call reuses the same connection.
     */
    public ScheduleDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
        appContext = AppContext.getInstance();
    }

    /**
     * Upserts one schedule keyed by user and schedule id. It returns the number of updated rows,
     * or the new row id when it had to insert (-1 if that insert fails).
     */
    public long saveSchedule(Schedule schedule, long userId) {

        ContentValues values = new ContentValues();

        // Start and end times travel in the remarks and notes fields as formatted strings,
        // matching what cursorToSchedule writes back into them.
        String startTime = schedule.getRemarks();

        String endTime = schedule.getNotes();
        // If parsing fails, whichever value was not yet converted is stored as the raw string. If
        // the start fails, both stay raw; if only the end fails, the start is already millis.
        try {
            startTime = String.valueOf(DateUtil.parseToMillis(startTime, ""));

            endTime = String.valueOf(DateUtil.parseToMillis(endTime, ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        values.put("Level", schedule.getLevel());
        values.put("Id", schedule.getId());
        values.put("StartTime", startTime);
        values.put("EndTime", endTime);
        values.put("ToIDs", schedule.getToIds());
        values.put("Title", schedule.getTitle());
        values.put("Content", schedule.getContent());
        values.put("User_Id", userId);
        values.put("CreatTime", schedule.getCreateTime());
        values.put("Creat_Id", schedule.getCreateUser());
        values.put("ToIDs", schedule.getToIds());

        // Update first; only when no row matched is a new row inserted, so saving the same id
        // twice never duplicates it.
        long effect = database.update(tableName, values, "User_Id=? and Id=?", new String[]{String.valueOf(userId), String.valueOf(schedule.getId())});
        if (effect <= 0) {
            effect = database.insert(tableName, null, values);
        }
        return effect;
    }

    public void deleteSchedule(long userId, String id) {

        // User ids of zero or below are ignored, so nothing is deleted for them.
        if (userId <= 0) {
            return;
        }
        try {
            // Failures are printed and swallowed, so callers get no signal that the row survived.
            database.execSQL("delete  from Schedule where User_Id = ? and Id = ? ", new Object[]{userId, id});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether any entry starts on the given day or starts earlier and is still running at
     * the day's start. The month is zero-based as in Calendar, and day + 1 rolls over leniently,
     * e.g. day 31 of month 0 gives 1 February as the upper bound.
     */
    public boolean hasScheduleOnDate(long userId, int year, int month, int day) {
        Cursor cursor = null;
        int count = 0;
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0);
        Calendar end = Calendar.getInstance();
        end.set(year, month, day + 1, 0, 0);
        long startDay = c.getTimeInMillis();
        try {
            // AND binds tighter than OR, so this reads as two groups: starts inside the day, or
            // starts before the day and ends at or after its start.
            cursor = dbHelper.rawQueryArgs("select count(*) from Schedule where User_Id = ? and StartTime >= ? and StartTime <= ? or User_Id = ? and StartTime <= ? and EndTime >= ?", new String[]{String.valueOf(userId), String.valueOf(c.getTimeInMillis()), String.valueOf(end.getTimeInMillis()),
                    String.valueOf(userId), String.valueOf(c.getTimeInMillis()), String.valueOf(c.getTimeInMillis())});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Logger.e(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count == 0 ? false : true;
    }

    /**
     * Builds on getMonthSchedules, which also refreshes expired status, and keeps only the per-day
     * segments for the requested date.
     */
    public List<Schedule> getSchedulesOnDay(long userId, int year, int month, int day) {
        List<Schedule> monthSchedules = getMonthSchedules(userId, year, month);
        
        List<Schedule> schedules = new ArrayList<>();
        if (monthSchedules.size() > 0) {
            for (Schedule monthSchedule : monthSchedules) {
                
                // Segments carry year in rank, one-based month in priority and day in sortOrder,
                // so the zero-based month is shifted by one: month 2, day 5 matches priority 3,
                // sortOrder 5.
                if (monthSchedule.getSortOrder() == day && monthSchedule.getRank() == year && monthSchedule.getPriority() == (month + 1)) {
                    schedules.add(monthSchedule);
                }
            }
        }
        
        return schedules;
    }

    /**
     * Returns a blank Schedule when no row matches or the query fails. Callers cannot tell "not
     * found" from an empty entry.
     */
    public Schedule getSchedule(long userId, long id) {
        Cursor cursor = null;
        Schedule schedule = new Schedule();
        try {
            cursor = dbHelper.rawQueryArgs("select * from Schedule where User_Id = ? and Id = ?", new String[]{String.valueOf(userId), String.valueOf(id)});
            if (cursor == null) {
                return schedule;
            }
            // If several rows match, the last one read wins.
            while (cursor.moveToNext()) {
                schedule = cursorToSchedule(cursor);

            }
        } catch (Exception ex) {
            Logger.e(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return schedule;
    }

    /**
     * Loads all of a user's entries and splits them into per-day segments, then sorts them. It
     * gives each segment an index key and marks those on or after the day of the given time with a
     * parsed timestamp.
     */
    public List<Schedule> getSortedSchedules(long userId, long time, boolean isNull) {
        long start = Calendar.getInstance().getTimeInMillis();
        List<Schedule> schedules = new ArrayList<>();
        // The fixed offsets rely on the yyyy-MM-dd layout: "2024-03-05" gives year 2024, month 3,
        // day 5.
        String dateTime = DateUtil.formatTimestamp(time, "yyyy-MM-dd");
        int day = Integer.parseInt(dateTime.substring(8, 10));
        int month = Integer.parseInt(dateTime.substring(5, 7));
        int year = Integer.parseInt(dateTime.substring(0, 4));
        Cursor cursor = null;
        List<Schedule> schedulesTemp = new ArrayList<>();
        try {
            cursor = dbHelper.rawQueryArgs("select * from Schedule where User_Id = ? order by StartTime desc", new String[]{String.valueOf(userId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row expands to one or more per-day segments. A row that fails to parse
                    // ends the loop through the catch below, keeping only segments already added.
                    schedulesTemp = cursorToSchedules(cursor);
                    schedules.addAll(schedulesTemp);
                }
            }
        } catch (Exception ex) {
            Logger.e(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long middle = Calendar.getInstance().getTimeInMillis();
        // Logs how long loading and expanding took, in milliseconds; the second log covers the
        // indexing loop.
        Log.e("cccc", "" + (middle - start));
        // Sorting uses Schedule's own ordering and must happen before the loop, which assigns keys
        // and counts in list order.
        Collections.sort(schedules);
        int count = 0;
        long newId = 0;
        for (Schedule schedule : schedules) {
            // Key built from the segment's year, month and day through the schedule_index
            // resource.
            schedule.setIndexKey(appContext.getString(R.string.schedule_index, schedule.getRank(), schedule.getPriority(), schedule.getSortOrder()));
            String time1 = schedule.getRank() + "-" + schedule.getPriority() + "-" + schedule.getSortOrder() + " " + schedule.getStartTime();
            // 是否在给定日期当天或之后
            boolean bigger = true;
            // Compares the segment's year, month and day with the given date. For a given date of
            // 2024-03-05, a segment dated 2024-03-05 or 2025-01-01 counts as on or after, and
            // 2024-03-04 does not.
            if (schedule.getRank() <= year) {
                if (schedule.getRank() == year) {
                    if (schedule.getPriority() > month) {
                        bigger = true;
                    } else if (schedule.getPriority() == month) {
                        if (schedule.getSortOrder() > day) {
                            bigger = true;
                        } else if (schedule.getSortOrder() == day) {
                            bigger = true;
                        } else {
                            bigger = false;
                        }
                    } else {
                        bigger = false;
                    }
                } else {
                    bigger = false;
                }
            } else {
                bigger = true;
            }

            // Only while the counter is at most 10 are segments parsed. The counter rises only for
            // segments whose parsed time is later than the given time, so later segments past that
            // point keep a zero timestamp.
            if (count <= 10 && bigger) {
                long idTemp = 0l;
                try {
                    // A parse failure leaves idTemp at zero, which then never counts as later than
                    // time.
                    idTemp = DateUtil.parseToMillis(time1, "yyyy-MM-dd");
                } catch (Exception e) {
                    e.getMessage();
                }

                newId = idTemp;
                if (idTemp > time) {
                    count++;
                }

            }

            // Segments not parsed above get 0, and newId is reset so a value never carries into
            // the next segment.
            schedule.setTimestamp(newId);
            newId = 0l;
        }

        long End = Calendar.getInstance().getTimeInMillis();
        Log.e("cccc", "" + (End - middle));
        return schedules;
    }

    /**
     * Sets Status to 1 on every entry of the user whose stored end is at or before the given
     * millis. The comparison is on the text column as written by saveSchedule.
     */
    public void markExpiredSchedules(long userId, long time) {
        ContentValues values = new ContentValues();
        values.put("Status", 1);
        database.update(tableName, values, "User_Id=? and EndTime <= ?", new String[]{String.valueOf(userId), String.valueOf(time)});
    }

    /**
     * Month is zero-based. The result holds per-day segments of every entry that starts in the
     * month or started earlier and runs into it. Those segments can fall outside the month, which
     * getSchedulesOnDay filters out.
     */
    public List<Schedule> getMonthSchedules(long userId, int year, int month) {
        long timeNow = System.currentTimeMillis();

        // Status is refreshed before reading so the expanded segments carry current expiry. This
        // uses the application's current user id rather than the userId argument.
        markExpiredSchedules(appContext.getUserId(), timeNow);
        List<Schedule> schedules = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.set(year, month, 1, 0, 0);
        Calendar endC = Calendar.getInstance();
        // Lenient Calendar rolls month 11 + 1 into January of the next year, so December's upper
        // bound is 1 January.
        endC.set(year, month + 1, 1, 0, 0);

        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select * from Schedule where User_Id = ? and StartTime >= ? and StartTime <= ? or User_Id = ? and StartTime <= ? and EndTime >= ?", new String[]{String.valueOf(userId), String.valueOf(c.getTimeInMillis()), String.valueOf(endC.getTimeInMillis()),
                    String.valueOf(userId), String.valueOf(c.getTimeInMillis()), String.valueOf(c.getTimeInMillis())});
            if (cursor == null) {
                return schedules;
            }
            while (cursor.moveToNext()) {
                List<Schedule> schedulesTem = cursorToSchedules(cursor);
                schedules.addAll(schedulesTem);
            }

        } catch (Exception ex) {
            Logger.e(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return schedules;
    }

    /**
     * Maps one row to a single Schedule and skips NULL columns. Formatted start and end go into
     * remarks and notes, the same fields saveSchedule reads them from. Status is not read here.
     */
    public Schedule cursorToSchedule(Cursor cursor) {
        Schedule schedule = new Schedule();
        int titleIndex = cursor.getColumnIndex("Title");
        if (!cursor.isNull(titleIndex)) {
            schedule.setTitle(cursor.getString(titleIndex));
        }

        int contentIndex = cursor.getColumnIndex("Content");
        if (!cursor.isNull(contentIndex)) {
            schedule.setContent(cursor.getString(contentIndex));
        }

        int startTimeIndex = cursor.getColumnIndex("StartTime");
        if (!cursor.isNull(startTimeIndex)) {
            String startTimeStr = cursor.getString(startTimeIndex);
            String start = DateUtil.formatMillis(startTimeStr);
            schedule.setRemarks(start);
        }

        int endTimeIndex = cursor.getColumnIndex("EndTime");
        if (!cursor.isNull(endTimeIndex)) {
            String endTimeStr = cursor.getString(endTimeIndex);
            String end = DateUtil.formatMillis(endTimeStr);
            schedule.setNotes(end);
        }

        int createTimeIndex = cursor.getColumnIndex("CreatTime");
        if (!cursor.isNull(createTimeIndex)) {
            schedule.setCreateTime(cursor.getString(createTimeIndex));
        }

        int idIndex = cursor.getColumnIndex("Id");
        if (!cursor.isNull(idIndex)) {
            schedule.setId(cursor.getLong(idIndex));
        }

        int levelIndex = cursor.getColumnIndex("Level");
        if (!cursor.isNull(levelIndex)) {
            schedule.setLevel(cursor.getInt(levelIndex));
        }

        int creatIndex = cursor.getColumnIndex("Creat_Id");
        if (!cursor.isNull(creatIndex)) {
            schedule.setCreateUser(cursor.getLong(creatIndex));
        }

        int toIdsIndex = cursor.getColumnIndex("ToIDs");
        if (!cursor.isNull(toIdsIndex)) {
            schedule.setToIds(cursor.getString(toIdsIndex));
        }

        return schedule;
    }

    /**
     * Expands one row into a Schedule per calendar day it covers, each with that day's start and
     * end clock times and the row's status. Unlike cursorToSchedule there are no NULL checks: a
     * StartTime that is not a number throws NumberFormatException to the caller.
     */
    public List<Schedule> cursorToSchedules(Cursor cursor) {
        List<Schedule> segSchedules = new ArrayList<>();
        Schedule schedule;
        int titleIndex = cursor.getColumnIndex("Title");
        String title = cursor.getString(titleIndex);


        int contentIndex = cursor.getColumnIndex("Content");
        String content = cursor.getString(contentIndex);

        int startTimeIndex = cursor.getColumnIndex("StartTime");
        String startTimeTem = cursor.getString(startTimeIndex);
        long begin = Long.valueOf(startTimeTem);
        String startTimeStr = DateUtil.formatMillis(startTimeTem);

        String endTimeTem = cursor.getString(cursor.getColumnIndex("EndTime"));
        String endTimeStr = DateUtil.formatMillis(endTimeTem);

        int createTimeIndex = cursor.getColumnIndex("CreatTime");
        String createTime = cursor.getString(createTimeIndex);

        int idIndex = cursor.getColumnIndex("Id");
        int id = cursor.getInt(idIndex);

        int levelIndex = cursor.getColumnIndex("Level");
        int level = cursor.getInt(levelIndex);

        int creatIndex = cursor.getColumnIndex("Creat_Id");
        int creat = cursor.getInt(creatIndex);

        int toIdsIndex = cursor.getColumnIndex("ToIDs");
        String toIds = cursor.getString(toIdsIndex);
        // These offsets assume formatMillis yields "yyyy-MM-dd HH:mm…": "2024-01-30 22:00" gives
        // start 22:00, day 30, month 1, year 2024.
        String start = startTimeStr.substring(11, 16);
        String end = endTimeStr.substring(11, 16);
        int startDay = Integer.parseInt(startTimeStr.substring(8, 10));
        int endDay = Integer.parseInt(endTimeStr.substring(8, 10));
        int startMouth = Integer.parseInt(startTimeStr.substring(5, 7));
        int endMouth = Integer.parseInt(endTimeStr.substring(5, 7));
        int startYear = Integer.parseInt(startTimeStr.substring(0, 4));
        int endYear = Integer.parseInt(endTimeStr.substring(0, 4));
        int status = cursor.getInt(cursor.getColumnIndex("Status"));

        boolean equalTime = false;
        try {
            // A ParseException leaves equalTime false, so the row goes through the multi-day
            // splitting below.
            equalTime = DateUtil.isSameDate(endTimeStr, startTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!equalTime) {
            //跨年


            if ((endYear - startYear) > 0) {
                //第一年从开始月份到12月落下的天数
                for (int i = startMouth; i <= 12; i++) {
                    // Across years, the first year runs from the start month to December. Only the
                    // very first day keeps the real start time; every later day begins at 00:00
                    // and ends at 23:59.
                    int sDay = (startMouth == i) ? startDay : 1;
                    // getDaysInMonth takes a zero-based month, hence i - 1 with the one-based loop
                    // month.
                    int daysToMonthStart = CalendarUtils.getDaysInMonth(startYear, i - 1);
                    for (int d = sDay; d <= daysToMonthStart; d++) {
                        start = (d == startDay && i == startMouth) ? start : "00:00";
                        schedule = new Schedule(title, startTimeStr, endTimeStr, content, startYear, i, d, start,
                                "23:59", createTime, toIds, level, id, creat);

                        schedule.setStatus(status);
                        segSchedules.add(schedule);
                    }
                }
                //最后一年从1月到结束月份落下的天数
                for (int i = 1; i <= endMouth; i++) {
                    // In the final year, each month is filled to its length except the end month,
                    // which stops at the end day, where the real end time replaces 23:59.
                    int endD = (endMouth == i) ? endDay : CalendarUtils.getDaysInMonth(endYear, i - 1);
                    for (int d = 1; d <= endD; d++) {
                        String dayEnd = (d == endDay && i == endMouth) ? end : "23:59";
                        schedule = new Schedule(title, startTimeStr, endTimeStr, content, endYear, i, d, "00:00",
                                dayEnd, createTime, toIds, level, id, creat);
                        schedule.setStatus(status);
                        segSchedules.add(schedule);
                    }
                }
                //中间年从1月到12月落下的天数
                if ((endYear - startYear) > 1) {
                    // Full years in between are appended after the final year, so cross-year
                    // segments are not in date order until the list is sorted.
                    for (int i = startYear + 1; i < endYear; i++) {
                        for (int month = 1; month <= 12; month++) {
                            int dayMax = CalendarUtils.getDaysInMonth(i, month - 1);
                            for (int day = 1; day <= dayMax; day++) {
                                schedule = new Schedule(title, startTimeStr, endTimeStr, content, i, month, day, "00:00",
                                        "23:59", createTime, toIds, level, id, creat);
                                schedule.setStatus(status);
                                segSchedules.add(schedule);
                            }
                        }
                    }
                }

            } else {
                if (endMouth - startMouth > 0) {
                    //整数月
                    for (int i = startMouth; i < endMouth; i++) {
                        // Same-year span: whole months from the start month up to, not including,
                        // the end month. For example, 2024-01-30 22:00 to 2024-02-02 08:00 yields
                        // 30 Jan from 22:00 and 31 Jan, then the loop below adds 1 and 2 Feb,
                        // ending at 08:00.
                        int sDay = (startMouth == i) ? startDay : 1;
                        int daysInMonth = CalendarUtils.getDaysInMonth(startYear, i - 1);
                        for (int d = sDay; d <= daysInMonth; d++) {
                            start = (d == startDay && i == startMouth) ? start : "00:00";
                            schedule = new Schedule(title, startTimeStr, endTimeStr, content, startYear, i, d, start,
                                    "23:59", createTime, toIds, level, id, creat);
                            schedule.setStatus(status);
                            segSchedules.add(schedule);
                        }
                    }
                    //最后一个月补齐
                    for (int i = 1; i <= endDay; i++) {
                        schedule = new Schedule(title, startTimeStr, endTimeStr, content, startYear, endMouth, i, "00:00",
                                "23:59", createTime, toIds, level, id, creat);
                        // The constructor's 23:59 is replaced by the real end time only on the
                        // last day.
                        schedule.setEndTime((i == endDay) ? end : "23:59");
                        schedule.setStatus(status);
                        segSchedules.add(schedule);
                    }

                } else {
                    // Start and end fall in the same month: one segment per day from start day to
                    // end day, with real times kept only at the two ends.
                    for (int i = startDay; i <= endDay; i++) {
                        schedule = new Schedule(title, startTimeStr, endTimeStr, content, startYear, startMouth, i, "00:00",
                                "23:59", createTime, toIds, level, id, creat);
                        schedule.setStartTime((i == startDay) ? start : "00:00");
                        schedule.setEndTime((i == endDay) ? end : "23:59");
                        schedule.setStatus(status);
                        segSchedules.add(schedule);
                    }
                }
            }

        } else {
            // Same-date entry: a single segment with the row's own start and end clock times.
            schedule = new Schedule(title, startTimeStr, endTimeStr, content, startYear, startMouth, startDay, start,
                    end, createTime, toIds, level, id, creat);
            schedule.setStatus(status);
            segSchedules.add(schedule);
        }

        return segSchedules;
    }
}
