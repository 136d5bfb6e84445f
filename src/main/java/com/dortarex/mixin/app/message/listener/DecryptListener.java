/*
 * Abstract callbacks that report the start, success and failure of decrypting a MessageBean; a
 * subclass must implement all three.
 */
package com.dortarex.mixin.app.message.listener;

import com.dortarex.mixin.app.message.bean.MessageBean;

public abstract class DecryptListener {
    public abstract void onDecryptStart(MessageBean bean);

    public abstract void onDecryptSuccess(MessageBean bean);

    public abstract void onDecryptFail(MessageBean bean);
}
