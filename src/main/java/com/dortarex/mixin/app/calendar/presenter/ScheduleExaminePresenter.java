/*
 * Presenter contract for the schedule detail screen, typed to ScheduleExamineView, adding no
 * methods.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.app.calendar.view.ScheduleExamineView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface ScheduleExaminePresenter extends Presenter<ScheduleExamineView> {

}
