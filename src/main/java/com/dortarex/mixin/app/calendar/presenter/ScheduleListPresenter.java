/*
 * Presenter contract for the schedule list screen, typed to ScheduleListView, adding no methods.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.app.calendar.view.ScheduleListView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface ScheduleListPresenter extends Presenter<ScheduleListView> {


}
