/*
 * Empty marker interface implemented by ScheduleListModelImpl; it declares no methods.
 */
package com.dortarex.mixin.app.calendar.model;

public interface ScheduleListModel {
}
