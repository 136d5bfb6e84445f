/*
 * Callback interface for the start, success and failure of decrypting one message bean.
 */
package com.dortarex.mixin.app.message.utils;

import com.dortarex.mixin.app.message.bean.MessageBean;

public interface DecryptInterface {

	void onDecryptStart(MessageBean messageBean);

	void onDecryptSuccess(MessageBean messageBean);

	void onDecryptFailed(MessageBean messageBean);

}
