/*
 * Handler that receives UpLoadMsg objects and calls the listener of the carried UploadInfo,
 * choosing listener methods by the upload's state code. Messages without an info or without a
 * listener are ignored.
 */
package com.dortarex.mixin.dbhelper.upload;

import android.os.Handler;
import android.os.Message;

/**
 * 即时更新UI的进度操作
 */
public class UploadUIHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be an UpLoadMsg; any other object makes the cast throw.
        UpLoadMsg message = (UpLoadMsg) msg.obj;
        UploadInfo uploadInfo = message.info;
        Exception error = message.error;
        if (uploadInfo != null) {
            UploadListener uploadListener = uploadInfo.getListener();
            if (uploadListener != null) {
                dispatchEvent(uploadListener, uploadInfo, error);
            }
        }

    }
    private void dispatchEvent(UploadListener listener, UploadInfo uploadInfo, Exception error) {
        // States 0 to 2 call onStart and onProgress. States 3 and 4 call onProgress and onFinish.
        // State 5 calls onProgress and onError with the message's error; other values do nothing.
        switch (uploadInfo.getState()) {
            case 0:
            case 1:
            case 2:
                listener.onStart(uploadInfo);
                listener.onProgress(uploadInfo);
                break;
            case 3:
                listener.onProgress(uploadInfo);
                listener.onFinish(uploadInfo);
                break;
            case 4:
                listener.onProgress(uploadInfo);
                listener.onFinish(uploadInfo);
                break;
            case 5:
                listener.onProgress(uploadInfo);
                listener.onError(uploadInfo, error);
                break;
            default:
                break;
        }
    }


    /**
     * 封装UploadInfo，这样可以标识当前发生的事件是哪个uploadInfo的
     * 因为上传队列中可能同时多个正在上传的文件，需要这个标识
     */
    public static class UpLoadMsg {
        /**
         * Identifies which upload the event belongs to; error is only used for state 5.
         */
        public UploadInfo info;
        public Exception error;
    }

}
