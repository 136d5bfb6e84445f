/*
 * Wraps one writable SQLCipher database handle and runs reads and writes on the Contact and
 * NewFriend tables, plus deletes on Chat_List and Message. Writers copy bean fields into
 * ContentValues. The upsert methods first update the row keyed by User_Id with Friend_Id, or by
 * Contact_Id for NewFriend, and insert the same values when no row changed. Readers query through
 * DBHelper helpers and map each row with cursorToContact or cursorToNewFriend, which set a bean
 * field only when its column is not null. The three transaction methods act on the same handle, so
 * callers can group several writers by calling begin, mark successful, then end.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.NewFriend;
import com.dortarex.mixin.config.EnumType;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 业务数据库
 */
public class BusinessDb {
	/**
	 * Shared helper, used for every read query and to reopen the handle below.
	 */
	private DBHelper dbHelper;
	/**
	 * Cached handle used by all writers; setIdentity, updateLiveTime and both deleteNewFriend
	 * methods replace it when it is null or closed, while the other writers use it without that
	 * check.
	 */
	private SQLiteDatabase database;

	/**
	 * The handle is taken once here, so every writer in this instance works on the same connection
	 * and can join one transaction.
	 */
	public BusinessDb(Context context) {
		this.dbHelper = DBHelper.getInstance(context);
		database = dbHelper.getWritableDb();
	}

	/**
	 * Must be paired with endTransaction in a finally block; endTransaction commits only if
	 * setTransactionSuccessful was called after begin, otherwise the grouped writes roll back.
	 */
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
	 * Upsert keyed on User_Id and Friend_Id. Optional fields go in only when set: a non-empty
	 * string, or a number above 0. On update, columns left out keep their stored value. For
	 * example, a bean with identity 0 leaves the stored Identity unchanged. On insert, those
	 * columns are simply not written.
	 */
	public void saveContact(Contact contact) {
		ContentValues values = new ContentValues();
		long contactId = contact.getContactId();
		
		// The key values serve both as WHERE arguments and as row values, so the fallback insert
		// creates a row that later updates with the same pair will match.
		long userId=contact.getUserId();
		values.put("User_Id", contact.getUserId());
		long friendId=contact.getFriendId();
		values.put("Friend_Id", contact.getFriendId());
		
		if (!TextUtils.isEmpty(contact.getStatus())) {
			values.put("Status", contact.getStatus());
		}
		if(contact.getIdentity() > 0){
			values.put("Identity", contact.getIdentity());
		}
		if(contact.getUpdateTime() > 0){
			values.put("Update_Time", contact.getUpdateTime());
		}
		String markname = contact.getMark();
		if(!TextUtils.isEmpty(markname)){
			values.put("Mark_Name", markname);
		}

		if (!TextUtils.isEmpty(contact.getPublicKey())) {
			values.put("Public_Key", contact.getPublicKey());
		}
		
		// Contact_Id is written only when nonzero, so a 0 never overwrites a stored id.
		// insertContact differs here and always writes it.
		if(contactId != 0){
			values.put("Contact_Id", contactId);
		}
		
		String where = "Friend_Id = ? and User_Id = ?";
		// update returns the number of rows it changed; fewer than 1 means no row exists for this
		// pair, so the same values are inserted instead.
		int result = database.update("Contact", values, where, new String[]{String.valueOf(friendId),String.valueOf(userId)});
		if(result < 1){
			database.insert("Contact", null, values);
		}
	}
	
	
	/**
	 * Same upsert as saveContact, except that Contact_Id is always part of the values.
	 */
	public void insertContact(Contact contact) {
		ContentValues values = new ContentValues();
		long contactId = contact.getContactId();
		
		long userId=contact.getUserId();
		values.put("User_Id", contact.getUserId());
		long friendId=contact.getFriendId();
		values.put("Friend_Id", contact.getFriendId());
		
		if (!TextUtils.isEmpty(contact.getStatus())) {
			values.put("Status", contact.getStatus());
		}
		if(contact.getIdentity() > 0){
			values.put("Identity", contact.getIdentity());
		}
		if(contact.getUpdateTime() > 0){
			values.put("Update_Time", contact.getUpdateTime());
		}
		String markname = contact.getMark();
		if(!TextUtils.isEmpty(markname)){
			values.put("Mark_Name", markname);
		}

		if (!TextUtils.isEmpty(contact.getPublicKey())) {
			values.put("Public_Key", contact.getPublicKey());
		}
		
		// Example: a bean with contact id 0 that matches an existing row sets the stored
		// Contact_Id to 0.
		values.put("Contact_Id", contactId);
		
		String where = "Friend_Id = ? and User_Id = ?";
		int result = database.update("Contact", values, where, new String[]{String.valueOf(friendId),String.valueOf(userId)});
		if(result < 1){
			database.insert("Contact", null, values);
		}
	}
	
	
	/**
	 * Update only: if no row exists for the User_Id and Friend_Id pair, nothing is written.
	 * Contact_Id is never touched here.
	 */
	public void updateContact(Contact contact) {
		ContentValues values = new ContentValues();
		long userId=contact.getUserId();
		values.put("User_Id", contact.getUserId());
		long friendId=contact.getFriendId();
		values.put("Friend_Id", contact.getFriendId());
		
		if (!TextUtils.isEmpty(contact.getStatus())) {
			values.put("Status", contact.getStatus());
		}
		if(contact.getIdentity() > 0){
			values.put("Identity", contact.getIdentity());
		}
		if(contact.getUpdateTime() > 0){
			values.put("Update_Time", contact.getUpdateTime());
		}
		String markname = contact.getMark();
		if(!TextUtils.isEmpty(markname)){
			values.put("Mark_Name", markname);
		}

		if (!TextUtils.isEmpty(contact.getPublicKey())) {
			values.put("Public_Key", contact.getPublicKey());
		}
		String where = "Friend_Id = ? and User_Id = ?";
		database.update("Contact", values, where, new String[]{String.valueOf(friendId),String.valueOf(userId)});
	}
	

