/*
 * Runs FileCategoryBrowser's category query through a support-library CursorLoader tied to the
 * activity, so the query runs in the background and the results reach the listener as a path list.
 * The loader id is the category number. Unknown categories skip the loader and answer at once with
 * an empty list.
 */
package com.dortarex.mixin.utils.loadFileUtil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;

/**
 * 在后台按类别和关键字搜索本地文件。loader 的 id 就是类别号, 重新搜索前调用方先 destroyLoader(类别号)。
 */
public class LocalFileLoader {

    public interface LocalFileLoadListener {
        void onFilesLoaded(ArrayList<String> list);
    }

    private final FragmentActivity activity;
    private final int fileType;

    public LocalFileLoader(FragmentActivity activity, int fileType) {
        this.activity = activity;
        this.fileType = fileType;
    }

    /**
     * 结果在主线程回调; 未知类别直接回调空列表
     */
    public void loadFiles(final LocalFileLoadListener listener, final String keyword) {
        if (!FileCategoryBrowser.isKnownCategory(fileType)) {
            listener.onFilesLoaded(new ArrayList<String>());
            return;
        }
        // If a loader with this id already exists, initLoader reuses it, and onCreateLoader is not
        // called. The old keyword then stays in effect, which is why the caller destroys the
        // loader before searching again.
        activity.getSupportLoaderManager().initLoader(fileType, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(activity, FileCategoryBrowser.FILES_URI, FileCategoryBrowser.PROJECTION,
                        FileCategoryBrowser.buildSelection(fileType, keyword),
                        FileCategoryBrowser.buildSelectionArgs(fileType, keyword), null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // The cursor belongs to the loader, so it is not closed here. A CursorLoader
                // watches for content changes and can deliver again, so the listener may be called
                // more than once.
                listener.onFilesLoaded(FileCategoryBrowser.readPaths(data));
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }
}
