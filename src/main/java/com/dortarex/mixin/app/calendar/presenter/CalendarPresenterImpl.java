/*
 * Syncs a user's schedules from the remote model into the local schedule database, and loads one
 * day's schedules from that database for CalendarView. syncSchedules first reads a stored value
 * for the user and fetches with it. It then saves the returned items, stores a new value and marks
 * expired entries before the view refreshes. loadSchedules queries and sorts on an IO thread and
 * hands the list to the view on the main thread. Both methods work through view2 and the two
 * database helpers created in the constructor.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.bean.ScheduleList;
import com.dortarex.mixin.app.calendar.model.CalendarModelImpl;
import com.dortarex.mixin.app.calendar.view.CalendarView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.ScheduleDb;
import com.dortarex.mixin.dbhelper.UserDataDB;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CalendarPresenterImpl extends BaseMvpPresenter<CalendarView> implements CalendarPresenter {

    /**
     * View passed to the constructor; every view call in this class goes through this field.
     */
    private CalendarView view2;
    private CalendarModelImpl model;
    private ScheduleDb scheduleDb;
    private UserDataDB userDataDb;

    public CalendarPresenterImpl(CalendarView view) {
        this.view2 = view;
        model = new CalendarModelImpl();
        // appContext is neither a constructor parameter nor a field of this class, so this reads
        // the value inherited from the base presenter at the moment the constructor runs.
        scheduleDb = new ScheduleDb(appContext);
        userDataDb = new UserDataDB(appContext);
    }


    public void syncSchedules(final AppContext appContext) {
        // Read before the request and passed to fetchCalendar; a successful non-empty sync below
        // overwrites it through setMaxScheduleTime.
        long maxindex = userDataDb.getMaxScheduleTime(appContext.getUserId());
        view2.showProgress(R.string.dialog_loading);
        model.fetchCalendar(appContext, maxindex)
                .map(new Func1<ScheduleList, ScheduleList>() {

                    // Runs before observeOn switches threads, so these database writes run on
                    // whichever thread the model emits on, which subscribeOn sets to an IO thread
                    // unless the model switches threads itself.
                    @Override
                    public ScheduleList call(ScheduleList scheduleResult) {
                        String code = scheduleResult.getErrorCode();
                        List<Schedule> scheduleList = scheduleResult.getItems();
                        // Only a "0" error code counts as success; any other code skips all local
                        // writes, and the result still flows to onNext, which shows its error
                        // message.
                        if ("0".equals(code)) {
                            // The size check keeps get(size - 1) from failing on an empty list; an
                            // empty success still marks expired schedules below.
                            if (scheduleList.size() > 0) {
                                for (Schedule bean : scheduleList) {
                                    scheduleDb.saveSchedule(bean, appContext.getUserId());
                                }
                                // The last item's row id is stored, so the order of items from the
                                // model decides the value kept; e.g. items with row ids 7, 9, 8
                                // store 8.
                                userDataDb.setMaxScheduleTime(appContext.getUserId(), scheduleList.get(scheduleList.size() - 1).getRowId());
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            // Expiry is judged against the device clock at the moment the sync
                            // result is processed.
                            scheduleDb.markExpiredSchedules(appContext.getUserId(), currentTimeMillis);
                        }
                        return scheduleResult;
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleList>() {

                    @Override
                    public void onCompleted() {

                    }

                    // Any failure, not only a timeout, hides the progress dialog and shows the
                    // time-out status.
                    @Override
                    public void onError(Throwable e) {
                        view2.hideProgress();
                        view2.showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onNext(ScheduleList result) {
                        handleCalendar(result);
                    }


                    // Runs on the main thread; on success the view reloads, otherwise the server's
                    // error message is shown as a toast.
                    public void handleCalendar(ScheduleList result) {
                        view2.hideProgress();
                        String code = result.getErrorCode();
                        if ("0".equals(code)) {
                            view2.refresh();
                        } else {
                            view2.showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Reads only the local database, so the result reflects whatever the last sync saved; nothing
     * is fetched from the server here.
     */
    public void loadSchedules(int year, int month, int day) {
        Observable.create(new Observable.OnSubscribe<List<Schedule>>() {

            @Override
            public void call(Subscriber<? super List<Schedule>> subscriber) {
                List<Schedule> schedules = scheduleDb.getSchedulesOnDay(appContext.getUserId(), year, month, day);
                // Sorts in place by Schedule's natural ordering, so the view receives the list in
                // compareTo order rather than database order.
                Collections.sort(schedules);
                subscriber.onNext(schedules);
                subscriber.onCompleted();
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Schedule>>() {

                    @Override
                    public void onCompleted() {

                    }

                    // A failing query or sort ends here and leaves the view unchanged.
                    @Override
                    public void onError(Throwable arg0) {

                    }

                    @Override
                    public void onNext(List<Schedule> schedules) {
                        showSchedules(schedules);
                    }

                    public void showSchedules(List<Schedule> schedulelist) {
                        view2.showSchedules(schedulelist);
                    }
                });
    }

}
