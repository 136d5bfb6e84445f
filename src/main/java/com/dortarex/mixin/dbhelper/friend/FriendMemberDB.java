/*
 * Stores and reads group member rows in the FriendMember table, where each row is keyed by owner
 * user id, group id and account id. The constructor takes the writable database once from the
 * DBHelper singleton. Writes go through that handle, while the loaders read through DBHelper query
 * helpers. saveMember upserts by trying an update and inserting only when nothing matched, and
 * readUser turns a cursor row back into a FriendCircleUser for every loader. The transaction
 * methods forward to the database so callers can batch saves: begin, mark successful, then end, or
 * the changes are rolled back.
 */
package com.dortarex.mixin.dbhelper.friend;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FriendMemberDB {
    /**
     * deleteMembers, updateAccountMark and updateAccountMarkByAccount write the table name
     * literally, so renaming the table means changing those SQL strings too.
     */
    private final String tableName = "FriendMember";
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Every call must be matched by endTransaction, in a finally block, on this same object.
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

    public FriendMemberDB(Context context) {
        dbHelper = DBHelper.getInstance(context);
        // The handle is fetched only here; updateDeleteState is the only method that fetches it
        // again if it has been closed.
        database = dbHelper.getWritableDb();
    }

    /**
     * Returns the number of rows the update changed, or the new row id from insert, which the
     * Android API reports as -1 on failure.
     */
    public long saveMember(FriendCircleUser user, long user_id, long groupID) {
        ContentValues values = new ContentValues();
        values.put("User_Id", user_id);
        values.put("groupID", groupID);
        values.put("relationID", user.getFriendId());
        values.put("accountID", user.getUserId());
        values.put("inviteID", user.getLastActiveTime());
        /* 群昵称 */
        if (user.getGroupNickname() != null) {
            // Nullable fields are left out of the values rather than put as null, so an update
            // keeps the stored text instead of clearing it.
            values.put("mark", user.getGroupNickname());
        }
        values.put("isDelete", user.getStatus());
        values.put("createTime", user.getJoinTime());
        values.put("updateTime", user.getLastLoginTime());
        values.put("accountName", user.getAccountName());

        /* 备注名 */
        if (user.getRemarkName() != null) {
            values.put("accountMark", user.getRemarkName());
        }
        values.put("accountNicheng", user.getNickname());
        values.put("accountAvatar", user.getMobile());
        values.put("inviteName", user.getEmail());
        values.put("inviteNicheng", user.getBio());
        values.put("inviteAvatar", user.getAvatar());

        /* 本地头像地址 **/
        if (user.getPinyin() != null) {
            values.put("LocalAvatar", user.getPinyin());
        }


        // Upsert on the three keys: for user 7, group 3 and account 42, an existing row makes
        // update return 1 and insert is skipped; with no such row update returns 0 and a new row
        // is inserted with the same values.
        long update = database.update(tableName, values, "User_Id = ? AND groupID = ? AND accountID = ?", new String[]{String.valueOf(user_id), String.valueOf(groupID), String.valueOf(user.getUserId())});
        if (update <= 0) {
            return database.insert(tableName, null, values);
        }
        return update;
    }


    /**
     * Returns an empty list when nothing matches; on any exception it logs and returns the users
     * read before the failure.
     */
    public FriendCircleUserList loadMemberList(long user_id, int isDelete, long groupID) {
        FriendCircleUserList mList = new FriendCircleUserList();

        Cursor cursor = null;
        try {
            // isDelete is part of the filter, so callers choose between live and deleted members
            // with the value they pass.
            cursor = dbHelper.queryWhereOrdered(tableName, "User_Id = ? and isDelete =  ?  and groupID = ? ", new String[]{String.valueOf(user_id), String.valueOf(isDelete), String.valueOf(groupID)}, null, null);
            while (cursor.moveToNext()) {
                FriendCircleUser user = readUser(cursor);

                mList.getUsers().add(user);
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mList;
    }

    /**
     * 根据成员账号ID列表获取指定成员列表
     */
    public List<FriendCircleUser> loadMembersByAccountIds(long user_id, int isDelete, String groupID, String ids) {
        // Filtering by account is done in memory: every row of the group with the given delete
        // state is read, and only those whose ids appear in the comma-separated ids are kept.
        List<FriendCircleUser> users = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = dbHelper.queryWhereOrdered(tableName, "User_Id = ? and isDelete =  ?  and groupID = ? ", new String[]{String.valueOf(user_id), String.valueOf(isDelete), String.valueOf(groupID)}, null, null);
            // Tokens are not trimmed: ids "5, 9" yields "5" and " 9", so only account 5 can match.
            List<String> accountIds = Arrays.asList(ids.split(","));
            while (cursor != null && cursor.moveToNext()) {
                FriendCircleUser user = readUser(cursor);
                // Each user's getUserId() value in decimal text must equal a token exactly.
                if (accountIds.contains(String.valueOf(user.getUserId()))) {
                    users.add(user);
                }

            }
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return users;
    }

    /**
     * Returns null when no row matches or the query throws; if several rows match, only the first
     * is read.
     */
    public FriendCircleUser loadMember(long user_id, int isDelete, long groupID, long account) {
        FriendCircleUser user = null;
        Cursor cursor = null;
        try {
            // Only bound arguments are used here, and the table name is the sole concatenated
            // part.
            cursor = dbHelper.rawQueryArgs("select * from " + tableName + " where User_Id = ? and isDelete =  ?  and groupID = ? and accountID=?",
                    new String[]{String.valueOf(user_id), String.valueOf(isDelete), String.valueOf(groupID), String.valueOf(account)});
            if (cursor != null && cursor.moveToFirst()) {
                user = readUser(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return user;
    }

    /**
     * Columns are found by name, so the order of columns in SELECT * does not matter. A null
     * column skips its setter and leaves the bean's default value.
     */
    private FriendCircleUser readUser(Cursor cursor) {

        FriendCircleUser user = new FriendCircleUser();

        int relationID = cursor.getColumnIndex("relationID");

        if (!cursor.isNull(relationID)) {
            user.setRelationId(cursor.getLong(relationID));
        }
        int accountID = cursor.getColumnIndex("accountID");

        if (!cursor.isNull(accountID)) {
            user.setAccountId(cursor.getLong(accountID));
        }
        int inviteID = cursor.getColumnIndex("inviteID");

        if (!cursor.isNull(inviteID)) {
            user.setInviteId(cursor.getLong(inviteID));
        }
        int mark = cursor.getColumnIndex("mark");

        if (!cursor.isNull(mark)) {
            user.setMark(cursor.getString(mark));
        }
        int isDelete = cursor.getColumnIndex("isDelete");

        if (!cursor.isNull(isDelete)) {
            user.setIsDelete(cursor.getInt(isDelete));
        }
        int createTime = cursor.getColumnIndex("createTime");

        if (!cursor.isNull(createTime)) {
            user.setCreateTime(cursor.getLong(createTime));
        }
        int updateTime = cursor.getColumnIndex("updateTime");

        if (!cursor.isNull(updateTime)) {
            user.setUpdateTime(cursor.getLong(updateTime));
        }
        int accountName = cursor.getColumnIndex("accountName");

        if (!cursor.isNull(accountName)) {
            user.setAccountName(cursor.getString(accountName));
        }
        int accountMark = cursor.getColumnIndex("accountMark");

        if (!cursor.isNull(accountMark)) {
            user.setAccountMark(cursor.getString(accountMark));
        }
        int accountNicheng = cursor.getColumnIndex("accountNicheng");

        if (!cursor.isNull(accountNicheng)) {
            user.setAccountNickname(cursor.getString(accountNicheng));
        }
        int accountAvatar = cursor.getColumnIndex("accountAvatar");

        if (!cursor.isNull(accountAvatar)) {
            user.setAccountAvatar(cursor.getString(accountAvatar));
        }
        int inviteName = cursor.getColumnIndex("inviteName");

        if (!cursor.isNull(inviteName)) {
            user.setInviteName(cursor.getString(inviteName));
        }
        int inviteNicheng = cursor.getColumnIndex("inviteNicheng");

        if (!cursor.isNull(inviteNicheng)) {
            user.setInviteNickname(cursor.getString(inviteNicheng));
        }
        int inviteAvatar = cursor.getColumnIndex("inviteAvatar");

        if (!cursor.isNull(inviteAvatar)) {
            user.setInviteAvatar(cursor.getString(inviteAvatar));
        }
        int localAvatar = cursor.getColumnIndex("LocalAvatar");

        if (!cursor.isNull(localAvatar)) {
            user.setLocalAvatar(cursor.getString(localAvatar));
        }
        return user;
    }

    /**
     * Unlike the other writers, this one matches by relationID instead of accountID, and it
     * ignores the count of changed rows.
     */
    public void updateDeleteState(long user_id, int isDelete, long groupID, long relationID) {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("isDelete", isDelete);
        database.update(tableName, values, "User_Id = ? and groupID = ? and relationID = ?", new String[]{String.valueOf(user_id), String.valueOf(groupID), String.valueOf(relationID)});

    }

    /**
     * 批量删除群组成员
     */
    public void deleteMembers(long user_id, long groupId, String accountIds) {
        // Builds one placeholder per id. For example, "4, 8" gives "IN (?,?)" with args [user_id,
        // groupId, 4, 8]; trim lets spaces around tokens pass. An empty string or any non-numeric
        // token makes parseLong throw before execSQL runs, so nothing is deleted and the exception
        // is only printed.
        try {
            String[] parts = accountIds.split(",");
            Object[] args = new Object[parts.length + 2];
            args[0] = user_id;
            args[1] = groupId;
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                args[i + 2] = Long.parseLong(parts[i].trim());
            }
            String sql = "DELETE FROM FriendMember WHERE User_Id = ? AND groupID = ? AND accountID IN (" + placeholders + ")";
            database.execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateAccountMark(long user_id, long groupID, long account, String mark) {
        // Only mark is bound; the three numeric keys are written into the SQL text as long
        // literals.
        String sql = "UPDATE FriendMember SET accountMark = ? WHERE User_Id = " + user_id + " AND groupID = " + groupID + " AND accountID = " + account;
        database.execSQL(sql, new Object[]{mark});
    }

    public void updateAccountMarkByAccount(long user_id, long account, String mark) {
        // With no groupID condition, the remark changes in every group of this user where the
        // account appears.
        String sql = "UPDATE FriendMember SET accountMark = ? WHERE User_Id = " + user_id + " AND accountID = " + account;
        database.execSQL(sql, new Object[]{mark});
    }

    /**
     * 更新成员的群昵称(mark)，in every group of the user that has this account.
     */
    public void updateMemberMark(long user_id, long account, String mark) {
        ContentValues values = new ContentValues();
        values.put("mark", mark);
        // A null mark is stored as SQL NULL in every matching row.
        database.update(tableName, values, "User_Id = ? and accountID = ?", new String[]{String.valueOf(user_id), String.valueOf(account)});
    }

    /**
     * 获取最大updateTime
     */
    public long getMaxUpdateTime(long user_id, long groupID) {

        // Stays 0 on error; with no matching rows MAX yields NULL, which getLong also reads as 0,
        // so callers get 0 in both cases.
        long max_update_time = 0;

        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select MAX(updateTime) AS max_updateTime from " + tableName + " where User_Id= ? and groupID = ?",
                    new String[]{String.valueOf(user_id), String.valueOf(groupID)});

            if (cursor != null && cursor.moveToFirst()) {
                max_update_time = cursor.getLong(cursor.getColumnIndex("max_updateTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return max_update_time;
    }
}
