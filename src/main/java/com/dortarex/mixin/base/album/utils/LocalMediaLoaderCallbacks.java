/*
 * Loader callbacks that turn MediaStore cursors into album folders and pass them to the listener.
 * Loader id 1 queries JPEG and PNG images; for each new directory it lists the directory itself
 * and fills per-folder lists plus an "all images" folder. Id 2 queries videos and gathers MP4
 * files into one "all videos" folder. Image directories are recorded in the shared scannedDirs,
 * which is never cleared here, so a directory is walked at most once per LocalMediaLoader.
 */
package com.dortarex.mixin.base.album.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.album.bean.LocalMedia;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class LocalMediaLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    LocalMediaLoader.LocalMediaLoadListener listener;

    LocalMediaLoader localMediaLoader;

    LocalMediaLoaderCallbacks(LocalMediaLoader localMediaLoader, LocalMediaLoader.LocalMediaLoadListener listener) {
        this.localMediaLoader = localMediaLoader;
        this.listener = listener;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        this.handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 1 queries images limited to image/jpeg and image/png, and id 2 queries all videos,
        // both newest first by date_added. Any other id gets a null loader.
        return id == 1 ? new CursorLoader(this.localMediaLoader.activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, LocalMediaLoader.IMAGE_PROJECTION, "mime_type=? or mime_type=?", new String[]{"image/jpeg", "image/png"}, LocalMediaLoader.IMAGE_PROJECTION[2] + " desc") : (id == 2 ? new CursorLoader(this.localMediaLoader.activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, LocalMediaLoader.VIDEO_PROJECTION, null, null, LocalMediaLoader.VIDEO_PROJECTION[2] + " desc") : null);
    }

    /**
     * Dispatches on loader id and ignores any other id. A null cursor still yields an image list
     * holding only an empty "all" folder, but no video callback.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 1) {
            ArrayList<LocalMediaFolder> imageFolders = new ArrayList<>();
            LocalMediaFolder allImageFolder = new LocalMediaFolder();
            ArrayList<LocalMedia> allImages = new ArrayList<>();

            while (data != null && data.moveToNext()) {
                String folder = data.getString(data.getColumnIndex("_data"));
                File imageFile = new File(folder);
                // Rows whose file no longer exists on disk are skipped.
                if (!imageFile.exists()) {
                    continue;
                }
                File imageDir = imageFile.getParentFile();
                if (imageDir != null && imageDir.exists()) {
                    String path = imageDir.getAbsolutePath();
                    // A directory is handled on the first row that points into it, and later rows
                    // from it are skipped because the whole directory is listed at once below.
                    // Paths containing any of these substrings are excluded.
                    if (!this.localMediaLoader.scannedDirs.contains(path)
                            && !path.contains("MSource")
                            && !path.contains("UpdateTemp")
                            && !path.contains("CloudFile")
                            && !path.contains("Safe")) {
                        // Recorded before the listing check, so a directory that cannot be listed
                        // is not retried on later rows.
                        this.localMediaLoader.scannedDirs.add(path);
                        // Rows whose path starts with this fixed storage prefix are skipped.
                        if (imageDir.list() == null || folder.startsWith("/storage/3037-3334/")) {
                            continue;
                        }
                        LocalMediaFolder imageFolder = this.localMediaLoader.findOrCreateFolder(folder, imageFolders);
                        // Lists the directory on disk rather than using cursor rows, so the folder
                        // takes every file with these extensions. Names starting with a dot are
                        // excluded.
                        File[] imageFiles = imageDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return (filename.endsWith(".jpg") || filename.endsWith(".png")
                                        || filename.endsWith(".jpeg") || filename.endsWith(".JPG"))
                                        && !filename.startsWith(".");
                            }
                        });
                        ArrayList<LocalMedia> images = new ArrayList<>();

                        // Walks the listing backwards; since listFiles guarantees no order, the
                        // result's order depends on the file system. Each image goes into both its
                        // folder and the all-images list.
                        for (int i = imageFiles.length - 1; i >= 0; --i) {
                            File file = imageFiles[i];
                            LocalMedia localMedia = new LocalMedia(file.getAbsolutePath());
                            localMedia.setLastUpdateAt(file.lastModified());
                            allImages.add(localMedia);
                            images.add(localMedia);
                        }

                        // Only folders with at least one matching file are kept.
                        if (images.size() > 0) {
                            imageFolder.setImages(images);
                            imageFolder.setImageNum(images.size());
                            imageFolders.add(imageFolder);
                        }
                    }
                }
            }

            allImageFolder.setImages(allImages);
            allImageFolder.setImageNum(allImageFolder.getImages().size());
            allImageFolder.setFirstImagePath(allImages.size() == 0 ? "" : allImages.get(0).getPath());
            allImageFolder.setName(this.localMediaLoader.activity.getString(R.string.album_all_image));
            // The all folder is appended last and then placed by sortFolders. Its count is the sum
            // of all the folders, e.g. folders of 5 and 3 give 8, so it moves to the front unless
            // a folder ties with it.
            imageFolders.add(allImageFolder);
            this.localMediaLoader.sortFolders(imageFolders);
            this.listener.onFoldersLoaded(imageFolders);
        } else if (loader.getId() == 2) {
            ArrayList<LocalMediaFolder> videoFolders = new ArrayList<>();
            LocalMediaFolder allVideoFolder = new LocalMediaFolder();
            ArrayList<LocalMedia> videos = new ArrayList<>();

            while (data != null && data.moveToNext()) {
                String videoPath = data.getString(data.getColumnIndex("_data"));
                // Only .mp4 paths are kept, and videos are not split into per-directory folders.
                if (!videoPath.endsWith(".mp4")) {
                    continue;
                }
                File videoFile = new File(videoPath);
                if (!videoFile.exists()) {
                    continue;
                }
                File videoDir = videoFile.getParentFile();
                if (videoDir != null && videoDir.exists()) {
                    String dirPath = videoDir.getAbsolutePath();
                    if (!dirPath.contains("Descrypt") && !dirPath.contains("MSource")
                            && !dirPath.contains("UpdateTemp") && !dirPath.contains("CloudFile")
                            && !dirPath.contains("Safe") && !dirPath.contains("SrcFile")
                            && videoDir.list() != null) {
                        String durationText = data.getString(data.getColumnIndex("duration"));
                        String dateAddedText = data.getString(data.getColumnIndex("date_added"));
                        // Both values arrive as text. A null value is read as 0, and a non-numeric
                        // value makes parseLong throw NumberFormatException.
                        long duration = durationText == null ? 0 : Long.parseLong(durationText);
                        long dateAdded = dateAddedText == null ? 0 : Long.parseLong(dateAddedText);
                        LocalMedia media = new LocalMedia(videoPath, dateAdded, duration);
                        media.setVideo(true);
                        videos.add(media);
                    }
                }
            }

            // The listener is called only when at least one video passed the filters; with none,
            // no callback is made. The first video, the newest by date_added, becomes the cover.
            if (videos.size() > 0) {
                allVideoFolder.setImageNum(videos.size());
                allVideoFolder.setName(this.localMediaLoader.activity.getString(R.string.album_all_video));
                allVideoFolder.setFirstImagePath(videos.get(0).getPath());
                allVideoFolder.setImages(videos);
                allVideoFolder.setVideo(true);
                videoFolders.add(allVideoFolder);
                this.listener.onFoldersLoaded(videoFolders);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
