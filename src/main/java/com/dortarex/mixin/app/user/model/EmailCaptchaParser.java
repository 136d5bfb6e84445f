/*
 * Maps a sendEmailCaptcha reply string to a Result by writing it to the debug log and then parsing
 * it with the context field.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class EmailCaptchaParser implements Func1<String, Result> {
    AppContext context;

    @Override
    public Result call(String result) {
        LogUtil.logDebug("dds_net", "sendEmailCaptcha:\n" + result);
        return Result.fromJsonMap(context,result);
    }
}
