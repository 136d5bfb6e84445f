/*
 * Supplies month pages to a PagerAdapter, mapping each page position to a month offset from today
 * so the middle page shows the current month. Pages are created lazily in instantiateItem,
 * configured with the shared attributes and the calendar view as date click listener, and cached
 * in monthViews by position. destroyItem only detaches a view from the container, so a cached view
 * is reattached when its page comes back. The page count is read from index 0 of the attributes,
 * falling back to 600.
 */
package com.dortarex.mixin.app.calendar.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import org.joda.time.DateTime;

/**
 * 用来展示月份
 */

public class MonthAdapter extends PagerAdapter {

    private Context context;
    private TypedArray attributes;
    private int pageCount;
    /**
     * Cache of created month views keyed by page position; entries are never removed, so every
     * visited page stays in memory.
     */
    private SparseArray<MonthView> monthViews;
    private MonthCalendarView calendarView;

    public MonthAdapter(Context context, TypedArray attributes, MonthCalendarView calendarView) {
        this.context = context;
        this.attributes = attributes;
        this.calendarView = calendarView;
        // The page count must be read before getYearMonth runs, since the middle page (pageCount /
        // 2) is the current month.
        this.monthViews = new SparseArray<>();

        // 页数, 默认 600
        pageCount = attributes.getInteger(0, 600);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reuses a cached view for this position, so each position builds its MonthView only once.
        if (monthViews.get(position) == null) {
            int[] yearMonth = getYearMonth(position);
            MonthView monthView = new MonthView(context, attributes, yearMonth[0], yearMonth[1]);
            monthView.setId(position);
            monthView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            monthView.invalidate();
            monthView.setOnDateClickListener(calendarView);
            monthViews.put(position, monthView);
        }

        container.addView(monthViews.get(position));
        return monthViews.get(position);
    }

    /**
     * With pageCount 600, position 300 adds 0 months (the current month), 299 gives the previous
     * month and 0 goes 300 months back; the month is zero-based, so January is returned as 0.
     */
    private int[] getYearMonth(int position) {
        int[] yearMonth = new int[2];
        // 从今天起, 加减月份
        DateTime nowDate = new DateTime().plusMonths(position - pageCount / 2);
        yearMonth[0] = nowDate.getYear(); // 年
        yearMonth[1] = nowDate.getMonthOfYear() - 1; // 月
        return yearMonth;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in monthViews and is added again by instantiateItem.
        container.removeView((View)object);
    }

    public SparseArray<MonthView> getMonthViews(){
        return this.monthViews;
    }

    public int getPageCount() {
        return pageCount;
    }
}
