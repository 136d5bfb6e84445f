/*
 * Stores group chat messages as rows of the GroupMessage table in an SQLCipher database reached
 * through DBHelper, and turns rows back into MessageBean objects. Writes go through saveMessage,
 * which first updates by Message_Id and User_Id and inserts only when no row matched, then copies
 * the group mark and sender avatar onto that sender's other rows. Reads go through cursorToMessage
 * (or the static parseMessageBean), which map columns back onto bean setters, undo the Live_Time
 * encoding and mark long-pending sends as failed in memory. Deletes load the rows first so
 * attached files can be removed from disk before the rows go. Many write methods reopen the shared
 * database handle when it is null or closed.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.MessageBeanList;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Each instance takes the singleton DBHelper and one writable database handle; all methods share
 * that handle, so calls from several threads share one connection.
 */
public class GroupMessageDb {

	private DBHelper dbHelper;
	/**
	 * Fetched once in the constructor; many methods replace it when it is null or closed, so its
	 * value can change between calls on the same instance.
	 */
	private SQLiteDatabase database;

	/**
	 * Opening the writable database here means construction fails if DBHelper cannot open the
	 * encrypted store.
	 */
	public GroupMessageDb(Context context) {
		super();
		dbHelper = DBHelper.getInstance(context);
		database = dbHelper.getWritableDb();
	}

	/**
	 * Callers batching writes must call this, then commitTransaction, then endTransaction, with
	 * endTransaction reached on every path.
	 */
	public void beginTransaction() {

		database.beginTransaction();
	}

	/**
	 * Only flags the open transaction as successful; nothing is committed until endTransaction
	 * runs, and ending without this flag rolls the batch back.
	 */
	public void commitTransaction() {

		database.setTransactionSuccessful();
	}

	/**
	 * Commits when commitTransaction was called since beginTransaction, otherwise rolls back.
	 */
	public void endTransaction() {

		database.endTransaction();
	}

	/**
	 * 保存消息
	 * 
	 * @param messagebean
	 * @param whichSaveType
	 * @return 是否为新插入
	 */

	public boolean saveMessage(MessageBean messagebean,int whichSaveType) {

		// A null bean returns false without touching the database, which is the same result an
		// update of an existing row gives.
		if(messagebean == null){
			return false;
		}
		// Overwritten in both branches of the update-or-insert below.
		boolean isInsert = true;
		
		// Many columns are put only for non-empty strings or positive numbers, so on the update
		// path a missing field leaves the stored value as it was; on the insert path such columns
		// keep the table default.
		ContentValues values = new ContentValues();
		String uuid = messagebean.getUuid();
		values.put("Message_Id", uuid);
		
		// The bean's text value is stored as Chat_Id, and cursorToMessage puts Chat_Id back
		// through setText, so the two stay symmetric.
		String chatId = messagebean.getText();
		if (!TextUtils.isEmpty(chatId)) {
			values.put("Chat_Id", chatId);
		}

		// senderId is also half of the update key further down; when it is 0 or less the column is
		// not set but the key still matches User_Id against the text "0".
		long senderId = messagebean.getSenderId();
		if (senderId > 0) {
			values.put("User_Id", senderId);
		}

		long receiverId = messagebean.getToId();
		if (receiverId > 0) {
			values.put("Friend_Id", receiverId);
		}

		long fromId = messagebean.getFromId();
		if (fromId > 0) {
			values.put("From_Id", fromId);
		}

		String type = messagebean.getMessageType();
		if (!TextUtils.isEmpty(type)) {
			values.put("Message_Type", type);
		}

		/**
		 * 消息存本地了也保存路径
		 */
		String content = messagebean.getFilePath();
		
		// For SEND_MESSAGE saves the media path replaces the file path as the stored content;
		// every other save type keeps the file path.
		if (whichSaveType == EnumType.SaveType.SEND_MESSAGE.code) {
			content = messagebean.getMediaPath();
		}
		
		if (!TextUtils.isEmpty(content)) {
			values.put("content", content);
		}
		if (!TextUtils.isEmpty(messagebean.getEncryptedKey())) {
			values.put("Random_Key", messagebean.getEncryptedKey());
		}
		// Time_Length takes the send time and Image_Width takes the create time; cursorToMessage
		// reads them back into the same setters, so renaming one side means renaming both.
		long timeReceived = messagebean.getSendTime();
		if (timeReceived > 0) {
			values.put("Time_Length", timeReceived);
		}
		long lengthMedia = messagebean.getCreateTime();
		if (lengthMedia > 0) {

			values.put("Image_Width", lengthMedia);
		}
		long heightMedia = messagebean.getHeight();
		if (heightMedia > 0) {
			values.put("Image_Height", heightMedia);
		}

		String sending = messagebean.getSendStatus();
		if (!TextUtils.isEmpty(sending)) {
			values.put("Send_Status", sending);
		}

		// Worked trace with the read side: a bean value of 0 is stored as -2 and read back as 0; a
		// bean value of -2 is stored as 0 and read back as 86400; any other value such as 30 or -1
		// is stored and read unchanged.
		long voiceMediaTimeLength = messagebean.getVoiceLength();

		// 0 与 -2 在库中互换存储
		if (voiceMediaTimeLength == 0) {
			voiceMediaTimeLength = -2;
		} else if (voiceMediaTimeLength == -2) {
			voiceMediaTimeLength = 0;
		}
		values.put("Live_Time", voiceMediaTimeLength);

		// Send_Live_Time is always written as -1 here, whatever duration the bean carries.
		int videoMediaTimeLength = -1;
		values.put("Send_Live_Time", videoMediaTimeLength);

		// Update_Time holds the seq number; queryMessageList orders and filters by it and
		// cursorToMessage measures send age from it in milliseconds.
		values.put("Update_Time", messagebean.getSeqNo());

		values.put("Encryption_Type", messagebean.getEncryptionType());
		values.put("Read_Status", messagebean.getReadStatus());
		values.put("Is_Active", messagebean.getActiveStatus());

		// When the file path is non-null the type is derived from the path, replacing the bean's
		// own file type; an empty path still goes to ImageTypeIcon because only null is checked.
		int fileType = messagebean.getFileType();
		if (messagebean.getFilePath() != null) {
			fileType = ImageTypeIcon.getFileType(messagebean.getFilePath());
		}

		// AtMe is left unset for an empty value, which keeps such rows out of the AtMe IS NOT NULL
		// query in queryAtMeGroupIds.
		if (!TextUtils.isEmpty(messagebean.getDisplayName())) {// @我的标志
			values.put("AtMe", messagebean.getDisplayName());
		}
		// Zero is treated as no status, so re-saving a bean with 0 keeps any server read status
		// already stored.
		if(messagebean.getServerStatus()!=0){
			values.put("GroupReadStatus", messagebean.getServerStatus());
		}

		values.put("FILE_TYPE", fileType);
		values.put("FILE_NAME", messagebean.getFileName());
		values.put("FILE_SIZE", messagebean.getFileSize());

		// Group and sender columns are written unconditionally, so nulls here clear the stored
		// value on update; cursorToMessage maps each column back to the same getter's setter.
		values.put("groupMark", messagebean.getFromUserId());
		values.put("groupID", messagebean.getSyncTime());
		values.put("groupName", messagebean.getLocalPath());
		values.put("groupAvatar", messagebean.getReceiverId());
		values.put("From_UserName", messagebean.getFromUserName());
		values.put("From_Nicheng", messagebean.getContentKey());
		values.put("From_Mark", messagebean.getTargetName());
		values.put("From_Avatar", messagebean.getGroupName());
		values.put("HTML_PATH", messagebean.getRemark()); // HTML path

		// Update first, insert only when no row matched Message_Id and User_Id; the return value
		// reports which branch ran, true meaning insert.
		int count = database.update("GroupMessage", values, "Message_Id = ? and User_Id = ? ",
				new String[] { String.valueOf(uuid), String.valueOf(senderId) });
		if (count <= 0) {
			database.insert("GroupMessage", null, values);
			isInsert = true;
		} else {
			isInsert = false;
		}

		// 保存群组备注和头像冗余
		if (senderId > 0 && fromId > 0) {
			// Runs only when both ids are positive, after the row itself is stored, so the group
			// mark and avatar reach this sender's older rows as well.
			updateGroupMark(senderId, messagebean.getSyncTime(), messagebean.getFromUserId(), fromId);
			updateFromAvatar(senderId, fromId, messagebean.getGroupName());
		}

		return isInsert;
	}

