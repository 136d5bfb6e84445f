/*
 * Stores and reads one account's chat groups in the encrypted FriendGroups table, where User_Id
 * and groupID together pick a single group. Reads go through the DBHelper query methods, and
 * cursorToGroup turns each row into a FriendCircleGroup. Writes go through one writable handle
 * taken in the constructor. updateGroupPush also updates Chat_List inside a transaction. The
 * YuLiu4 column holds an expiry duration in an encoded form: setExpiryDuration encodes it and
 * getExpiryDuration decodes it.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.LogUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Each query and update in this class filters by User_Id, so groups of different local accounts
 * can share the table.
 */
public class FriendGroupDB {
    /**
     * Several SQL strings below spell FriendGroups literally instead of using this field, so
     * renaming the table means changing both.
     */
    private final String tableName = "FriendGroups";

    /**
     * Used for all reads, through queryWhereOrdered, rawQueryArgs and queryRaw, and for fetching
     * the writable handle again.
     */
    private DBHelper dbHelper;

    /**
     * The writable handle behind every insert, update and delete here. Only setExpiryDuration
     * checks that it is still open before using it.
     */
    private SQLiteDatabase database;

    public FriendGroupDB(Context context) {
        dbHelper = DBHelper.getInstance(context);
        // Fetched once, so all later writes from this instance share the same connection.
        database = dbHelper.getWritableDb();
    }

    /**
     * Opens a transaction on the same handle the write methods use, so their later updates and
     * inserts run inside it.
     */
    public void beginTransaction(){
        database.beginTransaction();
    }


