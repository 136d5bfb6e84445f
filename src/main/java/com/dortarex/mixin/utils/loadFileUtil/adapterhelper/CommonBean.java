/*
 * Holds one row of the local file list: an icon, a file name, a path and a checked flag. Only the
 * name and path have getters. The icon and checked flag can be set but are not read through this
 * class.
 */
package com.dortarex.mixin.utils.loadFileUtil.adapterhelper;

import android.graphics.Bitmap;

/**
 * 本地文件列表的一行: 图标、文件名、路径、是否选中
 */
public class CommonBean {

    private Bitmap icon;
    private String fileName;
    private String filePath;
    private boolean checked;

    /**
     * The empty constructor leaves every field null and checked false.
     */
    public CommonBean() {
    }

    public CommonBean(Bitmap icon, String fileName, String filePath, boolean checked) {
        this.icon = icon;
        this.fileName = fileName;
        this.filePath = filePath;
        this.checked = checked;
    }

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

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
