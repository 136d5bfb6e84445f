/*
 * Android handler that unpacks a MessageBean from each message. It passes the upload event first
 * to a shared listener, then to the upload's own listener, and picks the callbacks from the
 * upload's state code.
 */
package com.dortarex.mixin.lib.okserver.upload;

import android.os.Handler;
import android.os.Message;

import com.dortarex.mixin.lib.okserver.listener.UploadListener;

public class UploadUIHandler extends Handler {
    private UploadListener listener;

    @Override
    public void handleMessage(Message msg) {
        MessageBean bean = (MessageBean) msg.obj;
        // Messages that carry no bean are ignored.
        if (bean != null) {
            UploadInfo info = bean.info;
            String message = bean.message;
            Exception exception = bean.exception;
            Object data = bean.data;
            if (listener != null) {
                dispatchEvent(listener, info, data, message, exception);
            }
            UploadListener l = info.getListener();
            if (l != null)
                dispatchEvent(l, info, data, message, exception);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchEvent(UploadListener listener, UploadInfo info, Object data, String message,
                               Exception exception) {
        // State 3, for example, gives onProgress followed by onFinish with the bean's data. States
        // outside 0 to 4 fire nothing.
        switch (info.getState()) {
            case 0:
            case 1:
            case 2:
                listener.onProgress(info);
                break;
            case 3:
                listener.onProgress(info);
                listener.onFinish(data);
                break;
            case 4:
                listener.onProgress(info);
                listener.onError(info, message, exception);
                break;
            default:
                break;
        }
    }

    /**
     * Payload carried in Message.obj: data goes to onFinish, while message and exception go to
     * onError.
     */
    public static class MessageBean<T> {
        public UploadInfo info;
        public T data;
        public String message;
        public Exception exception;
    }
}
