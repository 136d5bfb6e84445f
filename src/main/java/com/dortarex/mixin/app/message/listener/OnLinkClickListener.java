/*
 * Callback invoked with the MessageBean whose link was tapped.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

public interface OnLinkClickListener {
    void onLinkClick(MessageBean bean);
}
