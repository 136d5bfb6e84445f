/*
 * Deletes a schedule by posting its id to the delete URL from Urls and returns an RxJava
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

public class ScheduleListModelImpl implements ScheduleListModel {

    public Observable<Result> deleteSchedule(final Context context, long scheduleId) {
        HttpParams params = new HttpParams();
        // The id is put as a long here, while the cancel request narrows the same key to int.
        params.put("scheduleID", scheduleId);

        return OkGoUtils.postRequest(Urls.getInstance().getDeleteScheduleUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String s) {
                        LogUtil.logDebug("dds_net", "deleteSchedule:" + s);
                        Result result = Result.fromJsonMap(context, s);
                        return result;
                    }
                });
    }
}
