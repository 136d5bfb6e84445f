/*
 * Callback invoked with the MessageBean of an audio or video call message that was tapped.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 音视频消息点击listener
 */

public interface OnVoipListener {
    public void onVoipCall(MessageBean bean);
}
