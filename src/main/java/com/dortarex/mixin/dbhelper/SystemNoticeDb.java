/*
 * Stores each user's system notices in the SystemNotice table of the shared encrypted database
 * from DBHelper, and reads them back as SystemNoticeBean objects. Inserted rows start with
 * isDelete 0, and queryNotices and countNotices only see rows still at 0. deleteNotices first sets
 * the flag to 1 and then physically removes flagged rows, except the row or rows holding the
 * user's newest createTime. The three transaction methods wrap the same connection, so callers can
 * batch inserts by calling begin, mark-successful and end in that order.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.SystemNoticeBean;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 系统通知数据保存
 */
public class SystemNoticeDb {

	private final String tableName = "SystemNotice";
	/**
	 * Writable connection taken once from the DBHelper singleton. It is used for writes,
	 * transactions and nothing else; reads go through dbHelper.rawQueryArgs.
	 */
	private SQLiteDatabase database;
	private DBHelper dbHelper;

	public SystemNoticeDb(Context mContext) {
		dbHelper = DBHelper.getInstance(mContext);
		this.database = dbHelper.getWritableDb();
	}

	// 事物开始
	public void beginTransaction(){
		database.beginTransaction();
	};
	// 事物成功
	public void markTransactionSuccessful(){
		database.setTransactionSuccessful();
	};
	// 事物结束
	public void endTransaction(){
		database.endTransaction();
	};


	/**
	 * The notice's source id becomes Notice_Id, and isDelete starts at 0 so the row is visible to
	 * queryNotices. Returns the new row id, or -1 if the insert fails.
	 */
	public long insertNotice(SystemNoticeBean notice, long userId){
		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("Notice_Id", notice.getSourceId());
		values.put("content", notice.getContent());
		values.put("createTime", notice.getSendTime());
		values.put("isDelete", 0);
		return database.insert(tableName, null, values);
	}

	// 标记删除，并清除除最新一条外已标记删除的通知
	public void deleteNotices(long userId,String mKey) {
		if(userId <= 0) return;

		StringBuilder sb = new StringBuilder();
        StringBuilder sbUpdate = new StringBuilder();
        Object[] bindArgs = new Object[0];
        sbUpdate.append("update SystemNotice set ")
		.append("isDelete").append("=").append(1).
		append(" where ").
		append("User_Id").append(" =").append(String.valueOf(userId));

        sb.append("delete from SystemNotice where ")
		.append("User_Id").append(" =").append(String.valueOf(userId));

		if (mKey != null  && !TextUtils.isEmpty(mKey)) {
            sbUpdate.append(" and ").append("Notice_Id").append(" =?");
            sb.append(" and ")
			.append("Notice_Id").append(" =?");
            // The same one-element argument array binds the Notice_Id placeholder in both
            // statements; with no key it stays empty to match the absence of placeholders.
            bindArgs = new Object[]{mKey};
		}

        // The newest createTime is read before the update runs, and it counts flagged rows too.
        // Example for rows at times 100, 200 and 300 with no key: all three get flagged, then 100
        // and 200 are deleted and 300 stays as a flagged row. With a key whose row is at 300, that
        // row is only flagged and kept.
        sb = sb.append(" and ")
        .append("createTime").append("!=").append(queryMaxCreateTime(userId))
        .append(" and isDelete = 1");
		try {
            // The update must run before the delete, because the delete only removes rows that
            // already have isDelete = 1.
            database.execSQL(sbUpdate.toString().trim(), bindArgs);
            database.execSQL(sb.toString().trim(), bindArgs);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 查询所有
	 */
	public List<SystemNoticeBean> queryNotices(long userId) {
		// Unlike deleteNotices, a userId of 0 is still queried here; only negative ids return the
		// empty list.
		List<SystemNoticeBean> list = new ArrayList<SystemNoticeBean>();
		if(userId <0) return list;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ").append(tableName)
					.append(" where ").append("User_Id").append("=?").append(" and isDelete=0")
					.append(" order by ").append("createTime")
					.append(" asc;");
			cursor = dbHelper.rawQueryArgs(sb.toString(), new String[]{String.valueOf(userId)});
			// Rows arrive oldest first, because the query orders by createTime ascending. An
			// exception stops the loop and returns whatever rows were read up to that point.
			while (cursor!=null && cursor.moveToNext()){
				list.add(readNotice(cursor));
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Each column is copied only when it is not NULL, so missing values keep the bean's defaults.
	 * After the raw content is stored, parseNotice fills the bean's other fields from that same
	 * text.
	 */
	private SystemNoticeBean readNotice(Cursor cursor){
		SystemNoticeBean notice = new SystemNoticeBean();
		int index = 0;
		if(!cursor.isNull(index = cursor.getColumnIndex("Notice_Id"))){
			notice.setSourceId(cursor.getLong(index));
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("content"))){
			String content = cursor.getString(index);
			notice.setContent(content);
            notice.parseNotice(notice,content);
		}
		if(!cursor.isNull(index = cursor.getColumnIndex("createTime"))){
			notice.setSendTime(cursor.getLong(index));
		}
		return notice;
	}

	/**
	 * Looks at all of the user's rows, flagged or not. Returns 0 when the query fails or returns
	 * no row.
	 */
	private long queryMaxCreateTime(long userId) {
		long createTime = 0;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select max(").append("createTime").append(")")
					.append(" as Maxtime from ").append(tableName)
					.append(" where ").append("User_Id").append("= ")
					.append(userId);

			cursor = dbHelper.rawQueryArgs(sb.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				createTime = cursor.getLong(cursor
						.getColumnIndex("Maxtime"));
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return createTime;
	}

	/**
	 * 查询指定通知的未删除条数
	 */
	public int countNotices(long userId,String lastNoticeId) {
		Cursor cursor = null;
		int count = 0;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select count(*) from ").append(tableName)
					.append(" where ").append("User_Id").append("= ?").append(" and ")
					.append("Notice_Id").append("=?").append(" and isDelete=0")
			;

			// Both user id and notice id are bound as text arguments; the count covers only rows
			// not flagged as deleted, and stays 0 if the query fails.
			cursor = dbHelper.rawQueryArgs(sb.toString(),
					new String[]{String.valueOf(userId), lastNoticeId});
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return count;
	}

}
