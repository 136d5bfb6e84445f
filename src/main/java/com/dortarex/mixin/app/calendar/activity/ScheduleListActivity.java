/*
 * One shared ArrayList of Schedule is read by the adapter, the DateDecoration and every callback.
 * The presenter fills it through showScheduleList, appending forward pages and prepending backward
 * ones, and shrinks it through onScheduleDeleted. Requests start from three places: the first load
 * in onCreate, the swipe refresh with the first row, and the scroll listener with the last row.
 * loadingNext keeps at most one forward request open at a time, and the footer held by the adapter
 * shows its state.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.adapter.ScheduleListAdapter;
import com.dortarex.mixin.app.calendar.bean.Index;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.presenter.ScheduleListPresenterImpl;
import com.dortarex.mixin.app.calendar.view.DateDecoration;
import com.dortarex.mixin.app.calendar.view.ScheduleListView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.utils.IDialogCallBack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 日程列表: all schedules from today on, a page at a time, under a header per day. Scrolling to
 * the end loads the next page, pulling down loads the page before the first row. A tap opens the
 * schedule, a long press deletes it. Any change answers RESULT_OK, so the calendar syncs again.
 */
public class ScheduleListActivity extends BaseActivity implements ScheduleListView {

    /**
     * Request code for ScheduleExamine; onActivityResult reloads only for this code.
     */
    private final int detailRequestCode = 1;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private ScheduleListAdapter adapter;
    /**
     * Shared with the adapter and the day headers, so it is only refilled in place.
     */
    private List<Schedule> schedules = new ArrayList<>();
    private ScheduleListPresenterImpl presenter;
    /**
     * Set when a forward page is asked for and cleared only when a forward page arrives in
     * showScheduleList, so scrolling while waiting sends no second request.
     */
    private boolean loadingNext;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ScheduleListActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);
        setupToolbar(getString(R.string.schedule_list_title));
        recyclerView = (RecyclerView) findViewById(R.id.rv_schedule_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_schedule_list);
        emptyText = (TextView) findViewById(R.id.tv_schedule_list_empty);

        adapter = new ScheduleListAdapter(this);
        adapter.setSchedules(schedules);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The double cast through List<?> passes the same list object where a List<Index> is
        // expected, so the day headers follow every change made to schedules without being handed
        // a new list.
        recyclerView.addItemDecoration(new DateDecoration<Schedule>(this, (List<Index>) (List<?>) schedules));
        recyclerView.setAdapter(adapter);
        bindListeners(layoutManager);

        presenter = new ScheduleListPresenterImpl(this);
        loadSchedules();
    }

    private void bindListeners(final LinearLayoutManager layoutManager) {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                ScheduleExamine.start(ScheduleListActivity.this, detailRequestCode, schedules.get(position).getId());
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, final int position) {
                final Schedule schedule = schedules.get(position);
                showConfirmCancelDialog(ScheduleListActivity.this, null, getString(R.string.schedule_list_delete_confirm), new IDialogCallBack() {
                    @Override
                    public void onResult(Object o) {
                        // The schedule is captured when the dialog opens, so its id stays right
                        // even if the list changes before the user confirms; the list itself is
                        // updated by id in onScheduleDeleted.
                        presenter.deleteSchedule(appContext, schedule.getId(), position);
                    }
                }, null);
                return true;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The first row is the anchor of a backward request, answered with isFilter false;
                // an empty list sends null instead.
                presenter.loadSchedulePage(schedules.isEmpty() ? null : schedules.get(0), false);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The footer is the last adapter row, so reaching it asks for the next page.
                if (dy > 0 && !loadingNext && !schedules.isEmpty()
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // The flag and the footer are set before the request, so the next scroll event
                    // cannot send it again.
                    loadingNext = true;
                    setFootState(0);
                    presenter.loadSchedulePage(schedules.get(schedules.size() - 1), true);
                }
            }
        });
    }

    /**
     * Loads the first page, starting at the beginning of today.
     */
    private void loadSchedules() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Clearing first keeps rows from before a reload out of the new first page; the empty text
        // stays visible until the reply arrives.
        schedules.clear();
        adapter.notifyDataSetChanged();
        // Midnight of today in the device's time zone, e.g. 14:35 on a day becomes 00:00:00.000 of
        // that day.
        presenter.loadScheduleList(appContext, today.getTimeInMillis());
        showEmptyState();
    }

    /**
     * A next page starts at the last row shown and a previous page ends before the first one, so
     * only rows not shown yet are added.
     */
    @Override
    public void showScheduleList(List<Schedule> scheduleList, boolean isFilter) {
        // Each incoming row is checked with contains, so a row equal by Schedule.equals to one
        // already shown is dropped; a page of n rows against m shown costs n times m comparisons.
        List<Schedule> added = new ArrayList<>();
        for (Schedule schedule : scheduleList) {
            if (!schedules.contains(schedule)) {
                added.add(schedule);
            }
        }
        if (isFilter) {
            schedules.addAll(added);
            loadingNext = false;
            // The footer gets 2 when the page brought no new rows and 1 when it did.
            setFootState(added.isEmpty() ? 2 : 1);
        } else {
            // Inserting at 0 keeps the added rows in their reply order, ahead of the rows already
            // shown.
            schedules.addAll(0, added);
            refreshLayout.setRefreshing(false);
        }
        adapter.notifyDataSetChanged();
        showEmptyState();
    }

    @Override
    public void onScheduleDeleted(long rowId) {
        Iterator<Schedule> iterator = schedules.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == rowId) {
                iterator.remove();
            }
        }
        adapter.notifyDataSetChanged();
        showEmptyState();
        // Marks the result without finishing, so the caller learns of the change whenever the user
        // leaves.
        setResult(RESULT_OK);
    }

    private void setFootState(int state) {
        // While footHolder is null the state is dropped, not kept for later.
        if (adapter.footHolder != null) {
            adapter.footHolder.setState(state);
        }
    }

    private void showEmptyState() {
        emptyText.setVisibility(schedules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == detailRequestCode && resultCode == RESULT_OK) {
            // A change in the detail screen is passed on to this screen's caller, and the list
            // restarts from today because rows may have moved.
            setResult(RESULT_OK);
            loadSchedules();
        }
    }
}
