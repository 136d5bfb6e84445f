/*
 * Callback fired when a download is requested for the file in a MessageBean.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 文件下载
 */

public interface OnDownLoadListener {
    void onDownloadClick(MessageBean bean);
}