    /**
     * 获取一个组
     */
    public FriendCircleGroup getGroup(long userId, long groupId) {
        FriendCircleGroup group = null;
        Cursor each = null;
        try {
            // Filtering on the UNDELETE code means a group whose isDelete flag is set comes back
            // as null here, while getGroupById still returns it.
            String sql = "User_Id = ? and groupID = ? and isDelete = ? ";
            each = dbHelper.queryWhereOrdered(tableName, sql, new
                    String[]{String.valueOf(userId), String.valueOf(groupId), String.valueOf
                    (EnumType.GroupDeleteType.UNDELETE.code)}, null, null);
            // Only the first matching row is converted. No match, or a swallowed exception, leaves
            // the result null.
            if (each != null && each.moveToFirst()) {
                group = cursorToGroup(each);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (each != null) {
                each.close();
            }
        }
        return group;
    }

    /**
     * 添加一个组
     */
    public long saveGroup(FriendCircleGroup group, long userId) {
        long result;
        ContentValues v = null;
        // The same column mapping serves both branches, so the update and the insert write
        // identical values.
        v = toContentValues(group, userId);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + group.getGroupId();

        // Update runs first and returns how many rows matched. For an existing group this is
        // normally 1.
        result = database.update(tableName, v, whereClause, null);
        // When no row matched, the group is inserted. Insert returns the new row id, or -1 on
        // failure, so the result means a count after an update but a row id after an insert.
        if (result <= 0) {
            result = database.insert(tableName, null, v);
        }
        return result;
    }

    /**
     * Column names here must match those read in cursorToGroup. Otherwise a saved field will not
     * load back.
     */
    public ContentValues toContentValues(FriendCircleGroup group, long userId) {
        ContentValues v;
        v = new ContentValues();
        v.put("User_Id", userId);
        v.put("relationID", group.getRelationId());
        v.put("createTime", group.getCreateTime());
        v.put("updateTime", group.getUpdateTime());
        v.put("groupID", group.getGroupId());
        v.put("createUserID", group.getCreateUserId());
        v.put("groupName", group.getGroupName());
        v.put("groupAvatar", group.getGroupAvatar());
        v.put("pubkey", group.getPubKey());
        v.put("mark", group.getMark());
        v.put("createName", group.getCreateUsername());
        v.put("createNicheng", group.getCreateNickname());
        v.put("createAvatar", group.getCreateAvatar());
        v.put("createMark", group.getCreateMark());
        v.put("isPush", group.getPushFlag());
        v.put("isDelete", group.getDeleteFlag());
        v.put("isDepart", group.getDepartFlag());
        v.put("identity", group.getIdentity());
        // The sizes are written only when spaceSize is non-zero. Saving a bean with spaceSize 0
        // over an existing row keeps the stored sizes, and a new row gets the column defaults.
        if (group.getSpaceSize() != 0) {
            v.put("spaceSize", group.getSpaceSize());
            v.put("usedSize", group.getUsedSize());
        }
        v.put("maxPerson", group.getMaxPerson());
        v.put("nowPerson", group.getNowPerson());
        // joinWay, LocalAvatar and YuLiu4 are never put here, so updating through saveGroup keeps
        // their stored values.
        return v;
    }

    /**
     * 删除一个群组
     */
    public long deleteGroup(long userId,long timestamp) {
        // Removes the row itself, whatever its isDelete flag, unlike updateGroupDelete, which only
        // flags it. The second argument is matched against groupID, and the result is the number
        // of rows removed, 0 when none matched.
        return database.delete(tableName,"User_Id" + " = ? and " + "groupID" + " = ?" ,
                new String[]{"" + userId, "" + timestamp});
    }

    /**
     * 更改群名称
     */
    public void updateGroupName(long userId,long timestamp,String groupName){
        ContentValues inititalValues = new ContentValues();
        inititalValues.put("groupName",groupName);
        // The timestamp argument is bound to groupID. Nothing is returned, so a caller cannot tell
        // whether any row matched.
        database.update(tableName,inititalValues,"User_Id" + " = ? AND " + "groupID" + " = ?",
                new String[]{"" + userId , "" + timestamp});

    }


    /**
     * 更改群头像
     */
    public void updateGroupAvatar(long userId,long timestamp,String avatar){
        ContentValues inititalValues = new ContentValues();
        inititalValues.put("groupAvatar",avatar);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + timestamp;
        // Only groupAvatar changes. A group with no row is not created.
        database.update(tableName, inititalValues, whereClause, null);
    }

    /**
     * 更改群id空间使用
     */
    public void updateGroupSpace(long userId,long groupID,long spaceSize,long usedSize){
        ContentValues inititalValues = new ContentValues();
        // Both sizes are written as given, including 0, unlike toContentValues, which skips them
        // when spaceSize is 0.
        inititalValues.put("spaceSize",spaceSize);
        inititalValues.put("usedSize",usedSize);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + groupID;
        database.update(tableName, inititalValues, whereClause, null);
    }

    /**
     * 更改群备注
     */
    public long updateGroupMark(long userId,long timestamp,String mark){
        try {
            ContentValues inititalValues = new ContentValues();
            inititalValues.put("mark",mark);
            // Returns the number of rows changed: 0 if the group has no row, and -1 once the catch
            // below has logged an exception.
            return  database.update(tableName,inititalValues,"User_Id" + " =? and " + "groupID" + " =?"
                    ,new String[]{"" + userId , "" + timestamp});
        }catch (Exception e){
            Logger.e(e.toString());
        }
        return -1;
    }



    /**
     * 推送状态设置
     */
    public void updateGroupPush(long userId, long groupID, int isPush) {
        // Both tables change in one transaction. If either update throws, setTransactionSuccessful
        // is skipped and endTransaction rolls both back.
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("isPush", isPush);
            String whereClause = "User_Id" + " = " +
                    userId + " and " + "groupID" + " = " + groupID;
            database.update(tableName, values, whereClause, null);

            StringBuilder buffer = new StringBuilder();
            buffer.append(userId).append("_");
            buffer.append(groupID);
            // The chat key is userId, an underscore, then groupID; for userId 7 and groupID 1500
            // it is "7_1500".
            String chat_id = buffer.toString();
            values = new ContentValues();
            values.put("Is_Push", isPush);
            whereClause = "User_Id" + " = " +
                    userId + " and " + "Chat_Id" + " = '" + chat_id + "' and " + "Group_Flag" + " = 2";
            database.update("Chat_List", values, whereClause, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.logError("dds_error", e.toString());
        } finally {
            // Runs on success and failure alike, and commits only when setTransactionSuccessful
            // was reached.
            database.endTransaction();
        }
    }


    /**
     * 修改群身份
     */
    public void updateGroupIdentity(long userId, long groupID, int identity) {
        ContentValues values = new ContentValues();
        values.put("identity", identity);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + groupID;
        database.update(tableName, values, whereClause, null);
    }
    /**
     *修改加群模式
     */
    public void updateGroupJoinWay(long userId,long groupId,int joinWay){
        ContentValues values = new ContentValues();
        // joinWay is written only by this method. saveGroup never sets it.
        values.put("joinWay", joinWay);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + groupId;
        database.update(tableName, values, whereClause, null);
    }
    /**
     *更改群当前成员人数
     */
    public int updateGroupNowPerson(long userId,long groupId,int nowPerson){
        // Negative ids or a negative count return -1 without touching the database. A count of 0
        // is allowed.
        if (userId < 0 || groupId < 0 || nowPerson < 0){
            return -1;
        }
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("nowPerson", nowPerson);
            String whereClause = "User_Id" + " = " +
                    userId + " and " + "groupID" + " = " + groupId;
            // The result is the number of rows changed, so a missing group gives 0, while -1 means
            // the guard or an exception.
            result = database.update(tableName, values, whereClause, null);
        }catch (Exception e){
            LogUtil.logError("dds_error","updateGroupNowPerson:" + e.toString());
        }
        return result;
    }

