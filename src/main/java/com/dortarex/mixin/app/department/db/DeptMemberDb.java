/*
 * Keeps the organisation-wide DeptMember table, one row per user's place in a department, and
 * turns it into UserBean lists for one department and role. saveMembers swaps every row at once.
 * queryMembers joins the rows to User_Info for profile data and to Contact for the remark,
 * restricted to one owner's contacts. readUser then maps the joined columns onto UserBean fields.
 */
package com.dortarex.mixin.app.department.db;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.department.bean.Role;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fills department membership rows and reads them joined with user profile and contact data.
 */
public class DeptMemberDb {
    private final String tableName = "DeptMember";

    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public DeptMemberDb(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        this.database = dbHelper.getWritableDb();
    }

    /**
     * sortFlag picks the group: getMembers passes 0 for managers and 1 for members.
     */
    public List<UserBean> queryMembers(long userId, String departCode, int sortFlag) {
        List<UserBean> userList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Because the where clause tests C.User_Id, only members who have a Contact row owned
            // by userId are returned; the left join keeps no others. Rows are grouped by
            // U.Nick_Name, so two members sharing one Nick_Name come back as a single user.
            String sql = "select distinct D.* , U.Nick_Name as Nick_Name"
                    + ", U.Ni_Cheng as Ni_Cheng"
                    + ",U.Mobile_No as Mobile_No"
                    + ", U.Avatar as Avatar"
                    + ",U.Public_Key as Public_Key"
                    + ",C.Mark_Name as Mark_Name"
                    + ", U.Last_Update_Time as Last_Update_Time"
                    + " from " + tableName + " as D "
                    + " left join User_Info as U"
                    + " on U.User_Id = D.User_Id"
                    + " left join Contact as C"
                    + " on U.User_Id = C.Friend_Id"
                    + " where D.departCode = ? and C.User_Id = ? and D.sortFlag = ?"
                    + " group by U.Nick_Name";
            cursor = dbHelper.rawQueryArgs(sql,
                    new String[]{departCode, String.valueOf(userId), String.valueOf(sortFlag)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    UserBean userBean = readUser(cursor);
                    userList.add(userBean);
                }
            }
        } finally {
            if (null != cursor) cursor.close();
        }
        return userList;
    }

    /**
     * Replaces the members' places with the list the server sent (the rows hold no owner: the
     * list is the whole organisation's).
     */
    public void saveMembers(List<Role> roles) {
        database.beginTransaction();
        try {
            // The delete has no where clause, so an empty list clears the table. The transaction
            // brings the old rows back if anything throws before setTransactionSuccessful.
            database.delete(tableName, null, null);
            for (Role role : roles) {
                ContentValues values = new ContentValues();
                values.put("User_Id", role.getUserId());
                values.put("departId", role.getDepartId());
                values.put("departCode", role.getDepartCode());
                values.put("sortFlag", role.getSortFlag());
                database.insert(tableName, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Bean fields differ from column names: departId goes to type, sortFlag to mode, Nick_Name to
     * username, Ni_Cheng to nickname, Last_Update_Time to lastActive, Public_Key to ecertPubkey
     * and Mark_Name to remark. NULL columns, such as Mark_Name for a contact without one, are
     * skipped and leave the bean default.
     */
    private UserBean readUser(Cursor cursor) {
        UserBean userBean = new UserBean();
        int index;
        if (!cursor.isNull((index = cursor.getColumnIndex("User_Id")))) {
            userBean.setUserId(cursor.getLong(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("departId")))) {
            userBean.setType(cursor.getInt(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("departCode")))) {
            userBean.setDepartCode(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("sortFlag")))) {
            userBean.setMode(cursor.getInt(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Nick_Name")))) {
            userBean.setUsername(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Ni_Cheng")))) {
            userBean.setNickname(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Mobile_No")))) {
            userBean.setMobile(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Avatar")))) {
            userBean.setAvatar(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Last_Update_Time")))) {
            userBean.setLastActive(cursor.getLong(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Public_Key")))) {
            userBean.setEcertPubkey(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("Mark_Name")))) {
            userBean.setRemark(cursor.getString(index));
        }
        return userBean;
    }
}
