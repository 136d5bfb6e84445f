/*
 * Stores and maintains file records for circles in the "FriendFiles" table of the writable
 * SQLCipher database that DBHelper supplies, one row per account id, circle id (column groupID)
 * and file id. insertFile writes a full row whose download state, progress and media sizes start
 * at their initial values. The update methods later rewrite either the server metadata or only the
 * download and media columns of that row. deleteFilesNotIn prunes rows missing from a
 * comma-separated id list, and queryFiles returns rows with the newest createTime first, each
 * built by readFile. The three transaction methods pass straight to the database so callers can
 * batch several calls.
 */
package com.dortarex.mixin.dbhelper.friend;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.utils.ImageTypeIcon;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FriendCircleFileDb {
    private DBHelper dbHelper;
    /**
     * Fetched once in the constructor and never refreshed in this class, so every method writes
     * through this same database object.
     */
    private SQLiteDatabase database;
    private final String tableName = "FriendFiles";

    public FriendCircleFileDb(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        this.database = dbHelper.getWritableDb();
    }

    /**
     * 插入单条文件
     */
    public void insertFile(FriendCircleFile file, long accountId, long circleId) {
        // Builds a full row with a value for each column this class reads back except accountMark.
        ContentValues values = new ContentValues();
        values.put("User_Id", accountId);
        values.put("groupID", circleId);
        values.put("fileID", file.getFileId());
        values.put("filePath", file.getTitle());
        values.put("fileName", file.getLocalPath());
        values.put("createUserID", file.getCreateTime());
        values.put("deleteTime", file.getUpdateTime());
        values.put("createTime", file.getExpireTime());
        values.put("downloadNumber", file.getSizeText());
        values.put("createUserName", file.getUrl());
        values.put("createUserNicheng", file.getThumbUrl());
        values.put("createUserAvatar", file.getPreviewUrl());
        values.put("groupMark", file.getMd5());
        values.put("fileSize", file.getTotalSize());
        values.put("effectDay", file.getExtension());
        values.put("key", file.getMimeType());
        values.put("downloadPath", file.getFileName());
        // New rows start as not downloaded with zero progress, width, height and duration, and
        // later calls to the download and media update methods fill these in.
        values.put("downLoadState", EnumType.FileControlStatus.NOT.code);
        values.put("percent",0);
        values.put("width",0);
        values.put("height",0);
        values.put("fileTime",0);
        // The file type is derived from the local path through ImageTypeIcon rather than copied
        // from the bean.
        values.put("fileType",ImageTypeIcon.getFileType(file.getLocalPath()));
        database.insert(tableName, null, values);
    }

    /**
     * 删除单个文件
     */
    public void deleteFile(long accountId, long circleId, long fileId) {
        // The three ids are longs, so the concatenated statement holds only numeric literals. It
        // runs through dbHelper.execSql, which gives the caller no count of deleted rows.
        String deleteSql = "delete from " + tableName + " where  User_Id=  " + accountId + " and  groupID = " + circleId + " and   fileID= " + fileId;
        dbHelper.execSql(deleteSql);
    }
    /**
     * 删除圈子文件
     */
    public void deleteGroupFiles(long accountId, long circleId) {
        // With no fileID condition, this removes every file of the circle for that account.
        String deleteSql = "delete from " + tableName + " where  User_Id=  " + accountId + " and  groupID = " + circleId ;
        dbHelper.execSql(deleteSql);
    }

    /**
     * 更新单条文件
     */
    public void updateFile(FriendCircleFile file, long accountId, long circleId) {
        // Leaves filePath, downLoadState, percent, width, height, fileTime and fileType out of the
        // values, so a metadata refresh keeps the local download progress and media information.
        ContentValues values = new ContentValues();
        values.put("User_Id", accountId);
        values.put("groupID", circleId);
        values.put("fileID", file.getFileId());
        values.put("fileName", file.getLocalPath());
        values.put("createUserID", file.getCreateTime());
        values.put("deleteTime", file.getUpdateTime());
        values.put("createTime", file.getExpireTime());
        values.put("downloadNumber", file.getSizeText());
        values.put("downloadPath", file.getFileName());
        values.put("createUserName", file.getUrl());
        values.put("createUserNicheng", file.getThumbUrl());
        values.put("createUserAvatar", file.getPreviewUrl());
        values.put("groupMark", file.getMd5());
        values.put("fileSize", file.getTotalSize());
        values.put("effectDay", file.getExtension());
        values.put("key", file.getMimeType());
        // A row with no match is not created, because update only changes existing rows, and
        // countFile can tell a caller whether insertFile is needed instead.
        database.update(tableName, values,
                "User_Id = ? and fileId = ?  and  groupID = ? ",
                new String[]{String.valueOf(accountId),
                        String.valueOf(file.getFileId()),
                        String.valueOf(circleId)});
    }

    /**
     * 下载进度修改
     */
    public void updateDownloadProgress(long accountId, long circleId, int status, long fileId, String filePath, int percent) {
        // A status or percent of -1 and a null filePath each mean "leave this column as it is".
        // For example, status -1, filePath null and percent 40 writes only percent = 40.
        try {
            ContentValues values = new ContentValues();
            if (status != -1) {
                values.put("downLoadState", status);
            }
            if (filePath != null) {
                values.put("filePath", filePath);
            }
            if (percent != -1) {
                values.put("percent", percent);
            }

            database.update(tableName, values,
                    "User_Id = ? and fileId = ? and groupID = ? ",
                    new String[]{String.valueOf(accountId), String.valueOf(circleId), String.valueOf(fileId)});
        } catch (Exception e) {
            // Any exception from building or running the update is printed and swallowed, so the
            // caller gets no failure signal.
            e.printStackTrace();
        }
    }

    /**
     * 下载状态修改
     */
    public void updateDownloadState(long accountId, long circleId, int status, long fileId) {
        // Writes only downLoadState and swallows exceptions like updateDownloadProgress.
        try {
            ContentValues values = new ContentValues();
            values.put("downLoadState", status);
            database.update(tableName, values,
                    "User_Id = ? and fileId = ? and groupID = ? ",
                    new String[]{String.valueOf(accountId), String.valueOf(circleId), String.valueOf(fileId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载状态和进度修改 of the file fileId in the circle circleId; a null filePath keeps the
     * stored path.
     */
    public void updateDownload(long accountId, long circleId, int status, long fileId, String filePath, int percent) {
        // Unlike updateDownloadProgress, status and percent are always written with no -1
        // sentinel, and exceptions reach the caller.
        ContentValues values = new ContentValues();
        values.put("downLoadState", status);
        if (filePath != null) {
            values.put("filePath", filePath);
        }
        values.put("percent", percent);
        database.update(tableName, values, "User_Id = ? and fileId = ? and groupID = ? ",
                new String[]{String.valueOf(accountId), String.valueOf(fileId), String.valueOf(circleId)});
    }

    /**
     * 下载状态修改 of the file fileId in the circle circleId.
     */
    public void updateStatus(long accountId, long circleId, int status, long fileId) {
        // Has the same effect as updateDownloadState on the column, but without a try/catch, so a
        // database failure propagates.
        ContentValues values = new ContentValues();
        values.put("downLoadState", status);
        database.update(tableName, values, "User_Id = ? and fileId = ? and groupID = ? ",
                new String[]{String.valueOf(accountId), String.valueOf(fileId), String.valueOf(circleId)});
    }

    /**
     * 更新宽高和时长，只写入大于0的值
     */
    public void updateMediaInfo(long accountId, long circleId, long fileId, long width, long height, long fileTime) {
        ContentValues values = new ContentValues();
        if (width > 0)
            values.put("width", width);
        if (height > 0)
            values.put("height", height);
        if (fileTime > 0)
            values.put("fileTime", fileTime);
        // When no value is above zero the update call is skipped entirely. For example, width
        // 1080, height 0 and fileTime 15 writes width and fileTime only, while 0, 0, 0 makes no
        // database call.
        if (values.size() > 0)
            database.update(tableName, values,
                    "User_Id = ? and fileId = ? and groupID = ? ",
                    new String[]{String.valueOf(accountId), String.valueOf(circleId), String.valueOf(fileId)});
    }

    /**
     * Deletes the account's files in the circle whose fileId is not in fileIdsNotIn, a
     * comma-separated list whose entries may be wrapped in single quotes. Each id is bound as a
     * parameter, not concatenated. For example, "'12', 15,,''" splits into "'12'", " 15", "" and
     * "''", which gives the ids 12 and 15 (the last two are empty and skipped), the clause "fileId
     * not in (?,?) and User_Id = ? and groupID = ?", and the arguments [12, 15, accountId,
     * circleId].
     */
    public void deleteFilesNotIn(long accountId, long circleId, String fileIdsNotIn) {
        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        if (fileIdsNotIn != null) {
            for (String id : fileIdsNotIn.split(",")) {
                String value = id.trim();
                // The length check keeps a lone "'" from reaching substring(1, 0), which would
                // throw.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).trim();
                }
                if (value.isEmpty()) {
                    continue;
                }
                // A comma goes before every placeholder except the first, so the list never starts
                // or ends with one.
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                args.add(value);
            }
        }
        // The account and circle arguments go after the id arguments because their placeholders
        // come last in the clause.
        args.add(String.valueOf(accountId));
        args.add(String.valueOf(circleId));
        // A null list, or one with only blank entries, leaves the parentheses empty. SQLite
        // accepts an empty list, so NOT IN () matches every row and all of the circle's files for
        // that account are deleted.
        String whereClause = "fileId  not in (" + placeholders + ") and  User_Id = ? and  groupID = ?";

        database.delete(tableName, whereClause, args.toArray(new String[0]));
    }

    /**
     * 统计文件个数
     */
    public int countFile(long accountId, long fileId, long circleId) {
        // Stays 0 when the cursor is null, has no row, or the query throws.
        int istrue = 0;
        Cursor c = null;
        try {
            c = dbHelper.rawQueryArgs(
                    "select count(*) from " + tableName + " where User_Id = ? and fileID = ?  and groupID = ? ",
                    new String[]{String.valueOf(accountId),
                            String.valueOf(fileId),
                            String.valueOf(circleId)});
            if (c != null && c.moveToFirst()) {
                istrue = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return istrue;
    }

    /**
     * 获取圈子的所有文件
     */
    public List<FriendCircleFile> queryFiles(long accountId, long circleId) {
        // Always returns a list, never null. If an exception occurs partway through, the rows read
        // so far are still returned.
        List<FriendCircleFile> fileList = new ArrayList<>();
        Cursor c = null;
        try {
            c = dbHelper.rawQueryArgs(
                    "select *from " + tableName + " where User_Id = ? and groupID = ? order by createTime desc",
                    new String[]{String.valueOf(accountId), String.valueOf(circleId)});
            // The early return still passes through finally, which has nothing to close because c
            // is null.
            if (c == null)
                return fileList;
            while (c.moveToNext()) {
                fileList.add(readFile(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileList;
    }

    /**
     * Expects the cursor to be positioned on a row of this table and copies each column into a new
     * bean by looking up its index by name.
     */
    private FriendCircleFile readFile(Cursor c) {
        FriendCircleFile file = new FriendCircleFile();
        file.setGroupId(c.getLong(c.getColumnIndex("groupID")));
        file.setFileId(c.getLong(c.getColumnIndex("fileID")));
        file.setFilePath(c.getString(c.getColumnIndex("filePath")));
        file.setLocalPath(c.getString(c.getColumnIndex("fileName")));
        file.setCreateUserId(c.getLong(c.getColumnIndex("createUserID")));
        file.setExpireTime(c.getLong(c.getColumnIndex("createTime")));
        file.setDownloadNumber(c.getString(c.getColumnIndex("downloadNumber")));
        file.setCreateUserName(c.getString(c.getColumnIndex("createUserName")));
        file.setCreateUserNickname(c.getString(c.getColumnIndex("createUserNicheng")));
        file.setGroupMark(c.getString(c.getColumnIndex("groupMark")));
        file.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
        file.setEffectDay(c.getString(c.getColumnIndex("effectDay")));
        file.setKey(c.getString(c.getColumnIndex("key")));
        file.setFileType(c.getInt(c.getColumnIndex("fileType")));
        file.setDownloadState(c.getInt(c.getColumnIndex("downLoadState")));
        file.setDownloadPath(c.getString(c.getColumnIndex("downloadPath")));
        file.setPercent(c.getInt(c.getColumnIndex("percent")));
        file.setWidth(c.getLong(c.getColumnIndex("width")));
        file.setHeight(c.getLong(c.getColumnIndex("height")));
        file.setFileTime(c.getLong(c.getColumnIndex("fileTime")));
        // accountMark is the only column checked for NULL, so the bean keeps its default
        // accountMark when the column is NULL.
        int index = c.getColumnIndex("accountMark");
        if (!c.isNull(index)) {
            file.setAccountMark(c.getString(index));
        }
        return file;

    }

    /**
     * Must be paired with endTransaction, usually in a finally block. Changes made through
     * database in between are kept only if setTransactionSuccessful was called before
     * endTransaction.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the open transaction for commit, and it should be the last database work before
     * endTransaction.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called and otherwise rolls back the writes made
     * since beginTransaction.
     */
    public void endTransaction() {
        database.endTransaction();
    }

}
