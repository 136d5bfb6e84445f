/*
 * Holds one process-wide gateway to the cloud files database, used by the cloud screens for
 * listing, counting, moving, deleting and searching cached file records. Every method forwards to
 * a single CloudFilesDb call; moveFiles first turns the array keys into id strings.
 */
package com.dortarex.mixin.app.cloud;

import android.support.v4.util.LongSparseArray;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.dbhelper.cloud.CloudFilesDb;

import java.util.ArrayList;
import java.util.List;

public class CloudService {

    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static CloudService instance;

    private CloudFilesDb filesDb;

    private CloudService(AppContext context) {
        filesDb = new CloudFilesDb(context);
    }

    public static CloudService getInstance(AppContext context) {
        if (instance == null) {
            instance = new CloudService(context);
        }
        return instance;
    }

    public void saveFiles(List<CloudBaseInfo> list, long pid, long phoneNumber, boolean clear) {
        filesDb.saveFiles(list, pid, phoneNumber, clear);
    }


    public void deleteFile(String localPath, long fileId) {
        filesDb.clearFolderFiles(localPath, fileId);
    }

    public void moveFiles(LongSparseArray<CloudBaseInfo> files, long pid) {
        // Only the keys are used, as decimal strings; the values are ignored. Keys 12 and 40 give
        // ["12", "40"], and an empty array still passes an empty list.
        List<String> ids = new ArrayList<>();
        int length = files.size();
        for (int i = 0; i < length; i++) {
            long key = files.keyAt(i);
            String fileId = Long.toString(key);
            ids.add(fileId);
        }
        filesDb.setPidForFiles(ids, pid);
    }

    public int countFiles(long pid, String phoneNumber) {
        // The user id comes from the AppContext singleton, not from the context given to
        // getInstance.
        return filesDb.countFiles(AppContext.getInstance().getUserId(), pid, phoneNumber);
    }

    public List<CloudBaseInfo> getFileList(long pid, String phoneNumber) {
        return filesDb.getFilesByPid(phoneNumber, pid);
    }

    public CloudBaseInfo findFile(int pid, long fileId) {
        return filesDb.getFile(pid, fileId);
    }

    public List<CloudBaseInfo> queryFilesByIds(String phoneNumner,List<String> ids) {
        // Forwards the ids with a fixed "0" as the second argument.
        return filesDb.getFilesExcluding(phoneNumner,"0",ids);
    }

    public List<CloudBaseInfo> searchFiles(String keyword, String pid, boolean fuzzyMatch) {
        return filesDb.searchFiles(keyword, pid, fuzzyMatch);
    }
}
