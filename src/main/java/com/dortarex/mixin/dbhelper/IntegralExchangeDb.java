/*
 * Keeps exchangeable items (name, picture, link, category, price, number, used) per user in the
 * InviteExchange table of the shared DBHelper database. Rows are keyed by the pair of User_Id and
 * item id. insertExchange adds a row, updateExchange rewrites the fields of an existing row, and
 * countExchanges reports whether the pair is already stored, so a caller can choose between the
 * two writes. Transaction wrappers let several writes be grouped on the same writable handle.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.user.bean.IntegralExchange;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 商品表
 */
public class IntegralExchangeDb {
    private DBHelper dbHelper;
    private final String tableName = "InviteExchange";
    private SQLiteDatabase database;

    public IntegralExchangeDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Always inserts and never checks for an existing row, so calling this for a pair that is
     * already stored relies on the table's constraints. Exceptions are printed and ignored.
     */
    public void insertExchange(IntegralExchange model, long userId) {
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("User_Id", userId);
        values.put("name", model.getName());
        values.put("picture", model.getPicture());
        values.put("link", model.getLink());
        values.put("category", model.getCategory());
        values.put("price", model.getPrice());
        values.put("number", model.getNumber());
        values.put("used", model.getUsed());
        // LocalPic is filled with the picture value only when one is given; a null picture leaves
        // LocalPic unset instead of writing null.
        if (model.getPicture() != null) {
            values.put("LocalPic", model.getPicture());
        }
        try {
            database.insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every field except id and User_Id for the row matching both the user and the
     * model's id; when nothing matches, no row changes and no insert follows.
     */
    public void updateExchange(IntegralExchange model, long userId) {
        ContentValues values = new ContentValues();
        values.put("name", model.getName());
        values.put("picture", model.getPicture());
        values.put("link", model.getLink());
        values.put("category", model.getCategory());
        values.put("price", model.getPrice());
        values.put("number", model.getNumber());
        values.put("used", model.getUsed());
        if (model.getPicture() != null) {
            values.put("LocalPic", model.getPicture());
        }
        try {
            database.update(tableName, values, "User_Id" + "=? and "
                            + "id" + "=?",
                    new String[]{String.valueOf(userId), String.valueOf(model.getId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of rows for this user and item id, which is 0 when the cursor is null,
     * empty, or the query throws.
     */
    public int countExchanges(long userId, long Id) {
        String sql = "select count(*) from " + tableName + " "
                + "where " + "User_Id" + " = ? and "
                + "id" + " = ? ";
        Cursor cur = null;
        int count = 0;
        try {
            cur = dbHelper.rawQueryArgs(sql,
                    new String[]{String.valueOf(userId), String.valueOf(Id)});
            if (null != cur && cur.moveToFirst()) {
                count = cur.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        return count;

    }

}