	// 更新该群中某成员所有消息的群备注
	private void updateGroupMark(long userId, long groupId, String mark, long fromId) {

		// Sets groupMark on every row of this owner, group and sender, the row just saved
		// included; a null mark is written as NULL on all of them.
		ContentValues updateValues = new ContentValues();
		updateValues.put("groupMark", mark);
		database.update("GroupMessage", updateValues, "User_Id = ? and groupID = ? and From_Id = ?", new String[] { String.valueOf(userId),
				String.valueOf(groupId), String.valueOf(fromId) });
	}

	// 更新联系人所有头像不同的消息为最新头像
	private int updateFromAvatar(long userId, long fromId, String Avatar) {
		// Returns -1 for a non-positive id or empty avatar, and also when the update throws;
		// otherwise the number of rows changed.
		if (userId <= 0 || fromId <= 0 || TextUtils.isEmpty(Avatar)) {
			return -1;
		}

		int rowCount = -1;
		try {
			ContentValues updateValues = new ContentValues();
			updateValues.put("From_Avatar", Avatar);
			// The != condition skips rows that already hold this avatar; rows whose From_Avatar is
			// NULL are not matched either, since a comparison with NULL is not true in SQL.
			rowCount = database.update("GroupMessage", updateValues, "User_Id = ? and From_Id = ? and From_Avatar != ?",
					new String[] { String.valueOf(userId), String.valueOf(fromId), Avatar });
		} catch (Exception e) {

			e.printStackTrace();
		}
		return rowCount;
	}

	/**
	 * Rows are read before the delete because the file paths live in them; deleting first would
	 * leave the files on disk with no record of where they are.
	 */
	public void deleteChatMessages(String chatId) {
		List<MessageBean> deleteMessages = queryMessagesByChat(chatId);
		deleteMessageFiles(deleteMessages);

		// Reopens the handle if it was closed between calls; the same check recurs before most
		// writes in this class.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete("GroupMessage", "  Chat_Id = ? ", new String[] { chatId });

	}

	/**
	 * No catch here: a query failure propagates to the caller, with the cursor still closed by the
	 * finally block.
	 */
	private List<MessageBean> queryMessagesByChat(String chatID) {
		List<MessageBean> datas = new ArrayList<MessageBean>();
		Cursor cursor = null;
		try {
			String sql = "select * from GroupMessage where  Chat_Id = ? ";

			cursor = dbHelper.rawQueryArgs(sql, new String[] { chatID });

			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageBean mb = cursorToMessage(cursor);
					datas.add(mb);

				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return datas;
	}

	/**
	 * 删除一条消息
	 * 
	 * @param userId
	 * @param messageId
	 */
	public void deleteMessage(long userId, String messageId) {

		// Removes only the row; any media or HTML file stays on disk, unlike
		// deleteMessageWithFiles.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete("GroupMessage", " User_Id = ? and Message_Id = ? ",
				new String[] { String.valueOf(userId), messageId });
	}

	/**
	 * 删除一条消息以及它的files
	 * 
	 * @param userId
	 * @param messageId
	 */
	public void deleteMessageWithFiles(long userId, String messageId) {

		// When no row matches, file deletion is skipped and the delete below affects nothing.
		MessageBean message = findMessage(userId, messageId);
		if (message != null) {
			deleteFiles(message);
		}

		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete("GroupMessage", " User_Id = ? and Message_Id = ? ",
				new String[] { String.valueOf(userId), messageId });
	}

