/*
 * Empty marker interface implemented by ScheduleExamineModelImpl; it declares no methods.
 */
package com.dortarex.mixin.app.calendar.model;

public interface ScheduleExamineModel {
}
