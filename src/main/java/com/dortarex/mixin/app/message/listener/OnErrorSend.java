/*
 * Resend callback that gives the implementer the row's ViewHolder and adapter position along with
 * the MessageBean to send again.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.base.adapter.ViewHolder;

/**
 * 重发监听器
 */

public interface OnErrorSend {

    void onResend(ViewHolder holder, int position, MessageBean bean);

}
