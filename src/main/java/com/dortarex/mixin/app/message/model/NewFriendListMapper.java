/*
 * Rx mapping function that logs a raw new-friend response and parses it with
 * NewFriendList.fromResponse.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.NewFriendList;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class NewFriendListMapper implements Func1<String, NewFriendList> {
    /**
     * Package-private field with no setter or constructor here; its value at call time goes
     * straight to fromResponse.
     */
    AppContext appContext;

    @Override
    public NewFriendList call(String s) {
        LogUtil.logDebug("dds_net", "getNewFriendList:\n" + s);
        return NewFriendList.fromResponse(appContext, s);
    }
}
