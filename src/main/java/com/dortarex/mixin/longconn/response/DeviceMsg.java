/*
 * Turns a device push into a stored message by reusing CustomerMsg's conversion, adding only a
 * guard for a missing message id.
 */
package com.dortarex.mixin.longconn.response;

import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * Message from the user's own computer ("my PC" chat). It carries the same fields as a
 * customer-service message and, like it, has no live time.
 */
public class DeviceMsg extends CustomerMsg {

    /**
     * The message to store, or null when the push carries no message id.
     */
    @Override
    public MessageBean dataToMessage() {
        // TextUtils.isEmpty treats both null and an empty id as missing, so callers must handle a
        // null result.
        if (TextUtils.isEmpty(getMsgID())) {
            return null;
        }
        return super.dataToMessage();
    }
}
