/*
 * Stores and reads one user's credit change records (id, change type, credits, content, creation
 * time) in the InviteDetail table of the shared database from DBHelper. saveDetail upserts a
 * single record, and the two query methods return a user's records newest first, optionally
 * narrowed to one change type. Both queries rebuild models through cursorToDetail. The transaction
 * methods wrap the writable handle so a caller can batch many saveDetail calls: begin, mark
 * successful, then end.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.user.bean.IntegralDetail;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 邀请积分详情数据库
 */
public class IntegralDetailDB {
    private DBHelper dbHelper;
    private final String tableName = "InviteDetail";
    private SQLiteDatabase database;

    /**
     * The database handle is taken once here and reused for every write, while the queries go
     * through DBHelper.rawQueryArgs instead.
     */
    public IntegralDetailDB(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Follows SQLite semantics: the work since beginTransaction is committed only if
     * setTransactionSuccessful was called first, otherwise it is rolled back.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    public void saveDetail(IntegralDetail model, long userId) {
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("User_Id", userId);
        values.put("change_type", model.getChangeType());
        values.put("credits", model.getCredits());
        values.put("content", model.getContent());
        values.put("created_at", model.getCreatedAt());

        // 先尝试更新，没有对应记录时再插入
        long result = database.update(tableName, values, "id"
                + " = ?", new String[]{String.valueOf(model.getId())});
        // The update matches on id alone, not User_Id, so a row with the same id is overwritten
        // and given this userId. Only when zero rows change is a new row inserted, e.g. id 7
        // absent gives an update count of 0, then an insert.
        if (result <= 0) {
            database.insert(tableName, null, values);
        }
    }

    public IntegralDetailList queryDetails(long userId) {
        IntegralDetailList result = new IntegralDetailList();
        String sql = "select * from " + tableName + " where User_Id = ?  "
                + " ORDER BY  " + "created_at" + " desc";
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs(sql,
                    new String[]{String.valueOf(userId)});
            // A null cursor yields an empty list rather than null, so callers can always iterate
            // getDetails().
            if (null == cursor) {
                return result;
            }
            while (cursor.moveToNext()) {
                IntegralDetail model = cursorToDetail(cursor);
                result.getDetails().add(model);
            }
        } catch (Exception e) {
            // Any failure is only printed; rows already added before it stay in the returned list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public IntegralDetailList queryDetailsByType(long userId, int changeType) {
        IntegralDetailList result = new IntegralDetailList();
        // Same as queryDetails but also filters on change_type, bound as its decimal string.
        String sql = "select * from " + tableName + "  " +
                "where User_Id = ?  and  change_type = ?  " +
                "ORDER BY  " + "created_at" + " desc";
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs(sql,
                    new String[]{String.valueOf(userId), String.valueOf(changeType)});
            if (null == cursor) {
                return result;
            }
            while (cursor.moveToNext()) {
                IntegralDetail model = cursorToDetail(cursor);
                result.getDetails().add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads by column name, so column order in the table does not matter; User_Id is not copied
     * back into the model.
     */
    private IntegralDetail cursorToDetail(Cursor cursor) {
        IntegralDetail detail = new IntegralDetail();
        detail.setId(cursor.getLong(cursor
                .getColumnIndex("id")));
        detail.setChangeType(cursor.getInt(cursor
                .getColumnIndex("change_type")));
        detail.setCredits(cursor.getLong(cursor
                .getColumnIndex("credits")));
        detail.setContent(cursor.getString(cursor
                .getColumnIndex("content")));
        detail.setCreatedAt(cursor.getString(cursor
                .getColumnIndex("created_at")));
        return detail;
    }

}
