/*
 * Callback invoked with the MessageBean of a video message that was tapped.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 视频点击事件
 */

public interface OnVideoClickListener {
    void onVideoClick(MessageBean bean);
}
