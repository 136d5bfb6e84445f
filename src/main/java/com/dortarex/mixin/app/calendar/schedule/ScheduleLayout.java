/*
 * The layout file is inflated into this FrameLayout, and the two child views are looked up once
 * and handed out through getters, so callers wire up the calendar and the list themselves.
 */
package com.dortarex.mixin.app.calendar.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.month.MonthCalendarView;
import com.dortarex.mixin.app.calendar.utils.OnCalendarClickListener;

/**
 * The weekday bar, the month calendar and, below them, the selected day's schedule list.
 */
public class ScheduleLayout extends FrameLayout {

    private MonthCalendarView monthCalendar;
    private ScheduleRecyclerView scheduleRecyclerView;

    public ScheduleLayout(Context context) {
        this(context, null);
    }

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes this view the parent, so the findViewById calls below find the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_schedule_layout_content, this, true);
        monthCalendar = (MonthCalendarView) findViewById(R.id.mcv_schedule_month);
        scheduleRecyclerView = (ScheduleRecyclerView) findViewById(R.id.rv_schedule_day_list);
    }

    public MonthCalendarView getMonthCalendar() {
        return monthCalendar;
    }

    public ScheduleRecyclerView getSchedulerRecyclerView() {
        return scheduleRecyclerView;
    }

    /**
     * Reloads the schedule marks drawn in the month pages.
     */
    public void refreshCalendar() {
        // Only the marks are reloaded; the selected day and the current page stay as they are.
        monthCalendar.refreshScheduleHints();
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        // Replaces any listener set on the calendar before, since the calendar holds only one.
        monthCalendar.setOnCalendarClickListener(listener);
    }
}
