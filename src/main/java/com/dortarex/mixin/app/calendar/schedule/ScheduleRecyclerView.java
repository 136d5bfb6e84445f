/*
 * A RecyclerView with no behaviour of its own; the two-argument constructor lets it be inflated
 * from the layout that ScheduleLayout uses.
 */
package com.dortarex.mixin.app.calendar.schedule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of the selected day's schedules, placed by ScheduleLayout under the month calendar.
 */
public class ScheduleRecyclerView extends RecyclerView {

    public ScheduleRecyclerView(Context context) {
        super(context);
    }

    public ScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
