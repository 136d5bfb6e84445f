/*
 * Finds files of one category in the external MediaStore files table by matching the ending of
 * each path. A category number picks a row of EXTENSIONS. buildSelection and buildSelectionArgs
 * turn that row into a WHERE clause and its arguments, in the same order. readPaths keeps only the
 * paths whose files still exist. getCategoryFiles runs the query on the calling thread, while
 * LocalFileLoader reuses the same helpers for a background query.
 */
package com.dortarex.mixin.utils.loadFileUtil;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.utils.loadFileUtil.utils.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 按类别查找媒体库中的文件。类别号: 0 word, 1 ppt, 2 excel, 3 pdf, 4 txt, 5 压缩包, 6 安装包
 */
public class FileCategoryBrowser {

    /**
     * The row index is the category number, so rows must keep this order. Each extension becomes
     * one LIKE argument.
     */
    private static final String[][] EXTENSIONS = {
            {"doc", "docx", "wpt", "dot", "wps", "dps", "dpt"},
            {"ppt", "pot", "pptx"},
            {"xlt", "et", "ett", "xls", "xlsx"},
            {"pdf"},
            {"txt"},
            {"rar", "zip", "tar", "7z"},
            {"apk"},
    };

    static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    static final String[] PROJECTION = {MediaStore.Files.FileColumns.DATA};

    /**
     * 类别下仍在磁盘上的文件路径; 未知类别返回空列表
     */
    public static List<String> getCategoryFiles(int fileType) {
        List<String> files = new ArrayList<>();
        // An out-of-range number returns here, before EXTENSIONS is indexed, which would otherwise
        // throw ArrayIndexOutOfBoundsException.
        if (fileType < 0 || fileType >= EXTENSIONS.length) return files;
        Cursor cursor = null;
        try {
            // No keyword is passed, so only the extension ORs apply. Any exception is printed and
            // the list comes back empty.
            cursor = AppContext.getInstance().getContentResolver().query(FILES_URI, PROJECTION,
                    buildSelection(fileType, null), buildSelectionArgs(fileType, null), null);
            files.addAll(readPaths(cursor));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return files;
    }

    /**
     * 路径以该类别某个扩展名结尾, keyword 非空时文件路径还要包含它
     */
    static String buildSelection(int fileType, String keyword) {
        // The parentheses group the ORs so that the keyword's AND applies to all of them. For pdf
        // with keyword "a" this gives "(_data LIKE ?) AND _data LIKE ?".
        StringBuilder sb = new StringBuilder("(");
        String[] extensions = EXTENSIONS[fileType];
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) sb.append(" OR ");
            sb.append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
        }
        sb.append(")");
        if (!TextUtils.isEmpty(keyword)) {
            sb.append(" AND ").append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
        }
        return sb.toString();
    }

    static String[] buildSelectionArgs(int fileType, String keyword) {
        String[] extensions = EXTENSIONS[fileType];
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        // There is one slot per extension plus one for a keyword. The count and order must match
        // the ? placeholders from buildSelection. For example, pdf with "a" gives {"%.pdf",
        // "%a%"}.
        String[] args = new String[extensions.length + (hasKeyword ? 1 : 0)];
        for (int i = 0; i < extensions.length; i++) {
            // The leading % matches any prefix, so the path must end with a dot and the extension.
            args[i] = "%." + extensions[i];
        }
        if (hasKeyword) {
            args[extensions.length] = "%" + keyword + "%";
        }
        return args;
    }

    static boolean isKnownCategory(int fileType) {
        return fileType >= 0 && fileType < EXTENSIONS.length;
    }

    static ArrayList<String> readPaths(Cursor cursor) {
        ArrayList<String> paths = new ArrayList<>();
        if (cursor == null) return paths;
        int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        while (cursor.moveToNext()) {
            String path = cursor.getString(pathIndex);
            // A MediaStore row can outlive its file. Rows with a null path, or whose file is gone,
            // are dropped.
            if (path != null && FileHelper.fileExists(path)) {
                paths.add(path);
            }
        }
        return paths;
    }
}
