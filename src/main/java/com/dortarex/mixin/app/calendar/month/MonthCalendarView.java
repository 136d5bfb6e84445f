/*
 * The adapter builds the MonthView pages and keeps the ones it has created, keyed by page. This
 * view listens to each page and passes every tap on to its own listener. selectedDay is the one
 * piece of state shared by taps, page changes and backToToday. onDateClick is the single path that
 * stores it, clears the selection on the other pages and reports the day.
 */
package com.dortarex.mixin.app.calendar.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.utils.CalendarUtils;
import com.dortarex.mixin.app.calendar.utils.OnCalendarClickListener;

import org.joda.time.DateTime;

/**
 * Pages through months, today's month in the middle page. It keeps one selected day: a tap on a
 * day, a page change (same day number, cut to the month's length) or backToToday selects a day
 * and reports it to the listener. month is zero-based.
 */
public class MonthCalendarView extends ViewPager implements OnCalendarClickListener {

    private MonthAdapter adapter;
    private OnCalendarClickListener onCalendarClickListener;
    private int selectedDay;

    public MonthCalendarView(Context context) {
        this(context, null);
    }

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array is not recycled: the adapter keeps it for every MonthView it creates.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MonthCalendarView);
        adapter = new MonthAdapter(context, attributes, this);
        setAdapter(adapter);
        // The page listener is added after the first setCurrentItem, so opening on the middle page
        // reports nothing through onPageSelected.
        selectedDay = new DateTime().getDayOfMonth();
        setCurrentItem(adapter.getPageCount() / 2, false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page's distance from the middle is a month offset from now: one page right of
                // the middle is next month.
                DateTime date = new DateTime().plusMonths(position - adapter.getPageCount() / 2);
                int year = date.getYear();
                int month = date.getMonthOfYear() - 1;
                // The day is cut to the month's length, e.g. 31 on the way to a 28-day February
                // gives 28, and since onDateClick stores 28, the following month also opens on 28.
                onDateClick(year, month, Math.min(selectedDay, CalendarUtils.getDaysInMonth(year, month)));
            }
        });
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        this.onCalendarClickListener = listener;
    }

    /**
     * Goes to today's month and selects today.
     */
    public void backToToday() {
        DateTime today = new DateTime();
        selectedDay = today.getDayOfMonth();
        // When the middle page is already showing, setCurrentItem to it would not fire
        // onPageSelected, so today is reported directly instead.
        if (getCurrentItem() != adapter.getPageCount() / 2) {
            // onPageSelected selects selectedDay in the new page.
            setCurrentItem(adapter.getPageCount() / 2, true);
        } else {
            onDateClick(today.getYear(), today.getMonthOfYear() - 1, selectedDay);
        }
    }

    /**
     * Redraws the schedule marks of every month page created so far.
     */
    public void refreshScheduleHints() {
        SparseArray<MonthView> monthViews = adapter.getMonthViews();
        for (int i = 0; i < monthViews.size(); i++) {
            monthViews.valueAt(i).refreshScheduleHints();
        }
    }

    @Override
    public void onDateClick(int year, int month, int day) {
        selectedDay = day;
        // Only the current page keeps a selection.
        SparseArray<MonthView> monthViews = adapter.getMonthViews();
        for (int i = 0; i < monthViews.size(); i++) {
            // Each key is compared with getCurrentItem, so every other created page gets -1 and
            // draws no selection.
            monthViews.valueAt(i).setSelectedDay(monthViews.keyAt(i) == getCurrentItem() ? day : -1);
        }
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onDateClick(year, month, day);
        }
    }

    @Override
    public void onDateLongClick(int year, int month, int day) {
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onDateLongClick(year, month, day);
        }
    }
}
