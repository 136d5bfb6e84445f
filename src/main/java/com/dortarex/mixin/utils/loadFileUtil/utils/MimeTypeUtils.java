/*
 * Maps a file path's extension to a coarse category string used for icon choice, gated on the
 * shared mimeTypes map.
 */
package com.dortarex.mixin.utils.loadFileUtil.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * <br>功能简述:
 * 文件类型的工具类
 */
public final class MimeTypeUtils {

    /**
     * Starts empty; getMimeCategory returns a category only for extensions present as keys here,
     * whatever their values.
     */
    public static final Map<String, String> mimeTypes = new HashMap<String, String>();

    public static String getMimeCategory(String filePath) {
        // With no dot, lastIndexOf gives -1 and the whole path becomes the extension;
        // "/x/Report.DOCX" gives "docx".
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase();
        String type = null;
        if (ext != null) {
            type = (String) mimeTypes.get(ext);
            if (type != null) {
                if (ext.equals("doc") || ext.equals("docx") || ext.equals("wpt") || ext.equals("dot") || ext.equals("wps") || ext.equals("dps") || ext.equals("dpt")) {
                    return "word";
                } else if (ext.equals("ppt") || ext.equals("pot")||ext.equals("pptx")) {
                    return "ppt";
                } else if (ext.equals("xlt") || ext.equals("et")||ext.equals("ett")||ext.equals("xls")||ext.equals("xlsx")) {
                    return "excel";
                } else if (ext.equals("pdf")) {
                    return "pdf";
                } else if (ext.equals("txt")) {
                    return "txt";
                } else if (ext.equals("rar") || ext.equals("zip")||ext.equals("tar")||ext.equals("7z")) {
                    return "zip";
                } else if (ext.equals("apk")) {
                    return "apk";
                }
            }
        }
        return null;
    }
}
