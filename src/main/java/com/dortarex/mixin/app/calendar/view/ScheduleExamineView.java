/*
 * View contract for showing one schedule in detail and closing the screen.
 */
package com.dortarex.mixin.app.calendar.view;

import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface ScheduleExamineView extends BaseMvpView {
    void showSchedule(Schedule schedule);
    void close();
}
