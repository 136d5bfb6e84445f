/*
 * View contract for a calendar screen: it receives the schedules to show and can be asked to
 * refresh.
 */
package com.dortarex.mixin.app.calendar.view;

import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface CalendarView extends BaseMvpView {
    void showSchedules(List<Schedule> scheduleList);

    void refresh();
}
