/*
 * Image tap callback that carries the row's ViewHolder, the MessageBean and an int action code.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.base.adapter.ViewHolder;

public interface OnImageClickListener {
    void onImageClick(ViewHolder holder, MessageBean bean, int action);

}
