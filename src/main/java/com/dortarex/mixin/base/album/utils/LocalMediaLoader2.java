/*
 * Queries the device's external MediaStore files table through a support-library CursorLoader and
 * turns the rows into pages of LocalMedia items for a listener. Each of the three load methods
 * destroys and re-creates the loader under the same id 2, so starting any load replaces whatever
 * load this instance had running, and cancelLoading removes it. The query filters by media type,
 * an optional bucket id and a non-zero size, newest first by date taken. The callback then
 * resolves each row to a file path and keeps the matching rows. It skips 150 kept rows per earlier
 * page and hands at most 150 to loadComplete.
 */
package com.dortarex.mixin.base.album.utils;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.dortarex.mixin.base.album.bean.LocalMedia;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaLoader2 {

    private FragmentActivity activity;
    private LoaderManager loaderManager;

    /**
     * Generic files table on external storage, holding images and videos together, so the
     * MEDIA_TYPE selection argument decides which rows come back.
     */
    private final static Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * Of these columns, the callbacks read back the id, the MIME type and, for videos, the
     * duration.
     */
    private final static String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION
    };

    /**
     * Arguments for the two placeholders of the unbucketed all-media query, filled once by the
     * static block below and shared by every instance.
     */
    private final static String[] imageVideoTypeArgs = new String[2];

    private static String[] argsForType(int mediaType) {
        return new String[]{String.valueOf(mediaType)};
    }

    /**
     * Order must match the placeholders of the bucketed all-media selection: image type, video
     * type, then bucket_id.
     */
    private static String[] argsForImagesAndVideosWithBucket(String bucketId) {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                bucketId};
    }

    private static String[] argsForTypeAndBucket(int mediaType, String bucketId) {
        return new String[]{String.valueOf(mediaType), bucketId};
    }

    static {
        imageVideoTypeArgs[0] = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        imageVideoTypeArgs[1] = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
    }


    /**
     * The support LoaderManager is taken from the activity once, so loaders run and deliver within
     * that activity's lifecycle.
     */
    public LocalMediaLoader2(FragmentActivity activity) {
        this.activity = activity;
        loaderManager = activity.getSupportLoaderManager();
    }

    /**
     * Loads one page of images, optionally limited to one bucket, where null means all buckets.
     * imagePages is zero-based: 0 gives the first 150 matching images and 1 gives the next 150.
     * The result arrives later through loadComplete, not from this call.
     */
    public void loadImages(final LocalMediaLoadListener loadListener,
                              final String bucketId, final int imagePages) {
        // Destroying first makes initLoader build a fresh loader with this call's bucket and page;
        // initLoader alone would reuse an existing loader with id 2 and keep its old callbacks.
        loaderManager.destroyLoader(2);
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // A null bucketId drops the bucket_id condition; SIZE>0 excludes zero-byte entries
                // in both branches.
                if (bucketId == null)
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri, projection,
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " AND "
                                    + MediaStore.MediaColumns.SIZE + ">0",
                            argsForType(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");

                else
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri, projection,
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " AND "
                                    + " bucket_id=?"
                                    + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                            argsForTypeAndBucket(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                                    bucketId),
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                processCursor(loader, data);
            }

            public void processCursor(Loader<Cursor> loader, Cursor data) {
                ArrayList<LocalMedia> allImages = new ArrayList<>();

                // A null cursor ends the callback without calling loadComplete, so the listener
                // receives nothing in that case.
                if (data == null) {
                    return;
                }
                int mimeTypeIndex = data.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int idIndex = data.getColumnIndex(MediaStore.Files.FileColumns._ID);
                // Items kept for earlier pages are counted and skipped. For example, page 2 starts
                // after the first 300 kept items. If no kept item remains past them, an empty list
                // is delivered.
                int skip = imagePages * 150;
                int count = 0;
                while (data.moveToNext()) {
                    // The row id is appended to the images content URI so the path helper can
                    // resolve a file path; rows without a resolvable path are dropped before
                    // paging counts them.
                    Uri imageUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data.getLong(idIndex));
                    String path = StringUtils.getPathFromUri(activity, imageUri);
                    String mimeType = data.getString(mimeTypeIndex);
                    // Only rows that pass both the MIME check and the path check count toward skip
                    // and count, so a page is 150 usable items rather than 150 cursor rows.
                    if (isImageMime(mimeType) && !TextUtils.isEmpty(path)) {
                        if (skip > 0) {
                            skip--;
                            continue;
                        }
                        LocalMedia l = new LocalMedia();
                        l.setPath(path);
                        l.setDuration(0);
                        allImages.add(l);
                        count++;
                        // Reading stops once the page is full; fewer than 150 are delivered when
                        // the cursor runs out first.
                        if (count == 150) break;
                    }
                }
                loadListener.loadComplete(allImages);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Same flow as loadImages but for video rows, with pages of 150 counted the same zero-based
     * way.
     */
    public void loadVideos(final LocalMediaLoadListener loadListener,
                              final String bucketId, final int videoPages) {
        // Shares loader id 2 with the other loads, so a pending image or all-media load is
        // replaced.
        loaderManager.destroyLoader(2);
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                if (bucketId == null)
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri, projection,
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " AND "
                                    + MediaStore.MediaColumns.SIZE + ">0",
                            argsForType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                else
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri, projection,
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " AND "
                                    + " bucket_id=?" + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                            argsForTypeAndBucket(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                                    bucketId),
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                processCursor(loader, data);
            }

            public void processCursor(Loader<Cursor> loader, Cursor data) {
                ArrayList<LocalMedia> localMediaList = new ArrayList<>();

                if (data == null) {
                    return;
                }
                int mimeTypeIndex = data.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int idIndex = data.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int durationIndex = data.getColumnIndex(MediaStore.Video.Media.DURATION);
                // For example, videoPages 2 skips the first 300 kept videos, then collects up to
                // 150.
                int skip = videoPages * 150;
                int count = 0;
                while (data.moveToNext()) {
                    Uri imageUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, data.getLong(idIndex));
                    String path = StringUtils.getPathFromUri(activity, imageUri);
                    String mimeType = data.getString(mimeTypeIndex);
                    if (isVideoMime(mimeType) && !TextUtils.isEmpty(path)) {
                        if (skip > 0) {
                            skip--;
                            continue;
                        }
                        // Duration is read only for rows that are kept and is stored as the
                        // DURATION column gives it.
                        long duration = data.getLong(durationIndex);
                        LocalMedia l = new LocalMedia();
                        l.setPath(path);
                        l.setDuration(duration);
                        l.setVideo(true);
                        localMediaList.add(l);
                        count++;
                        if (count == 150) break;
                    }
                }
                loadListener.loadComplete(localMediaList);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Loads a mixed page of images and videos, optionally for one bucket. Each row is classified
     * by its MIME type in the callback rather than by the media type the query matched.
     */
    public void loadAllMedia(final LocalMediaLoadListener loadListener,
            final String bucketId, final int mediaPages) {
        loaderManager.destroyLoader(2);
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The parentheses keep the OR of the two media types from binding to the AND
                // conditions that follow.
                if (bucketId == null)
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri, projection, "("
                            + FileColumns.MEDIA_TYPE + "=?"
                            + " OR " + FileColumns.MEDIA_TYPE + "=?) AND "
                            + MediaStore.MediaColumns.SIZE + ">0", imageVideoTypeArgs,
                            Images.Media.DATE_TAKEN + " DESC");
                else
                    return new CursorLoader(LocalMediaLoader2.this.activity, filesUri,
                            projection, "(" + FileColumns.MEDIA_TYPE + "=?"
                            + " OR " + FileColumns.MEDIA_TYPE + "=?) AND " + " bucket_id=?"
                            + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                            argsForImagesAndVideosWithBucket(bucketId), Images.Media.DATE_TAKEN + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                processCursor(loader, data);
            }

            public void processCursor(Loader<Cursor> loader, Cursor data) {
                ArrayList<LocalMedia> localMediaList = new ArrayList<>();

                if (data == null) {
                    return;
                }
                int mimeTypeIndex = data.getColumnIndex(FileColumns.MIME_TYPE);
                int durationIndex = data.getColumnIndex(MediaStore.Video.Media.DURATION);
                // Same paging as images: 150 kept items per page. For example, page 1 starts after
                // the first 150 kept items.
                int currentCount = mediaPages * 150;
                int count = 0;
                while (data.moveToNext()) {
                    String mimeType = data.getString(mimeTypeIndex);
                    LocalMedia l = new LocalMedia();

                    Uri uri;
                    long duration = 0;
                    // Chooses the content URI the id is appended to. Image and video MIME types
                    // get their own URIs. Any other MIME type falls back to the generic files URI
                    // and is still listed, with no video flag and zero duration.
                    if (isImageMime(mimeType)) {
                        uri = Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (isVideoMime(mimeType)){
                        uri = Video.Media.EXTERNAL_CONTENT_URI;
                        l.setVideo(true);
                        duration = data.getLong(durationIndex);
                    } else {
                        uri = MediaStore.Files.getContentUri("external");
                    }
                    // The index is looked up on every row, though it is the same for every row of
                    // this cursor.
                    int idIndex = data.getColumnIndex(FileColumns._ID);
                    Uri mediaUri = ContentUris.withAppendedId(uri, data.getLong(idIndex));

                    String path = StringUtils.getPathFromUri(activity, mediaUri);
                    // Unlike the image and video loads, paging here is not gated by the MIME
                    // check; only an empty path excludes a row, so every resolvable row counts
                    // toward the skip and the 150 limit.
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    if (currentCount > 0) {
                        currentCount--;
                        continue;
                    }

                    l.setPath(path);
                    l.setDuration(duration);

                    localMediaList.add(l);
                    count++;
                    if (count == 150) break;
                }
                loadListener.loadComplete(localMediaList);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * 判断资源类型
     */
    private boolean isVideoMime(String mimeType) {
        // A null MIME type counts as neither video nor image. Matching is exact and case-sensitive
        // against the string forms of two MimeType constants.
        if (mimeType == null) return false;
        return mimeType.equals(MimeType.MPEG.toString())
                || mimeType.equals(MimeType.MP4.toString());
    }

    /**
     * Exact, case-sensitive match against two image MimeType constants; any other image type is
     * treated as non-image.
     */
    private boolean isImageMime(String mimeType) {
        if (mimeType == null) return false;
        return mimeType.equals(MimeType.JPEG.toString())
                || mimeType.equals(MimeType.PNG.toString());
    }

    /**
     * Destroys the shared loader id 2, so no further results are delivered for whichever load this
     * instance started; with no loader present this does nothing further.
     */
    public void cancelLoading() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(2);
        }
    }

    /**
     * LoaderManager delivers onLoadFinished on the main thread, so loadComplete runs there too; an
     * empty list means the requested page held no items.
     */
    public interface LocalMediaLoadListener {
        void loadComplete(List<LocalMedia> result);
    }
}
