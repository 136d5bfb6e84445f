/*
 * Abstract set of callbacks for one download task. Subclasses must implement progress, finish and
 * error, while this class only stores and returns the tag and never reads it.
 */
package com.dortarex.mixin.lib.okserver.listener;

import com.dortarex.mixin.lib.okserver.download.DownloadInfo;

/**
 * Events of one download task, called on the main thread. The user tag is free for the caller,
 * e.g. the view holder that shows the task.
 */
public abstract class DownloadListener {
    private Object userTag;

    public Object getUserTag() {
        return userTag;
    }

    public void setUserTag(Object userTag) {
        this.userTag = userTag;
    }

    public abstract void onProgress(DownloadInfo downloadInfo);

    public abstract void onFinish(DownloadInfo downloadInfo);

    public abstract void onError(DownloadInfo downloadInfo, String errorMsg, Exception e);
}
