/*
 * Describes one file chosen from a list, using public mutable fields with no accessors.
 */
package com.dortarex.mixin.app.message.bean;

import java.io.File;

//选择的文件列表项
public class SelectFileListItem{
    public String fileName;
    public String filePath;
    /**
     * Starts as "" so it is never null unless assigned null.
     */
    public String displayName = "";
    public String mimeType = "";
    public int fileType;
    public File localFile;
}
