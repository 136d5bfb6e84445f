/*
 * Converts a getOtherInfo reply string into a UserBean through UserBean.fromJson with the context
 * field, after writing the raw text to the log.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class OtherInfoParser implements Func1<String, UserBean> {
    AppContext context;

    @Override
    public UserBean call(String result) {
        LogUtil.logDebug("dds_net", "getOtherInfo:\n" + result);
        return UserBean.fromJson(context,result);
    }
}
