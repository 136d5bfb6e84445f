/*
 * Holds one upload's URL, tag, byte counts, progress, state code, listener and request. The state
 * code decides which callbacks UploadUIHandler fires, and equality depends on the tag alone.
 */
package com.dortarex.mixin.lib.okserver.upload;

import com.dortarex.mixin.lib.okgo.request.BaseBodyRequest;
import com.dortarex.mixin.lib.okserver.listener.UploadListener;

public class UploadInfo {
    private String tag;
    private String url;

    private long totalSize;
    private long uploadedSize;
    private long lastSize;
    private float progress;
    /**
     * State code read by UploadUIHandler: 0 to 2 report progress, 3 finish and 4 error.
     */
    private int state;

    private UploadListener listener;
    private BaseBodyRequest request;

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setUploadedSize(long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public void setLastSize(long lastSize) {
        this.lastSize = lastSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public BaseBodyRequest getRequest() {
        return request;
    }

    public UploadListener getListener() {
        return listener;
    }
    /**
     * Detaches the per-upload listener, so later UI messages for this info reach only the
     * handler's own listener.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Two infos are equal when their tags match, whatever their URL, sizes or state.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UploadInfo))
            return false;
        UploadInfo other = (UploadInfo) o;
        return getTag().equals(other.getTag());
    }

}
