/*
 * Chooses a bitmap icon for a path: directories get the folder drawable, and other paths go
 * through MimeTypeUtils.getMimeCategory to one of seven type drawables. Each call decodes a new
 * Bitmap from resources.
 */
package com.dortarex.mixin.utils.loadFileUtil.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortarex.mixin.R;

import java.io.File;

public class FileCategoryHelper {

    public static Bitmap getFileIcon(Context context, String filePath, boolean isMarked) {
        Bitmap fileIcon = null;
        File file = new File(filePath);
        if (file.isDirectory()) {
            fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_dir);
        } else {
            // The whole path is passed on, and getMimeCategory cuts out the text after the last
            // dot itself, so "/sdcard/a.PDF" yields "pdf" when that extension is a key in the map.
            final String fileExt = filePath;
            String fileType = MimeTypeUtils.getMimeCategory(fileExt);
            if (fileType != null) {
                if (fileType.equals("word")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_doc);
                } else if (fileType.equals("ppt")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_ppt);
                } else if (fileType.equals("excel")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_xls);
                } else if (fileType.equals("pdf")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_pdf);
                } else if (fileType.equals("txt")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_txt);
                } else if (fileType.equals("zip")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_seczip);
                } else if (fileType.equals("apk")) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_apk);
                }
            }
        }
        // Null comes back when the category is null or unmatched, so callers must handle it;
        // isMarked does not affect the result.
        return fileIcon;
    }

}
