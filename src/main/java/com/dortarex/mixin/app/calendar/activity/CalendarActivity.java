/*
 * Shows a month calendar above a list of schedules for the selected day and keeps both in step
 * with CalendarPresenterImpl. Picking a date stores the year, month and day and asks the presenter
 * to load schedules. This happens when the calendar is tapped, and at start-up with today's date.
 * The presenter answers through showSchedules, which refills the list the adapter displays. A
 * UIConfig.resetCalendarAction broadcast, or refresh(), redraws the calendar and reloads the
 * stored date; an OK result from a child screen calls hideEmpty, which has the presenter sync
 * schedules.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.adapter.CalendarAdapter;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.month.MonthCalendarView;
import com.dortarex.mixin.app.calendar.presenter.CalendarPresenterImpl;
import com.dortarex.mixin.app.calendar.schedule.ScheduleLayout;
import com.dortarex.mixin.app.calendar.schedule.ScheduleRecyclerView;
import com.dortarex.mixin.app.calendar.utils.OnCalendarClickListener;
import com.dortarex.mixin.app.calendar.view.CalendarView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.UIConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日程表
 */

public class CalendarActivity extends BaseActivity implements View.OnClickListener, OnCalendarClickListener,CalendarView {

    private MonthCalendarView monthCalendar;
    private ScheduleLayout scheduleLayout;
    private ScheduleRecyclerView scheduleRecycler;
    private TextView selectedDateText;
    private TextView todayText;


    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private TextView schedulePrompt;
    private CalendarAdapter adapter;
    /**
     * This list is handed to CalendarAdapter in initViews and is only ever cleared and refilled,
     * never replaced, so the adapter keeps seeing the current data.
     */
    private List<Schedule> schedules = new ArrayList<>();
    private CalendarPresenterImpl presenter;
    private String[] monthNames;
    /**
     * ScheduleCreateActivity.start uses typeCreate as its startActivityForResult request code, and
     * onActivityResult reacts to codes 1, 2 and 3.
     */
    private final int typeCreate = 1;
    private final int typeDetail = 2;
    private final int typeList = 3;
    private Toolbar toolbar2;
    private RelativeLayout createLayout;
    private RelativeLayout eventsLayout;

    private RefreshReceiver refreshReceiver;

    public static void start(Context context) {
        Intent intent = new Intent(context, CalendarActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData, which writes to toolbar2, todayText and
        // selectedDateText. Both must run before bindListeners, which needs the adapter created in
        // initViews.
        setContentView(R.layout.layout_schedule);
        initViews();
        initData();
        bindListeners();
    }

    private void bindListeners() {
        eventsLayout.setOnClickListener(this);
        scheduleLayout.setOnCalendarClickListener(this);
        todayText.setOnClickListener(this);
        createLayout.setOnClickListener(this);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes schedules directly, the same list the adapter draws from, so
                // each row maps to its schedule.
                Schedule schedule = schedules.get(position);
                ScheduleExamine.start(CalendarActivity.this, typeDetail, schedule.getId());
            }
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    private void initData() {
        // The presenter must exist before setSelectedDate below, since that calls
        // presenter.loadSchedules.
        presenter = new CalendarPresenterImpl(this);
        monthNames = getResources().getStringArray(R.array.calendar_month);
        toolbar2.setTitle(getString(R.string.schedule));
        Calendar calendar = Calendar.getInstance();
        // Starts on today's date, so today's schedules load as soon as the screen opens.
        setSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        todayText.setText(getString(R.string.calendar_today));
        // Syncs schedules once at start-up, the same step taken after a child screen returns OK.
        hideEmpty();
        // Registered here and unregistered in onDestroy.
        registerRefreshReceiver();
    }

    @Override
    public void onDateClick(int year, int month, int day) {
        setSelectedDate(year, month, day);
    }

    @Override
    public void onDateLongClick(int year, int month, int day) {

    }

    private void initViews() {

        scheduleLayout = (ScheduleLayout) findViewById(R.id.slSchedule);
        scheduleRecycler = scheduleLayout.getSchedulerRecyclerView();
        monthCalendar = scheduleLayout.getMonthCalendar();
        selectedDateText = (TextView) findViewById(R.id.tv_select_date);
        schedulePrompt = (TextView) findViewById(R.id.schedule_prompt);
        todayText = (TextView) findViewById(R.id.today);
        toolbar2=(Toolbar)findViewById(R.id.toolbar);
        createLayout= (RelativeLayout)findViewById(R.id.calendar_creat);
        eventsLayout=(RelativeLayout)findViewById(R.id.calendar_events);

        adapter = new CalendarAdapter(this, R.layout.item_schdule_list, schedules);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        scheduleRecycler.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off, so each notifyDataSetChanged after a reload redraws rows
        // without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        scheduleRecycler.setItemAnimator(itemAnimator);
        scheduleRecycler.setAdapter(adapter);
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        toolbar2.setNavigationOnClickListener(onClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_events:
                ScheduleListActivity.start(CalendarActivity.this,typeList);
                break;
            case R.id.calendar_creat:
                ScheduleCreateActivity.start(CalendarActivity.this, typeCreate);
                break;
            case R.id.today:
                monthCalendar.backToToday();
                break;
        }
    }


    private void setSelectedDate(int year, int month, int day) {
        // The stored date lets refresh and the broadcast receiver reload the same day later.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        showDateText(year, month, day);
        presenter.loadSchedules(year, month, day);
    }

    public void showDateText(int year, int monthOfYear, int day) {
        // Calendar months are zero-based, so monthOfYear 0 is shown as 1; the schedule_index
        // format receives year, month and day in that order.
        String content = String.format(getString(R.string.schedule_index), year, monthOfYear + 1, day);
        selectedDateText.setText(content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled returns are ignored entirely.
        if (resultCode != RESULT_OK) return;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Codes 1 to 3 match typeCreate, typeDetail and typeList; any of them returning OK
            // re-syncs schedules through the presenter.
            case 1:case 2:case 3:
                hideEmpty();
        }
    }

    @Override
    public void refresh() {
        scheduleLayout.refreshCalendar();
        presenter.loadSchedules(selectedYear, selectedMonth, selectedDay);
    }

    @Override
    public void showSchedules(List<Schedule> schedules) {
        this.schedules.clear();
        this.schedules.addAll(schedules);
        // The prompt is hidden when the day has no schedules and shown otherwise.
        schedulePrompt.setVisibility(this.schedules.size() == 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    public void hideEmpty() {
        presenter.syncSchedules(appContext);
    }

    /**
     * 注册刷新日程数据广播
     */
    private void registerRefreshReceiver(){
        refreshReceiver=new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConfig.resetCalendarAction);
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Guards the case where onCreate never reached registerRefreshReceiver, since
        // unregistering a receiver that was never registered throws.
        if (refreshReceiver!=null){
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    private class RefreshReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Other actions are ignored; a matching one repeats what refresh() does for the stored
            // date.
            if (UIConfig.resetCalendarAction.equals(action)){
                scheduleLayout.refreshCalendar();
                presenter.loadSchedules(selectedYear, selectedMonth, selectedDay);
            }
        }
    }
}
