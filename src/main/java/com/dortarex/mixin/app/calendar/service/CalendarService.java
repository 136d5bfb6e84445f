/*
 * Fetches schedules newer than a stored high-water mark from the calendar model, saves each one
 * for the current user in the schedule database, and then advances that mark in the user data
 * database. Both database helpers are created once in the constructor and reused by every load.
 * getInstance keeps a lazily created instance built from the AppContext passed on the first call.
 */
package com.dortarex.mixin.app.calendar.service;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.bean.ScheduleList;
import com.dortarex.mixin.app.calendar.model.CalendarModelImpl;
import com.dortarex.mixin.dbhelper.ScheduleDb;
import com.dortarex.mixin.dbhelper.UserDataDB;

import java.util.List;

public class CalendarService {
    private static CalendarService sInstance;
    private AppContext appContext;

    ScheduleDb scheduleDb;
    private UserDataDB userDataDb;

    public CalendarService(AppContext appContext) {
        this.appContext = appContext;
        scheduleDb = new ScheduleDb(appContext);
        userDataDb = new UserDataDB(appContext);
    }
    /**
     * Not synchronized; once the instance exists, the AppContext passed on later calls is ignored.
     */
    public static CalendarService getInstance(AppContext appContext){
        if (sInstance == null){
            sInstance = new CalendarService(appContext);
        }
        return sInstance;
    }


    /**
     * The user id comes from the argument, not the stored appContext field. If the fetch throws,
     * the exception is only logged and null is returned; if a later step throws, the fetched list
     * is still returned even though only part of it may have been saved.
     */
    public ScheduleList loadSchedules(AppContext appContext){
        CalendarModelImpl mModel = new CalendarModelImpl();
        long max = userDataDb.getMaxScheduleTime(appContext.getUserId());
        ScheduleList scheduleList = null;

        try {
            scheduleList = mModel.fetchCalendarSync(appContext, max);
            String errorCode = scheduleList.getErrorCode();
            List<Schedule> scheduleItems = scheduleList.getItems();
            // Storage happens only when errorCode is "0" and there is at least one item. The mark
            // then becomes the rowId of the last item in the list, so the next call asks for rows
            // after it.
            if ("0".equals(errorCode) && scheduleItems.size()>0) {
                for (Schedule schedule : scheduleItems) {
                    scheduleDb.saveSchedule(schedule, appContext.getUserId());
                }
                userDataDb.setMaxScheduleTime(appContext.getUserId(), scheduleItems.get(scheduleItems.size()-1).getRowId());
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return scheduleList;
    }

}
