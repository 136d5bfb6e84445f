/*
 * Classifies a file name as archive, document or APK by its lower-cased suffix.
 */
package com.dortarex.mixin.utils.loadFileUtil.utils;

/**
 * This is the simple implementation for accessing file types
 */
public abstract class FileType {
    public static boolean isArchiveFile(String name) {
        String fileName = name.toLowerCase();
        // The dot is part of each suffix, so "backup.tar.gz" matches through ".gz", but a name
        // ending in "xzip" does not.
        return fileName.endsWith(".zip") ||
                fileName.endsWith(".rar") ||
                fileName.endsWith(".tar") ||
                fileName.endsWith(".gz");
    }

    public static boolean isDocumentFile(String name) {
        // Lower-casing first makes the checks case-insensitive, so "NOTES.TXT" counts as a
        // document.
        String fileName = name.toLowerCase();
        return fileName.endsWith(".txt") ||
                fileName.endsWith(".doc") || fileName.endsWith(".docx") ||
                fileName.endsWith(".xls") || fileName.endsWith(".xlsx") ||
                fileName.endsWith(".ppt") || fileName.endsWith(".pptx") ||
                fileName.endsWith(".xml") || fileName.endsWith(".html") ||
                fileName.endsWith(".htm");
    }

    public static boolean isApkFile(String name) {
        return name.toLowerCase().endsWith(".apk");
    }
}
