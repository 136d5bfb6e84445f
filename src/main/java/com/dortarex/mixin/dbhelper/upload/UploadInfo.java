/*
 * Holds one upload task: owner, type and key fields, the file path, block counters, state and
 * times, plus a callback and request parameters for the transfer. UploadDb.save writes most fields
 * as columns and cursorToInfo rebuilds them, while fileName, params, listener and errorCount live
 * in memory only. Progress and file length are read from the file at path on each call, so path
 * must be set first. A second set of setters stores other names into the same fields.
 */
package com.dortarex.mixin.dbhelper.upload;

import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;

import java.io.File;
import java.io.Serializable;

public class UploadInfo implements Serializable {

    /**
     * Callback for this task; clearListener sets it back to null.
     */
    private UploadListener listener;
    private HttpParams params;
    private String fileName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Both are written by UploadDb to the key and duration columns.
     */
    private String key;
    private long duration;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public HttpParams getParams() {
        return params;
    }

    public void setParams(HttpParams params) {
        this.params = params;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Together with userId and type, forms the key UploadDb matches rows on.
     */
    private String uniqueId;
    private String fileInfo;
    private long userId;
    private int type;


    public String getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    private int state;
    private String path;
    /**
     * Multiplied by blockSize in getProgress to give the bytes covered.
     */
    private int currentBlock;
    private String fileId;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCurrentBlock() {
        return currentBlock;
    }

    public void setCurrentBlock(int currentBlock) {
        this.currentBlock = currentBlock;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public UploadListener getListener() {
        return listener;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    private long blockSize;

    public void clearListener() {
        listener = null;
    }

    /**
     * Percentage of the file on disk covered by the blocks sent. For example, 3 blocks of 1024
     * bytes of a 4096-byte file give 3072 * 100 / 4096 = 75. The product is computed in long
     * because blockSize is long. A missing or empty file gives length 0, and the progress is
     * then 0.
     */
    public int getProgress() {
        // A null path makes the File constructor throw NullPointerException.
        long length = new File(path).length();
        if (length == 0) {
            return 0;
        }
        return (int) ((currentBlock * blockSize) * 100 / length);
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Only a setter exists; the value is neither read in this class nor persisted.
     */
    private int errorCount;

    public long getFileLength() {
        return new File(path).length();
    }

    /**
     * Computed from the path on each call; UploadDb.save stores this, not fileType, in the
     * fileType column.
     */
    public int getIconType() {
        return ImageTypeIcon.getFileType(path);
    }


    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * Set by UploadDb.cursorToInfo; this class has no getter for it.
     */
    private int fileType;

    public String getDisplayName() {
        return FilesUtil.getFileName(getPath());
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    private long time;


    public String getEffectDay() {
        return effectDay;
    }

    public void setEffectDay(String effectDay) {
        this.effectDay = effectDay;
    }

    private String effectDay;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * The names CloudPresenterImpl sets the task with: the server url is kept in fileName, the
     * file in path, the bytes sent in blockSize, the extra data in fileId, the task id in
     * uniqueId, the remark in fileInfo, the creation time in time and the cloud folder in groupId,
     * as UploadToCloudPresenterImpl sets them.
     */
    public void setUrl(String url) {
        setFileName(url);
    }

    public void setFilePath(String filePath) {
        setPath(filePath);
    }

    /**
     * Shares blockSize, so this value also feeds getProgress and the blockSize column.
     */
    public void setUploadedSize(long uploadedSize) {
        setBlockSize(uploadedSize);
    }

    public void setExtra(String extra) {
        setFileId(extra);
    }

    /**
     * Shares uniqueId, part of the key that UploadDb updates, finds and deletes by.
     */
    public void setTaskId(String taskId) {
        setUniqueId(taskId);
    }

    public void setRemark(String remark) {
        setFileInfo(remark);
    }

    public void setCreateTime(long createTime) {
        setTime(createTime);
    }

    /**
     * Shares groupId, the field UploadDb.hasGroupFile filters on.
     */
    public void setParentId(long parentId) {
        setGroupId(parentId);
    }


    private long groupId;
}
