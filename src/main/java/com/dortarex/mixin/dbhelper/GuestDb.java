/*
 * Stores gesture passwords and a random key per user in the Guesture table of the SQLCipher
 * database from DBHelper. Inserts and updates go through the writable handle held in database,
 * while lookups go through DBHelper's rawQueryArgs or queryRaw and read the first matching row.
 * clearGesture, deleteGesture, updateVisitPwd and updateRandomKeys wrap their writes in a
 * transaction, so an exception rolls back the partial change; insertGesture and updateGesture do
 * not. Two static helpers convert between a cursor row or ContentValues and a Gesture object.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.user.bean.Gesture;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 用户手势数据库
 * 
 * 
 */
public class GuestDb {
    private DBHelper dbHelper;
    /**
     * Opened in the constructor; clearGesture and deleteGesture reopen it from dbHelper if it has
     * been closed, while the other methods use it as is.
     */
    private SQLiteDatabase database;

    public GuestDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    /**
     * 向用户手势表添加数据
     * 
     * @param user_id
     *            用户id
     * @return 插入行的id
     */
    public long insertGesture(Long user_id, String open_Flag, String supper_Password, String guest_Password, String randomKey) {
        ContentValues values = new ContentValues();

        values.put("User_Id", user_id);
        values.put("Open_Flag", open_Flag);
        values.put("Supper_pwd", supper_Password);
        values.put("Visit_pwd", guest_Password);
        values.put("Random_key", randomKey);
        
        // Returns the new row id, or -1 if the insert fails.
        long id = database.insert("Guesture", null, values);
        queryVisitPwd(user_id);
        querySupperPwd(user_id);

        return id;
    }

