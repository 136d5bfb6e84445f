/*
 * Keeps one row of account data per user in the UserDataInfo table, keyed by User_Id, on the
 * shared encrypted connection from DBHelper. The save and VIP methods work as upserts: they update
 * the row and insert it only when no row was changed. The single-column setters only update, so
 * they have no effect until some upsert or insertUserData has created the row. The same row also
 * holds sync markers for messages and notices (maximum ids and last times), written by the
 * setMax/set...Time methods and read back by the matching getters. getIntegralInfo maps the row's
 * columns onto IntegralInfo fields.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.user.bean.IntegralInfo;
import com.dortarex.mixin.config.EnumType;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class UserDataDB {
	private final String tableName= "UserDataInfo";
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	
	public UserDataDB(Context mContext) {
		dbHelper = DBHelper.getInstance(mContext);
		this.database = dbHelper.getWritableDb();
	}	
	
	/**
	 * 保存用户数据，已有记录则更新，否则插入
	 */
	public long saveUserData(long userid, long todayIntegral, long usedIntegral, long canUseIntegral,
							 int userValue,long deadline,String email){
		// Passes -1 for the assistant flag, so the Is_Assistant column is never written by this
		// entry point.
		return saveUserDataWithAssistant(userid, todayIntegral, usedIntegral, canUseIntegral, userValue,deadline,email,-1);
	}

	/**
	 * Parameters go into columns by position: todayIntegral into Invite_total, usedIntegral into
	 * cloundSpaceNow, canUseIntegral into cloundSpaceMax, userValue into isvip. Returns the number
	 * of rows updated, or the new row id (-1 if it fails) when the insert path is taken.
	 */
	private long saveUserDataWithAssistant(long userid, long todayIntegral, long usedIntegral,
							long canUseIntegral,int userValue,long deadline,String email,int isAssistant){
		long result ;
		ContentValues values = new ContentValues();
		values.put("User_Id", userid);
		values.put("Invite_total", todayIntegral);
		values.put("cloundSpaceNow", usedIntegral);
		values.put("cloundSpaceMax", canUseIntegral);
		values.put("isvip", userValue);
		values.put("deadline",deadline);

		if(isAssistant != -1){
			values.put("Is_Assistant", isAssistant);
		}

		// The email is stored either way. Only the bind status differs: an empty or null email
		// records UNBIND, anything else records BIND.
		if (TextUtils.isEmpty(email)){
			values.put("email",email);
			values.put("emailBindStatus", EnumType.EMAILBINDRSTATUS.UNBIND.code);
		}else {
			values.put("email",email);
			values.put("emailBindStatus",EnumType.EMAILBINDRSTATUS.BIND.code);
		}

		result = database.update(tableName,values,"User_Id" + "=?",new String[]{String.valueOf(userid)});
		// A result of 0 means no row existed for this user yet, so the same values are inserted as
		// a new row.
		if (result <= 0){
			result = database.insert(tableName,null,values);
		}
		return result;
	}
	
	/**
	 * 插入用户数据
	 */
	public void insertUserData(long userid,int rank,int grade,long nextRankIntegral,
							   long todayIntegralLimit, long cloundSpaceMax, long ipMax){
		ContentValues values = new ContentValues();
		values.put("User_Id", userid);
		values.put("Used_Flag", rank);
		values.put("Invite_total", grade);
		values.put("cloundSpaceNow", nextRankIntegral);
		values.put("cloundSpaceMax", todayIntegralLimit);

		values.put("friendSpaceNow",cloundSpaceMax);
        values.put("friendSpaceMax",ipMax);

		database.insert(tableName, null, values);
	}
	
	
	/**
	 * Unlike the setters below, this one does not catch exceptions, so a database error reaches
	 * the caller.
	 */
	public void setUsedFlag(long userid,int rankint) {
		ContentValues values = new ContentValues();
		values.put("Used_Flag", rankint);
		String whereClause = "User_Id" + " = " + userid;
		database.update(tableName, values, whereClause, null);
	}
	
	public void setInviteTotal(long userid,long Credits) {
		try {
			ContentValues values = new ContentValues();
			values.put("Invite_total",Credits);

			String whereClause = "User_Id" + " = " + userid;
			database.update(tableName, values, whereClause, null);
		}catch (Exception e){
			e.printStackTrace();
		}

	}	
	public void setEmail(long userid,String email){
		try {
			ContentValues values = new ContentValues();
			values.put("email",email);

			String whereClause = "User_Id" + " = " + userid;
			database.update(tableName, values, whereClause, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public void setEmailBindStatus(long userid,int emailBindStatus){
		try {
			ContentValues values = new ContentValues();
			values.put("emailBindStatus",emailBindStatus);

			String whereClause = "User_Id" + " = " + userid;
			database.update(tableName, values, whereClause, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
		
	/**更新用户云空间    成功时返回非负值，失败时返回负值
	 */
	public int updateCloudSpace(long userid,long nowIntegral,long maxIntegral){
		int result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("cloundSpaceNow", nowIntegral);
			values.put("cloundSpaceMax", maxIntegral);
			
			String whereClause = "User_Id" + " = " + userid;
			result = database.update(tableName, values, whereClause, null);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return result;		
	}	
	
	/**
	 * 更新vip状态
	 * @param isVip 是否为vip
	 * @param deadline 过期时间
	 */
	public long updateVipStatus(long uid,int isVip,long deadline,int currentLevel){
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("User_Id",uid);
			values.put("isvip",isVip);
			values.put("deadline",deadline);
			values.put("Used_Flag",currentLevel);

			result = database.update(tableName,values,"User_Id" + "=?",new String[]{String.valueOf(uid)});
			if (result <= 0){
				result = database.insert(tableName,null,values);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

    /**
     * This and the following setters bind both values as strings and only update an existing row;
     * for a user without a row they change nothing.
     */
    public void setMaxMsgId(long userId, long maxId) {
        database.execSQL("UPDATE UserDataInfo SET maxMsgId = ? WHERE User_Id = ?",
            new String[] { maxId + "", userId + "" });
    }
    public void setMaxGroupMsgId(long userId, long maxId) {
        database.execSQL("UPDATE UserDataInfo SET maxGroupMsgId = ? WHERE User_Id = ?",
            new String[] { maxId + "", userId + "" });
    }
    public void setMaxNoticeMsgId(long userId, long maxId) {
        database.execSQL("UPDATE UserDataInfo SET maxNoticeMsgId = ? WHERE User_Id = ?",
            new String[] { maxId + "", userId + "" });
    }
    public void setMsgLastTime(long userId, long maxId) {
        database.execSQL("UPDATE UserDataInfo SET msglastTime = ? WHERE User_Id = ?",
            new String[] { maxId + "", userId + "" });
    }
    public void setGroupMsgLastTime(long userId, long maxId) {
        database.execSQL("UPDATE UserDataInfo SET groupMsgLastTime = ? WHERE User_Id = ?",
            new String[] { maxId + "", userId + "" });
    }
    public void setMaxNoticeMsgTime(long userId, long maxNoticeMsgTime) {
        database.execSQL("UPDATE UserDataInfo SET maxNoticeMsgTime = ? WHERE User_Id = ?",
            new String[] { maxNoticeMsgTime + "", userId + "" });
    }
    public void setMaxScheduleTime(long userId, long maxNoticeMsgTime) {
		database.execSQL("UPDATE UserDataInfo SET maxScheduleTime = ? WHERE User_Id = ?",
				new String[] { String.valueOf(maxNoticeMsgTime), String.valueOf(userId) });
    }

	/**查询用户的 lastTime
	 */
	public long getLastTime(long userId) {
		if(userId <= 0) return 0;

		long lastTime = 0;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append("lastTime").append(" from ").append(tableName)
					.append(" where ").append("User_Id").append(" = ? ")
			;
			cursor = dbHelper.rawQueryArgs(sb.toString(), new String[]{String.valueOf(userId)});
			if (cursor!=null && cursor.moveToFirst()) {
				lastTime = cursor.getLong(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}

		return lastTime;
	}

	/**
	 * Gives 0 or 1 when only the upserts create rows; insertUserData can add duplicates, which
	 * makes the count larger.
	 */
	public int getUserDataCount(long userId){
		int count = 0;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select count(*) from ").append(tableName)
					.append(" where ").append("User_Id").append(" = ? ")
			;
			cursor = dbHelper.rawQueryArgs(sb.toString(), new String[]{String.valueOf(userId)});
			if (cursor!=null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}

    /**
     * The column is read from the user's first row; any non-zero value counts as VIP, and no row
     * means false.
     */
    public boolean isVip(long userId) {
        boolean isVip = false;
        StringBuilder sb = new StringBuilder();
        sb.append("select isVip from ").append(tableName)
							.append("  where ").append("User_Id").append(" = ? ");
        Cursor cursor = null;
	    try {
	        cursor = database.rawQuery(sb.toString(), new String[]{String.valueOf(userId)});
            if (cursor!=null && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("isVip")) != 0)
                    isVip = true;
            }
        } catch (Exception e) {
			// 查询失败时按非vip处理
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return isVip;
    }
	// 查询积分信息
	public IntegralInfo getIntegralInfo(long userId){
		IntegralInfo integralInfo = null;
		Cursor cursor = null;
		try {
			cursor = dbHelper.queryWhereOrdered(tableName,
					"User_Id = ?",
					new String[]{String.valueOf(userId)},null,null
			);

			// Every matching row is read, and the last one wins. The result is null when the user
			// has no row or the query throws.
			while (cursor.moveToNext()){
				integralInfo = readIntegralInfo(cursor);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return integralInfo;
	}

	/**
	 * Columns map onto the bean as follows: Used_Flag to rank, Invite_total to total credits,
	 * cloundSpaceNow to today credits, cloundSpaceMax to used credits, friendSpace columns to
	 * frozen and expired credits, isVip to signedToday, deadline to last sign time, email to level
	 * name and emailBindStatus to level. NULL columns are skipped.
	 */
	private IntegralInfo readIntegralInfo(Cursor cursor){
		IntegralInfo integralInfo = new IntegralInfo();
		int index;
		if(!cursor.isNull(index = cursor.getColumnIndex("Used_Flag"))){
			integralInfo.setRank(cursor.getInt(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("Invite_total"))){
			integralInfo.setTotalCredits(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("cloundSpaceNow"))){
			integralInfo.setTodayCredits(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("cloundSpaceMax"))){
			integralInfo.setUsedCredits(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("friendSpaceNow"))){
			integralInfo.setFrozenCredits(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("friendSpaceMax"))){
			integralInfo.setExpiredCredits(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("isVip"))){
			integralInfo.setSignedToday(cursor.getInt(index) == 0 ? false : true);
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("deadline"))){
			integralInfo.setLastSignTime(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("email"))){
			integralInfo.setLevelName(cursor.getString(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("emailBindStatus"))){
			integralInfo.setLevel(cursor.getInt(index));
		}
		return integralInfo;
	}

	/**
	 * Returns null for non-positive ids. Otherwise it returns {cloundSpaceNow, cloundSpaceMax},
	 * which stays {0, 0} when no row exists or the query fails.
	 */
	public long[] getCloudSpace(long userId){
		if(userId <=0) return null;

		long[] ret = new long[2];
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select cloundSpaceNow,cloundSpaceMax" +
					" from " +tableName + "  where " + "User_Id" + " = ? ",
					new String[]{String.valueOf(userId)});
			if (cursor!=null && cursor.moveToFirst()) {
				ret[0] = cursor.getLong(cursor.getColumnIndex("cloundSpaceNow"));
				ret[1] = cursor.getLong(cursor.getColumnIndex("cloundSpaceMax"));
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
    /**
     * This and the matching getters below have no try block, so query errors reach the caller.
     * They return 0 when the user has no row.
     */
    public long getMaxMsgId(long userId) {
        long maxId = 0;
        Cursor cursor = database.rawQuery("SELECT maxMsgId FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            maxId = cursor.getLong(0);
        cursor.close();
        return maxId;
    }
    public long getMaxGroupMsgId(long userId) {
        long maxId = 0;
        Cursor cursor = database.rawQuery("SELECT maxGroupMsgId FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            maxId = cursor.getLong(0);
        cursor.close();
        return maxId;
    }
    public long getMaxNoticeMsgId(long userId) {
        long maxId = 0;
        Cursor cursor = database.rawQuery("SELECT maxNoticeMsgId FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            maxId = cursor.getLong(0);
        cursor.close();
        return maxId;
    }
    public long getMsgLastTime(long userId) {
        long time = 0;
        Cursor cursor = database.rawQuery("SELECT msglastTime FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            time = cursor.getLong(0);
        cursor.close();
        return time;
    }
    public long getGroupMsgLastTime(long userId) {
        long time = 0;
        Cursor cursor = database.rawQuery("SELECT groupMsgLastTime FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            time = cursor.getLong(0);
        cursor.close();
        return time;
    }
    public long getMaxNoticeMsgTime(long userId) {
        long time = 0;
        Cursor cursor = database.rawQuery("SELECT maxNoticeMsgTime FROM UserDataInfo WHERE User_Id = ?",
            new String[] { userId + "" });
        if (cursor.moveToFirst())
            time = cursor.getLong(0);
        cursor.close();
        return time;
    }
    /** The times the long connection logs in with: the same values as getMsgLastTime, getGroupMsgLastTime and getMaxNoticeMsgTime. */
    public long getLastPersonMessageTime(long userId) {
        return getMsgLastTime(userId);
    }
    public long getLastGroupMessageTime(long userId) {
        return getGroupMsgLastTime(userId);
    }
    public long getLastNotifyTime(long userId) {
        return getMaxNoticeMsgTime(userId);
    }

	public long getMaxScheduleTime(long userId) {
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT maxScheduleTime FROM UserDataInfo WHERE User_Id = ?",
				new String[] { userId + "" });
		if (cursor.moveToFirst())
			time = cursor.getLong(0);
		cursor.close();
		return time;
	}
}
