/*
 * Callback invoked with the MessageBean of a local file that was tapped.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

public interface OnLocalFileClickListener {
    void onLocalFileClick(MessageBean bean);
}
