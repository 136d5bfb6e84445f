/*
 * Callback invoked with the MessageBean of an announcement that was tapped.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 公告点击
 */

public interface OnAfficheClickListener {
    public void onAfficheClick(MessageBean bean);
}
