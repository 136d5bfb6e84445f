/*
 * Loads a user's schedules from the local database for ScheduleListView, pages through them in
 * chunks of about ten, and deletes single schedules on the server and locally. loadScheduleList
 * fills the in-memory schedules list and shows the first page. loadSchedulePage then slices later
 * or earlier pages out of that same list, and deleteSchedule removes entries from it after a
 * successful server call. Page building runs on IO threads while handleSchedules replaces the list
 * on the main thread. Paging before any non-empty load works on an empty list and yields empty
 * pages.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.model.ScheduleListModelImpl;
import com.dortarex.mixin.app.calendar.view.ScheduleListView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.ScheduleDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ScheduleListPresenterImpl extends BaseMvpPresenter<ScheduleListView> implements ScheduleListPresenter {

    private ScheduleListView view;
    private ScheduleDb scheduleDb;
    /**
     * Full sorted list from the last non-empty load; the page methods find their anchor schedule
     * in it with indexOf, so pages depend on Schedule equality.
     */
    private List<Schedule> schedules = new ArrayList<Schedule>();
    private ScheduleListModelImpl model;

    public ScheduleListPresenterImpl(ScheduleListView view) {
        this.view = view;
        model = new ScheduleListModelImpl();
        scheduleDb = new ScheduleDb(appContext);
    }


    /**
     * The id is passed to getSortedSchedules and also acts as the lower bound on each item's
     * target id when the first page is picked.
     */
    public void loadScheduleList(final AppContext appContext, final long id) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<List<Schedule>>() {

            @Override
            public void call(Subscriber<? super List<Schedule>> subscriber) {
                subscriber.onNext(scheduleDb.getSortedSchedules(appContext.getUserId(), id, true));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Schedule>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the progress dialog is cleared on failure; no message is shown and
                        // schedules keeps its earlier contents.
                        view.hideProgress();
                    }

                    @Override
                    public void onNext(List<Schedule> schedules) {
                        handleSchedules(schedules);
                    }

                    public void handleSchedules(List<Schedule> resultList) {
                        view.hideProgress();
                        // An empty result shows nothing and leaves schedules, and so every page
                        // built from it, unchanged.
                        if (resultList.size() > 0) {
                            // The whole result is kept for paging, not just the items shown on
                            // this first page.
                            schedules = resultList;
                            List<Schedule> returnList = new ArrayList<>();
                            for (Schedule bean : resultList) {
                                // Items whose target id is below the requested id are skipped here
                                // but stay in schedules.
                                if (id > bean.getTargetId()) {
                                    continue;
                                }
                                returnList.add(bean);
                                // Collection stops once twelve items are held, and only the first
                                // ten are shown below; e.g. with 15 matching items the loop stops
                                // at 12 and the view gets items 0 to 9.
                                if (returnList.size() > 11) {
                                    break;
                                }
                            }
                            if (returnList.size() > 10) {
                                // Passed with the same true flag that next-page loads use.
                                view.showScheduleList(returnList.subList(0, 10), true);
                            } else {
                                view.showScheduleList(returnList, true);
                            }
                        }
                    }
                });
    }


    /**
     * id identifies the schedule on the server, in the local database and in schedules; the local
     * copies are removed only when the server answers "0".
     */
    public void deleteSchedule(final AppContext appContext, final long id, int scheduleId) {
        view.showProgress(R.string.dialog_loading);
        // No subscribeOn is applied, so the mapping below and its database write run on the thread
        // the model's observable emits on.
        model.deleteSchedule(appContext, id)
                .map(
                        new Func1<Result, Result>() {
                            @Override
                            public Result call(Result orderResult) {
                                String code = orderResult.getErrorCode();
                                if ("0".equals(code)) {
                                    // The database helper takes the id as a string.
                                    scheduleDb.deleteSchedule(appContext.getUserId(), String.valueOf(id));
                                    // Iterator.remove lets entries be dropped during the walk
                                    // without a ConcurrentModificationException; every entry with
                                    // a matching id is removed, not just the first.
                                    Iterator<Schedule> iterator = schedules.iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().getId() == id) {
                                            iterator.remove();
                                        }
                                    }
                                }
                                return orderResult;
                            }
                        }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {

                    @Override
                    public void onCompleted() {

                    }

                    // Any failure is reported as no network connection.
                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.app_error_network_not_connected);
                    }

                    @Override
                    public void onNext(Result orderResult) {
                        handleResult(orderResult);
                    }


                    public void handleResult(Result orderResult) {
                        view.hideProgress();
                        if ("0".equals(orderResult.getErrorCode())) {
                            // The view is told which id was removed; schedules was already trimmed
                            // in the mapping step before this runs.
                            view.onScheduleDeleted(id);
                        } else {
                            view.showToast(orderResult.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Forward requests go to loadNextPage and backward ones to loadPrePage, each handing its
     * direction flag to the view; both read schedules, so without a prior non-empty
     * loadScheduleList the pages come back empty.
     */
    public void loadSchedulePage(Schedule schedule, boolean isNext) {
        if (isNext) {
            loadNextPage(schedule, true);
        } else {
            loadPrePage(schedule, false);
        }
    }

    /**
     * Builds the page that starts at the given schedule itself and runs up to ten items forward.
     * E.g. with 25 items, an anchor at index 5 gives items 5 to 14, one at index 20 gives items 20
     * to 24, and one at index 24, the last item, gives an empty page.
     */
    private void loadNextPage(final Schedule schedule, final boolean isNext) {

        Observable.create(new Observable.OnSubscribe<List<Schedule>>() {

            @Override
            public void call(Subscriber<? super List<Schedule>> subscriber) {
                List<Schedule> scheduleList = new ArrayList<Schedule>();
                try {
                    // Waits 200 ms on the IO thread before slicing; an interrupt is only printed
                    // and the page is still built.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int scheduleCount = schedules.size();
                if (scheduleCount != 0) {
                    int index = schedules.indexOf(schedule);
                    if (scheduleCount - index >= 10) {
                        // subList is a view of schedules, so addAll copies the slice into a new
                        // list before it leaves this thread.
                        scheduleList.addAll(schedules.subList(index, index + 10));
                    } else if (index != scheduleCount - 1) {
                        scheduleList.addAll(schedules.subList(index, schedules.size()));
                    }
                }

                subscriber.onNext(scheduleList);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Schedule>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Schedule> schedules) {
                        showPage(schedules);
                    }

                    public void showPage(List<Schedule> resultList) {
                        view.showScheduleList(resultList, isNext);
                    }
                });
    }


    /**
     * Builds the page that ends just before the given schedule, or the final page when schedule is
     * null. The start moves earlier so that schedules sharing the first item's index key are not
     * split across pages, which means a page can exceed ten items.
     */
    private void loadPrePage(final Schedule schedule, final boolean isNext) {
        Observable.create(new Observable.OnSubscribe<List<Schedule>>() {

            @Override
            public void call(Subscriber<? super List<Schedule>> subscriber) {
                List<Schedule> scheduleList = new ArrayList<Schedule>();
                int scheduleCount = schedules.size();
                if (scheduleCount != 0) {
                    if (schedule != null) {
                        int index = schedules.indexOf(schedule);

                        // Only anchors past index 10 take the grouped path; index 10 itself falls
                        // to the else branch, which gives items 0 to 9 directly.
                        if ((index - 10) > 0) {
                            int move = index - 11;
                            int v = index - 10;
                            // Same as schedules.get(v): the first of the ten items before the
                            // anchor, whose index key is compared with earlier items.
                            Schedule s = schedules.subList(v, index).get(0);
                            // move the page start back while earlier schedules share the first one's index key
                            while (move >= 0 && s.getIndexKey().equals(schedules.get(move).getIndexKey())) {
                                move--;
                                v--;
                            }
                            // E.g. anchor at index 15: v starts at 5, and if items 4 and 3 share
                            // item 5's index key but item 2 does not, v ends at 3 and the page is
                            // items 3 to 14, twelve items.
                            scheduleList.addAll(schedules.subList(v, index));
                        } else {
                            // An anchor at index 0 gives an empty page.
                            scheduleList.addAll(schedules.subList(0, index));
                        }
                    } else {
                        // A null schedule asks for the last page: the final ten items, extended
                        // back over any earlier items sharing the first one's index key, or the
                        // whole list if it has ten or fewer.
                        if (scheduleCount - 10 > 0) {
                            Schedule s = schedules.subList(schedules.size() - 10, schedules.size()).get(0);
                            int move = schedules.size() - 10;
                            int sMove = schedules.size() - 11;
                            // move the page start back while earlier schedules share the first one's index key
                            while (sMove >= 0 && s.getIndexKey().equals(schedules.get(sMove).getIndexKey())) {
                                move--;
                                sMove--;
                            }
                            // E.g. with 23 items move starts at 13; if item 12 shares item 13's
                            // index key and item 11 does not, the page is items 12 to 22.
                            scheduleList.addAll(schedules.subList(move, schedules.size()));
                        } else {
                            scheduleList.addAll(schedules);
                        }
                    }
                }
                subscriber.onNext(scheduleList);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Schedule>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Schedule> schedules) {
                        showPage(schedules);
                    }

                    // Hands the page to the view with the false flag that loadSchedulePage passes
                    // for backward requests.
                    public void showPage(List<Schedule> resultList) {
                        view.showScheduleList(resultList, isNext);
                    }
                });
    }

}
