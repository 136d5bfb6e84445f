/*
 * Stores, reads, updates and deletes chat message rows in the encrypted "Message" table through a
 * shared DBHelper, using the SQLCipher database API. Each write takes field values from a
 * MessageBean, and each read turns a cursor row back into a MessageBean through parseMessage or
 * parseMessageWithId. The two directions swap the stored Live_Time sentinels 0 and -2, so a bean
 * saved by saveMessage reads back with the same value. Most delete methods first load the matching
 * rows so that the files they point to can be removed, then delete the rows. getChatDetailsList
 * also reads the sender's admin flag from PersonalDb and sets per-message hidden and visible flags
 * for the chat view.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.MessageBeanList;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Message数据库操作
 */
public class MessageDb {
    /**
     * Writable handle from dbHelper. Most methods reopen it through getWritableDb when it is null
     * or closed, so this field can be replaced after construction.
     */
    private SQLiteDatabase database;
    /**
     * Shared helper from DBHelper.getInstance. Queries go through its rawQueryArgs and queryRaw,
     * and it also supplies the writable handle.
     */
    private DBHelper dbHelper;

    /**
     * Used only by getChatDetailsList to read the admin flag of the user whose messages are being
     * listed.
     */
    private PersonalDb personalDb = null;

    /**
     * Opens the writable database at construction time, so one MessageDb keeps using that handle
     * until a method reopens it.
     */
    public MessageDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
        personalDb = new PersonalDb(context);
    }

    /**
     * These three methods pass straight through to the current handle. A caller must begin, then
     * mark the transaction successful, then end it; ending without the success mark rolls back the
     * writes made in between.
     */
    public void beginTransaction(){
        database.beginTransaction();
    }

    public void setTransactionSuccessful(){
        database.setTransactionSuccessful();
    }

    public void endTransaction(){
        database.endTransaction();
    }

    /**
     * Upserts one message keyed on Message_Id and User_Id. It returns true only when an insert
     * adds a row. It returns false for null input, when an update matched at least one row, or
     * when the insert fails.
     */
    public boolean saveMessage(MessageBean messageBBeam, int saveType) {
        if (null == messageBBeam) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("Message_Id", messageBBeam.getUuid());
        // The bean's text field carries the chat id, and parseMessage reads Chat_Id back into
        // setText. An empty value leaves the column out, so an update keeps the stored Chat_Id.
        String chatId = messageBBeam.getText();
        if (!TextUtils.isEmpty(chatId)) {
            values.put("Chat_Id", chatId);
        }
        // User_Id is written only when positive. The update below still filters on this userId, so
        // with 0 it matches only rows whose User_Id is 0.
        long userId = messageBBeam.getSenderId();
        if (userId > 0) {
            values.put("User_Id", userId);
        }
        values.put("Friend_Id", messageBBeam.getToId());
        values.put("From_Id", messageBBeam.getFromId());
        String mesType = messageBBeam.getMessageType();
        if (!TextUtils.isEmpty(mesType)) {
            values.put("Message_Type", mesType);
        }
        // For SEND_MESSAGE saves, a non-empty media path becomes Content. Otherwise the bean's
        // file path is stored, including when the media path is empty.
        String content = "";
        if(saveType == EnumType.SaveType.SEND_MESSAGE.code)
            content = messageBBeam.getMediaPath();

        values.put("Content", TextUtils.isEmpty(content) ? messageBBeam.getFilePath() : content);
        String random_key = messageBBeam.getEncryptedKey();
        if (!TextUtils.isEmpty(random_key)) {
            values.put("Random_Key", random_key);
        }
        long time_length = messageBBeam.getSendTime();
        if (time_length > 0) {
            values.put("Time_Length", time_length);
        }
        // The create time is stored in the Image_Width column, and parseMessage reads Image_Width
        // back into setCreateTime, so the value round-trips through this column.
        long create_time = messageBBeam.getCreateTime();
        if (create_time > 0) {
            values.put("Image_Width", create_time);
        }
        long w = messageBBeam.getHeight();
        if (w > 0) {
            values.put("Image_Height", w);
        }
        String sendstatus = messageBBeam.getSendStatus();
        if (!TextUtils.isEmpty(sendstatus)) {
            values.put("Send_Status", sendstatus);
        }
        // Swaps the two sentinels before storing: a voice length of 0 is stored as -2, and -2 is
        // stored as 0. Any other value, such as 30, is stored unchanged. parseMessage reverses
        // this, reading -2 as 0, so a bean saved with 0 reads back as 0.
        long lifeTime = messageBBeam.getVoiceLength();
        if (lifeTime == 0) {
            lifeTime = -2;
        } else if (lifeTime == -2) {
            lifeTime = 0;
        }
        values.put("Live_Time", lifeTime);
        // Send_Live_Time gets the raw voice length without the sentinel swap. parseMessage reads
        // it back into setDuration.
        values.put("Send_Live_Time", messageBBeam.getVoiceLength());
        values.put("Update_Time", messageBBeam.getSeqNo());
        values.put("Encryption_Type", messageBBeam.getEncryptionType());
        values.put("Read_Status", messageBBeam.getReadStatus());
        values.put("Is_Active", messageBBeam.getActiveStatus());

        values.put("FILE_NAME", messageBBeam.getFileName());
        values.put("FILE_TYPE", messageBBeam.getFileType());
        values.put("FILE_SIZE", messageBBeam.getFileSize());
        values.put("HTML_PATH", messageBBeam.getRemark());

        //判断是更新还是插入
        long updateNum = database.update("Message", values, "Message_Id = ? and User_Id = ? ", new String[]{String.valueOf(messageBBeam.getUuid()), String.valueOf(userId)});
        // If no row matched Message_Id and User_Id, a new row is inserted with the same values. An
        // existing row is overwritten only in the columns put above, and columns skipped for empty
        // or non-positive values keep their stored data.
        if (updateNum <= 0) {//更新不成功则插入
            long insertNum = database.insert("Message", null, values);
            if (insertNum > 0)
                return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * 删除消息(不删除文件)
     *
     * @param messageId 消息id
     */
    public void deleteMessage(String messageId) {
        // Reopens the handle if it was closed or never set. This check appears before writes in
        // most methods of this class.
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        database.delete("Message", "Message_Id = ? ", new String[]{messageId});
    }

    /**
     * 删除消息同时删除文件
     *
     * @param messageId 消息id
     */
    public void deleteMessages(String messageId) {
        // The row is read before the delete because the file paths come from it. getMessage
        // returns an empty bean when no row exists, and deleteMessageFile then finds no paths to
        // delete.
        MessageBean message = getMessage(messageId);
        deleteMessageFile(message);

        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        database.delete("Message", "Message_Id = ? ", new String[]{messageId});
    }

    /**
     * 根据消息ID获取消息
     *
     * @param messageId 消息ID
     */
    public MessageBean getMessage(String messageId) {
        Cursor cursor = null;
        // A miss returns a new empty MessageBean rather than null. getMessageByIdAndUser returns
        // null on a miss instead.
        MessageBean messageBBeam = new MessageBean();
        try {
            cursor = dbHelper.rawQueryArgs("select M.* from Message M " + "where Message_Id = ? ", new String[]{messageId});
            if (cursor != null && cursor.moveToFirst()) {
                messageBBeam = parseMessage(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageBBeam;
    }

    /**
     * 删除指定用户和发送者的消息
     *
     * @param userId   用户ID
     * @param senderId 发送者ID
     */
    public void deleteMessagesBySender(long userId, long senderId) {
        // Loads every row for this user and From_Id first, so that their files can be deleted
        // before the rows are removed by the same filter.
        List<MessageBean> messageList = getMessagesFromSender(userId, senderId);
        // Unlike most methods here, this does not reopen the database if the field is closed. The
        // same holds for deleteMessagesByReceiver.
        deleteMessageFiles(messageList);//删除多媒体消息
        //删除消息表中的消息
        database.delete("Message", "User_Id = ? and From_Id = ?", new String[]{String.valueOf(userId), String.valueOf(senderId)});
    }

    /**
     * 删除本人与指定朋友相关的消息
     *
     * @param userId   本人ID
     * @param friendId 朋友ID
     */
    public void deleteMessagesByReceiver(long userId, long friendId) {
        // Uses the same load-files-then-delete order as deleteMessagesBySender, but matches
        // Friend_Id instead of From_Id.
        List<MessageBean> messageList = getMessagesToFriend(userId, friendId);
        deleteMessageFiles(messageList);//删除多媒体消息
        //删除消息表中的消息
        database.delete("Message", "User_Id = ? and Friend_Id = ?", new String[]{String.valueOf(userId), String.valueOf(friendId)});
    }

    /**
     * 删除指定会话的消息
     *
     * @param userId    用户ID
     * @param chatId    会话ID
     * @param startTime 消息的开始时间
     * @param endTime   消息的结束时间
     */
    public void deleteChatMessages(long userId, String chatId, Long startTime, Long endTime) {
        // The list is fetched with the same user, chat and time filter as the DELETE below, so
        // only files of rows about to be deleted are removed.
        List<MessageBean> messageList = getChatMessages(userId, chatId, startTime, endTime);
        deleteMessageFiles(messageList);//删除多媒体消息

        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }

        // userId is a long and is concatenated as a number, while chatId is passed as a bound
        // argument.
        String sql = "DELETE FROM Message WHERE User_Id = " + userId + " and Chat_Id = ?";
        // The time range applies only when both bounds are given. If either is null, every message
        // of the chat for this user is deleted. Both bounds are inclusive on Update_Time.
        if(startTime != null && endTime != null){
            sql = sql + " and Update_Time >= " + startTime + " and Update_Time <= " + endTime;
        }

        database.execSQL( sql, new Object[]{chatId} );
    }

    /**
     * 获取指定会话的消息
     *
     * @param userId    用户ID
     * @param chatId    会话ID
     * @param startTime 消息的开始时间
     * @param endTime   消息的结束时间
     * @return List<MessageBean>
     */
    private List<MessageBean> getChatMessages(long userId, String chatId, Long startTime, Long endTime) {
        List<MessageBean> messageList = new ArrayList<>();
        Cursor cursor = null;

        // Mirrors the filter in deleteChatMessages. With startTime 100 and endTime 200, rows with
        // Update_Time from 100 through 200 inclusive are returned.
        String sql = "select M.* from Message M where M.User_Id=? and M.Chat_Id= ?";
        if(startTime != null && endTime != null){
            sql = "select M.* from Message M where M.User_Id=? and M.Chat_Id= ? and Update_Time >=" + startTime + " and Update_Time<=" + endTime;
        }

        try {
            cursor = dbHelper.rawQueryArgs(sql, new String[]{String.valueOf(userId), chatId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageBean messageBBeam = parseMessage(cursor);
                    messageList.add(messageBBeam);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageList;
    }

    /**
     * 获取指定用户和发送者的消息
     *
     * @param userId   用户ID
     * @param senderId 发送者ID
     * @return List<MessageBean>
     */
    private List<MessageBean> getMessagesFromSender(long userId, long senderId) {
        // Returns an empty list, never null, when the cursor is null or has no rows. The cursor is
        // closed in every case.
        List<MessageBean> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select M.* from Message M where M.User_Id=? and M.From_Id= ?", new String[]{String.valueOf(userId), String.valueOf(senderId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageBean messageBBeam = parseMessage(cursor);
                    messageList.add(messageBBeam);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageList;
    }

    /**
     * 获取指定用户与该朋友的消息
     *
     * @param userId 用户ID
     * @param senderId 朋友ID
     */
    private List<MessageBean> getMessagesToFriend(long userId, long senderId) {
        // The second argument is matched against Friend_Id, not From_Id.
        List<MessageBean> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select M.* from Message M where M.User_Id=? and M.Friend_Id= ?",
                    new String[]{String.valueOf(userId), String.valueOf(senderId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageBean messageBBeam = parseMessage(cursor);
                    messageList.add(messageBBeam);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageList;
    }

    /**
     * 删除用户所有消息，同时清楚会话列表
     *
     * @param userId 用户ID
     */
    public void deleteAllMessages(long userId) {
        // Removes the user's Chat_List rows along with the messages. No message files are deleted
        // here.
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        database.delete("Message", "User_Id = ?", new String[]{String.valueOf(userId)});
        //同时删除用户的会话列表
        database.delete("Chat_List", "User_Id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * 根据消息对象删除文件
     *
     * @param messageList 消息列表
     */
    private void deleteMessageFiles(List<MessageBean> messageList) {
        // A null or empty list does nothing.
        if (messageList != null && messageList.size() > 0) {
            for (MessageBean message : messageList) {
                deleteMessageFile(message);
            }
        }
    }

    /**
     * 删除消息对象上的文件
     *
     * @param message 消息对象
     */
    private void deleteMessageFile(MessageBean message) {
        String bigFilePath = null, smallFilePath = null;
        // Text messages have no files. Other types delete up to two paths, and each path is
        // skipped if empty or if the file does not exist.
        if(!EnumType.MessageType.TEXT.code.equals(message.getMessageType())) {
            //链接消息删除链接下载的文件
            if (EnumType.MessageType.LINK.code.equals(message.getMessageType())) {
                // For link messages only the path read from LINK_FILE_PATH (set into receiverName
                // by parseMessage) is deleted.
                bigFilePath = message.getReceiverName();
            } else {
                // For other media, Content (set into filePath by parseMessage) and the raw content
                // path are both candidates for deletion.
                bigFilePath = message.getFilePath();
                smallFilePath = message.getRawContent();
            }

            if (!TextUtils.isEmpty(smallFilePath)) {
                File file = new File(smallFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }

            if ( !TextUtils.isEmpty(bigFilePath)) {
                File file = new File(bigFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

    }

    /**
     * 更新消息状态、销毁时间
     *
     * @param messageId 消息ID
     * @param sendStatus SendStatus类别
     * @param destroyTime 销毁时间
     */
    public void updateMessageStatus(String messageId, String sendStatus, long destroyTime) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Send_Status", sendStatus);
        // sendStatus must not be null, because equals is called on it. Setting HAS_READ also sets
        // Read_Status to 1 in the same update.
        if(sendStatus.equals(EnumType.SendStatus.HAS_READ.code)) {
            values.put("Read_Status", 1);    //已读
        }
        // A destroyTime of 0 or less leaves the stored Destroy_Time unchanged.
        if (destroyTime > 0) {
            values.put("Destroy_Time", destroyTime);
        }
        database.update("Message", values, "Message_Id = ? ", new String[]{messageId});
    }

    /**
     * 设置消息销毁时间
     *
     * @param messageId
     * @param destroyTime
     */
    public void setDestroyTime(String messageId, long destroyTime) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Destroy_Time", destroyTime);
        // Only rows whose Destroy_Time is still NULL are updated, so the first time set is kept
        // and later calls match no row.
        database.update("Message", values, "Message_Id = ? and Destroy_Time is null ", new String[]{messageId});
    }

    /**
     * 更新消息发送状态
     *
     * @param messageId  消息ID
     * @param sendStatus EnumType.SendStatus中的类型
     */
    public void updateSendStatus(String messageId, String sendStatus) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Send_Status", sendStatus);
        database.update("Message", values, "Message_Id = ?", new String[]{messageId});
    }

    /**
     * 更新消息已读状态
     *
     * @param messageId 消息ID
     * @param readStatus 已读状态
     */
    public void updateReadStatus(String messageId, int readStatus) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Read_Status", readStatus);
        database.update("Message", values, "Message_Id = ?", new String[]{messageId});
    }

    /**
     * 将聊天里他人发来的未读消息设置为指定的已读状态
     * @param chatId 聊天ID
     * @param readStatus 要设置的已读状态
     * @param userId 用户ID
     */
    public void markMessagesRead(String chatId, int readStatus, long userId) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Read_Status", readStatus);
        // Changes only rows in the chat that are not from userId and still have Read_Status 0. The
        // filter does not include User_Id. The number of changed rows is logged.
        int d = database.update("Message", values, "Chat_Id = ? and From_Id != ? and Read_Status = ?", new String[]{chatId, String.valueOf(userId), String.valueOf(0)});
        Logger.d((Object) ("更新已读条数：" + d));
    }

    /**
     * 更新消息发送状态和文件路径
     *
     * @param message
     */
    public void updateMessage(MessageBean message) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Send_Status", message.getSendStatus());
        values.put("Content", message.getFilePath());
        // Writes the file path into Content, which is the same column saveMessage fills.
        database.update("Message", values, "Message_Id = ?", new String[]{message.getUuid()});
    }

    /**
     * 更新消息的加密秘钥和内容
     *
     * @param message
     */
    public void updateRandomKeyAndContent(MessageBean message) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Random_Key", message.getEncryptedKey());
        values.put("Content", message.getFilePath());
        database.update("Message", values, "Message_Id = ?", new String[]{message.getUuid()});
    }

    /**
     * 使特定消息过期
     * @param userId
     * @param messageId
     * @param isActive 激活状态
     */
    public int expireActiveMessages(long userId, String messageId, int isActive) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        // Sets both live-time columns to -1 and Destroy_Time to 0. getChatDetailsList treats a
        // Destroy_Time of 0 as never destroyed.
        values.put("Live_Time", -1);
        values.put("Send_Live_Time", -1);
        values.put("Destroy_Time", 0);

        // Updates the row only if its Is_Active equals isActive, and returns the number of rows
        // changed: 0 means no row matched.
        return database.update("Message", values, "User_Id = ? and Message_Id = ? and Is_Active = ? ",
                new String[]{String.valueOf(userId), messageId, String.valueOf(isActive)});
    }

    /**
     * 使特定消息过期
     * @param userId
     * @param messageId
     */
    public void expireMessages(long userId, String messageId) {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("Live_Time", -1);
        values.put("Send_Live_Time", -1);
        values.put("Destroy_Time", 0);
        // Applies the same expiry values as expireActiveMessages, but ignores Is_Active and
        // returns nothing.
        database.update("Message", values, "User_Id = ? and Message_Id = ?",
                new String[]{String.valueOf(userId), messageId});
    }

    /**
     * Maps Message_Id to Random_Key for every message of the user. Returns null if the cursor is
     * null or an exception is thrown, and an empty map if the user has no rows.
     */
    public Map<String, String> getRandomKeyMap(long loginUserId) {
        Map<String, String> pps = null;
        try{
            String sql = "select Message_Id,Random_Key from Message where User_Id=" + loginUserId;

            Cursor cursor = dbHelper.queryRaw(sql);
            if (cursor != null) {
                pps = new HashMap<>();
                while (cursor.moveToNext()) {
                    pps.put(cursor.getString(cursor.getColumnIndex("Message_Id")), cursor.getString(cursor.getColumnIndex("Random_Key")));
                }
            }else{
                pps = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return pps;
    }

    public void updateRandomKeys(Map<String, String> pps) {
        if(pps != null && pps.size() > 0){
            try {
                // All key updates run in one transaction. If any execSQL throws, the success mark
                // is never set, so endTransaction rolls back every update in the batch.
                database.beginTransaction();
                String sql = "update Message set Random_Key=? where Message_Id=?";
                for(Map.Entry<String, String> entry:pps.entrySet()){
                    database.execSQL(sql, new Object[]{entry.getValue(), entry.getKey()});
                }

                database.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                database.endTransaction();
            }
        }
    }

    /**
     * 根据负责人、群组可查看的限制条件，查询聊天详情列表
     * @param senderId
     * @param userId
     * @param chatId
     * @param startTime
     * @param endTime
     * @param limit
     * @param isOwner 是否负责人
     * @param hasVisibleIds
     * @return
     */
    public MessageBeanList getChatDetailsList(long senderId, long userId, String chatId, Long startTime, Long endTime, int limit, boolean isOwner, boolean hasVisibleIds) {
        // The admin flag of the user passed as senderId decides below whether messages with
        // From_Id -2 are shown unhidden.
        int adminFlag = 0;
        if (personalDb.getUser(senderId).getAdminFlag() == 1)
            adminFlag = 1;


        MessageBeanList messageBeanList = new MessageBeanList();
        StringBuilder sqlBuilder = new StringBuilder();
        String sql = "";
        sqlBuilder.append("select M.* , F.Nick_Name as Nick_Name,F.Avatar as Avatar,  T.Nick_Name as Friend_Nick_Name,T.Avatar as Friend_Avatar  from Message M " +
                "left join User_Info as F on M.From_Id = F.User_Id " +
                "left join User_Info as T on M.Friend_Id = T.User_Id  " +
                "where M.Chat_Id = ? and M.Is_Active = " + EnumType.IsActive.ACTIVE.code);

        // The senderId argument is matched against User_Id. A row is kept when Destroy_Time is 0,
        // NULL, or later than the current time in milliseconds.
        sqlBuilder.append(" ").append(" and M.User_Id = " + senderId +
                " and ( M.Destroy_Time = 0 or M.Destroy_Time IS NULL or ( M.Destroy_Time > 0 and M.Destroy_Time > " + System.currentTimeMillis() + "))");

        //0 小于 startTime     1 大于 endTime
        if ((startTime != null) && (endTime == null)) {
            // startTime alone loads up to limit rows strictly older than startTime, newest first.
            sqlBuilder.append(" and M.Update_Time < ").append(startTime).append(" order by M.Update_Time desc ").append("limit 0,").append(limit);
        } else if ((startTime == null) && (endTime != null)) {
            // endTime alone loads rows strictly newer than endTime.
            sqlBuilder.append(" and M.Update_Time > ").append(endTime);

            // Without visible ids, rows newer than endTime are further limited to those sent by
            // userId.
            if(!hasVisibleIds)
                sqlBuilder.append(" and M.From_Id = " + userId);

            sqlBuilder.append(" order by M.Update_Time desc ").append("limit 0,").append(limit);
        } else if (startTime != null) {
            // Both bounds give an inclusive Update_Time range, newest first, capped at limit.
            sqlBuilder.append(" and M.Update_Time >= ").append(startTime).append(" and M.Update_Time <= ").append(endTime).append(" order by M.Update_Time desc ").append("limit 0,").append(limit);
        } else {
            // With neither bound, the newest limit rows are returned.
            sqlBuilder.append(" order by M.Update_Time desc ").append("limit 0,").append(limit);
        }


        LogUtil.logDebug("dds_sql", sqlBuilder.toString());
        sql = sqlBuilder.toString();

        Cursor cursor = null;
        int notReadCount = 0;
        try {
            // Only chatId is bound as an argument. The other values are already concatenated into
            // the SQL text.
            cursor = dbHelper.rawQueryArgs(sql, new String[]{chatId});
            if (cursor != null) {
                long nowTime = System.currentTimeMillis();
                while (cursor.moveToNext()) {
                    MessageBean messageBBeam = parseMessage(cursor);

                    // Unread rows are counted before the owner skip below, so the unread count can
                    // include rows that are not added to the list.
                    if (messageBBeam.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {
                        notReadCount++;
                    }
                    // A row is unhidden when it was sent by senderId, or when senderId has admin
                    // flag 1 and the row's From_Id is -2. Every other row is hidden.
                    if((messageBBeam.getFromId() == senderId) || (adminFlag == 1 && messageBBeam.getFromId() == -2)) {
                        messageBBeam.setHidden(false);
                    }else{
                        messageBBeam.setHidden(true);
                    }

                    // width holds Destroy_Time. With a positive voice length and a nonzero
                    // Destroy_Time at or before now, for example 5000 with now 6000, the message
                    // is marked not visible but is still added.
                    if ((messageBBeam.getVoiceLength() > 0) && (messageBBeam.getWidth() != 0) && (messageBBeam.getWidth() <= nowTime)){
                        messageBBeam.setVisible(false);
                    }
                    // For an owner without visible ids, the owner's own rows are left out of the
                    // list.
                    if(isOwner && (messageBBeam.getFromId() == senderId) && !hasVisibleIds){
                        continue;
                    }
                    messageBeanList.getOtherMessages().add(messageBBeam);
                }
            }
            // The unread count is set only if the loop finishes. After an exception the list may
            // be partial and the count stays at its default.
            messageBeanList.setUnreadCount(notReadCount);
        } catch (Exception e) {
            LogUtil.logError("dds_error", "getChatDetailsListByChatId：" + e.toString(), "dds_db");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageBeanList;
    }

    /**
     * 获取某个时间点之前的未读消息数量
     * @param loginUserId
     * @param chatId
     * @param lastTime
     * @return
     */
    public int getNotReadCountBeforeTime(long loginUserId, String chatId, long lastTime) {
        // A lastTime of 0 returns 0 without querying.
        if(lastTime == 0) return 0;

        Cursor cursor = null;
        int count = 0;
        try {
            // Counts only rows strictly before lastTime. A row whose Update_Time equals lastTime
            // is not counted.
            cursor = dbHelper.rawQueryArgs("select count(*) as NotReadCount from Message where Chat_Id = ? and User_Id = ? and Read_Status = ? and Update_Time < ?",
                    new String[]{chatId, String.valueOf(loginUserId), String.valueOf(EnumType.ReadStatus.NOT_READ.code), String.valueOf(lastTime)});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * 获取未读的消息数
     *
     * @param userId
     * @param readStatus
     * @return
     */
    public int getNotReadCountByStatus(long userId, String chatId, int readStatus) {
        Cursor cursor = null;
        int count = 0;
        try {
            // readStatus is the exact value matched, so this can count any status, not only
            // unread. Errors are printed and 0 is returned.
            cursor = dbHelper.rawQueryArgs("select count(*) as NotReadCount from Message where User_Id = ? and Chat_Id = ? and Read_Status = ? ",
                    new String[]{String.valueOf(userId), chatId, String.valueOf(readStatus)});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * 根据消息ID获取焚毁时间
     *
     * @param messageId 消息ID
     */
    public long getLiveTime(String messageId) {
        Cursor cursor = null;
        long burnTime = 0;
        try {
            cursor = dbHelper.rawQueryArgs("select M.Live_Time from Message M where Message_Id = ?", new String[]{messageId});
            if (cursor != null && cursor.moveToFirst()) {
                burnTime = cursor.getLong(cursor.getColumnIndex("Live_Time"));

                // Uses the same mapping as parseMessage: stored 0 reads as 86400, and stored -2
                // reads as 0. A missing row returns 0.
                if (burnTime == 0) {
                    burnTime = 86400;
                } else if (burnTime == -2) {
                    burnTime = 0;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return burnTime;
    }

    /**
     * 根据消息ID和用户ID获取消息
     *
     * @param messageId
     * @param loginuserId
     * @return
     */
    public MessageBean getMessageByIdAndUser(String messageId, long loginuserId) {
        Cursor cursor = null;
        // Returns null when no row has this Message_Id for loginuserId.
        MessageBean messageBBeam = null;
        try {
            cursor = dbHelper.rawQueryArgs("select M.* from Message M " +
                    "where Message_Id = ? and User_Id = ?  ", new String[]{messageId, String.valueOf(loginuserId)});
            if (cursor != null && cursor.moveToFirst()) {
                messageBBeam = parseMessage(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageBBeam;
    }

    /**
     * Copies each non-null column into the bean, including the joined columns Nick_Name, Avatar,
     * Friend_Nick_Name and Friend_Avatar that only getChatDetailsList selects. It then marks stale
     * outgoing sends as failed.
     */
    private MessageBean parseMessage(Cursor cursor) {
        MessageBean messageBBeam = new MessageBean();
        int columnIndex = 0;
        columnIndex = cursor.getColumnIndex("Message_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setUuid(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Chat_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setText(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSenderId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("From_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFromId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Friend_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setToId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Message_Type");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setMessageType(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Content");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFilePath(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Time_Length");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSendTime(cursor.getLong(columnIndex));
        }
        // Image_Width holds the create time written by saveMessage.
        columnIndex = cursor.getColumnIndex("Image_Width");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setCreateTime(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Image_Height");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setHeight(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Send_Status");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSendStatus(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("HTML_PATH");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setRemark(cursor.getString(columnIndex));
        }
        // Reverses the swap done in saveMessage: stored -2 becomes 0, and stored 0 becomes 86400.
        columnIndex = cursor.getColumnIndex("Live_Time");
        if (!cursor.isNull(columnIndex)) {
            long liveTime = cursor.getLong(columnIndex);
            if (liveTime == -2) {
                liveTime = 0;
            } else if (liveTime == 0) {
                liveTime = 86400;
            }
            messageBBeam.setVoiceLength(liveTime);
        }
        columnIndex = cursor.getColumnIndex("Send_Live_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setDuration(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSeqNo(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setEncryptedKey(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setActiveStatus(cursor.getInt(columnIndex));
        }

        //sendUser昵称和头像
        columnIndex = cursor.getColumnIndex("Nick_Name");
        // The sender's nickname from the User_Info join is stored through setChecksum.
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setChecksum(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Avatar");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSenderAvatar(cursor.getString(columnIndex));
        }

        //friend昵称和头像
        columnIndex = cursor.getColumnIndex("Friend_Nick_Name");
        // The friend's nickname and avatar from the second join go into setNickName and
        // setGroupName.
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setNickName(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Friend_Avatar");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setGroupName(cursor.getString(columnIndex));
        }
        // Destroy_Time is kept in width, and getChatDetailsList compares width with the current
        // time to decide visibility.
        columnIndex = cursor.getColumnIndex("Destroy_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setWidth(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Encryption_Type");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setEncryptionType(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Read_Status");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setReadStatus(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("FILE_NAME");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileName(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("FILE_TYPE");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileType(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("FILE_SIZE");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileSize(cursor.getLong(columnIndex));
        }
        // LINK_FILE_PATH feeds receiverName, which deleteMessageFile uses as the download path of
        // a link message.
        columnIndex = cursor.getColumnIndex("LINK_FILE_PATH");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setReceiverName(cursor.getString(columnIndex));
        }

        //设置 发送超时长的消息为发送失败
        if((messageBBeam.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code)) && (messageBBeam.getSenderId() == messageBBeam.getFromId()) &&
                (System.currentTimeMillis() - messageBBeam.getSeqNo() >= (messageBBeam.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code) ? 180 * 1000 : 60 * 1000))){
            // A PROCESSING message where User_Id equals From_Id becomes FAILURE once it is 60000
            // ms old, or 180000 ms old for LOCAL_FILE. For example, Update_Time 1,000,000 with a
            // current time of 1,061,000 gives 61000 ≥ 60000, so a text message fails.
            messageBBeam.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
        }

        return messageBBeam;
    }


    /**
     * A static variant that also reads the Id column. It skips HTML_PATH and the joined nickname
     * and avatar columns, but applies the same Live_Time mapping and the same send-timeout rule.
     */
    public static MessageBean parseMessageWithId(Cursor cursor) {
        MessageBean messageBBeam = new MessageBean();
        int columnIndex = 0;

        // Id is read as an int into setId, separately from the Message_Id string kept in uuid.
        columnIndex = cursor.getColumnIndex("Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setId(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Message_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setUuid(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Chat_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setText(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSenderId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("From_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFromId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Friend_Id");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setToId(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Message_Type");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setMessageType(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Content");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFilePath(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Time_Length");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSendTime(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Image_Width");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setCreateTime(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Image_Height");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setHeight(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Send_Status");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSendStatus(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setEncryptedKey(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Live_Time");
        if (!cursor.isNull(columnIndex)) {
            long liveTime = cursor.getLong(columnIndex);
            if (liveTime == -2) {
                liveTime = 0;
            } else if (liveTime == 0) {
                liveTime = 86400;
            }
            messageBBeam.setVoiceLength(liveTime);
        }
        columnIndex = cursor.getColumnIndex("Send_Live_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setDuration(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Encryption_Type");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setEncryptionType(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Read_Status");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setReadStatus(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setActiveStatus(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Destroy_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setWidth(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setSeqNo(cursor.getLong(columnIndex));
        }

        //文件的相关信息
        columnIndex = cursor.getColumnIndex("FILE_NAME");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileName(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("FILE_TYPE");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileType(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("FILE_SIZE");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setFileSize(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("LINK_FILE_PATH");
        if (!cursor.isNull(columnIndex)) {
            messageBBeam.setReceiverName(cursor.getString(columnIndex));
        }


        //设置 发送超时长的消息为发送失败
        if((messageBBeam.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code)) && (messageBBeam.getSenderId() == messageBBeam.getFromId()) &&
                (System.currentTimeMillis() - messageBBeam.getSeqNo() >= (messageBBeam.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code) ? 180 * 1000 : 60 * 1000))){
            // Uses the same thresholds as parseMessage: 60000 ms, or 180000 ms for LOCAL_FILE,
            // since Update_Time.
            messageBBeam.setSendStatus(EnumType.SendStatus.FAILURE.code + "");
        }

        return messageBBeam;
    }


    /**
     * MessageBean 转 ContentValues
     *
     * @param m
     * @return
     */
    public static ContentValues toContentValues(MessageBean m) {
        // Puts every mapped column unconditionally, including zeros and nulls. This differs from
        // saveMessage, which skips empty or non-positive values for several columns.
        ContentValues cv = new ContentValues();

        cv.put("Message_Id", m.getUuid());
        cv.put("Chat_Id", m.getText());
        cv.put("User_Id", m.getSenderId());
        cv.put("Friend_Id", m.getToId());
        cv.put("From_Id", m.getFromId());
        cv.put("Message_Type", m.getMessageType());
        cv.put("Content", m.getFilePath());
        cv.put("Time_Length", m.getSendTime());
        cv.put("Image_Width", m.getCreateTime());
        cv.put("Image_Height", m.getHeight());
        cv.put("Send_Status", m.getSendStatus());
        cv.put("Random_Key", m.getEncryptedKey());
        // Stores the raw voice length without the 0/-2 swap that saveMessage applies. A bean with
        // voice length 0 stored this way reads back as 86400.
        cv.put("Live_Time", m.getVoiceLength());
        cv.put("Send_Live_Time", m.getVoiceLength());
        cv.put("Update_Time", m.getSeqNo());
        cv.put("Encryption_Type", m.getEncryptionType());
        cv.put("Read_Status", m.getReadStatus());
        cv.put("Is_Active", m.getActiveStatus());
        //文件的相关信息
        cv.put("FILE_NAME", m.getFileName());
        cv.put("FILE_TYPE", m.getFileType());
        cv.put("FILE_SIZE", m.getFileSize());

        return cv;
    }


}
