/*
 * Callback for an action on a content item, given an int action code and the MessageBean.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 内容点击监听
 */

public interface OnContentClick {
    void onContentItemClick(int action, MessageBean bean);
}
