/*
 * Presenter contract for the calendar screen, typed to CalendarView, adding no methods.
 */
package com.dortarex.mixin.app.calendar.presenter;

import com.dortarex.mixin.app.calendar.view.CalendarView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface CalendarPresenter extends Presenter<CalendarView> {


}
