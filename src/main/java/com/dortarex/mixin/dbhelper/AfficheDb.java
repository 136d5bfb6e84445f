/*
 * Keeps group announcements (FriendCircleAffiche) in the SQLCipher table "Affiche", and each row
 * is tagged with a User_Id. Writes go through saveAffiche, which upserts under the user that
 * AppContext holds at that moment. Reads take the userId from the caller. getAffiches and
 * getAffiche turn rows into beans through toAffiche, and getLatestUpdateTime reads only one
 * aggregate value. Every instance takes the shared DBHelper and its writable database once, in the
 * constructor.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AfficheDb {

    private SQLiteDatabase database;
    private DBHelper dbHelper;
    private AppContext appContext;
    private final String tableName = "Affiche";

    /**
     * Takes the helper and writable handle here, so every method after this uses the same database
     * object.
     */
    public AfficheDb(Context context){
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
        appContext = AppContext.getInstance();
    }

    public long saveAffiche(FriendCircleAffiche affiche){
        return upsertAffiche(affiche.getId(),affiche.getGroupId(),
                affiche.getAccountId(),affiche.getUsername(),affiche.getNickname(),
                affiche.getTitle(),affiche.getContent(),affiche.getDeleteFlag(),
                affiche.getCreateTime(),affiche.getUpdateTime(),affiche.getStick());
    }

    /**
     * Tries an update keyed on the current user and afficheId first, and inserts only when no row
     * was changed. The return value means different things on each path. An existing row gives the
     * update count, for example 1. A new row gives the insert's rowid, for example 42, or -1 if
     * the insert failed.
     */
    private long upsertAffiche(long id, long groupId, long accountId, String username,
                               String nickname, String title, String content,
                               long deleteFlag,
                               long createTime, long updateTime,
                               long isStick) {
        ContentValues values = new ContentValues();
        values.put("afficheId",id);
        values.put("groupID",groupId);
        // The owner is the user logged in at save time, not a field of the announcement. The
        // update's where clause uses the same value so the upsert stays scoped to that user.
        values.put("User_Id",appContext.getUserId());
        values.put("creatAccountID",accountId);
        values.put("creatUsername",username);
        values.put("creatNickname",nickname);
        values.put("title",title);
        values.put("content",content);
        values.put("delete_flag",deleteFlag);
        values.put("createTime",createTime);
        values.put("updateTime",updateTime);
        values.put("isStick",isStick);
        long count = database.update(tableName,values,"User_Id=? and afficheId=?", new String[]{String.valueOf(appContext.getUserId()),
                String.valueOf(id)});
        if(count <= 0){
            count = database.insert(tableName, null, values);
        }
        return count;
    }

    public List<FriendCircleAffiche> getAffiches(long userId,long groupId){
        List<FriendCircleAffiche> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Leaves out rows whose delete_flag equals 1 and sorts by updateTime, newest first. If
            // no row matches, the list comes back empty rather than null.
            cursor = dbHelper.rawQueryArgs("select * from " + tableName + " where  User_Id = ? and groupID = ? and delete_flag != ?" +
                            "order by updateTime desc"
                            ,new String[]{String.valueOf(userId),String.valueOf(groupId),String.valueOf(1)});
            if(cursor != null){
                while (cursor.moveToNext()){
                    result.add(toAffiche(cursor));
                }
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    public long getLatestUpdateTime(long groupId){
        long result = 0;
        Cursor cursor = null;
        try {
            // Has no User_Id filter, so the maximum covers rows of every user in the group.
            // groupId is a long, so concatenating it puts only digits into the SQL.
            String sql = "select MAX(updateTime) AS max_updateTime from " + tableName + " where groupID= " + groupId;
            cursor = dbHelper.rawQueryArgs(sql,null);
            // When no row is returned the result stays 0. Any exception is printed and 0 is
            // returned, so callers cannot tell "no data" apart from "failed".
            if(cursor != null && cursor.moveToFirst()){
                result = cursor.getLong(cursor.getColumnIndex("max_updateTime"));
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    public FriendCircleAffiche getAffiche(long userId,long groupId ,long afficheId){
        // Never returns null. When no row matches, the caller gets a fresh, empty bean.
        FriendCircleAffiche result = new FriendCircleAffiche();
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select * from " + tableName + " where  User_Id = ? and groupID = ? and afficheId = ?",
                    new String[]{String.valueOf(userId),String.valueOf(groupId),String.valueOf(afficheId)});
            if(cursor != null && cursor.moveToFirst()){
                result = toAffiche(cursor);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Each column is copied only when it is not NULL, so a NULL column leaves the bean's own
     * default value for that field.
     */
    private FriendCircleAffiche toAffiche(Cursor cursor){
        FriendCircleAffiche aff = new FriendCircleAffiche();
        int index ;
        index = cursor.getColumnIndex("afficheId");
        if(!cursor.isNull(index)){
            aff.setId(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("User_Id");
        if(!cursor.isNull(index)){
            aff.setReadTime(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("groupID");
        if(!cursor.isNull(index)){
            aff.setGroupId(cursor.getLong(index));
        }


        index = cursor.getColumnIndex("creatAccountID");
        if(!cursor.isNull(index)){
            aff.setAccountId(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("createTime");
        if(!cursor.isNull(index)){
            aff.setCreateTime(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("updateTime");
        if(!cursor.isNull(index)){
            aff.setUpdateTime(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("delete_flag");
        if(!cursor.isNull(index)){
            // delete_flag and isStick were written as long but are read back here as int.
            aff.setDeleteFlag(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("isStick");
        if(!cursor.isNull(index)){
            aff.setStick(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("creatUsername");
        if(!cursor.isNull(index)){
            aff.setUsername(cursor.getString(index));
        }

        index = cursor.getColumnIndex("creatNickname");
        if(!cursor.isNull(index)){
            aff.setNickname(cursor.getString(index));
        }

        index = cursor.getColumnIndex("title");
        if(!cursor.isNull(index)){
            aff.setTitle(cursor.getString(index));
        }

        index = cursor.getColumnIndex("content");
        if(!cursor.isNull(index)){
            aff.setContent(cursor.getString(index));
        }

        return aff;
    }
}
