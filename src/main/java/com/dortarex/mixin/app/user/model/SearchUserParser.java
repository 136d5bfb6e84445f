/*
 * Converts a searchUser reply string into a UserBeanList through UserBeanList.fromJson with the
 * context field, after writing the raw text to the debug log.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.UserBeanList;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class SearchUserParser implements Func1<String, UserBeanList> {
    AppContext context;

    @Override
    public UserBeanList call(String result) {
        LogUtil.logDebug("dds_net", "searchUser:\n" + result);
        return UserBeanList.fromJson(context,result);
    }
}
