/*
 * Plain data holder for one media item: a path, a last-update value, a duration and two flags,
 * each with a getter and setter. ImageListAdapter reads the path to load and match items, and the
 * duration to label videos. The original flag can only be raised, through markOriginal.
 */
package com.dortarex.mixin.base.album.bean;

import java.io.Serializable;

/**
 * One picture or video on the device. Serializable so the preview screen can hand a selection
 * back in an Intent.
 */
public class LocalMedia implements Serializable {

    private String path;
    private long lastUpdateAt;
    /**
     * Milliseconds; 0 for pictures.
     */
    private long duration;
    private boolean video;
    /**
     * Set when the user chose to send the original, uncompressed picture.
     */
    private boolean original;

    /**
     * Leaves path null; an item without a path never matches a selection entry.
     */
    public LocalMedia() {
    }

    public LocalMedia(String path) {
        this.path = path;
    }

    /**
     * The video flag is not set here, so a video item also needs setVideo.
     */
    public LocalMedia(String path, long lastUpdateAt, long duration) {
        this.path = path;
        this.lastUpdateAt = lastUpdateAt;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastUpdateAt() {
        return lastUpdateAt;
    }

    public void setLastUpdateAt(long lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isOriginal() {
        return original;
    }

    /**
     * No method clears the flag, so once marked an item stays original.
     */
    public void markOriginal() {
        this.original = true;
    }
}
