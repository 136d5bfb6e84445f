package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.config.EnumType;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 会话列表（Chat_List）数据库
 * One row per chat of a user, keyed by Chat_Id and User_Id. Group_Flag holds the chat type
 * (EnumType.CHATTYPE), Friend_Id the other side (the group id for group chats).
 */
public class ChatDb {
    private static final String TABLE = "Chat_List";

    /** Person chats: the friend is Friend_Id, or Sender_Id when Friend_Id is the user. */
    private static final String PERSON_SQL = "select L.*, C.Mark_Name as Mark_Name, C.Public_Key as Public_Key, "
            + "U.Nick_Name as Nick_Name, U.Ni_Cheng as Ni_Cheng, U.Avatar as Avatar from Chat_List L "
            + "left join Contact C on C.User_Id = L.User_Id and C.Friend_Id = (case when L.Friend_Id = L.User_Id then L.Sender_Id else L.Friend_Id end) "
            + "left join User_Info U on U.User_Id = (case when L.Friend_Id = L.User_Id then L.Sender_Id else L.Friend_Id end) "
            + "where L.Group_Flag = ? ";

    private static final String GROUP_SQL = "select L.*, G.groupName as Group_Name, G.groupAvatar as Group_Avatar from Chat_List L "
            + "left join FriendGroups G on G.User_Id = L.User_Id and G.groupID = L.Friend_Id "
            + "where L.Group_Flag = ? ";

    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public ChatDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    /**
     * Updates the row with the chat's Chat_Id and User_Id, or inserts one. A zero stick-top time
     * or notice id keeps the stored value (updateStickTopTime and clearGroupAffiche reset them).
     */
    public void saveChat(Chat chat) {
        if (chat == null || TextUtils.isEmpty(chat.getContent())) {
            return;
        }
        ContentValues values = toContentValues(chat);
        // the list's label follows the type of the chat's last message, where it is stored
        String type = lastMessageType(chat);
        if (type != null) {
            values.put("Message_Type", type);
        }
        if (chat.getLastTime() == 0) {
            values.remove("Stick_Top_Time");
        }
        if (chat.getFileSize() == 0) {
            values.remove("Affiche_Id");
        }
        int rows = database.update(TABLE, values, "Chat_Id = ? and User_Id = ?",
                new String[]{chat.getContent(), String.valueOf(chat.getTime())});
        if (rows <= 0) {
            database.insert(TABLE, null, values);
        }
    }

