/*
 * Shows one stored schedule on ScheduleExamineView and sends a cancel request for it to the
 * server. loadSchedule reads the schedule from the local database on an IO thread and passes it to
 * the view on the main thread. examineSchedule calls the model inside a progress dialog and closes
 * the view on success. The view and the database helper are set in the constructor and shared by
 * both methods.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.model.ScheduleExamineModelImpl;
import com.dortarex.mixin.app.calendar.view.ScheduleExamineView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.ScheduleDb;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ScheduleExaminePresenterImpl extends BaseMvpPresenter<ScheduleExamineView> implements ScheduleExaminePresenter {

    /**
     * Package-private, unlike the other fields; every view call in this class uses it.
     */
    ScheduleExamineView view;
    private ScheduleDb scheduleDb;
    private ScheduleExamineModelImpl model;

    public ScheduleExaminePresenterImpl(ScheduleExamineView view) {
        this.view = view;
        // appContext is inherited rather than passed in, so the helper is built from whatever the
        // base presenter holds at construction time.
        scheduleDb = new ScheduleDb(appContext);
        model = new ScheduleExamineModelImpl();
    }

    /**
     * The appContext parameter shadows the inherited field, so the user id comes from the caller's
     * context while scheduleDb keeps the context it was built with.
     */
    public void loadSchedule(final AppContext appContext, final long scheduleId) {
        Observable.create(new Observable.OnSubscribe<Schedule>() {

            @Override
            public void call(Subscriber<? super Schedule> subscriber) {
                // If getSchedule returns null, that null is emitted as-is and handleSchedule
                // ignores it.
                subscriber.onNext(scheduleDb.getSchedule(appContext.getUserId(), scheduleId));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Schedule>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Schedule schedule) {
                        handleSchedule(schedule);
                    }

                    public void handleSchedule(Schedule schedule) {
                        // With no schedule the view is left as it was and nothing reports the
                        // miss.
                        if (schedule != null) {
                            view.showSchedule(schedule);
                        }

                    }

                });
    }

    /**
     * Calls model.cancelSchedule for the id; the local database is not changed here, so a
     * successful call only closes the view.
     */
    public void examineSchedule(AppContext appContext, long scheduleId) {

        view.showProgress(R.string.dialog_loading);

        model.cancelSchedule(appContext, scheduleId)
                .map(
                        new Func1<Result, Result>() {
                            @Override
                            public Result call(Result orderResult) {
                                return orderResult;
                            }
                        }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {

                    @Override
                    public void onCompleted() {

                    }

                    // The toast text is a fixed message followed by the exception's own message,
                    // which prints as "null" when the exception carries none.
                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showToast("发生异常,请稍候重试!错误信息:" + e.getMessage());
                    }

                    @Override
                    public void onNext(Result orderResult) {
                        handleResult(orderResult);
                    }


                    public void handleResult(Result orderResult) {
                        view.hideProgress();
                        String code = orderResult.getErrorCode();
                        // Success closes the screen; any other code keeps it open and shows the
                        // server message.
                        if ("0".equals(code)) {
                            view.close();
                        } else {
                            view.showToast(orderResult.getErrorMsg());
                        }
                    }
                });
    }

}
