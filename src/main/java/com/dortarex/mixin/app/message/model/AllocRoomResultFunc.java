/*
 * Rx mapping step for allocRoom replies: logs the raw text under dds_net, then parses it into a
 * Result.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class AllocRoomResultFunc implements Func1<String, Result> {
        /**
         * Read at each call and passed to Result.fromJsonMap as the parsing context.
         */
        AppContext context;

        @Override
        public Result call(String response) {
                LogUtil.logDebug("dds_net", "allocRoom:" + response);
                return Result.fromJsonMap(context, response);
        }
}