    private String lastMessageType(Chat chat) {
        if (TextUtils.isEmpty(chat.getFileName())) {
            return null;
        }
        String table = chat.getChatType() == EnumType.CHATTYPE.GROUP.code ? "GroupMessage" : "Message";
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select Message_Type from " + table + " where Message_Id = ? and User_Id = ?",
                    new String[]{chat.getFileName(), String.valueOf(chat.getTime())});
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** 好友会话；the disguise password shows only chats with disguise contacts. */
    public List<Chat> getPersonChatList(long userId, int passwordType) {
        String sql = PERSON_SQL + "and L.User_Id = ? ";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(EnumType.CHATTYPE.PERSON.code));
        args.add(String.valueOf(userId));
        if (passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
            sql += "and C.Identity = ? ";
            args.add(String.valueOf(passwordType));
        }
        return queryChats(sql + "order by L.Update_Time desc", args.toArray(new String[0]));
    }

    /** 群会话；the disguise password shows only disguise groups. */
    public List<Chat> getGroupChatList(long userId, int passwordType) {
        String sql = GROUP_SQL + "and L.User_Id = ? ";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(EnumType.CHATTYPE.GROUP.code));
        args.add(String.valueOf(userId));
        if (passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
            sql += "and G.identity = ? ";
            args.add(String.valueOf(passwordType));
        }
        return queryChats(sql + "order by L.Update_Time desc", args.toArray(new String[0]));
    }

    /** 系统通知会话: their sender is no contact (the list keeps such a chat without a title, and names it itself) */
    public List<Chat> getNoticeChatList(long userId) {
        List<Chat> chats = queryChats("select * from Chat_List where Group_Flag = ? and User_Id = ? order by Update_Time desc",
                new String[]{String.valueOf(EnumType.CHATTYPE.NOTICE.code), String.valueOf(userId)});
        for (Chat chat : chats) {
            chat.setContactId(-1);
        }
        return chats;
    }

    /** The stored person chat with the friend's names, or null. */
    public Chat getPersonChat(String chatId, long userId, long friendId) {
        List<Chat> chats = queryChats(PERSON_SQL + "and L.User_Id = ? and L.Chat_Id = ?",
                new String[]{String.valueOf(EnumType.CHATTYPE.PERSON.code), String.valueOf(userId), chatId});
        return chats.isEmpty() ? null : chats.get(0);
    }

    /** The stored group chat with the group's name and avatar, or null. */
    public Chat getGroupChat(String chatId, long userId) {
        List<Chat> chats = queryChats(GROUP_SQL + "and L.User_Id = ? and L.Chat_Id = ?",
                new String[]{String.valueOf(EnumType.CHATTYPE.GROUP.code), String.valueOf(userId), chatId});
        return chats.isEmpty() ? null : chats.get(0);
    }

    public Chat getChatById(String chatId) {
        List<Chat> chats = queryChats("select * from Chat_List where Chat_Id = ?", new String[]{chatId});
        return chats.isEmpty() ? null : chats.get(0);
    }

    /**
     * Clears the group notice waiting on the chat, so it is shown once.
     *
     * @return whether the chat exists
     */
    public boolean clearGroupAffiche(String chatId) {
        ContentValues values = new ContentValues();
        values.put("Affiche_Id", 0);
        return database.update(TABLE, values, "Chat_Id = ?", new String[]{chatId}) > 0;
    }

    public void updateNotReadCount(String chatId, int notReadCount, int chatType) {
        ContentValues values = new ContentValues();
        values.put("Not_Read_Count", notReadCount);
        database.update(TABLE, values, "Chat_Id = ? and Group_Flag = ?", new String[]{chatId, String.valueOf(chatType)});
    }

    /** 置顶：a non-zero time pins the chat, 0 unpins it. */
    public void updateStickTopTime(long userId, String chatId, int chatType, long stickTopTime) {
        ContentValues values = new ContentValues();
        values.put("Stick_Top_Time", stickTopTime);
        database.update(TABLE, values, "User_Id = ? and Chat_Id = ? and Group_Flag = ?",
                new String[]{String.valueOf(userId), chatId, String.valueOf(chatType)});
    }

    public int getPersonNotReadCount(long userId, String chatId) {
        return getNotReadCount(userId, chatId, EnumType.CHATTYPE.PERSON.code);
    }

    public int getGroupNotReadCount(long userId, String chatId) {
        return getNotReadCount(userId, chatId, EnumType.CHATTYPE.GROUP.code);
    }

    public int getNoticeNotReadCount(long userId, String chatId) {
        return getNotReadCount(userId, chatId, EnumType.CHATTYPE.NOTICE.code);
    }

    /**
     * Unread messages of every chat the list shows for this password type, leaving out the chat
     * excludedChatId (empty: none).
     */
    public int getTotalUnreadCount(long userId, int passwordType, String excludedChatId) {
        List<Chat> chats = getPersonChatList(userId, passwordType);
        chats.addAll(getGroupChatList(userId, passwordType));
        chats.addAll(getNoticeChatList(userId));
        int count = 0;
        for (Chat chat : chats) {
            if (TextUtils.isEmpty(excludedChatId) || !excludedChatId.equals(chat.getContent())) {
                count += chat.getUnreadCount();
            }
        }
        return count;
    }

    public void deletePersonChat(long userId, String chatId) {
        deleteChat(userId, chatId, EnumType.CHATTYPE.PERSON.code);
    }

    public void deleteNoticeChat(long userId, String chatId) {
        deleteChat(userId, chatId, EnumType.CHATTYPE.NOTICE.code);
    }

    public void deleteGroupChat(String chatId) {
        database.delete(TABLE, "Chat_Id = ? and Group_Flag = ?", new String[]{chatId, String.valueOf(EnumType.CHATTYPE.GROUP.code)});
    }

    public long deleteChatsBySender(long userId, long senderId) {
        return database.delete(TABLE, "User_Id = ? and Sender_Id = ?", new String[]{String.valueOf(userId), String.valueOf(senderId)});
    }

    public long deleteChatsByReceiver(long userId, long friendId) {
        return database.delete(TABLE, "User_Id = ? and Friend_Id = ?", new String[]{String.valueOf(userId), String.valueOf(friendId)});
    }

    private void deleteChat(long userId, String chatId, int chatType) {
        database.delete(TABLE, "User_Id = ? and Chat_Id = ? and Group_Flag = ?",
                new String[]{String.valueOf(userId), chatId, String.valueOf(chatType)});
    }

    private int getNotReadCount(long userId, String chatId, int chatType) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select Not_Read_Count from Chat_List where User_Id = ? and Chat_Id = ? and Group_Flag = ?",
                    new String[]{String.valueOf(userId), chatId, String.valueOf(chatType)});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private List<Chat> queryChats(String sql, String[] args) {
        List<Chat> chats = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs(sql, args);
            while (cursor != null && cursor.moveToNext()) {
                chats.add(chatFromCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chats;
    }

    /**
     * Columns missing from the cursor leave the Chat default. The joined columns of the list
     * queries fill the friend's or the group's names and avatar.
     */
    public static Chat chatFromCursor(Cursor cursor) {
        Chat chat = new Chat();
        int index = cursor.getColumnIndex("Chat_Id");
        if (!cursor.isNull(index)) {
            chat.setContent(cursor.getString(index));
        }
        index = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(index)) {
            chat.setTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Sender_Id");
        if (!cursor.isNull(index)) {
            chat.setCreateTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Friend_Id");
        if (!cursor.isNull(index)) {
            chat.setModifyTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Group_Flag");
        if (!cursor.isNull(index)) {
            chat.setChatType(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("Message_Id");
        if (!cursor.isNull(index)) {
            chat.setFileName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Message_Type");
        if (!cursor.isNull(index)) {
            chat.setType(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(index)) {
            chat.setSequence(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Not_Read_Count");
        if (!cursor.isNull(index)) {
            chat.setUnreadCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("Is_Push");
        if (!cursor.isNull(index)) {
            chat.setViewType(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("Affiche_Id");
        if (!cursor.isNull(index)) {
            chat.setFileSize(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Stick_Top_Time");
        if (!cursor.isNull(index)) {
            chat.setLastTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Extra_Data");
        if (!cursor.isNull(index)) {
            chat.setExtraData(cursor.getString(index));
        }
        // person chats: the friend
        index = cursor.getColumnIndex("Mark_Name");
        if (!cursor.isNull(index)) {
            chat.setMediaUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Nick_Name");
        if (!cursor.isNull(index)) {
            chat.setThumbnail(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Ni_Cheng");
        if (!cursor.isNull(index)) {
            chat.setSubtitle(cursor.getString(index));
            chat.setCover(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Avatar");
        if (!cursor.isNull(index)) {
            chat.setHash(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Public_Key");
        if (!cursor.isNull(index)) {
            chat.setPath(cursor.getString(index));
        }
        // group chats: the group
        index = cursor.getColumnIndex("Group_Name");
        if (!cursor.isNull(index)) {
            chat.setTitle(cursor.getString(index));
            chat.setMediaUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Group_Avatar");
        if (!cursor.isNull(index)) {
            chat.setHash(cursor.getString(index));
        }
        return chat;
    }

    public static ContentValues toContentValues(Chat chat) {
        ContentValues values = new ContentValues();
        values.put("Chat_Id", chat.getContent());
        values.put("User_Id", chat.getTime());
        values.put("Sender_Id", chat.getCreateTime());
        values.put("Friend_Id", chat.getModifyTime());
        values.put("Group_Flag", chat.getChatType());
        values.put("Message_Id", chat.getFileName());
        values.put("Message_Type", chat.getType());
        values.put("Update_Time", chat.getSequence());
        values.put("Not_Read_Count", chat.getUnreadCount());
        values.put("Is_Push", chat.getViewType());
        values.put("Affiche_Id", chat.getFileSize());
        values.put("Stick_Top_Time", chat.getLastTime());
        values.put("Extra_Data", chat.getExtraData());
        return values;
    }
}
