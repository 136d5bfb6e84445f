/*
 * Keeps one shared facade over SafeDb for a user's safe-box folders and files, and most methods
 * pass straight through to it. getInstance builds it once and keeps the first context, and
 * deleteFolder and createFolder later read the user id from that context. Default folders are
 * created lazily when a folder count shows none; getFolders also does this when a count returns
 * exactly one. deleteFolder removes each file's data and thumbnail from disk first, then deletes
 * the database rows inside one transaction.
 */
package com.dortarex.mixin.app.safebox.service;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.dbhelper.safe.SafeDb;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 保险箱服务层
 */
public class SafeService {
    /**
     * Built on the first getInstance call and then reused, so the context and SafeDb of that first
     * call serve every later caller, whatever context they pass.
     */
    private static SafeService instance;
    private AppContext context;
    private SafeDb db;

    private SafeService(AppContext context) {
        this.context = context;
        db = new SafeDb(context);
    }

    public static SafeService getInstance(AppContext context) {
        if (null == instance) {
            instance = new SafeService(context);
        }
        return instance;
    }

    /**
     * 获取默认文件夹列表，如果不存在将会自动被创建
     *
     * @param userId
     * @param folderType
     * @return
     */
    public List<Folder> getFolders(long userId, int folderType) {
        List<Folder> list = null;
        int count = getFolderCount(userId);
        // Default folders are inserted when the count is zero or below, or when a second count
        // query returns exactly one; after that the folders of folderType are read.
        if (count <= 0 || getFolderCount(userId) == 1) {
            db.insertDefaultFolders(userId);
        }
        list = db.queryFolders(userId, folderType);
        return list;
    }

    public List<Folder> listFilesByFilter(long userId, int folderType, List<SafeFile> filterList, int fileType) {
        // An empty filter list returns null rather than an empty list, so callers must handle
        // null.
        if (filterList.size() < 1) {
            return null;
        }
        SafeFile safeFile = filterList.get(0);
        boolean isSameType = true;
        // If both filter files share file type 2 and the first has folder type 5, this string is
        // ",5".
        String formatType = "," + ((SafeFile) filterList.get(0)).getFolderType();
        int type = safeFile.getFileType();
        for (SafeFile f : filterList) {
            if (f.getFileType() != type) {
                isSameType = false;
                break;
            }
        }
        // When the file types are mixed, an empty string is passed, so the folder-type part of the
        // filter is dropped.
        if (!isSameType) {
            formatType = "";
        }
        return db.queryFoldersByTypes(userId, folderType, formatType, fileType);
    }

    private int getFolderCount(long userId) {
        return db.countFolders(userId);
    }

    public List<SafeFile> getFiles(long userId, int folderId, int fileType) {
        return db.querySafeFiles(userId, folderId, fileType);
    }

    /**
     * 获取某个文件夹下所有类型的文件
     *
     * @param userId
     * @param folderId
     * @return
     */
    public List<SafeFile> getAllFiles(long userId, int folderId) {
        return getFiles(userId, folderId, -1);
    }

    public List<SafeFile> getFolderFiles(long userId) {
        return db.listFilesByUser(userId);
    }

    /**
     * The result is the highest stored file id, not a row count.
     */
    public int getCount() {
        return db.getMaxFileId();
    }

    public void addFile(SafeFile safeFile) {
        // Same lazy creation of default folders as getFolders, but here only when the count is
        // zero or below.
        if (getFolderCount(safeFile.getUserId()) <= 0) {
            db.insertDefaultFolders(safeFile.getUserId());
        }
        db.saveFile(safeFile);
    }

    /**
     * Only removes the record through deleteFile. No file on disk is touched and nothing is
     * inserted elsewhere.
     */
    public void moveFile(long localId, long userId) {
        db.deleteFile(localId, userId);
    }

    /**
     * 更新文件路径
     *
     * @param localFileId
     * @param userId
     * @param encryptPath
     * @param thumbPath
     */
    public void updateFilePaths(long localFileId, long userId, String encryptPath, String thumbPath) {
        db.updateFileInfo(localFileId, userId, encryptPath, thumbPath);
    }

    public SafeFile getFile(long fileId, long userId) {
        return db.getSafeFile(fileId, userId);
    }

    /**
     * 更新加密后的文件名
     *
     * @param filesMap
     */
    public void renameFiles(Map<Long, String> filesMap) {
        db.updateRandomKeys(filesMap);
    }

    /**
     * 文件夹信息
     *
     * @param localId
     * @param userId
     */
    public Folder getFolder(long localId, int userId) {
        return db.getFolder(localId, userId);
    }

    /**
     * 保存文件夹设置
     *
     * @param localId
     * @param folder
     * @return
     */
    public int saveFolder(long localId, Folder folder) {
        return db.updateFolder(localId, folder);
    }

    /**
     * 删除文件夹
     *
     * @param folder
     */
    public void deleteFolder(Folder folder) {
        try {
            // Files are listed and deleted from disk first, then the folder row and its file rows
            // are deleted, all between begin and end of one transaction.
            db.beginTransaction();

            List<SafeFile> files = SafeService.getInstance(context).getAllFiles(context.getUserId(), folder.getFolderId());
            for (SafeFile safeFile : files) {
                // The return value of delete is ignored, so a file that fails to delete does not
                // stop the loop.
                File file = new File(safeFile.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
                file = new File(safeFile.getThumbnailPath());
                if (file.exists()) {
                    file.delete();
                }
            }

            db.deleteFolder(folder);
            // File rows are matched by the folder's id and the context's current user id.
            db.deleteFilesInFolder(folder.getFolderId(), context.getUserId());

            // Reached only when no step threw. Otherwise endTransaction runs without success being
            // marked, while files already removed from disk stay removed.
            db.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void updateFile(SafeFile safeFile, int targetFolderId, String mixinKey) {
        // Delegates to the database move, which takes the target folder id and the key string.
        db.moveFile(safeFile, targetFolderId, mixinKey);
    }

    public long createFolder(int lockType, String folderName) {
        long userId = context.getUserId();
        // Uses a separate SafeDb instance rather than the shared db field.
        SafeDb helper = new SafeDb(context);
        Folder folder = new Folder();
        // The new id is one above the current maximum; with 7 as the highest id, the folder gets
        // 8.
        int folderId = helper.getMaxFolderId() + 1;
        folder.setFolderId(folderId);
        folder.setName(folderName);
        folder.setFolderType(lockType);
        folder.setTotalSize(System.currentTimeMillis());
        // The password type from the context is stored with the folder, and insertFolder's long
        // result is returned unchanged.
        int passwordType = context.getPasswordType();
        return helper.insertFolder(folder, userId, passwordType);
    }
}
