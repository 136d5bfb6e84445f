/*
 * Callback for opening a group file, given an int action code and its MessageBean.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * 打开群文件
 */

public interface OnGroupFileListener {
    void onGroupFileClick(int action, MessageBean bean);
}
