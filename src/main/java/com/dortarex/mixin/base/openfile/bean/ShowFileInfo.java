/*
 * Serializable holder of a file's details handed to the viewer screens. Every field is a primitive
 * or a String, so the whole object serializes, and each starts as 0 or empty. Not every field has
 * both accessors: remark has only a getter, while fileType, originalSize and createTime have only
 * setters.
 */
package com.dortarex.mixin.base.openfile.bean;

import java.io.Serializable;

/**
 * 文件具体信息，
 * 可以用于判断当前要显示的是文本还是图片等
 */
public class ShowFileInfo implements Serializable {
    private int type = 0;
    private String fileName = "";
    private String filePath = "";
    private String label = "";
    private int duration = 0;
    private int size = 0;
    private String url = "";
    private String remark = "";//保留字段
    /**
     * Kept with the other details for the viewers; no screen shows them yet.
     */
    private long fileType = 0;
    private String originalSize = "";
    private int createTime = 0;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * FileFormatToOpen falls back to this name for the extension when the path's last segment has
     * no dot. It also passes the name to XFileReaderActivity, which does the same.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark() {
        return remark;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }
}
