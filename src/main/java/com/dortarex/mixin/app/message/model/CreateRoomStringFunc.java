/*
 * Rx mapping step that logs each createRoom reply under dds_net and returns the same string
 * unchanged.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class CreateRoomStringFunc implements Func1<String, String> {
        @Override
        public String call(String response) {
                LogUtil.logDebug("dds_net", "createRoom:" + response);
                return response;
        }
}
