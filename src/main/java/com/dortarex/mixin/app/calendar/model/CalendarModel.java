/*
 * Empty marker interface implemented by CalendarModelImpl; it declares no methods.
 */
package com.dortarex.mixin.app.calendar.model;

public interface CalendarModel {
}
