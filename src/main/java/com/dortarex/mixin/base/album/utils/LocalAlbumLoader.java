/*
 * Queries the MediaStore files table for media folders and passes them to a
 * LocalAlbumLoadListener: one entry per bucket plus a synthetic "all" entry at the front. All
 * three load methods destroy and re-create the same loader id, so the last one called owns the
 * loader and only its callbacks deliver results. Each selection string closes its own parenthesis
 * to splice a GROUP BY bucket_id into the query. The COUNT(*) projection then yields each bucket's
 * item count. release destroys that shared loader.
 */
package com.dortarex.mixin.base.album.utils;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;

import java.util.ArrayList;
import java.util.List;

public class LocalAlbumLoader {

    /**
     * The external files table holds images and videos in one table, so a single query can cover
     * both.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * Shared by every load method, so starting a new load replaces the previous one instead of
     * running beside it.
     */
    private static final int ID_MEDIA_IMAGE = 1;
    /**
     * Bound in order to the two media_type placeholders of the combined image-and-video selection.
     */
    private static final String[] SELECTION_ARGS_IMAGE_VIDEO = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
    };

    private FragmentActivity activity;
    private LoaderManager loaderManager;

    public LocalAlbumLoader(FragmentActivity activity) {
        this.activity = activity;
        loaderManager = activity.getSupportLoaderManager();
    }

    public void loadAllFolders(final LocalAlbumLoadListener listener) {
        // initLoader calls onCreateLoader only when no loader exists for the id. Destroying first
        // therefore guarantees that these callbacks and this selection are used, not a loader
        // cached by an earlier call.
        loaderManager.destroyLoader(ID_MEDIA_IMAGE);
        loaderManager.initLoader(ID_MEDIA_IMAGE, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The selection closes its own parenthesis so that a GROUP BY can be appended
                return new CursorLoader(activity,
                    FILES_URI,
                    PROJECTION_FOLDER_COUNT_SQL,
                    "(media_type=? OR media_type=?) AND _size>0) GROUP BY (bucket_id",
                    SELECTION_ARGS_IMAGE_VIDEO,
                    "datetaken DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                handleLoadResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }

            public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
                // Each grouped row stands for one bucket, so its count column is the number of
                // matching items in that bucket.
                List<LocalMediaFolder> imageFolders = new ArrayList<>();
                int mediaCount = 0;
                String firstImage = "";
                if (data != null) {
                    while (data.moveToNext()) {
                        int count = data.getInt(data.getColumnIndex("count"));
                        // Running total for the "all" entry; e.g. buckets with counts 12 and 3
                        // give 15.
                        mediaCount += count;

                        LocalMediaFolder folder = new LocalMediaFolder();
                        folder.setBucketId(data.getString(data.getColumnIndex("bucket_id")));
                        folder.setFirstImagePath(data.getString(data.getColumnIndex("_data")));
                        folder.setImageNum(count);
                        folder.setName(data.getString(data.getColumnIndex("bucket_display_name")));
                        imageFolders.add(folder);
                    }

                    // The loop leaves the cursor past the last row, so it is moved back to read
                    // the first row's path. With datetaken DESC ordering, that path becomes the
                    // cover of the "all" entry.
                    if (data.moveToFirst()) {
                        firstImage = data.getString(data.getColumnIndex("_data"));
                    }
                }

                LocalMediaFolder allImageFolder = new LocalMediaFolder();
                // Bucket id -1 marks the synthetic entry that spans every bucket.
                allImageFolder.setBucketId(String.valueOf(-1));
                allImageFolder.setImageNum(mediaCount);
                allImageFolder.setFirstImagePath(firstImage);
                allImageFolder.setName(activity.getString(R.string.album_all_image));
                // Inserted at index 0 so the "all" entry always leads. With a null cursor it is
                // the only entry, with a count of 0 and an empty cover path.
                imageFolders.add(0, allImageFolder);

                listener.loadComplete(imageFolders);
            }
        });
    }

    public void loadImageFolders(final LocalAlbumLoadListener listener) {
        // Same reason as in loadAllFolders: without destroying first, a loader created by another
        // load method would be reused with its old selection.
        loaderManager.destroyLoader(ID_MEDIA_IMAGE);
        loaderManager.initLoader(ID_MEDIA_IMAGE, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Uses the same parenthesis-closing selection as loadAllFolders, with its single
                // placeholder bound to the image media type.
                return new CursorLoader(activity,
                        FILES_URI,
                        PROJECTION_FOLDER_COUNT_SQL,
                        "media_type=? AND _size>0) GROUP BY (bucket_id",
                        mediaTypeArgs(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        "datetaken DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                handleLoadResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }

            // Builds the list the same way as loadAllFolders: one entry per bucket, summed counts,
            // and the bucket -1 entry at index 0.
            public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
                List<LocalMediaFolder> imageFolders = new ArrayList<>();
                int mediaCount = 0;
                String firstImage = "";
                if (data != null) {
                    while (data.moveToNext()) {
                        int count = data.getInt(data.getColumnIndex("count"));
                        mediaCount += count;

                        LocalMediaFolder folder = new LocalMediaFolder();
                        folder.setBucketId(data.getString(data.getColumnIndex("bucket_id")));
                        folder.setFirstImagePath(data.getString(data.getColumnIndex("_data")));
                        folder.setImageNum(count);
                        folder.setName(data.getString(data.getColumnIndex("bucket_display_name")));
                        imageFolders.add(folder);

                    }

                    if (data.moveToFirst()) {
                        firstImage = data.getString(data.getColumnIndex("_data"));
                    }
                }

                LocalMediaFolder allImageFolder = new LocalMediaFolder();
                allImageFolder.setBucketId(String.valueOf(-1));
                allImageFolder.setImageNum(mediaCount);
                allImageFolder.setFirstImagePath(firstImage);
                imageFolders.add(0, allImageFolder);

                listener.loadComplete(imageFolders);
            }
        });
    }

    public void loadVideoFolders(final LocalAlbumLoadListener listener) {
        loaderManager.destroyLoader(ID_MEDIA_IMAGE);
        loaderManager.initLoader(ID_MEDIA_IMAGE, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Same grouped selection, with the placeholder bound to the video media type.
                return new CursorLoader(activity,
                        FILES_URI,
                        PROJECTION_FOLDER_COUNT_SQL,
                        "media_type=? AND _size>0) GROUP BY (bucket_id",
                        mediaTypeArgs(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                        "datetaken DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                handleLoadResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }

            // Identical folding of rows to the image variant. The summed count here is a number of
            // videos.
            public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
                List<LocalMediaFolder> imageFolders = new ArrayList<>();
                int mediaCount = 0;
                String firstImage = "";
                if (data != null) {
                    while (data.moveToNext()) {
                        int count = data.getInt(data.getColumnIndex("count"));
                        mediaCount += count;

                        LocalMediaFolder folder = new LocalMediaFolder();
                        folder.setBucketId(data.getString(data.getColumnIndex("bucket_id")));
                        folder.setFirstImagePath(data.getString(data.getColumnIndex("_data")));
                        folder.setImageNum(count);
                        folder.setName(data.getString(data.getColumnIndex("bucket_display_name")));
                        imageFolders.add(folder);

                    }

                    if (data.moveToFirst()) {
                        firstImage = data.getString(data.getColumnIndex("_data"));
                    }
                }

                LocalMediaFolder allImageFolder = new LocalMediaFolder();
                allImageFolder.setBucketId(String.valueOf(-1));
                allImageFolder.setImageNum(mediaCount);
                allImageFolder.setFirstImagePath(firstImage);
                imageFolders.add(0, allImageFolder);

                listener.loadComplete(imageFolders);
            }
        });
    }

    /**
     * Destroys the shared loader, so no pending load delivers results after this call.
     */
    public void release() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(ID_MEDIA_IMAGE);
        }
    }

    /**
     * Wraps one media type constant as the single selection argument, e.g. MEDIA_TYPE_IMAGE
     * becomes a one-element array holding its decimal text.
     */
    private static String[] mediaTypeArgs(int mediaType) {
        return new String[]{ String.valueOf(mediaType) };
    }

    private static final String[] PROJECTION_FOLDER_COUNT = {
            "_id",
            "bucket_id",
            "bucket_display_name",
            "_data",
            "count" };
    /**
     * The alias exposes the aggregate under the column name "count", which the result handlers
     * look up by name.
     */
    private static final String[] PROJECTION_FOLDER_COUNT_SQL = {
            "_id",
            "bucket_id",
            "bucket_display_name",
            "_data",
            "COUNT(*) AS count" };

    /**
     * Receives the finished folder list, whose first element is the bucket -1 entry.
     */
    public interface LocalAlbumLoadListener {
        void loadComplete(List<LocalMediaFolder> folders);
    }


}
