/*
 * Holds one calendar entry: text fields, start, end and creation time strings, level and
 * completion codes, the creator and ids, and the rank, priority and sortOrder keys. compareTo
 * delegates to compareSchedule, which compares those three keys in turn and then the remarks
 * strings parsed as times. getIndexKey serves the Index interface with whatever setIndexKey
 * stored.
 */
package com.dortarex.mixin.app.calendar.bean;

import com.dortarex.mixin.utils.DateUtil;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Comparable is raw, so compareTo casts its argument to Schedule, and comparing with any other
 * type throws ClassCastException.
 */
public class Schedule implements Index, Serializable, Comparable {

    private String title;
    private String remarks;
    private String notes;
    private String content;
    /**
     * The list adapters compare this literally with "00:00" to choose the time label; endTime is
     * compared with "23:59" the same way.
     */
    private String startTime; // 开始时间
    private String endTime; // 结束时间
    private int level; // 普通、紧急
    /**
     * The adapters match this against EnumType.ScheduleComplete.YES; within this class it is
     * written only through setStatus.
     */
    private int complete; // 完成
    private long createUser; // 创建人
    private String createTime; // 创建时间
    /**
     * Public as well as reachable through getRowId and setRowId; ScheduleList fills it from the
     * response's updateTime.
     */
    public long rowId;
    private long id; // 日程id
    /**
     * Written only through setTimestamp.
     */
    private long targetId;
    private String toIds;
    private int rank;
    private int priority;
    private int sortOrder;
    /**
     * Stays null until setIndexKey is called.
     */
    private String indexKey;

    @Override
    public int compareTo(Object o) {
        return compareSchedule((Schedule) o);
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTimestamp(long targetId) {
        this.targetId = targetId;
    }

    public int getComplete() {
        return complete;
    }

    public void setStatus(int complete) {
        this.complete = complete;
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }


    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(long createUser) {
        this.createUser = createUser;
    }

    public Schedule() {
        new Schedule("", "", "", "", 0, 0, 0, "", "", "", "", 0, System.currentTimeMillis(), 0L);
    }


    /**
     * complete, targetId, rowId and indexKey are not parameters here; they keep default values
     * until their setters run.
     */
    public Schedule(final String title, final String remarks, final String notes,
                    final String content, int rank,
                    int priority, int sortOrder, final String startTime, final String endTime,
                    final String createTime, final String toIds,
                    final int level, final long id, final long createUser) {

        this.title = title;
        this.remarks = remarks;
        this.notes = notes;
        this.content = content;
        this.rank = rank;
        this.priority = priority;
        this.sortOrder = sortOrder;
        this.id = id;
        this.level = level;
        this.createUser = createUser;
        this.startTime = startTime;
        this.endTime = endTime;
        this.createTime = createTime;
        this.toIds = toIds;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getRank() {
        return rank;
    }

    public int getPriority() {
        return priority;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public String getToIds() {
        return toIds;
    }

    public void setToIds(String toIds) {
        this.toIds = toIds;
    }

    @Override
    public String getIndexKey() {
        return indexKey;
    }

    /**
     * Returns the value just assigned, so the call can sit inside an expression.
     */
    public String setIndexKey(String indexKey) {
        return this.indexKey = indexKey;
    }

    /**
     * Orders by rank, then priority, then sortOrder, then remarks as milliseconds. It returns 1
     * when this schedule is larger at the first differing key, 0 only when all four match, and -1
     * otherwise, including for a null argument. For example, ranks 2 and 1 give 1, while equal
     * ranks with priorities 1 and 3 give -1.
     */
    public int compareSchedule(final Schedule schedule) {
        if (schedule != null) {
            if (this.getRank() > schedule.getRank()) {
                return 1;
            } else if (this.getRank() == schedule.getRank()) {
                if (this.getPriority() > schedule.getPriority()) {
                    return 1;
                } else if (this.getPriority() == schedule.getPriority()) {
                    if (this.getSortOrder() > schedule.getSortOrder()) {
                        return 1;
                    } else if (this.getSortOrder() == schedule.getSortOrder()) {
                        long time1 = 0;
                        long time2 = 0;
                        // On a parse failure the stack trace is printed and any time not yet
                        // parsed stays 0; a failure on this schedule's remarks also skips the
                        // second parse, so both are 0 and the result is 0.
                        try {
                            time1 = DateUtil.parseToMillis(this.getRemarks(), "");
                            time2 = DateUtil.parseToMillis(schedule.getRemarks(), "");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // remarks carries the response's startTime, as set in
                        // ScheduleList.parseItems, so this final step compares the parsed
                        // start-time strings.
                        if (time1 > time2)
                            return 1;
                        else if (time1 == time2)
                            return 0;
                    }
                }
            }
        }
        return -1;
    }
}
