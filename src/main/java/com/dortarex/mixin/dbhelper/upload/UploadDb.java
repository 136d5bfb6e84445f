/*
 * Stores upload task records in the uploadFile table and reads them back as UploadInfo objects. A
 * row is identified by userId, type and uniqueId together: save updates by that key and inserts
 * when no row matched, and findByUniqueId and deleteByUniqueId use the same key. The other queries
 * filter on userId with type, or with type and groupId. Writes go straight to the writable
 * database, while reads go through DBHelper.queryWhereOrdered and are converted column by column
 * by cursorToInfo. The read methods catch exceptions and return null, false, 0 or a list, and save
 * returns -1, but delete lets exceptions propagate.
 */
package com.dortarex.mixin.dbhelper.upload;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class UploadDb {
    /**
     * Used for reads through queryWhereOrdered; writes go through database.
     */
    private DBHelper dbHelper;
    private final String tableName = "uploadFile";
    private SQLiteDatabase database;

    public UploadDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    public long save(UploadInfo uploadInfo) {
        String uniqueId = uploadInfo.getUniqueId();
        long userId = uploadInfo.getUserId();
        int type = uploadInfo.getType();
        String fileInfo = uploadInfo.getFileInfo();
        String path = uploadInfo.getPath();
        int currentBlock = uploadInfo.getCurrentBlock();
        long blockSize = uploadInfo.getBlockSize();
        int state = uploadInfo.getState();
        long time = uploadInfo.getTime();
        long groupId = uploadInfo.getGroupId();
        String effectDay = uploadInfo.getEffectDay();
        String fileId = uploadInfo.getFileId();
        // The fileType column gets the icon type computed from the path, not the value given to
        // setFileType; cursorToInfo later reads the column back through setFileType.
        int fileType = uploadInfo.getIconType();
        String key = uploadInfo.getKey();
        long duration = uploadInfo.getDuration();
        long saveId = -1;

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("type", type);
        values.put("uniqueId", uniqueId);
        values.put("fileInfo", fileInfo);
        values.put("path", path);
        values.put("currentBlock", currentBlock);
        values.put("blockSize", blockSize);
        values.put("state", state);
        values.put("time", time);
        values.put("groupId", groupId);
        values.put("effectDay", effectDay);
        values.put("fileId", fileId);
        values.put("key", key);
        values.put("duration", duration);
        values.put("fileType", fileType);
        try {
            // update the existing row, insert when none matched
            saveId = database.update(tableName, values, "userId = ? and type = ? and uniqueId = ?",
                    new String[]{String.valueOf(userId), String.valueOf(type), uniqueId});
            // update returns the number of rows changed, so a positive saveId here is a row count.
            // Only when it is 0 does insert run, returning the new row id or -1. Example: an
            // already stored task returns 1, and a new one returns its row id.
            if (saveId <= 0) {
                saveId = database.insert(tableName, null, values);
            }
        } catch (Exception e) {
            // A failure in either update or insert reports -1, the same value insert returns on
            // its own failure.
            saveId = -1;
        }

        return saveId;
    }

    public UploadInfo findByUniqueId(long userId, int type, String uniqueId) {
        UploadInfo info = null;

        Cursor cursor = null;

        try {
            cursor = dbHelper.queryWhereOrdered(tableName, "userId = ? and type = ? and uniqueId = ?"
                    , new String[]{String.valueOf(userId), String.valueOf(type)
                            , uniqueId}, null, null);
            // Only the first matching row is converted; null means either no row matched or an
            // error occurred.
            if (cursor != null && cursor.moveToFirst()) {
                info = cursorToInfo(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    public boolean existsByType(long userId, int type) {
        Cursor cursor = null;

        try {
            cursor = dbHelper.queryWhereOrdered(tableName, "userId = ? and type = ? "
                    , new String[]{String.valueOf(userId), String.valueOf(type)}, null, null);
            if (cursor != null) {
                // True when at least one row matches; the finally block still closes the cursor
                // after this return.
                return cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    public int hasGroupFile(long userId, int type, long groupId) {
        Cursor cursor = null;
        int size = 0;
        try {
            cursor = dbHelper.queryWhereOrdered(tableName, "userId = ? and type = ? and groupId = ?"
                    , new String[]{String.valueOf(userId), String.valueOf(type), String.valueOf(groupId)}
                    , null, null);
            if (cursor != null) {
                // Only checks for a first row, so the result is 1 when any row matches and 0
                // otherwise, never a count.
                if (cursor.moveToNext()) {
                    size = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    public List<UploadInfo> listByUser(long userId) {
        // The result is never null. This empty list is returned if the query throws or gives no
        // cursor. Once a cursor is obtained it is replaced by a plain ArrayList, and an exception
        // mid-loop returns the rows read so far.
        List<UploadInfo> list = Collections.synchronizedList(new ArrayList<UploadInfo>());
        Cursor cursor = null;
        try {
            cursor = dbHelper.queryWhereOrdered(tableName, "userId = ? ", new String[]{String.valueOf(userId)}, null, null);
            if (cursor != null) {
                list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    list.add(cursorToInfo(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public long deleteByUniqueId(long userId, int type, String uniqueId) {
        // Returns the number of rows removed, 0 when none matched; unlike the other methods,
        // exceptions reach the caller.
        long id = database.delete(tableName, "userId = ? and type = ? and uniqueId = ?"
                , new String[]{String.valueOf(userId), String.valueOf(type), uniqueId});

        return id;
    }

    /**
     * Reads each column by name and sets the field only when the column is not SQL NULL, so a null
     * column leaves the default of 0 or null. fileName, params, listener and errorCount have no
     * column and stay unset.
     */
    private UploadInfo cursorToInfo(Cursor cursor) {
        UploadInfo info = new UploadInfo();
        int columnIndex = cursor.getColumnIndex("userId");
        if (!cursor.isNull(columnIndex)) {
            info.setUserId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("type");
        if (!cursor.isNull(columnIndex)) {
            info.setType(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("path");
        if (!cursor.isNull(columnIndex)) {
            info.setPath(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("uniqueId");
        if (!cursor.isNull(columnIndex)) {
            info.setUniqueId(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("currentBlock");
        if (!cursor.isNull(columnIndex)) {
            info.setCurrentBlock(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("state");
        if (!cursor.isNull(columnIndex)) {
            info.setState(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("blockSize");
        if (!cursor.isNull(columnIndex)) {
            info.setBlockSize(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("fileInfo");
        if (!cursor.isNull(columnIndex)) {
            info.setFileInfo(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("time");
        if (!cursor.isNull(columnIndex)) {
            info.setTime(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("effectDay");
        if (!cursor.isNull(columnIndex)) {
            info.setEffectDay(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("groupId");
        if (!cursor.isNull(columnIndex)) {
            info.setGroupId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("fileId");
        if (!cursor.isNull(columnIndex)) {
            info.setFileId(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("key");
        if (!cursor.isNull(columnIndex)) {
            info.setKey(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("duration");
        if (!cursor.isNull(columnIndex)) {
            info.setDuration(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("fileType");
        if (!cursor.isNull(columnIndex)) {
            info.setFileType(cursor.getInt(columnIndex));
        }

        return info;
    }


}
