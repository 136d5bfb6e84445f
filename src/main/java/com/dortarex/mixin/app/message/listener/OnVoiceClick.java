package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 语音点击事件
 */

public interface OnVoiceClick {
    /**
     * 语音点击播放
     */
    void onVoiceClick(int type, MessageBean bean);
}
