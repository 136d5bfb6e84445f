/*
 * Cancels a schedule by posting its id to the cancel URL from Urls and returns an RxJava
 * Observable of the parsed Result. The raw response string is logged, then turned into a Result by
 * Result.fromJsonMap with the caller's Context inside map.
 */
package com.dortarex.mixin.app.calendar.model;

import android.content.Context;

import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import rx.Observable;
import rx.functions.Func1;

public class ScheduleExamineModelImpl implements ScheduleExamineModel{

    /**
     * The int cast keeps only the low 32 bits of the id, so ids above Integer.MAX_VALUE wrap:
     * 2147483648 is sent as -2147483648.
     */
    public Observable<Result> cancelSchedule(final Context context, long scheduleId) {
        HttpParams params = new HttpParams();
        // the server receives the id as an int
        params.put("scheduleID", (int) scheduleId);

        return OkGoUtils.postRequest(Urls.getInstance().getCancelScheduleUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String s) {
                        LogUtil.logDebug("dds_net", "cancelSchedule:" + s);
                        Result result = Result.fromJsonMap(context, s);
                        return result;
                    }
                });
    }
}