	/**
	 * 查找消息
	 * 
	 * @param userId
	 * @param messageId
	 * @return
	 */
	public MessageBean findMessage(long userId, String messageId) {
		// Returns the first matching row, or null when none matches or the cursor is null.
		MessageBean md = null;
		Cursor cursor = null;
		try {
			String sql = "select * from GroupMessage where  User_Id = ? and Message_Id = ? ";

			cursor = dbHelper.rawQueryArgs(sql, new String[] { String.valueOf(userId), messageId });

			if (cursor != null && cursor.moveToFirst()) {
				md = cursorToMessage(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return md;

	}

	/**
	 * 删除群组消息
	 * 
	 * @param ownerId
	 * @param groupId
	 * @param flag
	 */
	public void deleteGroupMessages(long ownerId, long groupId, int flag) {

		// Deletes files, message rows, the Chat_List session for this flag and the FriendMember
		// rows of the group, in that order.
		List<MessageBean> datas = queryGroupMessages(ownerId, groupId);
		deleteGroupData(datas, ownerId, groupId, flag);
	}

	/**
	 * Same read pattern as queryMessagesByChat, keyed by owner and group id instead of chat id.
	 */
	private List<MessageBean> queryGroupMessages(long ownerId, long groupId) {
		List<MessageBean> datas = new ArrayList<MessageBean>();
		Cursor cursor = null;
		try {
			String sql = "select * from GroupMessage where  User_Id = ? and groupID = ? ";

			cursor = dbHelper.rawQueryArgs(sql, new String[] { String.valueOf(ownerId), String.valueOf(groupId) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageBean mb = cursorToMessage(cursor);
					datas.add(mb);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return datas;
	}

	/**
	 * 删除多个群组消息
	 * 
	 * @param ownerId
	 * @param groupIds
	 * @param flag
	 */
	public void deleteGroupsWithMessages(long ownerId, String groupIds, int flag) {
		// An empty or null id list does nothing.
		if (TextUtils.isEmpty(groupIds)) {
			return;
		}

		// Only groups that still have at least one message row for this owner come back, so a
		// listed group with no messages gets none of the Chat_List or FriendMember cleanup either.
		List<Long> gids = queryGroupIds(ownerId, groupIds);
		// One list reused for every group and cleared at the end of each pass, so rows of one
		// group never reach another group's delete.
		List<MessageBean> messages = new ArrayList<MessageBean>();

		for (long gid : gids) {

			// A group id of 0 is skipped.
			if (gid == 0) {
				continue;
			}
			Cursor cursor = null;
			try {
				// Queries the handle directly rather than through dbHelper, so this read uses the
				// handle this instance holds.
				cursor = database.rawQuery(
						"select * from GroupMessage where  User_Id = ? and groupID =?",
						new String[] { String.valueOf(ownerId), String.valueOf(gid) });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						MessageBean messagebean = cursorToMessage(cursor);
						messages.add(messagebean);
					}
					cursor.close();
				}
			} catch (Exception e) {
				// A failed read is logged and the loop still deletes whatever rows were read for
				// this group before moving on.
				Logger.e(e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// deleteGroupData runs only when rows were found; with none, nothing is deleted for
			// that group.
			if (messages.size() > 0) {
				deleteGroupData(messages, ownerId, gid, flag);
			}
			messages.clear();
		}
	}

	/**
	 * The three deletes are separate statements; unless the caller wrapped them with
	 * beginTransaction, each one commits on its own.
	 */
	private void deleteGroupData(List<MessageBean> datas, long ownerId, long groupId, int flag) {
		// Files go first because the message rows carrying their paths are deleted next.
		deleteMessageFiles(datas);
		// delete messages
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete("GroupMessage", " User_Id = ?  and groupID = ? ",
				new String[] { String.valueOf(ownerId), String.valueOf(groupId) });
		// delete chat session
		database.delete("Chat_List", " User_Id = ?  and Friend_Id = ? and Group_Flag=? ",
				new String[] { String.valueOf(ownerId), String.valueOf(groupId), String.valueOf(flag) });
		// delete member
		database.delete("FriendMember", " User_Id = ?  and groupID = ? ",
				new String[] { String.valueOf(ownerId), String.valueOf(groupId) });
	}

	/**
	 * Clears the user's message rows and chat sessions without removing any files on disk or
	 * touching FriendMember.
	 */
	public void deleteAllMessages(long userId) {
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete("GroupMessage", "User_Id = ?", new String[] { String.valueOf(userId) });
		database.delete("Chat_List", "User_Id = ?", new String[] { String.valueOf(userId) });

	}

	private void deleteMessageFiles(List<MessageBean> messages) {
		// A null or empty list is a no-op.
		if (messages != null && messages.size() > 0) {
			int length = messages.size();
			for (int i = 0; i < length; i++) {
				MessageBean bean = messages.get(i);
				deleteFiles(bean);
			}
		}
	}

	/**
	 * Deletion results are ignored; a file that cannot be removed stays on disk and no error is
	 * reported.
	 */
	private void deleteFiles(MessageBean bean) {

		// 文字消息无文件,其它消息类型需要删除文件
		if (EnumType.MessageType.TEXT.code.equals(bean.getMessageType())) {
			return;
		}

		String path = null;
		String htmlPath = null;
		// LINK messages keep their HTML in LINK_FILE_PATH (read into the receiver name) and have
		// no other file; other types use content as the file and HTML_PATH as the HTML file.
		if (EnumType.MessageType.LINK.code.equals(bean.getMessageType())) {
			htmlPath = bean.getReceiverName();
		} else {
			path = bean.getFilePath();
			htmlPath = bean.getRemark();
		}
		// Each path is checked for existence first, so a file that has already gone is skipped
		// silently.
		if (!TextUtils.isEmpty(htmlPath)) {
			File htmlFile = new File(htmlPath);
			if (htmlFile.exists()) {
				htmlFile.delete();
			}
		}
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}

	}

	public void updateFromMark(long ownerId, long groupId, String mark, long contactId) {

		// Limited to one group; updateFromMarkByUser below applies the same mark across all groups
		// of the owner.
		ContentValues updateValues = new ContentValues();
		updateValues.put("From_Mark", mark);
		database.update("GroupMessage", updateValues,
				"User_Id = ? and groupID = ? and From_Id = ?",
				new String[] { String.valueOf(ownerId), String.valueOf(groupId), String.valueOf(contactId) });
	}

	public void updateFromMarkByUser(long ownerId, String mark, long contactId) {
		// Same change as updateFromMark without the group filter, so the mark reaches this
		// contact's rows in every group of the owner.
		ContentValues updateValues = new ContentValues();
		updateValues.put("From_Mark", mark);
		database.update("GroupMessage", updateValues, "User_Id = ? and From_Id = ?",
				new String[] { String.valueOf(ownerId), String.valueOf(contactId) });
	}

	/**
	 * 修改群头像
	 * 
	 * @param userId
	 * @param groupId
	 * @param avatarUrl
	 */
	public void updateGroupAvatar(long userId, long groupId, String avatarUrl) {

		// A null URL is stored as NULL on the matched rows.
		ContentValues updateValues = new ContentValues();
		updateValues.put("groupAvatar", avatarUrl);

		// Built by concatenating the two longs, so no bind arguments are needed; User_Id = From_Id
		// limits the change to messages the owner sent.
		String whereClause = "User_Id = " + userId + "  and groupID = " + groupId + " and User_Id = From_Id ";

		database.update("GroupMessage", updateValues, whereClause, null);
	}

	/**
	 * 批量更新randomKey
	 * 
	 * @param keyMap
	 */
	public void updateRandomKeys(Map<String, String> keyMap) {
		// A null or empty map does nothing; the update matches Message_Id only, across every
		// owner.
		if (keyMap != null && keyMap.size() > 0) {
			try {
				// All updates share one transaction, so an exception in any of them rolls back
				// every key written before it.
				database.beginTransaction();
				for (Map.Entry<String, String> entry : keyMap.entrySet()) {
					database.execSQL("update GroupMessage set Random_Key=? where Message_Id=?",
							new Object[] { entry.getValue(), entry.getKey() });
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				// The failure is only logged; callers cannot tell that the batch was rolled back.
				Logger.e(e.toString());
			} finally {
				database.endTransaction();
			}
		}

	}

	/**
	 * 更新发送状态
	 * 
	 * @param uuid
	 * @param status
	 */
	public void updateSendStatus(String uuid, String status) {

		// Matches by Message_Id alone, so rows with that id under any owner get the new status.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Send_Status", status);
		// A null uuid bind argument is passed straight to the update.
		database.update("GroupMessage", values, "Message_Id = ?", new String[] { uuid });
	}

	/**
	 * 更新阅读状态
	 * 
	 * @param uuid
	 * @param status
	 */
	public void updateReadStatus(String uuid, int status) {
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Read_Status", status);
		// Like updateSendStatus, matches every row with this Message_Id regardless of owner.
		database.update("GroupMessage", values, "Message_Id = ?", new String[] { uuid });

	}

	/**
	 * 更新服务器已读状态
	 * 
	 * @param uuid
	 * @param status
	 */
	public void updateGroupReadStatus(String uuid, int status) {
		// Writes the column that saveMessage fills from the bean's server status.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("GroupReadStatus", status);
		database.update("GroupMessage", values, "Message_Id = ?", new String[] { uuid });

	}

	/**
	 * 按条件查询消息
	 * 
	 * @param userId
	 * @param chatId
	 * @param minUpdateTime
	 *            最小时间戳
	 * @param maxUpdateTime
	 *            最大时间戳
	 * @param size
	 *            数目
	 * @param allOldMessage
	 * @param allNewMessage
	 * @return
	 */
	public MessageBeanList queryMessageList(long userId, String chatId, Long minUpdateTime, Long maxUpdateTime, int size, boolean allOldMessage, boolean allNewMessage) {

		// Only the chat id is bound; the active flag, owner id, current time and timestamps are
		// concatenated as numbers. Rows must be active, belong to the owner and have no destroy
		// time or one still in the future.
		MessageBeanList list = new MessageBeanList();

		StringBuilder sql = new StringBuilder();
		// The chat id is the only bound argument, matching the single ? here.
		sql.append("select  *  from GroupMessage where  Chat_Id = ?").append(" and  Is_Active = ")
				.append(EnumType.IsActive.ACTIVE.code).append(" ");
		sql.append(" and  User_Id = ").append(userId)
				.append(" and ( Destroy_Time = 0 or Destroy_Time IS NULL or ( Destroy_Time > 0 and Destroy_Time > ").append(System.currentTimeMillis())
				.append("))");

		// Example with size 20: min=1000 and max null gives Update_Time < 1000 newest first, 20
		// rows; min null and max=1000 gives Update_Time > 1000 with no limit; both set gives
		// 1000..max inclusive, 20 rows; both null gives the newest 20.
		if (minUpdateTime != null && maxUpdateTime == null) {
			// 查询minUpdateTime之前消息
			sql.append(" and  Update_Time < ").append(minUpdateTime).append(" order by Update_Time desc ").append("limit 0,").append(size);
		} else if (minUpdateTime == null && maxUpdateTime != null) {
			// 查询maxUpdateTime之后消息
			sql.append(" and  Update_Time > ").append(maxUpdateTime).append(" order by  Update_Time desc ");
		} else if (minUpdateTime != null) {
			// 查询某一区间内
			sql.append(" and Update_Time >= ").append(minUpdateTime).append(" and Update_Time <= ").append(maxUpdateTime)
					.append(" order by Update_Time desc ").append("limit 0,").append(size);
		} else {
			// 不限时间
			sql.append(" order by  Update_Time desc ").append("limit 0,").append(size);
		}
		LogUtil.logDebug("dds_sql", sql.toString());

		Cursor cursor = null;
		int unreadCount = 0;

		try {
			// Query errors are caught below, so the caller gets whatever rows were read before the
			// failure.
			cursor = dbHelper.rawQueryArgs(sql.toString(), new String[] { chatId });
			if (cursor != null) {
				// Taken once, so every row of this result is compared against the same instant.
				long time = System.currentTimeMillis();
				while (cursor.moveToNext()) {
					MessageBean mb = cursorToMessage(cursor);

					// 统计未读的
					if (mb.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {
						// Counted before the filter further down, so unread rows that are then
						// left out of the list are still included in the count.
						unreadCount++;
					}

					// 本地消息展示左右
					if (mb.getFromId() == userId) {
						// Rows sent by the owner get hidden false, everyone else's hidden true;
						// the bean decides what that flag means.
						mb.setHidden(false);
					} else {
						mb.setHidden(true);
					}
					// 已过销毁时间的消息
					if (mb.getVoiceLength() > 0) {
						// The width field carries Destroy_Time from cursorToMessage; a non-zero
						// destroy time at or before the query time marks the row invisible. Only
						// rows with a positive Live_Time are checked.
						if (mb.getWidth() != 0) {
							if (mb.getWidth() <= time) {
								mb.setVisible(false);
							}
						}
					}

					// The owner's own messages are left out only when allOldMessage is true and
					// allNewMessage is false; in every other combination the row is added.
					if (allOldMessage && mb.getFromId() == userId && allNewMessage == false) {
					} else {
						list.getGroupMessages().add(mb);
					}

				}
			}
			// Reached only when no exception was thrown; after an error the list keeps its default
			// unread count.
			list.setUnreadCount(unreadCount);

		} catch (Exception e) {
			// Errors are logged and the partly filled list is still returned.
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * 获取未读数量
	 * 
	 * @param userId
	 * @param chatId
	 * @param lastReadingTime
	 */
	public int countNotRead(long userId, String chatId, Long lastReadingTime) {
		// A reading time of 0 short-circuits to 0 without querying.
		if (lastReadingTime == 0) {
			return 0;
		}
		int count = 0;
		Cursor cursor = null;
		try {

			// Counts unread rows strictly older than the given time; a row whose Update_Time
			// equals it is not counted.
			cursor = dbHelper.rawQueryArgs("select count(*) as NotReadCount from GroupMessage where Chat_Id = ? and User_Id = ? and Read_Status = ? and Update_Time < ?",
					new String[] { chatId, String.valueOf(userId),
					String.valueOf(EnumType.ReadStatus.NOT_READ.code) , String.valueOf(lastReadingTime), });

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}

		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Example: owner 5 with "12, 15,,7" yields placeholders "?,?,?" and args ["5","12","15","7"];
	 * the blank entry is dropped and the spaces trimmed.
	 */
	private List<Long> queryGroupIds(long ownerId, String groups) {
		List<Long> list = new ArrayList<Long>();
		Cursor cursor = null;
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(ownerId));
		StringBuilder placeholders = new StringBuilder();
		// Ids are bound rather than concatenated, so each entry reaches SQL only as a value.
		for (String gid : groups.split(",")) {
			String trimmed = gid.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			args.add(trimmed);
		}
		// An input holding only commas or spaces returns an empty list without querying.
		if (placeholders.length() == 0) {
			return list;
		}
		// distinct collapses repeated ids and the ones named more than once in the input, so each
		// group id appears at most once.
		String sql = "select distinct groupID from GroupMessage where User_Id=? and groupID in (" + placeholders + ")";

		try {
			cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex("groupID"));
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 更新会话中他人消息的阅读状态
	 * 
	 * @param chatId
	 * @param status
	 * @param userId
	 */
	public void markChatRead(String chatId, int status, long userId) {
		// Marks every row of the chat that the given user did not send; there is no User_Id
		// filter, so rows of other owners with the same Chat_Id change too.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Read_Status", status);

		// status is written as given, so the same call can mark rows read or unread.
		database.update(
				"GroupMessage",
				values,
				"Chat_Id = ? and From_Id != ?",
				new String[] { chatId, String.valueOf(userId) });

	}

	/**
	 * 更新发送状态和内容
	 * 
	 * @param message
	 */
	public void updateSendStatusAndContent(MessageBean message) {
		// Matches by Message_Id alone, like updateSendStatus.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Send_Status", message.getSendStatus());
		// SQLite column names are case-insensitive, so "Content" is the same column saveMessage
		// writes as "content".
		values.put("Content", message.getFilePath());
		database.update("GroupMessage", values, "Message_Id = ?", new String[] { message.getUuid() });
	}

	/**
	 * Returns null when the cursor is null or the query throws before the map is built; otherwise
	 * a map of message id to key.
	 */
	public Map<String, String> getRandomKeyMap(long userId) {
		Cursor cursor = null;
		Map<String, String> keyMap = null;
		try {

			String sql = "select Message_Id,Random_Key from GroupMessage where User_Id=" + userId;
			cursor = dbHelper.queryRaw(sql);
			if (cursor != null) {
				// ConcurrentHashMap rejects null keys and values, which the empty check below
				// guards against.
				keyMap = new ConcurrentHashMap<String, String>();
				while (cursor.moveToNext()) {
					String uuid = null;
					String key = null;
					int uuidIndex = cursor.getColumnIndex("Message_Id");
					if (!cursor.isNull(uuidIndex)) {
						uuid = cursor.getString(uuidIndex);
					}
					int randomKeyIndex = cursor.getColumnIndex("Random_Key");
					if (!cursor.isNull(randomKeyIndex)) {
						key = cursor.getString(randomKeyIndex);
					}
					// Rows missing either value are skipped; when two rows share a message id, the
					// later row's key replaces the earlier one.
					if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(key)) {
						keyMap.put(uuid, key);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return keyMap;
	}

	/**
	 * Returns the group id of each unread message that mentions this user or all; one entry per
	 * message, so a group can appear several times.
	 */
	public List<String> queryAtMeGroupIds(long userId) {

		List<String> list = new ArrayList<String>();

		// Only the user id is bound; the unread status code is concatenated.
		String sql = "select * from GroupMessage where User_Id = ? and AtMe IS NOT NULL and Read_Status ="
				+ EnumType.ReadStatus.NOT_READ.code;

		List<MessageBean> messageBeans = new ArrayList<MessageBean>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.rawQueryArgs(sql, new String[] { String.valueOf(userId) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageBean mb = cursorToMessage(cursor);
					messageBeans.add(mb);
				}
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Parsing happens after the cursor is closed, working only on the beans already built.
		if (messageBeans.size() != 0) {
			for (int i = 0; i < messageBeans.size(); i++) {
				int atMeCount = 0;
				MessageBean bean = messageBeans.get(i);

				String atMe = bean.getDisplayName();
				// AtMe is read as a comma-separated list: "5,9" for user 9 counts one match and
				// adds the message's group id.
				String[] userIds = atMe.split(",");

				for (String user : userIds) {
					if (user.equals(String.valueOf(userId))) {
						atMeCount++;
					}
				}
				// Only an exact "all" counts here; "all,9" is handled by the split above, not this
				// check.
				if (atMe.equals("all")) {
					atMeCount++;
				}

				if (atMeCount > 0) {
					// The group id is read through getSyncTime, which cursorToMessage fills from
					// the groupID column.
					list.add(String.valueOf(bean.getSyncTime()));
				}
			}
		}
		return list;
	}

	/**
	 * Each column is copied only when non-null, so bean defaults survive NULL columns; every
	 * mapping mirrors the column choice in saveMessage.
	 */
	private MessageBean cursorToMessage(Cursor c) {
		MessageBean md = new MessageBean();

		// Needs the full row; queries that select only some columns would leave fields at their
		// defaults.
		int uuidIndex = c.getColumnIndex("Message_Id");
		if (!c.isNull(uuidIndex)) {
			String uuid = c.getString(uuidIndex);
			md.setUuid(uuid);
		}

		int chatIdIndex = c.getColumnIndex("Chat_Id");
		if (!c.isNull(chatIdIndex)) {
			String chatId = c.getString(chatIdIndex);
			md.setText(chatId);
		}

		int userIdIndex = c.getColumnIndex("User_Id");
		if (!c.isNull(userIdIndex)) {
			long userId = c.getLong(userIdIndex);
			md.setSenderId(userId);
		}

		int fromIdIndex = c.getColumnIndex("From_Id");
		if (!c.isNull(fromIdIndex)) {
			long fromId = c.getLong(fromIdIndex);
			md.setFromId(fromId);
		}

		int friendIdIndex = c.getColumnIndex("Friend_Id");
		if (!c.isNull(friendIdIndex)) {
			long friendId = c.getLong(friendIdIndex);
			md.setToId(friendId);
		}

		int messageTypeIndex = c.getColumnIndex("Message_Type");
		if (!c.isNull(messageTypeIndex)) {
			String messageType = c.getString(messageTypeIndex);
			md.setMessageType(messageType);
		}

		int contentIndex = c.getColumnIndex("content");
		if (!c.isNull(contentIndex)) {
			String content = c.getString(contentIndex);
			md.setFilePath(content);
		}

		// Time_Length and Image_Width go back into the send and create time setters, mirroring
		// saveMessage.
		int timeMediaIndex = c.getColumnIndex("Time_Length");
		if (!c.isNull(timeMediaIndex)) {
			long timeMedia = c.getLong(timeMediaIndex);
			md.setSendTime(timeMedia);
		}

		int widthMediaIndex = c.getColumnIndex("Image_Width");
		if (!c.isNull(widthMediaIndex)) {
			long widthMedia = c.getLong(widthMediaIndex);
			md.setCreateTime(widthMedia);
		}

		int heightMediaIndex = c.getColumnIndex("Image_Height");
		if (!c.isNull(heightMediaIndex)) {
			long heightMedia = c.getLong(heightMediaIndex);
			md.setHeight(heightMedia);
		}

		int sendStatusIndex = c.getColumnIndex("Send_Status");
		if (!c.isNull(sendStatusIndex)) {
			String sendStatus = c.getString(sendStatusIndex);
			md.setSendStatus(sendStatus);
		}

		// Decodes the stored value: -2 becomes 0, 0 becomes 86400, any other value is kept.
		int liveTimeMediaIndex = c.getColumnIndex("Live_Time");
		if (!c.isNull(liveTimeMediaIndex)) {
			long liveTime = c.getLong(liveTimeMediaIndex);

			// A row written with the bean value 0 is stored as -2 and comes back as 0 here.
			if (liveTime == -2) {
				liveTime = 0;
			} else if (liveTime == 0) {
				liveTime = 86400L;
			}
			md.setVoiceLength(liveTime);
		}

		// saveMessage always writes -1 here, so rows saved through it read back a duration of -1.
		int sendLiveTimeMediaIndex = c.getColumnIndex("Send_Live_Time");
		if (!c.isNull(sendLiveTimeMediaIndex)) {
			long sendLiveTime = c.getLong(sendLiveTimeMediaIndex);

			md.setDuration(sendLiveTime);
		}

		int timeUpdateIndex = c.getColumnIndex("Update_Time");
		if (!c.isNull(timeUpdateIndex)) {
			long timeUpdate = c.getLong(timeUpdateIndex);
			md.setSeqNo(timeUpdate);
		}

		int randomKeyIndex = c.getColumnIndex("Random_Key");
		if (!c.isNull(randomKeyIndex)) {
			String randomKey = c.getString(randomKeyIndex);
			md.setEncryptedKey(randomKey);
		}

		int isActiveIndex = c.getColumnIndex("Is_Active");
		if (!c.isNull(isActiveIndex)) {
			int isActive = c.getInt(isActiveIndex);
			md.setActiveStatus(isActive);
		}

		int fromMarkIndex = c.getColumnIndex("From_Mark");
		if (!c.isNull(fromMarkIndex)) {
			String fromMark = c.getString(fromMarkIndex);
			md.setTargetName(fromMark);
		}

		int fromNickIndex = c.getColumnIndex("From_UserName");
		if (!c.isNull(fromNickIndex)) {
			String fromNick = c.getString(fromNickIndex);
			md.setNickName(fromNick);
		}
		int fromAvatarIndex = c.getColumnIndex("From_Avatar");
		if (!c.isNull(fromAvatarIndex)) {
			String groupavatar = c.getString(fromAvatarIndex);
			md.setGroupName(groupavatar);
		}

		int fromNichengIndex = c.getColumnIndex("From_Nicheng");
		if (!c.isNull(fromNichengIndex)) {
			String nicheng = c.getString(fromNichengIndex);
			md.setContentKey(nicheng);
		}

		// Destroy_Time is carried in the width field; queryMessageList reads it back through
		// getWidth to hide rows past that time.
		int isDestroyIndex = c.getColumnIndex("Destroy_Time");
		if (!c.isNull(isDestroyIndex)) {
			long isDestroy = c.getLong(isDestroyIndex);
			md.setWidth(isDestroy);
		}

		int isEncryptionTypeIndex = c.getColumnIndex("Encryption_Type");
		if (!c.isNull(isEncryptionTypeIndex)) {
			int isEncryptionType = c.getInt(isEncryptionTypeIndex);
			md.setEncryptionType(isEncryptionType);
		}

		int readIndex = c.getColumnIndex("Read_Status");
		if (!c.isNull(readIndex)) {
			int read = c.getInt(readIndex);
			md.setReadStatus(read);
		}

		int fileNameIndex = c.getColumnIndex("FILE_NAME");
		if (!c.isNull(fileNameIndex)) {
			String fileName = c.getString(fileNameIndex);
			md.setFileName(fileName);
		}

		int fileTypeIndex = c.getColumnIndex("FILE_TYPE");
		if (!c.isNull(fileTypeIndex)) {
			int fileType = c.getInt(fileTypeIndex);
			md.setFileType(fileType);
		}
		int fileSizeIndex = c.getColumnIndex("FILE_SIZE");
		if (!c.isNull(fileSizeIndex)) {
			long fileSize = c.getLong(fileSizeIndex);
			md.setFileSize(fileSize);
		}

		int groupNameIndex = c.getColumnIndex("groupName");
		if (!c.isNull(groupNameIndex)) {
			String groupName = c.getString(groupNameIndex);
			md.setLocalPath(groupName);
		}

		int groupAvatarIndex = c.getColumnIndex("groupAvatar");
		if (!c.isNull(groupAvatarIndex)) {
			String groupAvatar = c.getString(groupAvatarIndex);
			md.setReceiverId(groupAvatar);
		}

		int groupMarkIndex = c.getColumnIndex("groupMark");
		if (!c.isNull(groupMarkIndex)) {
			String groupMark = c.getString(groupMarkIndex);
			md.setFromUserId(groupMark);
		}

		int groupIdIndex = c.getColumnIndex("groupID");
		if (!c.isNull(groupIdIndex)) {
			long groupId = c.getLong(groupIdIndex);
			md.setSyncTime(groupId);
		}

		// deleteFiles reads this value through getReceiverName as the HTML path of LINK messages.
		int linkFileIndex = c.getColumnIndex("LINK_FILE_PATH");
		if (!c.isNull(linkFileIndex)) {
			String linkFilePath = c.getString(linkFileIndex);
			md.setReceiverName(linkFilePath);
		}

		int groupAtIndex = c.getColumnIndex("AtMe"); // @我
		if (!c.isNull(groupAtIndex)) {
			String hasAt = c.getString(groupAtIndex);
			md.setDisplayName(hasAt);
		}

		int htmlIndex = c.getColumnIndex("HTML_PATH"); // html path
		if (!c.isNull(htmlIndex)) {
			String htmlPath = c.getString(htmlIndex);
			md.setRemark(htmlPath);
		}

		int hasReadIndex = c.getColumnIndex("GroupReadStatus"); // Group ServerStatus
		if (!c.isNull(hasReadIndex)) {
			int hasRead = c.getInt(hasReadIndex);
			md.setServerStatus(hasRead);
		}

		/**
		 * 自动修改消息状态为失败
		 */
		if (md.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code + "")) {

			// The change is made only on the bean and never written back. Example: seqNo 1,000,000
			// and now 1,150,000 gives 150,000 ms, past the 120,000 ms limit for most types but
			// under the 180,000 ms for local files.
			long time = System.currentTimeMillis() - md.getSeqNo();
			// 本地文件
			if (md.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
				// Local files get three minutes before being shown as failed, every other type
				// two.
				if (time >= 3 * 60000) {
					md.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
				}
			} else {
				if (time >= 2 * 60000) {
					md.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
				}
			}
		}

		return md;
	}

	/**
	 * 是否阅读
	 * 
	 * @param userId
	 * @param groupId
	 * @param uuid
	 * @return
	 */
	public boolean isGroupMessageRead(long userId, long groupId, String uuid) {
		// True only when the count is exactly 1; no match, or two or more matches, yields false.
		boolean isRead = false;

		int count = 0;

		Cursor cursor = null;
		try {
			// count(*) always returns one row, so moveToFirst below succeeds whenever the query
			// runs.
			String sql = "select count(*) as isRead from GroupMessage where User_Id = ? and groupID = ? and Message_Id =? and GroupReadStatus = ? ";

			cursor = dbHelper.rawQueryArgs(sql, new String[] { String.valueOf(groupId), String.valueOf(userId), uuid,
					String.valueOf(EnumType.ServerStatus.HAS_READ.code), });

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}

		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// An exception during the query leaves count at 0, which reads as not read.
		if (count == 1) {
			isRead = true;
		}
		return isRead;
	}

	/**
	 * 重置消息的存活时间和销毁时间
	 * 
	 * @param uid
	 * @param mid
	 */
	public void resetMessageTimers(long uid, String mid) {

		// Live_Time -1 is outside the 0/-2 swap, so it reads back as -1; Destroy_Time 0 passes the
		// queryMessageList filter.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		// Because Destroy_Time becomes 0 rather than NULL, setDestroyTime no longer affects this
		// row after a reset.
		values.put("Live_Time", -1);
		values.put("Send_Live_Time", -1);
		values.put("Destroy_Time", 0);

		database.update("GroupMessage", values, "User_Id = ? and Message_Id = ?",
				new String[] { String.valueOf(uid), String.valueOf(mid) });
	}

	/**
	 * 设置销毁时间
	 * 
	 * @param messageId
	 * @param destroyTime
	 */
	public void setDestroyTime(String messageId, long destroyTime) {
		// Only rows whose Destroy_Time is still NULL are updated, so the first call fixes the time
		// and later calls change nothing.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();

		values.put("Destroy_Time", destroyTime);

		// Matches by Message_Id alone, across all owners.
		database.update("GroupMessage", values, "Message_Id = ? and Destroy_Time is null ",
				new String[] { messageId });
	}

	/**
	 * 更新激活状态
	 * 
	 * @param uuid
	 * @param flag
	 */
	public void updateActiveStatus(String uuid, int flag) {
		// Matches by Message_Id alone, so every owner's copy of the message changes.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		ContentValues values = new ContentValues();
		values.put("Is_Active", flag);
		// Deactivating also marks the message read, keeping it out of the unread counts that query
		// Read_Status.
		if (flag == EnumType.IsActive.NOT_ACTIVE.code) {
			values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.code);
		}

		database.update("GroupMessage", values, "Message_Id = ?", new String[] { uuid });
	}

	/**
	 * 根据文件大小查找消息
	 * 
	 * @param userId
	 * @param fileSize
	 * @param gid
	 * @return
	 */
	public MessageBean findMessageByFileSize(long userId, long fileSize, long gid) {

		// Returns the first match or null; with no ORDER BY, which row comes first among equal
		// sizes is not fixed.
		MessageBean md = null;
		Cursor cursor = null;
		try {
			// Matching on size and group only, so two different files of equal size in one group
			// are not told apart.
			String sql = "select * from GroupMessage where  User_Id = ? and FILE_SIZE = ? and groupID = ?";

			cursor = dbHelper.rawQueryArgs(sql, new String[] { String.valueOf(userId), String.valueOf(fileSize), String.valueOf(gid) });

			if (cursor != null && cursor.moveToFirst()) {
				md = cursorToMessage(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return md;
	}
	
	
	/**
	 * Static, so it can map cursors from queries outside this class; it shares the Live_Time
	 * decoding and send-timeout logic of cursorToMessage but reads some different columns.
	 */
	public static MessageBean parseMessageBean(Cursor cursor){
		
		MessageBean md = new MessageBean();
		
		int uuidIndex = cursor.getColumnIndex("Message_Id");
		if (!cursor.isNull(uuidIndex)) {
			String uuid = cursor.getString(uuidIndex);
			md.setUuid(uuid);
		}

		int userIdIndex = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(userIdIndex)) {
			long userId = cursor.getLong(userIdIndex);
			md.setSenderId(userId);
		}

		int groupIdIndex = cursor.getColumnIndex("groupID");
		if (!cursor.isNull(groupIdIndex)) {
			long groupId = cursor.getLong(groupIdIndex);
			md.setSyncTime(groupId);
		}
		int groupNameIndex = cursor.getColumnIndex("groupName");
		if (!cursor.isNull(groupNameIndex)) {
			String groupName = cursor.getString(groupNameIndex);
			md.setLocalPath(groupName);
		}
		int groupAvatarIndex = cursor.getColumnIndex("groupAvatar");
		if (!cursor.isNull(groupAvatarIndex)) {
			String groupAvatar = cursor.getString(groupAvatarIndex);
			md.setReceiverId(groupAvatar);
		}
		
		int chatIdIndex = cursor.getColumnIndex("Chat_Id");
		if (!cursor.isNull(chatIdIndex)) {
			String chatId = cursor.getString(chatIdIndex);
			md.setText(chatId);
		}

		int fromIdIndex = cursor.getColumnIndex("From_Id");
		if (!cursor.isNull(fromIdIndex)) {
			long fromId = cursor.getLong(fromIdIndex);
			md.setFromId(fromId);
		}

		int friendIdIndex = cursor.getColumnIndex("Friend_Id");
		if (!cursor.isNull(friendIdIndex)) {
			long friendId = cursor.getLong(friendIdIndex);
			md.setToId(friendId);
		}

		// Reads From_NICK for the nick name, where cursorToMessage reads From_UserName.
		int fromNickIndex = cursor.getColumnIndex("From_NICK");
		if (!cursor.isNull(fromNickIndex)) {
			String fromNick = cursor.getString(fromNickIndex);
			md.setNickName(fromNick);
		}
		int fromNichengIndex = cursor.getColumnIndex("From_Nicheng");
		if (!cursor.isNull(fromNichengIndex)) {
			String nicheng = cursor.getString(fromNichengIndex);
			md.setContentKey(nicheng);
		}
		int fromMarkIndex = cursor.getColumnIndex("From_Mark");
		if (!cursor.isNull(fromMarkIndex)) {
			String fromMark = cursor.getString(fromMarkIndex);
			md.setTargetName(fromMark);
		}
		int fromAvatarIndex = cursor.getColumnIndex("From_Avatar");
		if (!cursor.isNull(fromAvatarIndex)) {
			String groupavatar = cursor.getString(fromAvatarIndex);
			md.setGroupName(groupavatar);
		}

		int groupMarkIndex = cursor.getColumnIndex("groupMark");
		if (!cursor.isNull(groupMarkIndex)) {
			String groupMark = cursor.getString(groupMarkIndex);
			md.setFromUserId(groupMark );
		}
		
		int messageTypeIndex = cursor.getColumnIndex("Message_Type");
		if (!cursor.isNull(messageTypeIndex)) {
			String messageType = cursor.getString(messageTypeIndex);
			md.setMessageType(messageType);
		}
		int contentIndex = cursor.getColumnIndex("content");
		if (!cursor.isNull(contentIndex)) {
			String content = cursor.getString(contentIndex);
			md.setFilePath(content);
		}
		int timeMediaIndex = cursor.getColumnIndex("Time_Length");
		if (!cursor.isNull(timeMediaIndex)) {
			long timeMedia = cursor.getLong(timeMediaIndex);
			md.setSendTime(timeMedia);
		}

		int widthMediaIndex = cursor.getColumnIndex("Image_Width");
		if (!cursor.isNull(widthMediaIndex)) {
			long widthMedia = cursor.getLong(widthMediaIndex);
			md.setCreateTime(widthMedia);
		}

		int heightMediaIndex = cursor.getColumnIndex("Image_Height");
		if (!cursor.isNull(heightMediaIndex)) {
			long heightMedia = cursor.getLong(heightMediaIndex);
			md.setHeight(heightMedia);
		}

		int sendStatusIndex = cursor.getColumnIndex("Send_Status");
		if (!cursor.isNull(sendStatusIndex)) {
			String sendStatus = cursor.getString(sendStatusIndex);
			md.setSendStatus(sendStatus) ;
		}
		int randomKeyIndex = cursor.getColumnIndex("Random_Key");
		if (!cursor.isNull(randomKeyIndex)) {
			String randomKey = cursor.getString(randomKeyIndex);
			md.setEncryptedKey(randomKey);
		}
		
		int liveTimeMediaIndex = cursor.getColumnIndex("Live_Time");
		if (!cursor.isNull(liveTimeMediaIndex)) {
			long liveTime = cursor.getLong(liveTimeMediaIndex);
			if (liveTime == -2) {
				liveTime = 0;
			} else if (liveTime == 0) {
				liveTime = 86400L;
			}
			md.setVoiceLength( liveTime);
		}
		int sendLiveTimeMediaIndex = cursor.getColumnIndex("Send_Live_Time");
		if (!cursor.isNull(sendLiveTimeMediaIndex)) {
			long sendLiveTime = cursor.getLong(sendLiveTimeMediaIndex);
			md.setDuration(sendLiveTime);
		}

		int isEncryptionTypeIndex = cursor.getColumnIndex("Encryption_Type");
		if (!cursor.isNull(isEncryptionTypeIndex)) {
			int  isEncryptionType= cursor.getInt(isEncryptionTypeIndex);
			md.setEncryptionType(isEncryptionType);
		}
		int readIndex = cursor.getColumnIndex("Read_Status");
		if (!cursor.isNull(readIndex)) {
			int read = cursor.getInt(readIndex);
			md.setReadStatus(read);
		}
		int isActiveIndex = cursor.getColumnIndex("Is_Active");
		if (!cursor.isNull(isActiveIndex)) {
			int isActive = cursor.getInt(isActiveIndex);
			md.setActiveStatus(isActive);
		}
		
		int isDestroyIndex = cursor.getColumnIndex("Destroy_Time");
		if (!cursor.isNull(isDestroyIndex)) {
			long isDestroy = cursor.getLong(isDestroyIndex);
			md.setWidth(isDestroy);
		}

		int timeUpdateIndex = cursor.getColumnIndex("Update_Time");
		if (!cursor.isNull(timeUpdateIndex)) {
			long timeUpdate = cursor.getLong(timeUpdateIndex);
			md.setSeqNo(timeUpdate);
		}
		int fileNameIndex = cursor.getColumnIndex("FILE_NAME");
		if (!cursor.isNull(fileNameIndex)) {
			String fileName = cursor.getString(fileNameIndex);
			md.setFileName(fileName);
		}
		int fileTypeIndex = cursor.getColumnIndex("FILE_TYPE");
		if (!cursor.isNull(fileTypeIndex)) {
			int fileType = cursor.getInt(fileTypeIndex);
			md.setFileType(fileType);
		}
		int fileSizeIndex = cursor.getColumnIndex("FILE_SIZE");
		if (!cursor.isNull(fileSizeIndex)) {
			long fileSize = cursor.getLong(fileSizeIndex);
			md.setFileSize(fileSize);
		}
		int linkFileIndex = cursor.getColumnIndex("LINK_FILE_PATH");
		if (!cursor.isNull(linkFileIndex)) {
			String linkFilePath = cursor.getString(linkFileIndex);
			md.setReceiverName(linkFilePath);
		}
		
		// Fills the display name from YuLiu1 instead of the AtMe column used by cursorToMessage.
		int yuliu1Index = cursor.getColumnIndex("YuLiu1");
		if (!cursor.isNull(yuliu1Index)) {
			String yuliu1 = cursor.getString(yuliu1Index);
			md.setDisplayName(yuliu1);
		}
		
		// Server status comes from YuLiu4 here, not from GroupReadStatus.
		int yuliu4Index = cursor.getColumnIndex("YuLiu4");
		if (!cursor.isNull(yuliu4Index)) {
			int  seq= cursor.getInt(yuliu4Index);
			md.setServerStatus(seq);
		}

		
		/**
		 * 自动修改消息状态为失败
		 */
		if (md.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code + "")) {

			// Same in-memory timeout rule as cursorToMessage: three minutes for local files, two
			// for other types, measured from seqNo.
			long time = System.currentTimeMillis() - md.getSeqNo();
			// 本地文件
			if (md.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
				if (time >= 3 * 60000) {
					md.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
				}
			} else {
				if (time >= 2 * 60000) {
					md.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
				}
			}
		}
		
		return md;
	}
	
	/**
	 * Writes every column unconditionally, nulls and zeros included, so using these values in an
	 * update overwrites all fields rather than only the filled ones.
	 */
	public static ContentValues toContentValues(MessageBean message){
		ContentValues values = new ContentValues();

		values.put("Message_Id", message.getUuid());

		values.put("User_Id", message.getSenderId());

		values.put("groupID", message.getSyncTime());

		values.put("groupName", message.getLocalPath());

		values.put("groupAvatar", message.getReceiverId());

		values.put("Chat_Id", message.getText());

		values.put("From_Id", message.getFromId());

		values.put("Friend_Id", message.getToId());

		values.put("From_UserName", message.getFromUserName());

		values.put("From_Nicheng", message.getContentKey());

		values.put("From_Mark", message.getTargetName());

		values.put("From_Avatar", message.getGroupName());

		values.put("groupMark", message.getFromUserId());

		values.put("Message_Type", message.getMessageType());

		values.put("content", message.getFilePath());

		values.put("Time_Length", message.getSendTime());

		values.put("Image_Width", message.getCreateTime());

		values.put("Image_Height", message.getHeight());

		values.put("Send_Status", message.getSendStatus());

		values.put("Random_Key", message.getEncryptedKey());

		// The voice length is copied as the bean holds it, with no 0/-2 swap of the kind
		// saveMessage applies.
		values.put("Live_Time", message.getVoiceLength());

		values.put("Send_Live_Time", message.getDuration());

		values.put("Encryption_Type", message.getEncryptionType());

		values.put("Read_Status", message.getReadStatus());

		values.put("Is_Active", message.getActiveStatus());

		// Destroy_Time is written from the width field; saveMessage never sets this column.
		values.put("Destroy_Time", message.getWidth());

		values.put("Update_Time", message.getSeqNo());

		values.put("FILE_TYPE", message.getFileType());

		values.put("FILE_NAME", message.getFileName());

		values.put("FILE_SIZE", message.getFileSize());

		// LINK_FILE_PATH is written only here; saveMessage leaves it unset.
		values.put("LINK_FILE_PATH", message.getReceiverName());

		values.put("AtMe", message.getDisplayName());// @我
		values.put("GroupReadStatus", message.getServerStatus());

		return values;
	}
	

}
