/*
 * Each page draws its grid in onDraw from year, month, selectedDay and scheduleDays. It turns a
 * tap back into a day through dayAt, which uses the same cell layout. The days that hold schedules
 * come from ScheduleDb on an io thread, at construction and on every refreshScheduleHints, and are
 * swapped in on the main thread before a redraw. setSelectedDay is called both by this page's own
 * taps and by MonthCalendarView, which clears it on pages not showing.
 */
package com.dortarex.mixin.app.calendar.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.utils.CalendarUtils;
import com.dortarex.mixin.app.calendar.utils.OnCalendarClickListener;
import com.dortarex.mixin.dbhelper.ScheduleDb;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One month page of MonthCalendarView: a 6 x 7 grid starting on Sunday. It marks today, the
 * selected day and the days that hold schedules, and reports a tapped day to its listener. month
 * is zero-based as in java.util.Calendar.
 */
public class MonthView extends View {
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private final int year;
    private final int month;
    /**
     * -1 means no selection; the constructor preselects today only on today's month.
     */
    private int selectedDay = -1;
    /**
     * Replaced as a whole on the main thread and never changed in place, so onDraw always sees a
     * complete set.
     */
    private Set<Integer> scheduleDays = new HashSet<>();

    private int textColor = Color.BLACK;
    private int hintColor;
    private int selectedColor;
    private int todayColor;

    private Paint paint;
    private float density;
    private GestureDetector gestureDetector;
    private OnCalendarClickListener onDateClickListener;

    public MonthView(Context context, TypedArray attributes, int year, int month) {
        super(context);
        this.year = year;
        this.month = month;
        hintColor = attributes.getColor(R.styleable.MonthCalendarView_month_hint_color, Color.parseColor("#3F8FE8"));
        selectedColor = attributes.getColor(R.styleable.MonthCalendarView_month_selected_color, Color.parseColor("#3F8FE8"));
        todayColor = attributes.getColor(R.styleable.MonthCalendarView_month_today_color, Color.parseColor("#E8453F"));
        density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month) {
            selectedDay = today.get(Calendar.DAY_OF_MONTH);
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector keep getting the rest of the gesture;
                // without it onSingleTapUp would never be called.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int day = dayAt(e.getX(), e.getY());
                // Taps on blank cells give -1 and are ignored.
                if (day > 0) {
                    setSelectedDay(day);
                    if (onDateClickListener != null) {
                        onDateClickListener.onDateClick(MonthView.this.year, MonthView.this.month, day);
                    }
                }
                return true;
            }
        });
        refreshScheduleHints();
    }

    public void setOnDateClickListener(OnCalendarClickListener listener) {
        this.onDateClickListener = listener;
    }

    /**
     * -1 clears the selection.
     */
    public void setSelectedDay(int day) {
        selectedDay = day;
        invalidate();
    }

    /**
     * Reloads, off the main thread, the days of this month that hold a schedule of the current
     * user, then redraws.
     */
    public void refreshScheduleHints() {
        // A failed load is ignored and leaves the old marks drawn.
        Observable.create(new Observable.OnSubscribe<Set<Integer>>() {
            @Override
            public void call(Subscriber<? super Set<Integer>> subscriber) {
                AppContext appContext = AppContext.getInstance();
                List<Schedule> schedules = new ScheduleDb(appContext).getMonthSchedules(appContext.getUserId(), year, month);
                Set<Integer> days = new HashSet<>();
                // Segments hold the year in rank, the 1-based month in priority and the day in
                // sortOrder.
                for (Schedule schedule : schedules) {
                    // Only rows whose year and 1-based month match this page are counted, e.g.
                    // page month 0 needs priority 1.
                    if (schedule.getRank() == year && schedule.getPriority() == month + 1) {
                        days.add(schedule.getSortOrder());
                    }
                }
                subscriber.onNext(days);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Set<Integer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Set<Integer> days) {
                        scheduleDays = days;
                        invalidate();
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returns the day under the point, or -1 for a blank cell.
     */
    private int dayAt(float x, float y) {
        int column = (int) (x / (getWidth() / (float) COLUMNS));
        int row = (int) (y / (getHeight() / (float) ROWS));
        // Cells count left to right and top to bottom, and day 1 sits shifted by getFirstWeekday
        // minus 1: if that call returns 4, the shift is 3, so row 0 column 3 gives 0*7+3-3+1 = 1,
        // and row 1 column 0 gives 7-3+1 = 5.
        int day = row * COLUMNS + column - (CalendarUtils.getFirstWeekday(year, month) - 1) + 1;
        return day >= 1 && day <= CalendarUtils.getDaysInMonth(year, month) ? day : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        // Each circle fits the smaller side of a cell, less 2dp, so neighbouring circles keep a
        // gap.
        float radius = Math.min(cellWidth, cellHeight) / 2 - 2 * density;
        int shift = CalendarUtils.getFirstWeekday(year, month) - 1;
        int days = CalendarUtils.getDaysInMonth(year, month);
        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month;
        // Sized in sp, so the numbers follow the user's font scale.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);

        for (int day = 1; day <= days; day++) {
            // Same layout as dayAt: with shift 3, day 10 lands in cell 12, which is column 5 of
            // row 1. Six rows fit every month, since the last cell used is at most 30 + 6 = 36 of
            // cells 0 to 41.
            int cell = day - 1 + shift;
            float centerX = (cell % COLUMNS) * cellWidth + cellWidth / 2;
            float centerY = (cell / COLUMNS) * cellHeight + cellHeight / 2;
            // The selection wins over today: the selected day gets a filled circle and white text,
            // while today otherwise gets only the today colour on its text.
            if (day == selectedDay) {
                paint.setColor(selectedColor);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setColor(Color.WHITE);
            } else if (thisMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
                paint.setColor(todayColor);
            } else {
                paint.setColor(textColor);
            }
            // Centres the text vertically: ascent is negative, so with ascent -30 and descent 8
            // the baseline sits 11 below the cell centre.
            float baseline = centerY - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(String.valueOf(day), centerX, baseline, paint);
            if (scheduleDays.contains(day)) {
                // The dot turns white on the selected day so that it shows on the filled circle;
                // it sits 4dp above the circle's bottom edge.
                paint.setColor(day == selectedDay ? Color.WHITE : hintColor);
                canvas.drawCircle(centerX, centerY + radius - 4 * density, 2 * density, paint);
            }
        }
    }
}
