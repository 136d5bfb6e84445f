/*
 * Serializable value holder for one safe-box folder, with plain getters and setters and no logic
 * of its own.
 */
package com.dortarex.mixin.app.safebox.bean;

import com.dortarex.mixin.config.EnumType;

import java.io.Serializable;

/**
 * 描述:安全柜文件夹实体类
 */

public class Folder implements Serializable {
    private int folderId;
    /**
     * Starts empty; SafeFolderAdapter overwrites it with a localized title for any folder not in
     * the unlocked lock state.
     */
    private String name = ""; //文件夹名称
    private long createTime;
    /**
     * Compared against EnumType.FolderType codes to choose the folder's icon and title;
     * SafeFile.getFolderType yields the same codes.
     */
    private int folderType;
    private int lockType;
    private int fileCount;
    private long totalSize;
    /**
     * Defaults to the base password code when the folder is created without setting it.
     */
    private int passwordType = EnumType.PasswordType.BASE_PASSWORD.code;
    /**
     * Defaults to 0 until set.
     */
    private int sortOrder = 0;

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public int getLockType() {
        return lockType;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(int passwordType) {
        this.passwordType = passwordType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