	/**
	 * 将联系人状态重置为 "0"
	 */
	public void clearContactStatus(long userId,long contactId) {
		// The contactId parameter is matched against the Friend_Id column, not Contact_Id.
		ContentValues values = new ContentValues();
		values.put("Status", "0");
		String where = "User_Id = ? and Friend_Id = ?";
		database.update("Contact", values, where, new String[]{String.valueOf(userId),String.valueOf(contactId)});
	}
	
	
	/**
	 * 备注名(按 Contact_Id)
	 */
	public void setMarkNameByContactId(long userId,long contactId,String markname) {
		// Unlike the other setter, this one matches the Contact_Id column. The name is written as
		// given, with no empty check such as saveContact applies.
		ContentValues values = new ContentValues();
		values.put("Mark_Name", markname);
		String where = "User_Id = ? and Contact_Id = ?";
		database.update("Contact", values, where, new String[]{String.valueOf(userId),String.valueOf(contactId)});
	}
	
	/**
	 * 备注名(按 Friend_Id)
	 */
	public void setMarkNameByFriendId(long userId,long friendId,String markname){
		ContentValues values = new ContentValues();
		values.put("Mark_Name", markname);
		String where = "User_Id = ? and Friend_Id = ?";
		database.update("Contact", values, where, new String[]{String.valueOf(userId),String.valueOf(friendId)});
	}
	
