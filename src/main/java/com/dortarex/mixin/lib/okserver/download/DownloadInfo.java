/*
 * Mutable record of one download, written by DownloadManager's worker thread and read by listeners
 * on the main thread. The setters are package-private, except setListener, so changes come from
 * inside the download package. Every field that changes is volatile, so reads on the main thread
 * see the worker's latest writes. The same request object is used for each start of the task.
 */
package com.dortarex.mixin.lib.okserver.download;

import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;

import java.io.Serializable;

/**
 * State of one download task, kept by DownloadManager under its task key. Progress runs from 0
 * to 1, speed is in bytes per second, state is one of DownloadManager's constants.
 */
public class DownloadInfo {
    /**
     * Key, url and folder are fixed at construction.
     */
    private final String taskKey;
    private final String url;
    private final String targetFolder;
    /**
     * Null until addTask gives a name or the first response supplies one.
     */
    private volatile String fileName;
    private volatile String targetPath;
    private volatile long totalLength;
    /**
     * Bytes written to the target file so far; the next run compares this with the file's length
     * to decide where to resume.
     */
    private volatile long downloadLength;
    /**
     * Recomputed from downloadLength and totalLength for each buffer; it stays 0 while totalLength
     * is unknown and is set to 1 on finishing.
     */
    private volatile float progress;
    private volatile long networkSpeed;
    private volatile int state = DownloadManager.NONE;
    private volatile Serializable data;
    /**
     * Kept so restartTask can run the download again without a new request.
     */
    private volatile GetRequest request;
    private volatile DownloadListener listener;

    /**
     * Package-private, so infos are only made inside this package, as addTask does.
     */
    DownloadInfo(String taskKey, String url, String fileName, String targetFolder) {
        this.taskKey = taskKey;
        this.url = url;
        this.fileName = fileName;
        this.targetFolder = targetFolder;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String getTargetFolder() {
        return targetFolder;
    }

    /**
     * Known once the file name is: the name from addTask, else the one the response gives.
     */
    public String getTargetPath() {
        return targetPath;
    }

    void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Bytes of the whole file; 0 while unknown.
     */
    public long getTotalLength() {
        return totalLength;
    }

    void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    long getDownloadLength() {
        return downloadLength;
    }

    void setDownloadLength(long downloadLength) {
        this.downloadLength = downloadLength;
    }

    public float getProgress() {
        return progress;
    }

    void setProgress(float progress) {
        this.progress = progress;
    }

    public long getNetworkSpeed() {
        return networkSpeed;
    }

    void setNetworkSpeed(long networkSpeed) {
        this.networkSpeed = networkSpeed;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * The object the caller attached in addTask.
     */
    public Serializable getData() {
        return data;
    }

    void setData(Serializable data) {
        this.data = data;
    }

    public GetRequest getRequest() {
        return request;
    }

    void setRequest(GetRequest request) {
        this.request = request;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Later events go to this listener instead of the one given to addTask.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
