/*
 * Send-lifecycle callbacks for a MessageBean; a subclass must implement start, success, failure
 * and progress.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

public abstract class SendMessageListener {
    public abstract void onSendStart(MessageBean bean);

    public abstract void onSendSuccess(MessageBean bean);

    public abstract void onSendFail(MessageBean bean);

    public abstract void onSendProgress(MessageBean bean);

    /**
     * Empty by default, so overriding it is optional, unlike the four abstract callbacks.
     */
    public void onMessageSent(MessageBean bean) {
    }
}