	/**
	 * 设置身份类型
	 */
	public void setIdentity(long userId, long contactId,int identity){
		// Reopens the cached handle if it was closed, so this call works even after the connection
		// was released.
		if (database == null || !database.isOpen()) {
			database =  dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Identity", identity);
		String where = "User_Id = ? and Friend_Id = ?";
		database.update("Contact", values, where, new String[]{String.valueOf(userId),String.valueOf(contactId)});
	}

	/**
	 * 得到联系人
	 */
	public Contact getContact(long userId,long contactId) {
		// The ids are longs, so the concatenated SQL holds only digits. Returns null when the
		// cursor is null or no row matches. SELECT * returns plain Contact columns, so the joined
		// user fields stay unset.
		String sql = "SELECT * FROM Contact WHERE User_Id = "+ userId+" AND Friend_Id = "+contactId;
		Cursor cursor = dbHelper.queryRaw(sql);
		Contact contact = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = cursorToContact(cursor);
			}
			cursor.close();
		}
		return contact;
	}

	/**
	 * Joins User_Info twice: U holds the friend's profile and O holds the owner's. Because both
	 * are LEFT JOINs, the contact row comes back even with no profile, and the missing fields stay
	 * unset. Mark_Name is aliased to Friend_Mark_Name, so the mapper stores it as the alias and
	 * not as the mark. When no row matches, the result is an empty Contact, not null.
	 */
	public Contact getContactWithDetails(long userId, long friendId){
		Contact contact = new Contact();
		Cursor cursor = null;
		String marknameSql = "select C.Contact_Id,"
				+ "C.User_Id,"
				+ "C.Friend_Id,"
				+ "C.Status,"
				+ "C.Identity,"
				+ "C.Update_Time,"
				+ "C.Public_Key as Friend_Public_Key,"
				+ " C.Mark_Name as Friend_Mark_Name, "
				+ " U.Nick_Name AS Friend_Nick_Name,"
				+ "U.Avatar AS Friend_Avatar,"
				+ "U.Ni_Cheng AS Friend_Ni_Cheng, "
				+ " O.Nick_Name AS Nick_Name,"
				+ "O.Avatar AS Avatar,"
				+ "O.Ni_Cheng AS Ni_Cheng "
				+ " from Contact C "
				+ " LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id "
				+ " LEFT JOIN User_Info O ON C.User_Id = O.User_Id " // 我的昵称（ownerInfo）
				+ " where C.User_Id = ? and C.Friend_Id = ? ";
		
		try {
			cursor = dbHelper.rawQueryArgs(marknameSql,new String[]{String.valueOf(userId),String.valueOf(friendId)});
			if (cursor.moveToFirst()) {
			    contact = cursorToContact(cursor);
			}
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}
	
	/**
	 * 得到某种类型的联系人,直接从Contact表中取
	 */
	public List<Contact> getContactsByStatus(long userId, int identity,String status) {
		// Lists the user's contacts with the given Status, joined with both profiles. HeadPath
		// comes from the friend's profile. The Identity filter is added only for the
		// DISGUISE_PASSWORD code. Any other identity argument returns matching contacts of every
		// identity. For example, passing 0 does not limit the result to identity 0.
		StringBuilder marknameBuilder = new StringBuilder();
		marknameBuilder.append("select C.Contact_Id,"
				+ "C.User_Id,"
				+ "C.Friend_Id,"
				+ "C.Status,"
				+ "C.Identity,"
				+ "C.Update_Time,"
				+ "C.Public_Key as Friend_Public_Key,"
				+ "C.Mark_Name as Mark_Name, "
				+ " U.Nick_Name AS Friend_Nick_Name,"
				+ "U.Avatar AS Friend_Avatar,"
				+ "U.HeadLocalPath AS HeadPath,"
				+ "U.Ni_Cheng AS Friend_Ni_Cheng, "
				+ " O.Nick_Name AS Nick_Name,"
				+ "O.Avatar AS Avatar,"
				+ "O.Ni_Cheng AS Ni_Cheng "
				+ " from Contact C "
				+ " LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id "
				+ " LEFT JOIN User_Info O ON C.User_Id = O.User_Id " // 我的昵称（ownerInfo）
				+ " where C.User_Id = ? and C.Status = ? ");
		
		// Only this int constant is ever appended, so the concatenated text is a number.
		if (identity == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
			marknameBuilder.append(" and C.Identity = ");
			marknameBuilder.append(identity);
		}
		
		String marknameSql = marknameBuilder.toString();
		Cursor cursor = null;
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			// String.valueOf turns a null status into the text "null", which is then bound as the
			// Status value.
			cursor = dbHelper.rawQueryArgs(marknameSql,new String[]{String.valueOf(userId),String.valueOf(status)});
			while (cursor.moveToNext()) {
				Contact contact = cursorToContact(cursor);
				contacts.add(contact);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	
	/**
	 * 排除指定 Friend_Id 的联系人
	 */
	public List<Contact> getContactsExcluding(long userId, int identity,String status,String excludingIds) {
		// Same query as getContactsByStatus, with a NOT IN filter on Friend_Id.
		StringBuilder marknameBuilder = new StringBuilder();
		marknameBuilder.append("select C.Contact_Id,"
				+ "C.User_Id,"
				+ "C.Friend_Id,"
				+ "C.Status,"
				+ "C.Identity,"
				+ "C.Update_Time,"
				+ "C.Public_Key as Friend_Public_Key,"
				+ "C.Mark_Name as Mark_Name, "
				+ " U.Nick_Name AS Friend_Nick_Name,"
				+ "U.Avatar AS Friend_Avatar,"
				+ "U.HeadLocalPath AS HeadPath,"
				+ "U.Ni_Cheng AS Friend_Ni_Cheng, "
				+ " O.Nick_Name AS Nick_Name,"
				+ "O.Avatar AS Avatar,"
				+ "O.Ni_Cheng AS Ni_Cheng "
				+ " from Contact C "
				+ " LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id "
				+ " LEFT JOIN User_Info O ON C.User_Id = O.User_Id " // 我的昵称（ownerInfo）
				+ " where C.User_Id = ? and C.Status = ? "
				+ " and C.Friend_Id not in (");
		// The text is placed inside the parentheses as given, so callers pass ids separated by
		// commas. For example, "12,15" becomes "not in (12,15)".
		marknameBuilder.append(excludingIds);
		marknameBuilder.append(")");
		
		if (identity == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
			marknameBuilder.append(" and C.Identity = ");
			marknameBuilder.append(identity);
		}
		
		String marknameSql = marknameBuilder.toString();
		Cursor cursor = null;
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			cursor = dbHelper.rawQueryArgs(marknameSql,new String[]{String.valueOf(userId),String.valueOf(status)});
			while (cursor.moveToNext()) {
				Contact contact = cursorToContact(cursor);
				contacts.add(contact);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	
	/**
	 * 根据昵称搜索联系人
	 */
	public List<Contact> searchContactsByNickName(long userId, int identity,String status,String nickname) {
		// Prefix search on the friend's Ni_Cheng. The condition sits on the left-joined U table,
		// so a contact with no User_Info row can never match. DISTINCT drops rows that are
		// identical in every selected column.
		StringBuilder marknameBuilder = new StringBuilder();
		
		marknameBuilder.append("select DISTINCT C.Contact_Id,"
				+ "C.User_Id,"
				+ "C.Friend_Id,"
				+ "C.Status,"
				+ "C.Identity,"
				+ "C.Update_Time,"
				+ "C.Public_Key as Friend_Public_Key,"
				+ "C.Mark_Name as Mark_Name, "
				+ " U.Nick_Name AS Friend_Nick_Name,"
				+ "U.Avatar AS Friend_Avatar,"
				+ "U.HeadLocalPath AS HeadPath,"
				+ "U.Ni_Cheng AS Friend_Ni_Cheng, "
				+ " O.Nick_Name AS Nick_Name,"
				+ "O.Avatar AS Avatar,"
				+ "O.Ni_Cheng AS Ni_Cheng "
				+ " from Contact C "
				+ " LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id "
				+ " LEFT JOIN User_Info O ON C.User_Id = O.User_Id " // 我的昵称（ownerInfo）
				+ " where C.User_Id = ? and C.Status = ? and U.Ni_Cheng like ?");
		
		if (identity == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
			marknameBuilder.append(" and C.Identity = ");
			marknameBuilder.append(identity);
		}
		
		String marknameSql = marknameBuilder.toString();
		Cursor cursor = null;
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			// The "%" is appended to the argument, so "ab" becomes the pattern "ab%". Any % or _
			// inside the nickname also acts as a wildcard.
			cursor = dbHelper.rawQueryArgs(marknameSql,new String[]{String.valueOf(userId),String.valueOf(status),nickname + "%"});
			while (cursor.moveToNext()) {
				Contact contact = cursorToContact(cursor);
				contacts.add(contact);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}
	
	/**
	 * 获得UpdateTime字段的最大值
	 */
	public long getMaxUpdateTime(long userId) {
		// An aggregate without GROUP BY returns exactly one row, so -1 comes back only when the
		// cursor is null. A user with no contacts gets a NULL maxTime, read by getLong, not -1.
		String sql = "select max(Update_Time) AS maxTime from Contact"
				+ " where User_Id = " + userId;
		Cursor cursor = dbHelper.queryRaw(sql);
		long maxTime = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				maxTime = cursor.getLong(cursor.getColumnIndex("maxTime"));
			}
			cursor.close();
		}
		return maxTime;
	}


	/**
	 * 获取该联系人的自毁时间
	 */
	public long getLiveTime(long userId, long contactId){
		Cursor cursor = null;
		long liveTime = 86400L;
		try {
			String sql="select Live_Time from Contact where User_Id = ? and Friend_Id = ?";
			cursor = dbHelper.rawQueryArgs(sql,new String[] { String.valueOf(userId), String.valueOf(contactId) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("Live_Time");
					liveTime = cursor.getLong(index);

					// 未设置时使用默认值
					if (liveTime == 0) {
						liveTime = 86400L;
					}
					
					// -2 表示已保存的 0
					if (liveTime == -2L) {
						liveTime = 0;
					}
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return liveTime;
	}
	
	/**
	 * 获取联系人的公钥
	 */
	public String getFriendPublicKey(long userId, long friendId){
		// The return inside try still runs finally, so the cursor is closed on every path. Returns
		// null when no row matches.
		Cursor cursor = null;
		try {
			String sql="select C.Public_Key from Contact C "
					+ " where C.User_Id = ? and C.Friend_Id = ? ";
			cursor = dbHelper.rawQueryArgs(sql,new String[] { String.valueOf(userId), String.valueOf(friendId) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("Public_Key");
					return cursor.getString(index);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 获取备注名
	 */
	public String getMarkName(long userId, long contactId) {
		// Starts as "" so a missing row yields an empty name. A stored literal text "null" is also
		// turned into "".
		String markName = "";
		Cursor cursor = null;
		try {
			String sql = "select Mark_Name from Contact"
					+ " where User_Id = ? and Friend_Id = ? ";
			cursor = dbHelper.rawQueryArgs(sql, new String[] {String.valueOf(userId), String.valueOf(contactId)});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("Mark_Name");
					markName = cursor.getString(index);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if ("null".equals(markName)) {
			markName = "";
		}
		return markName;
	}
	
	/**
	 * Contact中是否有密友
	 */
	public boolean isDisguiseContact(long userId, long contactId){
		// count(*) always yields one row. The result is true when the pair exists and its Identity
		// equals the DISGUISE_PASSWORD code.
		Cursor cursor = null;
		try {
			String sql="select count(*) from Contact  where "
					+"User_Id = ? and Friend_Id = ? and "
					+ "Identity = ?";
			cursor = dbHelper.rawQueryArgs(sql,new String[] { String.valueOf(userId), String.valueOf(contactId),
					String.valueOf(EnumType.PasswordType.DISGUISE_PASSWORD.code) });
			if (cursor != null && cursor.moveToFirst() ) {
				return cursor.getInt(0) > 0;
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 保存该联系人的自毁时间
	 */
	public int updateLiveTime(long userId, long contactId, long liveTime) {
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		// 0 以 -2 保存
		if(liveTime == 0){
			liveTime = -2L;
		}
		values.put("Live_Time", liveTime);
		String where = "User_Id = ? and Friend_Id = ? ";
		return database.update("Contact", values, where,new String[] { String.valueOf(userId), String.valueOf(contactId) });
	}
	
	

	/**
	 * Id is bound as given against Chat_Id, only within the user's own rows.
	 */
	public void deleteChatList(long userId, String Id) {
		String where = "User_Id = ? and Chat_Id = ?";
		database.delete("Chat_List", where, new String[] {String.valueOf(userId),Id});
	}

	/**
	 * Writes status as given, with no empty check, and never inserts.
	 */
	public void setContactStatus(long userId, long contactId, String status) {
		ContentValues values = new ContentValues();
		values.put("Status", status);
		String where = "User_Id = ? and Friend_Id = ? ";
		database.update("Contact", values, where,new String[]{String.valueOf(userId),String.valueOf(contactId)});
	}

	public void deleteContact(long userId, long contactId) {
		String where = "User_Id = ? and Friend_Id = ?";
		database.delete("Contact", where, new String[]{String.valueOf(userId), String.valueOf(contactId)});
	}

	/**
	 * Upsert with only the key and Status. When no row exists, it inserts a row holding just
	 * User_Id, Friend_Id and, if non-empty, Status.
	 */
	public void updateContactStatus(Contact contact) {
		ContentValues values = new ContentValues();
		long userId=contact.getUserId();
		values.put("User_Id", contact.getUserId());
		long friendId=contact.getFriendId();
		values.put("Friend_Id", contact.getFriendId());
		
		if (!TextUtils.isEmpty(contact.getStatus())) {
			values.put("Status", contact.getStatus());
		}
		
		String where = "Friend_Id = ? and User_Id = ?";
		int result = database.update("Contact", values, where, new String[]{String.valueOf(friendId),String.valueOf(userId)});
		if(result < 1){
			database.insert("Contact", null, values);
		}
	}

	// 保存新的朋友邀请
	public void saveNewFriend(long userId, NewFriend invitation) {
		ContentValues values = new ContentValues();
		long contactId = invitation.getId();
		values.put("User_Id", userId);
		values.put("Friend_Id", invitation.getAccountId());
		values.put("Status", invitation.getMark());
		values.put("Remarks", invitation.getUsername());
		values.put("Identity", invitation.getStatus());
		
		String where = "Contact_Id = ? and User_Id = ?";
		int result = database.update("NewFriend", values, where, 
				new String[]{String.valueOf(contactId),String.valueOf(userId)});
		
		if(result < 1){

			// Update_Time and Contact_Id are set only on insert, so repeated saves keep the first
			// timestamp in milliseconds.
			values.put("Update_Time", System.currentTimeMillis());
			values.put("Contact_Id", contactId);
			database.insert("NewFriend", null, values);
		}
	}

	/**
	 * Deletes by Friend_Id, removing every invitation row from that friend for this user.
	 */
	public void deleteNewFriend(long userId, long contactId){
		if (database == null || !database.isOpen()) {
			database =dbHelper.getWritableDb();
		}
		String where = "User_Id = ? and Friend_Id = ? ";
		
		database.delete("NewFriend", where,new String[] { String.valueOf(userId), String.valueOf(contactId) });
		
	}
	
	/**
	 * Deletes by Contact_Id, the key used by saveNewFriend and updateNewFriend.
	 */
	public void deleteNewFriendByContactId(long userId, long contactId){
		if (database == null || !database.isOpen()) {
			database =dbHelper.getWritableDb();
		}
		String where = "User_Id = ? and Contact_Id = ? ";
		
		database.delete("NewFriend", where,new String[] { String.valueOf(userId), 
				String.valueOf(contactId) });
		
	}
	

	// 好友邀请信息
	public List<NewFriend> getNewFriends(long userId) {
		String sql = "select N.Contact_Id,"
				+ "N.User_Id,"
				+ "N.Friend_Id,"
				+ "N.Status,"
				+ "N.Identity,"
				+ "N.Update_Time,"
				+ "N.Remarks, "
				+ " U.Nick_Name AS Nick_Name,"
				+ "U.Avatar AS Avatar,"
				+ "U.Ni_Cheng AS Ni_Cheng "
				+ " from NewFriend N "
				+ " LEFT JOIN User_Info U ON N.Friend_Id = U.User_Id "
				+ " where N.User_Id = ? order by N.Contact_Id desc ";
		Cursor cursor = null;
		List<NewFriend> invitations = new ArrayList<NewFriend>();
		try {
			cursor = dbHelper.rawQueryArgs(sql,new String[]{String.valueOf(userId)});
			while (cursor.moveToNext()) {
				NewFriend invitation = cursorToNewFriend(cursor);
				invitations.add(invitation);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return invitations;
	}
	

	// 好友邀请信息
	public int getNewFriendCountByStatus(long userId,String status) {
		Cursor cursor = null;
		int result = 0;
		try {
			String sql = "select count(*) from NewFriend  where User_Id = ? and "
					+ "Status = ? ";
			cursor = dbHelper.rawQueryArgs(sql, new String[]{String.valueOf(userId),String.valueOf(status)});
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// 新的好友
	public NewFriend getNewFriend(long userId, long friendId) {
		NewFriend newfriend = null;

		Cursor cursor = null;
		try {
			String sql = "select * from NewFriend"
					+ " where User_Id = ? and Friend_Id = ?";
			cursor = dbHelper.rawQueryArgs(sql, new String[]{String.valueOf(userId),String.valueOf(friendId)});
			while (cursor.moveToNext()) {
				newfriend = cursorToNewFriend(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return newfriend;
	}

	// 更新New Friend 的状态或备注
	public void updateNewFriend(long userId, NewFriend newFriend, boolean isStatus) {
		ContentValues values = new ContentValues();
		long contactId = newFriend.getId();

		values.put("User_Id", userId);
		values.put("Friend_Id", newFriend.getAccountId());
		if(isStatus){
			values.put("Status", newFriend.getMark());
		}else{
			values.put("Remarks", newFriend.getUsername());
		}
		
		String where = "Contact_Id = ? and User_Id = ?";
		database.update("NewFriend", values, where, new String[]{String.valueOf(contactId),String.valueOf(userId)});
	}
	
	
	//更新New Friend 状态
	public long updateNewFriendStatus(long userId, long contactId,String status) {
		ContentValues values = new ContentValues();
		values.put("Status", status);
		
		String where = "Friend_Id = ? and User_Id = ?";
		return database.update("NewFriend", values, where, new String[]{String.valueOf(contactId),String.valueOf(userId)});
	}
	

	// 删除指定会话中的消息
	public void deleteMessagesByChatId(long userId, String chatId) {
		// chatId is bound as given; only the user's own messages in that chat are removed.
		String where = "User_Id = ? and Chat_Id = ?";
		database.delete("Message", where, new String[] {String.valueOf(userId),chatId});
	}

	/**
	 * Each column is copied only when not null, so a NULL from a LEFT JOIN leaves the bean
	 * default. Aliases decide the target field: HeadPath goes to displayName, the owner's
	 * Nick_Name to desc, Ni_Cheng to nickname, Avatar to mobile, Mark_Name to mark, and
	 * Friend_Mark_Name to alias.
	 */
	private Contact cursorToContact(Cursor cursor) {
		Contact contact = new Contact();
	    int index = cursor.getColumnIndex("Contact_Id");
	    if(!cursor.isNull(index)){
	    	contact.setContactId(cursor.getLong(index));
	    }
	    
	    index = cursor.getColumnIndex("User_Id");
	    if(!cursor.isNull(index)){
			contact.setUserId(cursor.getLong(index));
		}
		index = cursor.getColumnIndex("Friend_Id");
		if(!cursor.isNull(index)){
			contact.setFriendId(cursor.getLong(index));
		}
		index = cursor.getColumnIndex("Status");
		if(!cursor.isNull(index)){
			contact.setStatus(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Identity");
		if(!cursor.isNull(index)){
			contact.setIdentity(cursor.getInt(index));
		}
		
		index = cursor.getColumnIndex("Update_Time");
		if(!cursor.isNull(index)){
			contact.setUpdateTime(cursor.getLong(index));
		}
		
		index = cursor.getColumnIndex("Friend_Nick_Name");
		if(!cursor.isNull(index)){
			contact.setUsername(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Friend_Ni_Cheng");
		if(!cursor.isNull(index)){
			contact.setAccount(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Friend_Avatar");
		if(!cursor.isNull(index)){
			contact.setAvatar(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("HeadPath");
		if(!cursor.isNull(index)){
			contact.setDisplayName(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Nick_Name");
		if(!cursor.isNull(index)){
			contact.setDesc(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Ni_Cheng");
		if(!cursor.isNull(index)){
			contact.setNickname(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Mark_Name");
		if(!cursor.isNull(index)){
			contact.setMark(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Avatar");
		if(!cursor.isNull(index)){
			contact.setMobile(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Friend_Public_Key");
		if(!cursor.isNull(index)){
			contact.setPublicKey(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Friend_Mark_Name");
		if(!cursor.isNull(index)){
			contact.setAlias(cursor.getString(index));
		}
		return contact;
	}

	/**
	 * Reverses the column mapping of saveNewFriend. User_Id goes to inviteId and Update_Time to
	 * createTime. Each column is copied only when not null.
	 */
	private NewFriend cursorToNewFriend(Cursor cursor) {
		NewFriend newfriend = new NewFriend();
		int index = cursor.getColumnIndex("Contact_Id");
		if (!cursor.isNull(index)) {
			newfriend.setId(cursor.getLong(index));
		}

		index = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(index)) {
			newfriend.setInviteId(cursor.getLong(index));
		}

		index = cursor.getColumnIndex("Friend_Id");
		if (!cursor.isNull(index)) {
			newfriend.setAccountId(cursor.getLong(index));
		}

		index = cursor.getColumnIndex("Status");
		if (!cursor.isNull(index)) {
			newfriend.setMark(cursor.getString(index));
		}

		index = cursor.getColumnIndex("Update_Time");
		if (!cursor.isNull(index)) {
			newfriend.setCreateTime(cursor.getLong(index));
		}

		index = cursor.getColumnIndex("Identity");
		if (!cursor.isNull(index)) {
			newfriend.setStatus(cursor.getInt(index));
		}

		index = cursor.getColumnIndex("Remarks");
		if (!cursor.isNull(index)) {
			newfriend.setUsername(cursor.getString(index));
		}

		index = cursor.getColumnIndex("Nick_Name");
		if (!cursor.isNull(index)) {
			newfriend.setAvatar(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Ni_Cheng");
		if (!cursor.isNull(index)) {
			newfriend.setAvatar(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("Avatar");
		if (!cursor.isNull(index)) {
			newfriend.setNickname(cursor.getString(index));
		}
		return newfriend;
	}
	
}