    /**
     * 设置群是否被删除
     */
    public void updateGroupDelete(long userId, long groupID, int isDelete) {
        ContentValues values = new ContentValues();
        // The row stays in place. getGroup and getGroupList, and searchGroupList, filter on this
        // flag, while the single-column getters and getGroupById ignore it.
        values.put("isDelete", isDelete);
        String whereClause = "User_Id" + " = " +
                userId + " and " + "groupID" + " = " + groupID;
        database.update(tableName, values, whereClause, null);
    }

    public String getGroupAvatar(long userId, long groupID) {
        String avatar = null;
        Cursor cursor = null;
        // No isDelete filter, so flagged groups still return their avatar. The result is null when
        // no row exists, when the column is NULL, or when the query throws.
        String selectSql = "select  groupAvatar  from " + tableName + " where User_Id= " + userId +
                " and groupID=" + groupID;
        try {
            cursor = dbHelper.rawQueryArgs(selectSql, null);
            if (cursor != null && cursor.moveToFirst()) {
                avatar = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatar;
    }

    public String getGroupName(long userId, long groupID) {
        String avatar = null;
        Cursor cursor = null;
        // Same result rules as getGroupAvatar, but reads groupName.
        String selectSql = "select  groupName  from " + tableName + " where User_Id= " + userId +
                " and groupID=" + groupID;
        try {
            cursor = dbHelper.rawQueryArgs(selectSql, null);
            if (cursor != null && cursor.moveToFirst()) {
                avatar = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatar;
    }

    public String getGroupAvatarValue(long userId, long groupId) {
        String avatar = null;
        Cursor cursor = null;
        // Runs the same query as getGroupAvatar and follows the same null rules.
        String selectSql = "select  groupAvatar  from " + tableName + " where User_Id= " + userId +
                " and groupID=" + groupId;
        try {
            cursor = dbHelper.rawQueryArgs(selectSql, null);
            if (cursor != null && cursor.moveToFirst()) {
                avatar = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatar;
    }


    /**
     * The parameters come as groupId then userId, the reverse of the other methods. Passing them
     * in the usual order silently matches the wrong row.
     */
    public String getGroupPubkey(long groupId, long userId) {
        String pubkey = null;
        Cursor cursor = null;
        String selectSql = "select  pubkey  from " + tableName + " where groupID= " + groupId +
                " and   User_Id= " + userId;
        try {
            cursor = dbHelper.rawQueryArgs(selectSql, null);
            if (cursor != null && cursor.moveToFirst()) {
                pubkey = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pubkey;
    }

    public int getPushState(long userId, long groupId) {
        // 1 is returned when the group has no row or the query throws, so a missing group reads as
        // push state 1.
        int pushState = 1;
        Cursor cursor = null;
        try {
            String sql = "SELECT isPush FROM FriendGroups WHERE User_Id = " + String.valueOf
                    (userId) + " AND groupID = " + String.valueOf(groupId);
            cursor = dbHelper.queryRaw(sql);
            if (cursor != null && cursor.moveToFirst()) {
                pushState = cursor.getInt(cursor.getColumnIndex("isPush"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pushState;
    }

    public long getLastUpdateTime(long userId) {
        long updateTime = 0;
        Cursor cursor = null;
        // Takes the largest updateTime across all of the user's groups, flagged as deleted or not.
        // 0 stays when the query throws or returns no row.
        String selectSql = "select MAX(updateTime) AS max_updateTime from " + tableName + " where " +
                "User_Id= " + userId;
        try {
            cursor = dbHelper.rawQueryArgs(selectSql, null);
            if (cursor != null && cursor.moveToFirst()) {
                updateTime = cursor.getLong(cursor.getColumnIndex("max_updateTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return updateTime;
    }

    /**
     * 根据groupid获取群相关信息
     */
    public FriendCircleGroup getGroupById(long userId, long groupId) {
        FriendCircleGroup group = null;
        Cursor each = null;
        // Matches the group whatever its isDelete flag. Since SQLite column names ignore case,
        // groupId here matches the groupID column.
        String selectSql = "select * from " + tableName + "  where User_Id = ? and groupId = ?";
        try {
            each = dbHelper.rawQueryArgs(selectSql, new String[]{String.valueOf(userId), String
                    .valueOf(groupId)});
            if (each != null && each.moveToFirst()) {
                group = cursorToGroup(each);
            }
        } catch (Exception e) {
            // An exception is logged and the method returns null, the same result as no matching
            // row.
            Logger.d(e);
        } finally {
            if (each != null) {
                each.close();
            }
        }
        return group;
    }

    //YuLiu4 存过期时长：0 表示默认 86400，-2 表示 0
    public long getExpiryDuration(long userId,long groupId) {
        // 86400 is returned when the group has no row. No catch exists, so a query error reaches
        // the caller after the cursor is closed.
        long expiryDuration = 86400;
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select YuLiu4 from FriendGroups where User_Id = ? and groupId = ?", new String[]{String.valueOf(userId),String.valueOf(groupId)});
            if (cursor != null && cursor.moveToFirst()){
                expiryDuration = cursor.getLong(cursor.getColumnIndex("YuLiu4"));
                // Traced: a stored 0 returns 86400, a stored -2 returns 0, and any other stored
                // value, such as 3600, returns unchanged.
                if (expiryDuration == 0){
                    expiryDuration = 86400;
                }else if (expiryDuration == -2){
                    expiryDuration = 0;
                }
            }
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return expiryDuration;
    }

    public void setExpiryDuration(long userId,long groupId,long expiryDuration){
        // Fetches the writable handle again if it was never set or has been closed, then writes
        // through the new one.
        if (database == null || ! database.isOpen()){
            database = dbHelper.getWritableDb();
        }
        ContentValues contentValues = new ContentValues();
        // A requested 0 is stored as -2, because a stored 0 reads back as the default. Traced: set
        // 0, store -2, read 0. Passing -2 directly also reads back as 0.
        if (expiryDuration ==0){
            expiryDuration = -2;
        }

        contentValues.put("YuLiu4",expiryDuration);
        // Only an existing row is changed. A group without a row is not inserted, and nothing is
        // returned to show it.
        database.update("FriendGroups",contentValues,"User_Id = ? and groupId = ? ", new String[]{String.valueOf(userId),String.valueOf(groupId)});
    }

    /**
     * 获取所有群
     */
    public FriendCircleGroupList getGroupList(long userId, int isDelete, int identity) {
        FriendCircleGroupList result = new FriendCircleGroupList();
        Cursor each = null;
        try {
            // This query lists every group of the user with the given isDelete flag, whatever its
            // identity.
            String sql = "select * from " + tableName + "  where User_Id = ? and isDelete = ?";
            each = dbHelper.rawQueryArgs(sql, new String[]{String.valueOf(userId), String
                    .valueOf(isDelete)});
            // Only when identity equals the DISGUISE_PASSWORD code is the cursor replaced by one
            // that also filters on identity. Any other identity value is ignored.
            if (identity==EnumType.PasswordType.DISGUISE_PASSWORD.code){
                sql = "select * from " + tableName + "  where User_Id = ? and isDelete = ? and identity = ? ";
                each = dbHelper.rawQueryArgs(sql,new String[]{String.valueOf(userId), String
                        .valueOf(isDelete),String.valueOf(identity)});
            }
            if (each != null) {
                // Walks from before the first row through every row. No rows gives an empty list,
                // never null.
                while (each.moveToNext()) {
                    FriendCircleGroup member = cursorToGroup(each);
                    result.getGroups().add(member);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("dds_error", "getFriendCircleGroupList" + e.toString());
        } finally {
            if (each != null) {
                each.close();
            }
        }
        return result;
    }

    public FriendCircleGroupList searchGroupList(long userId, int isDelete, int identity, String
            groupName) {
        FriendCircleGroupList result = new FriendCircleGroupList();
        Cursor each = null;
        try {
            String sql = "select * from " + tableName + "  where User_Id = ? and isDelete = ? and "
                    + "groupName like ?";
            each = dbHelper.rawQueryArgs(sql, new String[]{String.valueOf(userId), String
                    .valueOf(isDelete), groupName + "%"});
            // As in getGroupList, the identity filter applies only for the DISGUISE_PASSWORD code.
            if (identity==EnumType.PasswordType.DISGUISE_PASSWORD.code){
                sql = "select * from " + tableName + "  where User_Id = ? and isDelete = ? and " +
                        "identity = ? and groupName like ?";
                each = dbHelper.rawQueryArgs(sql,new String[]{String.valueOf(userId), String
                        .valueOf(isDelete),String.valueOf(identity), groupName + "%"});
            }
            if (each != null) {
                while (each.moveToNext()) {
                    FriendCircleGroup member = cursorToGroup(each);
                    result.getGroups().add(member);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (each != null) {
                each.close();
            }
        }
        return result;
    }

    /**
     * Cursor Group 装换
     */
    private FriendCircleGroup cursorToGroup(Cursor each) {
        // Each column is read only when it is not NULL, so a NULL leaves the bean's own default
        // value. It expects a full row, as returned by the select * and queryWhereOrdered reads.
        FriendCircleGroup group = new FriendCircleGroup();
        int relationID = each.getColumnIndex("relationID");
        if (!each.isNull(relationID)) {
            group.setRelationId(each.getLong(relationID));
        }

        int createTime = each.getColumnIndex("createTime");
        if (!each.isNull(createTime)) {
            group.setCreateTime(each.getLong(createTime));
        }

        int updateTimeIndex = each.getColumnIndex("updateTime");
        if (!each.isNull(updateTimeIndex)) {
            group.setUpdateTime(each.getLong(updateTimeIndex));
        }
        int groupID = each.getColumnIndex("groupID");
        if (!each.isNull(groupID)) {
            group.setGroupId(each.getLong(groupID));
        }

        int createUserID = each.getColumnIndex("createUserID");
        if (!each.isNull(createUserID)) {
            group.setCreateUserId(each.getLong(createUserID));
        }

        int groupName = each.getColumnIndex("groupName");
        if (!each.isNull(groupName)) {
            group.setGroupName(each.getString(groupName));
        }

        int groupAvatar = each.getColumnIndex("groupAvatar");
        if (!each.isNull(groupAvatar)) {
            group.setGroupAvatar(each.getString(groupAvatar));
        }

        int pubkey = each.getColumnIndex("pubkey");
        if (!each.isNull(pubkey)) {
            group.setPubKey(each.getString(pubkey));
        }

        int mark = each.getColumnIndex("mark");
        if (!each.isNull(mark)) {
            group.setMark(each.getString(mark));
        }

        int createName = each.getColumnIndex("createName");
        if (!each.isNull(createName)) {
            group.setCreateUsername(each.getString(createName));
        }

        int createNicheng = each.getColumnIndex("createNicheng");
        if (!each.isNull(createNicheng)) {
            group.setCreateNickname(each.getString(createNicheng));
        }

        int createAvatar = each.getColumnIndex("createAvatar");
        if (!each.isNull(createAvatar)) {
            group.setCreateAvatar(each.getString(createAvatar));
        }

        int createMark = each.getColumnIndex("createMark");
        if (!each.isNull(createMark)) {
            group.setCreateMark(each.getString(createMark));
        }

        int isPush = each.getColumnIndex("isPush");
        if (!each.isNull(isPush)) {
            group.setPushFlag(each.getInt(isPush));
        }

        int isDelete = each.getColumnIndex("isDelete");
        if (!each.isNull(isDelete)) {
            group.setDeleteFlag(each.getInt(isDelete));
        }

        int isDepart = each.getColumnIndex("isDepart");
        if (!each.isNull(isDepart)) {
            group.setDepartFlag(each.getInt(isDepart));
        }

        int identity = each.getColumnIndex("identity");
        if (!each.isNull(identity)) {
            group.setIdentity(each.getInt(identity));
        }

        // The LocalAvatar column is loaded into the bean's note field.
        int note = each.getColumnIndex("LocalAvatar");
        if (!each.isNull(note)) {
            group.setNote(each.getString(note));
        }

        int spacesize = each.getColumnIndex("spaceSize");
        if (!each.isNull(spacesize)) {
            group.setSpaceSize(each.getLong(spacesize));
        }

        int usedsize = each.getColumnIndex("usedSize");
        if (!each.isNull(usedsize)) {
            group.setUsedSize(each.getLong(usedsize));
        }

        int maxPerson = each.getColumnIndex("maxPerson");
        if (!each.isNull(maxPerson)) {
            group.setMaxPerson(each.getInt(maxPerson));
        }

        int nowPerson = each.getColumnIndex("nowPerson");
        if (!each.isNull(nowPerson)) {
            group.setNowPerson(each.getInt(nowPerson));
        }

        int joinWay = each.getColumnIndex("joinWay");
        if (!each.isNull(joinWay)) {
            group.setJoinWay(each.getInt(joinWay));
        }
        // YuLiu4 is not mapped, so the expiry duration is reachable only through
        // getExpiryDuration.
        return group;
    }

    /**
     *是否有伪装身份群
     */
    public boolean hasDisguiseIdentity(long userId,long groupId){
        Cursor each = null;
        try {
            // Counts the rows of this group whose Identity matches the DISGUISE_PASSWORD code.
            // Identity matches the identity column because SQLite names ignore case.
            each = dbHelper.rawQueryArgs("select count(*) from FriendGroups  where User_Id = ? and groupID = ? and Identity = ?",new String[]{String.valueOf(userId),String.valueOf(groupId),String.valueOf(EnumType.PasswordType.DISGUISE_PASSWORD.code)});
            if (each != null && each.moveToFirst()) {
                int count = each.getInt(0);
                // true once at least one such row exists. A query exception is not caught and
                // reaches the caller.
                return (count > 0);
            }
        }finally {
            if (each != null){
                each.close();
            }
        }
        return false;
    }
}
