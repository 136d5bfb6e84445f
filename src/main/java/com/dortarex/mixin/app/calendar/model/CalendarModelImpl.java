/*
 * Fetches the schedule list from the server by posting a lastTime value, either as an RxJava
 * Observable or as a blocking call. Both paths build the same HttpParams, post to the schedule
 * list URL from Urls, log the raw response and hand it to ScheduleList.parse with the caller's
 * Context. The blocking path catches AppException, logs it and returns null.
 */
package com.dortarex.mixin.app.calendar.model;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.calendar.bean.ScheduleList;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import rx.Observable;
import rx.functions.Func1;

public class CalendarModelImpl implements CalendarModel {

    /**
     * The response string is mapped to a ScheduleList in map, so subscribers receive the parsed
     * list and not the raw JSON.
     */
    public Observable<ScheduleList> fetchCalendar(final Context context, long lastTime) {
        HttpParams params = new HttpParams();
        params.put("lastTime", lastTime);

        return OkGoUtils.postRequest(Urls.getInstance().getScheduleListUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, ScheduleList>() {
                    @Override
                    public ScheduleList call(String s) {
                        LogUtil.logDebug("dds_net", "getCalendar:" + s);
                        ScheduleList calendars = ScheduleList.parse(context, s);
                        return calendars;
                    }
                });
    }

    public ScheduleList fetchCalendarSync(final Context context, long lastTime) {
		HttpParams params = new HttpParams();
		params.put("lastTime", lastTime);

        // Stays null if postRequestSync throws AppException, so callers must handle a null return.
        ScheduleList mScheduleList = null;
		try {
			String json = OkGoUtils.postRequestSync(Urls.getInstance().getScheduleListUrl(), params);
			LogUtil.logDebug("dds_net", "syncGetCalendar:" + json);
            mScheduleList = ScheduleList.parse(context, json);
		} catch (AppException e) {
			Logger.e(e.toString());
		}
        return mScheduleList;
	}
}
