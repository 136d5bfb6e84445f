/*
 * Callbacks for a cloud item's action, its tap and its long press, each given the MessageBean
 * involved.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

public interface OnCloudClickListener {
    void onCloudItemClick(int action, MessageBean bean);

    void onCloudClick(MessageBean bean);

    void onCloudLongClick(MessageBean bean);
}
