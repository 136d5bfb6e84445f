/*
 * Keeps circle notifications, both notices and join applications, in the "FriendNotify" table,
 * with each row scoped by account id and group id. saveNoticeInfo and saveApplyInfo upsert: they
 * first update the row matching the account, group and notice or apply id, and insert only when no
 * row changed; both mark the row as waiting for a result. updateApplyResult and updateNoticeResult
 * later set that result, countWaitingApplies counts rows still waiting, and queryNotifies lists
 * all rows newest first, each built by readNotify. updateApplyResult, updateNoticeResult,
 * deleteApplies and deleteByGroup first reacquire the writable database if the held one is null or
 * closed.
 */
package com.dortarex.mixin.dbhelper.friend;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.message.bean.FriendCircleInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FriendCircleNotifyDb {
    private DBHelper dbHelper;
    /**
     * Set in the constructor and replaced by updateApplyResult, updateNoticeResult, deleteApplies
     * and deleteByGroup when it is found null or closed.
     */
    private SQLiteDatabase database;
    private final String tableName = "FriendNotify";

    public FriendCircleNotifyDb(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        this.database = dbHelper.getWritableDb();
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

    public void saveNoticeInfo(FriendCircleInfo circleInfo, long accountId) {
        ContentValues values = new ContentValues();
        // Notice rows carry the NOTICE infotype and a noticeID but no applyID or invite columns.
        values.put("infotype",EnumType.GroupNotifyType.NOTICE.code);
        values.put("User_Id",accountId);
        values.put("createTime",circleInfo.getCreateTime());
        values.put("groupID",circleInfo.getGroupId());
        values.put("groupName",circleInfo.getGroupName());
        values.put("groupAvatar",circleInfo.getGroupAvatar());
        values.put("noticeID",circleInfo.getNoticeId());
        values.put("actionID",circleInfo.getActorId());
        values.put("actionName",circleInfo.getUsername());
        values.put("actionNicheng",circleInfo.getNickname());
        values.put("actionAvatar",circleInfo.getAvatar());
        values.put("actionType",circleInfo.getActionType());
        // Every save resets the row to waiting, including a resend of a notice that was already
        // handled.
        values.put("agreenType",EnumType.GroupApplyType.WAIT_RESULT.code);
        // update returns the number of rows changed, so 0 means no row exists yet for this notice.
        // For example, the first arrival of notice 7 in group 3 inserts a row, and a repeat
        // updates that row instead of adding another. The update and the insert are not wrapped in
        // a transaction here, but callers can use beginTransaction for that.
        long ishave = database.update(tableName,values,"User_Id = ?  and groupID = ? and noticeID = ?",
                new String[]{String.valueOf(accountId),String.valueOf(circleInfo.getGroupId()),String.valueOf(circleInfo.getNoticeId())});
        if (ishave<=0)
            database.insert(tableName,null,values);
    }

    public void saveApplyInfo(FriendCircleInfo circleInfo, long accountId) {
        ContentValues values = new ContentValues();
        // Apply rows carry the APPLY infotype, applyID and the inviter's columns, and leave
        // noticeID and actionType unwritten.
        values.put("infotype",EnumType.GroupNotifyType.APPLY.code);
        values.put("User_Id",accountId);
        values.put("createTime",circleInfo.getCreateTime());
        values.put("groupID",circleInfo.getGroupId());
        values.put("groupName",circleInfo.getGroupName());
        values.put("groupAvatar",circleInfo.getGroupAvatar());
        values.put("actionID",circleInfo.getActorId());
        values.put("actionName",circleInfo.getUsername());
        values.put("actionNicheng",circleInfo.getNickname());
        values.put("actionAvatar",circleInfo.getAvatar());
        values.put("applyID",circleInfo.getApplyId());
        values.put("inviteID",circleInfo.getInviteId());
        values.put("inviteName",circleInfo.getInviteUsername());
        values.put("inviteNicheng",circleInfo.getInviteNickname());
        values.put("inviteAvatar",circleInfo.getInviteAvatar());
        values.put("agreenType",EnumType.GroupApplyType.WAIT_RESULT.code);
        // Upserts as saveNoticeInfo does, but keys the row by applyID.
        long ishave = database.update(tableName,values,"User_Id = ?  and groupID = ? and applyID = ?",
                new String[]{String.valueOf(accountId),String.valueOf(circleInfo.getGroupId()),String.valueOf(circleInfo.getApplyId())});
        if (ishave<=0)
            database.insert(tableName,null,values);
    }

    /**
     * 查询所有圈子消息
     */
    public List<FriendCircleInfo> queryNotifies(long account) {
        // Has no catch block, so a query exception reaches the caller after finally closes the
        // cursor. A null cursor gives an empty list.
        List<FriendCircleInfo> noticesList = new ArrayList<>();
        Cursor c = null;
        try {
            c = dbHelper.rawQueryArgs(
                    "select * from " + tableName + " where User_Id = ?  order by createTime desc",
                    new String[]{String.valueOf(account)});
            if (c != null) {
                while (c.moveToNext()) {
                    noticesList.add(readNotify(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return noticesList;
    }

    /**
     * 获取等待处理的圈子通知数
     */
    public int countWaitingApplies(long accountId) {
        // The filter has no infotype condition, so notices and applications that are still waiting
        // are both counted.
        int unreadCount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("SELECT COUNT(*) FROM " + tableName
                            + " WHERE agreenType = ? AND User_Id = ?",
                    new String[]{String.valueOf(EnumType.GroupApplyType.WAIT_RESULT.code),
                            String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
                unreadCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadCount;
    }

    /**
     * 处理申请
     */
    public void updateApplyResult(long userId, long inviteId, int agreenType) {
        // Reacquires the writable database if the held one was closed elsewhere, before writing.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("agreenType", agreenType);
        // inviteId is matched against applyID, and with no groupID condition every row of this
        // account with that applyID gets the new result.
        database.update(tableName, values,
                "User_Id = ? and applyID = ? ",
                new String[]{String.valueOf(userId), String.valueOf(inviteId)});

    }

    /**
     * 处理通知
     */
    public void updateNoticeResult(long userId, long noticeId, int agreenType) {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        ContentValues values = new ContentValues();
        values.put("agreenType", agreenType);
        // Matches every row of the account with this noticeID in any group.
        database.update(tableName, values,
                "User_Id = ? and noticeID = ? ",
                new String[]{String.valueOf(userId), String.valueOf(noticeId)});

    }

    /**
     * 清除所有待处理的入群申请
     */
    public void deleteApplies(long userId) {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        // Only applications still waiting are removed, and notices and applications that already
        // have a result are kept.
        String[] whereArgs = {String.valueOf(userId),String.valueOf(EnumType.GroupNotifyType.APPLY.code), String.valueOf(EnumType.GroupApplyType.WAIT_RESULT.code)};
        database.delete(tableName,"User_Id = ? and infotype = ? and agreenType = ?", whereArgs);
    }

    /**
     * 删除圈子的所有通知
     */
    public void deleteByGroup(long groupId) {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDb();
        }
        String[] whereArgs = {String.valueOf(groupId)};
        // There is no User_Id condition, so this removes the group's notifications for every
        // account stored in the table.
        database.delete(tableName,"groupID = ?",whereArgs);
    }

    /**
     * Each column is copied only when it is not NULL, so fields keep the bean's defaults for
     * columns a save did not write, such as applyID on a notice row when it is NULL.
     */
    private FriendCircleInfo readNotify(Cursor c) {
        FriendCircleInfo info = new FriendCircleInfo();
        int index = c.getColumnIndex("createTime");
        if (!c.isNull(index)) {
            info.setCreateTime(c.getLong(index));
        }
        index = c.getColumnIndex("groupID");
        if (!c.isNull(index)) {
            info.setGroupId(c.getLong(index));
        }
        index = c.getColumnIndex("groupName");
        if (!c.isNull(index)) {
            info.setGroupName((c.getString(index)));
        }
        index = c.getColumnIndex("groupAvatar");
        if (!c.isNull(index)) {
            info.setGroupAvatar((c.getString(index)));
        }
        index = c.getColumnIndex("infotype");
        if (!c.isNull(index)) {
            info.setInfoType(c.getInt(index));
        }
        index = c.getColumnIndex("agreenType");
        if (!c.isNull(index)) {
            info.setAgreeType((c.getInt(index)));
        }

        index = c.getColumnIndex("applyID");
        if (!c.isNull(index)) {
            info.setApplyId(c.getLong(index));
        }
        index = c.getColumnIndex("inviteID");
        if (!c.isNull(index)) {
            info.setInviteId((c.getLong(index)));
        }
        index = c.getColumnIndex("inviteName");
        if (!c.isNull(index)) {
            info.setInviteUsername((c.getString(index)));
        }
        index = c.getColumnIndex("inviteNicheng");
        if (!c.isNull(index)) {
            info.setInviteNickname((c.getString(index)));
        }
        index = c.getColumnIndex("inviteAvatar");
        if (!c.isNull(index)) {
            info.setInviteAvatar((c.getString(index)));
        }

        // The notice columns are read after the apply columns, and each setter touches a different
        // field, so the order does not matter.
        index = c.getColumnIndex("noticeID");
        if (!c.isNull(index)) {
            info.setNoticeId(c.getLong(index));
        }
        index = c.getColumnIndex("actionID");
        if (!c.isNull(index)) {
            info.setActorId((c.getLong(index)));
        }
        index = c.getColumnIndex("actionName");
        if (!c.isNull(index)) {
            info.setUsername((c.getString(index)));
        }
        index = c.getColumnIndex("actionNicheng");
        if (!c.isNull(index)) {
            info.setNickname((c.getString(index)));
        }
        index = c.getColumnIndex("actionAvatar");
        if (!c.isNull(index)) {
            info.setAvatar((c.getString(index)));
        }
        index = c.getColumnIndex("actionType");
        if (!c.isNull(index)) {
            info.setActionType((c.getInt(index)));
        }

        return info;
    }
}
