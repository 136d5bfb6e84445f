/*
 * Callback for a tap or a long press on a calendar day, given as year, month and day.
 */
package com.dortarex.mixin.app.calendar.utils;

public interface OnCalendarClickListener {
    void onDateClick(int year, int month, int day);

    void onDateLongClick(int year, int month, int day);
}
