/*
 * Process-wide registry of uploads, kept in a synchronized list and created once together with its
 * UI handler and thread pool. Cancelling looks an upload up by URL, tells its listener it was
 * removed, detaches that listener and drops the upload from the list.
 */
package com.dortarex.mixin.lib.okserver.upload;

import com.dortarex.mixin.lib.okserver.listener.UploadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class UploadManager {
    private static UploadManager instance;
    private List<UploadInfo> uploadInfos;
    private UploadUIHandler uiHandler;

    private UploadThreadPool threadPool;

    /**
     * Double-checked lazy creation: the lock is taken only while no instance exists yet.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    private UploadManager() {
        uploadInfos = Collections.synchronizedList(new ArrayList<UploadInfo>());
        uiHandler = new UploadUIHandler();
        threadPool = new UploadThreadPool();
    }

    /**
     * Only the first info whose URL matches is removed. onRemove runs before the listener is
     * cleared, and a null url throws on the equals call.
     */
    public void cancelUpload(String url) {
        ListIterator<UploadInfo> iterator = uploadInfos.listIterator();
        while (iterator.hasNext()) {
            UploadInfo info = iterator.next();
            if (url.equals(info.getUrl())) {
                UploadListener listener = info.getListener();
                if (listener != null)
                    listener.onRemove(info);
                info.clearListener();
                iterator.remove();
                break;
            }
        }
    }

    /**
     * URLs are copied first because cancelUpload removes entries from uploadInfos, which would
     * break this for-each iterator. A URL listed twice is cancelled twice, which removes both
     * entries.
     */
    public void cancelAll() {
        List<String> list = new ArrayList<>();
        for (UploadInfo info : uploadInfos) {
            list.add(info.getUrl());
        }
        for (String url : list) {
            cancelUpload(url);
        }
    }

}