    /**
     * 查询管理员密码
     * 
     * @return 管理员密码
     */
    public String querySupperPwd(long usid) {
        String supper_Password = "";
        Cursor cursor = null;
        // Only the first matching row is read; with no row, or if the query throws, the initial
        // empty string is returned, while a NULL column comes back as null.
        String strSql = "select Supper_pwd from Guesture where User_Id= " + usid;

        try {
            cursor = dbHelper.rawQueryArgs(strSql, null);
            if (cursor.moveToFirst()) {
                supper_Password = cursor.getString(cursor.getColumnIndex("Supper_pwd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return supper_Password;
    }

    /**
     * 查询访客密码
     * 
     * @return 访客密码
     */
    public String queryVisitPwd(long usid) {
        String guest_Password = "";
        Cursor cursor = null;
        // Same lookup as querySupperPwd, reading the visitor password column instead.
        String strSql = "select Visit_pwd from Guesture where User_Id= " + usid;

        try {
            cursor = dbHelper.rawQueryArgs(strSql, null);
            if (cursor.moveToFirst()) {
                guest_Password = cursor.getString(cursor.getColumnIndex("Visit_pwd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return guest_Password;
    }

    /**
     * 清除手势密码
     */
    public void clearGesture(long userId) {
        // Reopens the handle from dbHelper if it was closed after construction.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        database.beginTransaction();
        try {
            // 清除管理员密码
            String strSql_Update = "UPDATE Guesture SET Supper_pwd = '' WHERE User_Id = " + userId;
            database.execSQL(strSql_Update);
            // 删除访客密码
            String strSql_Del = "DELETE FROM Guesture WHERE User_Id =" + userId + " AND Visit_pwd =''";
            database.execSQL(strSql_Del);
            // Reached only if both statements succeed; otherwise endTransaction rolls back both
            // and the error is only logged.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(getClass().getSimpleName() + "deleteGesture error:" + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 删除手势密码，通过用户id
     * 
     * @param userId
     *            用户id
     */
    public void deleteGesture(long userId) {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        database.beginTransaction();
        try {
            // Removes every row of the user, not just the password columns.
            String strSql_Del = "DELETE FROM Guesture WHERE User_Id =" + userId;
            database.execSQL(strSql_Del);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(getClass().getSimpleName() + "deleteGesture error:" + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 更新访客密码
     * 
     * @param visit_pwd
     *            要更新的访客密码
     * @param userId
     *            userId
     */
    public int updateVisitPwd(String visit_pwd, long userId) {
        database.beginTransaction();
        int iResult = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("Visit_pwd", visit_pwd);
            // Every row of the user is updated; iResult holds the changed-row count, 0 if the user
            // has no row, or -1 if the update throws.
            String clause = "User_Id = " + userId;
            iResult = database.update("Guesture", cv, clause, null);
            // An empty visitor password also deletes this user's rows whose Supper_pwd is empty.
            // This runs in the same transaction as the update.
            if (visit_pwd.isEmpty()) {
                String s = "DELETE FROM Guesture WHERE User_Id = ? AND Supper_pwd = ''";
                database.execSQL(s, new Object[]{userId});
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName() + " updateGuestVisit() error:" + ex.toString());
        } finally {
            database.endTransaction();
        }
        return iResult;
    }

    /**
     * 更新用户手势密码信息
     * 
     * @param user_id
     *            用户id
     * @return 修改的行数
     */
    public int updateGesture(Long user_id, String open_Flag, String supper_Password, String guest_Password) {
        // Runs without a transaction and leaves Random_key untouched; returns the changed-row
        // count, or -1 after an exception is printed.
        int nCnt = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("Open_Flag", open_Flag);
            cv.put("Supper_pwd", supper_Password);
            cv.put("Visit_pwd", guest_Password);
            String str = "User_Id = " + user_id;
            nCnt = database.update("Guesture", cv, str, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nCnt;
    }

    /**
     * 查询randomKey
     * 
     * @param userId
     *            userId
     * @return 随机数Key
     */
    public String queryRandomKey(long userId) {
        String randomKey = "";
        Cursor cursor = null;
        // Ids of zero or below return the initial value without a query, unlike the other lookups,
        // which query any id.
        if (userId <= 0) {
            return randomKey;
        }
        String strSql = "select Random_key from Guesture where User_Id= " + userId;
        try {
            cursor = dbHelper.rawQueryArgs(strSql, null);
            if (cursor.moveToFirst()) {
                randomKey = cursor.getString(cursor.getColumnIndex("Random_key"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return randomKey;
    }
    
    /**
     * 查询数据库是否有randomkey缓存
     * @param userId 要查询的用户id
     * @return true-存在，false-不存在
     */
    public boolean hasRandomKey(long userId){
		boolean has = false;
        Cursor cursor = null;
        String sql = "SELECT Random_key FROM Guesture WHERE User_Id= "  + userId;
        try{
        	cursor = dbHelper.rawQueryArgs(sql, null);
        	if(cursor.moveToFirst()){
        		// TextUtils.isEmpty treats a null column as empty, so true means the first row
        		// holds a non-empty key; no row also gives false.
        		has = !TextUtils.isEmpty(cursor.getString(0));
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	if(cursor != null){
        		cursor.close();
        	}
        }
        return has;
    }
    
    /**
     * 查询用户发送方randomKey集
     * @param uid 用户uid
     * @return 随机数集
     */
    public Map<Long,String> queryRandomKeys(long uid){
    	Map<Long,String> result = null;
		try {
			// The map is created only once a cursor is obtained, so a null cursor or an exception
			// before that returns null rather than an empty map; with the User_Id filter every key
			// equals uid, so several rows collapse into one entry holding the last row's key.
			String sql = "select User_Id,Random_key from Guesture where User_Id="+uid;
			Cursor cursor = dbHelper.queryRaw(sql);
			if(cursor != null){
				result = new HashMap<Long,String>();
				while(cursor.moveToNext()){
					long userId = cursor.getLong(cursor.getColumnIndex("User_Id"));
					String key = cursor.getString(cursor.getColumnIndex("Random_key"));
					result.put(userId, key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }
    
    /**
     * 保存用户发送方randomKey集
     * @param keys 随机数集
     */
    public void updateRandomKeys(Map<Long,String> keys){
    	// A null or empty map does nothing. Each entry sets Random_key for the user given as its
    	// key, and users without a row get none since nothing is inserted; all updates share one
    	// transaction, so an exception on any entry rolls back every one.
    	if(keys != null && keys.size() > 0){
    		try {
				database.beginTransaction();
				Set<Entry<Long,String>> entries = keys.entrySet();
				for (Entry<Long, String> entry : entries) {
					String sql = "update Guesture set Random_key=? where User_Id=?";
					database.execSQL(sql, new Object[]{ entry.getValue(), entry.getKey() });
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				database.endTransaction();
			}
    	}
    }
    /**
     * cursor转换为Gesture 对象
     * 
     * @param cursor
     *            查询结果
     * @return Gesture
     */
    public static Gesture cursorToGesture(Cursor cursor) {

        // Only non-null columns are copied, so absent values keep the Gesture's defaults; the
        // column names match those written by gestureToValues and insertGesture.
        int index = 0;
        Gesture gesture = new Gesture();

        index = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(index)) {
            gesture.setUserId(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("Open_Flag");
        if (!cursor.isNull(index)) {
            gesture.setOpenFlag(cursor.getString(index));
        }

        index = cursor.getColumnIndex("Supper_pwd");
        if (!cursor.isNull(index)) {
            gesture.setSupperPwd(cursor.getString(index));
        }

        index = cursor.getColumnIndex("Visit_pwd");
        if (!cursor.isNull(index)) {
            gesture.setVisitPwd(cursor.getString(index));
        }
        
        index = cursor.getColumnIndex("Random_key");
        if (!cursor.isNull(index)) {
        	gesture.setRandomKey(cursor.getString(index));
        }
        return gesture;
    }

    /**
     * Gesture生成ContentValues
     * 
     * @param gesture
     *            手势信息
     * @return ContentValues
     */
    public static ContentValues gestureToValues(Gesture gesture) {

        // Puts all five columns, including User_Id, so the result can serve an insert; these are
        // the same names cursorToGesture reads.
        ContentValues cv = new ContentValues();
        cv.put("User_Id", gesture.getUserId());
        cv.put("Open_Flag", gesture.getOpenFlag());
        cv.put("Supper_pwd", gesture.getSupperPwd());
        cv.put("Visit_pwd", gesture.getVisitPwd());
        cv.put("Random_key", gesture.getRandomKey());
        
        return cv;
    }

}
