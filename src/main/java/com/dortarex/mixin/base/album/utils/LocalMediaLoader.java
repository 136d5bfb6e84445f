/*
 * Holds the state that LocalMediaLoaderCallbacks reads: the query projections, the activity used
 * to build loaders and fetch strings, and scannedDirs, the directories already walked.
 * findOrCreateFolder picks the folder for an image path, and sortFolders orders the finished list
 * by image count.
 */
package com.dortarex.mixin.base.album.utils;

import android.support.v4.app.FragmentActivity;

import com.dortarex.mixin.base.album.bean.LocalMedia;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class LocalMediaLoader {
    /**
     * Index 2, date_added, is the column the callbacks sort on.
     */
    static final String[] IMAGE_PROJECTION = {"_data", "_display_name", "date_added", "_id"};
    static final String[] VIDEO_PROJECTION = {"_data", "_display_name", "date_added", "_id", "duration"};

    FragmentActivity activity;
    HashSet<String> scannedDirs;

    /**
     * Sorts descending by getImageNum, e.g. counts 2, 6, 4 become 6, 4, 2. A pair in which either
     * folder lacks an image list compares as equal.
     */
    final void sortFolders(List<LocalMediaFolder> imageFolders) {
        // Folders with more images come first
        Collections.sort(imageFolders, new Comparator<LocalMediaFolder>() {
            @Override
            public int compare(LocalMediaFolder lhs, LocalMediaFolder rhs) {
                ArrayList<LocalMedia> images = lhs.getImages();
                if (images != null && rhs.getImages() != null) {
                    int lsize = lhs.getImageNum();
                    int rsize = rhs.getImageNum();
                    return lsize == rsize ? 0 : (lsize < rsize ? 1 : -1);
                }
                return 0;
            }
        });
    }

    /**
     * Matches on directory name only, not full path. A new folder is returned without being added
     * to the list, so the caller decides whether to add it.
     */
    final LocalMediaFolder findOrCreateFolder(String path, List<LocalMediaFolder> imageFolders) {
        File imageDir = new File(path).getParentFile();
        for (LocalMediaFolder folder : imageFolders) {
            if (folder.getName().equals(imageDir.getName())) {
                return folder;
            }
        }
        LocalMediaFolder folder = new LocalMediaFolder();
        folder.setName(imageDir.getName());
        folder.setPath(imageDir.getAbsolutePath());
        folder.setFirstImagePath(path);
        return folder;
    }

    public interface LocalMediaLoadListener {
        void onFoldersLoaded(List<LocalMediaFolder> folders);
    }
}
