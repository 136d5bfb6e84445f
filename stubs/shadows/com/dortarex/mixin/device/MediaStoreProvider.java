package com.dortarex.mixin.device;

// Stands in for the phone's media store (the "media" content provider and its scanner): each query
// first scans the emulated external storage, as the media scanner does (hidden files and folders
// holding .nomedia are skipped), into an SQLite table of the store's columns (pictures and videos
// get their media type, videos their duration, the other files none), and then answers the query
// from it. Ids stay the same while a file stays.
// The start registers it (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query rescans here, so a file written to storage shows up on the next query with
        // no scan request, unlike the real store, which lists a file only once it has been
        // scanned.
        scan();
        List<String> args = new ArrayList<>();
        String where = restriction(uri, args);
        if (!TextUtils.isEmpty(selection)) {
            // in parentheses, as the real store wraps it (callers close them to add a GROUP BY)
            where += " AND (" + selection + ")";
            if (selectionArgs != null) java.util.Collections.addAll(args, selectionArgs);
        }
        String columns = projection == null ? "*" : TextUtils.join(", ", projection);
        return db.rawQuery("SELECT " + columns + " FROM files WHERE " + where
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder), args.toArray(new String[0]));
    }

    /** The rows a URI names: external/file, external/images/media or external/video/media, with an id or not. */
    private static String restriction(Uri uri, List<String> args) {
        List<String> path = uri.getPathSegments();
        String where = "1";
        // URIs other than images and video, such as audio, get no media_type restriction here and
        // return every row, where the real store limits each collection to its own kind.
        if (path.size() > 1 && path.get(1).equals("images")) {
            where = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (path.size() > 1 && path.get(1).equals("video")) {
            where = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where += " AND _id = ?";
            args.add(last);
        }
        return where;
    }

    /** Brings the table in line with the picture and video files on the emulated storage. */
    private synchronized void scan() {
        List<File> found = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), found);
        List<String> paths = new ArrayList<>();
        for (File file : found) {
            paths.add(file.getAbsolutePath());
            ContentValues row = describe(file);
            if (db.update("files", row, "_data = ?", new String[]{file.getAbsolutePath()}) == 0) {
                // date_added is the file's modification time here, where the real scanner stamps
                // the time the file entered the store.
                row.put("date_added", file.lastModified() / 1000);
                db.insert("files", null, row);
            }
        }
        try (Cursor rows = db.rawQuery("SELECT _data FROM files", null)) {
            while (rows.moveToNext()) {
                if (!paths.contains(rows.getString(0))) db.delete("files", "_data = ?", new String[]{rows.getString(0)});
            }
        }
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) return;
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                collect(file, found);
            } else {
                found.add(file);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "mpg":
            case "mpeg":
                return "video/mpeg";
            default:
                return java.net.URLConnection.guessContentTypeFromName(name);
        }
    }

    private static ContentValues describe(File file) {
        ContentValues row = new ContentValues();
        String mime = mimeType(file);
        boolean image = mime != null && mime.startsWith("image/");
        boolean video = mime != null && mime.startsWith("video/");
        File folder = file.getParentFile();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        row.put("mime_type", mime);
        row.put("media_type", image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        // Always the modification time here, where the real scanner prefers the date in a
        // picture's EXIF data.
        row.put("datetaken", file.lastModified());
        row.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        row.put("bucket_display_name", folder.getName());
        // orientation is never set, so it stays 0, where the real scanner takes it from a
        // picture's EXIF data.
        if (image) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
        }
        if (video) {
            try {
                row.put("duration", Math.max(Speaker.duration(file), 0));
            } catch (java.io.IOException unreadable) {
                // listed without a duration, as the scanner lists a file it can't parse
            }
        }
        return row;
    }

    /** A file the app saves itself (the camera's picture) is listed from now on. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        ContentValues row = describe(new File(path));
        row.putAll(values);
        long id = db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports no rows, where the real store updates the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing, where the real store deletes the matching rows and their files.
        return 0;
    }
}
