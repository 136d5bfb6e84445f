/*
 * Stores one lock-screen time code per user in the LockScreenTime table. queryLockTime reads it
 * and, on a first read, inserts the NEVER default, so later updateLockTime calls have a row to
 * change. updateLockTime only changes an existing row and never creates one.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.config.EnumType;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 锁屏时间表
 */
public class LockScreenTimeDb {
    private DBHelper dbHelper;
    private final String tableName = "LockScreenTime";
    private SQLiteDatabase database;

    public LockScreenTimeDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    public int queryLockTime(long userId) {
        String sql = "select " + "LockTime" + " from " + tableName
                + " where " + "User_Id" + "= " + userId;
        Cursor cur = null;
        // Default returned for invalid ids, missing rows and failed queries alike.
        int result = EnumType.LockType.NEVER.code;
        // Ids of zero or below return the default without touching or seeding the table.
        if (userId <= 0) {
            return result;
        }
        try {
            // The user id is a long concatenated into the SQL text, so no bind arguments are
            // passed.
            cur = dbHelper.rawQueryArgs(sql, null);
            if (cur != null && cur.moveToFirst()) {
                int colIndex = cur.getColumnIndex("LockTime");
                result = cur.getInt(colIndex);
            } else {
                // 没有记录时写入默认值
                insertLockTime(EnumType.LockType.NEVER.code, userId);
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Returns the number of rows changed, which is 0 if queryLockTime has never seeded a row for
     * this user.
     */
    public int updateLockTime(int nums, long userId) {
        ContentValues values = new ContentValues();
        values.put("LockTime", nums);
        String clause = "User_Id" + " = " + userId;
        int result = database.update(tableName, values, clause, null);
        return result;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    private long insertLockTime(int lockTime, long userId) {
        ContentValues values = new ContentValues();
        values.put("LockTime", lockTime);
        values.put("User_Id", userId);
        long result = database.insert(tableName, "User_Id" + ","
                + "LockTime", values);
        return result;
    }
}
