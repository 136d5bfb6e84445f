/*
 * View contract for a schedule list: it receives the list and a flag saying whether the list is a
 * filtered result, and it is told the rowId of each schedule that gets deleted.
 */
package com.dortarex.mixin.app.calendar.view;

import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface ScheduleListView extends BaseMvpView {
    void showScheduleList(List<Schedule> scheduleList, boolean isFilter);
    void onScheduleDeleted(long rowId);
}
