/*
 * Callbacks for one upload. The three abstract events must be implemented, while onRemove does
 * nothing by default, so a subclass overrides it only when removal matters.
 */
package com.dortarex.mixin.lib.okserver.listener;

import com.dortarex.mixin.lib.okserver.upload.UploadInfo;

/**
 * Events of one upload, dispatched by UploadUIHandler and UploadManager. T is the type of the
 * server's answer handed to onFinish.
 */
public abstract class UploadListener<T> {

    public abstract void onProgress(UploadInfo uploadInfo);

    public abstract void onFinish(T t);

    public abstract void onError(UploadInfo uploadInfo, String errorMsg, Exception e);

    public void onRemove(UploadInfo uploadInfo) {
    }
}
