/*
 * Stores and reads user profile rows in the User_Info table, and reads links between users from
 * the Contact table, over an SQLCipher database. saveUser and saveUserBrief upsert a UserBean:
 * they first run an UPDATE keyed on User_Id and insert only when no row changed. The single-column
 * update methods change one field of an existing row and never insert. Query methods select rows,
 * map them onto a UserBean through readUser, and close the cursor in a finally block. Writes use
 * the database handle taken in the constructor, while reads go through dbHelper's query helpers.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PersonalDb {

    /**
     * Writable handle fetched once in the constructor and used by every update, insert and execSQL
     * call in this class; no method reads through it.
     */
    private SQLiteDatabase database;

    private DBHelper dbHelper;

    /**
     * Used for the ContentValues calls and concatenated into the select strings. updateNickName,
     * updateMobileNo and updateAvatar spell User_Info literally in their SQL, so renaming the
     * table means changing both places.
     */
    private final String tableName = "User_Info";

    /**
     * Both fields are set here and nowhere else, so every method depends on this constructor
     * having obtained a handle.
     */
    public PersonalDb(Context context) {

        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }


    /**
     * Returns the number of rows updated when a row with this User_Id exists, otherwise the row id
     * from insert (SQLite gives -1 when the insert fails), and -1 for a null bean. Optional fields
     * guarded by isEmpty, > 0, != 0 or != null are left out when absent, so an update keeps the
     * stored value. Mobile_No, Mobile_Zoon_Id, Email, Ni_Cheng, Is_Hide_Tel, Is_Assistant and
     * roleId are always written.
     */
    public long saveUser(UserBean userBean) {

        if (userBean == null) {
            return -1;
        }

        ContentValues valueValues = new ContentValues();
        // User_Id goes into the values as well as the WHERE clause, so that the insert fallback
        // creates the row under the right key.
        valueValues.put("User_Id", userBean.getUserId());

        // Getters do not match columns by name: getPassword fills Base_Password, getRealName fills
        // Guise_Password and getUsername fills Nick_Name. readUser reverses these same pairs, so
        // the two methods must change together.
        String password = userBean.getPassword();
        if (!TextUtils.isEmpty(password)) {
            valueValues.put("Base_Password", password);
        }
        String realname = userBean.getRealName();
        if (!TextUtils.isEmpty(realname)) {
            valueValues.put("Guise_Password", realname);
        }
        String username = userBean.getUsername();
        if (!TextUtils.isEmpty(username)) {
            valueValues.put("Nick_Name", username);
        }

        // These three are put without a check, so on update a null from the bean overwrites the
        // stored value with NULL.
        valueValues.put("Mobile_No", userBean.getMobile());
        valueValues.put("Mobile_Zoon_Id", userBean.getCountryCode());
        valueValues.put("Email", userBean.getTagline());

        String avatar = userBean.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            valueValues.put("Avatar", avatar);
        }

        // Ni_Cheng falls back to the username when the nickname is empty. For example, nickname ""
        // and username "alice" store "alice". If both are empty, the username's own value ("" or
        // null) is stored.
        String niCheng = userBean.getNickname();
        if (TextUtils.isEmpty(niCheng)) {
            niCheng = username;
        }
        valueValues.put("Ni_Cheng", niCheng);


        String publickey = userBean.getEcertPubkey();
        String privatekey = userBean.getPrivateKey();
        if (!TextUtils.isEmpty(privatekey)) {
            valueValues.put("Private_Key", privatekey);
        }
        if (!TextUtils.isEmpty(publickey)) {
            valueValues.put("Public_Key", publickey);
        }

        // A time of 0 or below is skipped, so it never overwrites a stored time.
        // updateLastUpdateTime applies the same rule.
        if (userBean.getLastActive() > 0) {

            valueValues.put("Last_Update_Time", userBean.getLastActive());
        }

        // The signature is stored in HeadLocalPath, and readUser reads that column back through
        // setHeadLocalPath.
        String signature = userBean.getSignature();
        if (!TextUtils.isEmpty(signature)) {
            valueValues.put("HeadLocalPath", signature);
        }

        // Is_Hide_Tel takes getSourceType, and Source_Type takes getIsCustomer only when it is
        // non-zero. readUser maps these columns to setIsHideTel and setIsCustomer.
        valueValues.put("Is_Hide_Tel", userBean.getSourceType());
        if (userBean.getIsCustomer() != 0) {
            valueValues.put("Source_Type", userBean.getIsCustomer());
        }

        // Is_Assistant takes getRoleId and roleId takes getRoleType. readUser reads them back
        // through setIsAssistant and setRoleType.
        valueValues.put("Is_Assistant", userBean.getRoleId());

        // eum is written only when non-null. readUser never reads this column, so getEum is the
        // only way back to it.
        if (userBean.getEcertPrivate() != null) {

            valueValues.put("eum", userBean.getEcertPrivate());
        }


        // departId comes from getType and is skipped when that is 0. An empty departCode is also
        // skipped, so neither can be cleared through this method.
        if (userBean.getType() != 0) {
            valueValues.put("departId", userBean.getType());
        }
        if (!TextUtils.isEmpty(userBean.getDepartCode())) {
            valueValues.put("departCode", userBean.getDepartCode());
        }

        valueValues.put("roleId", userBean.getRoleType());

        // update returns the count of affected rows. A count of 0 means no row has this User_Id
        // and triggers the insert below.
        long result = database.update(tableName, valueValues,
                "User_Id = ?", new String[]{String.valueOf(userBean.getUserId())});
        LogUtil.logError("personaldb", "update:" + userBean.getUserId());
        if (result <= 0) {

            // The insert's row id (or -1) replaces the update count as the return value.
            result = database.insert(tableName, null, valueValues);
            LogUtil.logError("personaldb", "insertUser_Info:" + userBean.getUserId());

        }
        return result;
    }


    /**
     * Uses the same update-then-insert as saveUser over a smaller field set, returns nothing, and
     * also ignores ids of 0 or below. The passwords, Last_Update_Time, HeadLocalPath, Source_Type,
     * Is_Assistant, eum and roleId are never in these values, so an update keeps their stored
     * contents.
     */
    public void saveUserBrief(UserBean userBean) {

        if (userBean == null) {
            return;
        }

        if (userBean.getUserId() <= 0) {
            return;
        }

        ContentValues valueValues = new ContentValues();
        valueValues.put("User_Id", userBean.getUserId());

        String username = userBean.getUsername();
        if (!TextUtils.isEmpty(username)) {
            valueValues.put("Nick_Name", username);
        }

        valueValues.put("Mobile_No", userBean.getMobile());
        valueValues.put("Mobile_Zoon_Id", userBean.getCountryCode());
        valueValues.put("Email", userBean.getTagline());

        String avatar = userBean.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            valueValues.put("Avatar", avatar);
        }

        // Same fallback as in saveUser: an empty nickname is replaced by the username before
        // Ni_Cheng is written.
        String niCheng = userBean.getNickname();
        if (TextUtils.isEmpty(niCheng)) {
            niCheng = username;
        }
        valueValues.put("Ni_Cheng", niCheng);

        valueValues.put("Is_Hide_Tel", userBean.getSourceType());

        String publickey = userBean.getEcertPubkey();
        String privateckey = userBean.getPrivateKey();
        if (!TextUtils.isEmpty(privateckey)) {
            valueValues.put("Private_Key", privateckey);
        }
        if (!TextUtils.isEmpty(publickey)) {
            valueValues.put("Public_Key", publickey);
        }
        // The friend's department, as contact/getList gives it (ContactList).
        if (userBean.getType() != 0) {
            valueValues.put("departId", userBean.getType());
        }
        if (!TextUtils.isEmpty(userBean.getDepartCode())) {
            valueValues.put("departCode", userBean.getDepartCode());
        }

        // A count of 0 or below means no matching row, so the same values are inserted as a new
        // row.
        int affectRow = database.update(tableName, valueValues,
                "User_Id = ?", new String[]{String.valueOf(userBean.getUserId())});
        if (affectRow <= 0) {
            database.insert(tableName, null, valueValues);
        }

    }

    /**
     * When no row has this User_Id, nothing happens and no row is inserted. updateMobileNo and
     * updateAvatar work the same way.
     */
    public void updateNickName(long userId, String nickName) {
        String sql = "UPDATE User_Info SET Ni_Cheng = ? WHERE User_Id = ?";
        database.execSQL(sql, new Object[]{nickName, userId});
    }

    /**
     * Plain UPDATE by User_Id with no check on the id or the value. It changes nothing when no row
     * matches.
     */
    public void updateIsHideTel(long userId, int isHideTel){
        ContentValues values = new ContentValues();
        values.put("Is_Hide_Tel",isHideTel);

        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });


    }

    public void updateMobileNo(long userId, String mobile) {
        String sql = "UPDATE User_Info SET Mobile_No = ? WHERE User_Id = ?";
        database.execSQL(sql, new Object[]{mobile, userId});
    }

    public void updateAvatar(long userId, String imgurl) {
        String sql = "UPDATE User_Info SET Avatar = ? WHERE User_Id = ?";
        database.execSQL(sql, new Object[]{imgurl, userId});
    }

    /**
     * Takes the value first and the id second, the reverse of the sibling update methods. It
     * writes Source_Type, which readUser maps to setIsCustomer.
     */
    public void updateSourceType(int iscustomer, long userId) {
        if (userId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Source_Type", iscustomer);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });
    }

    /**
     * Unlike saveUser, this writes departCode even when it is null or empty, so it can clear the
     * column.
     */
    public void updateDepartCode(long userId, String departCode) {
        if (userId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("departCode", departCode);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });
    }

    public void updateRoleId(long userId, int roleId) {
        if (userId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("roleId", roleId);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });
    }


    /**
     * Times of 0 or below are ignored, but the userId is not checked.
     */
    public void updateLastUpdateTime(long userId, long lastTime) {
        if (lastTime <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Last_Update_Time", lastTime);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });
    }

    /**
     * An empty or null password is ignored, so this can never clear Base_Password.
     */
    public void updateBasePassword(long userId, String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Base_Password", password);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });
    }

    /**
     * Returns -1 when the id is 0 or below, when the path is empty, or when update throws (the
     * exception is caught and printed). Otherwise it returns the number of rows changed, which is
     * 0 when no row has this id.
     */
    public int updateHeadLocalPath(long userId, String headLocalPath) {
        if (userId <= 0 || TextUtils.isEmpty(headLocalPath)) {
            return -1;
        }
        int rows = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("HeadLocalPath", headLocalPath);
            rows = database.update(tableName, values,
                    "User_Id=?", new String[]{
                    userId + ""
                    });
        } catch (Exception e) {
            e.printStackTrace();

        }
        return rows;
    }


    /**
     * Joins the friend's User_Info row with the Contact row linking userId to friendId, adding
     * Identity, Mark_Name, Contact_Id and Status. friendId binds the first placeholder (U.User_Id)
     * and userId the second (C.User_Id). Because the WHERE tests C.User_Id, a result comes back
     * only when both rows exist.
     */
    public UserBean getUserWithContact(long userId, long friendId) {

        UserBean userBean = new UserBean();

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.* , C.Identity as Identity,C.Mark_Name as Mark_Name,C.Contact_Id as Contact_Id,C.Status as Status from "
                    + tableName + " U  "
                    + "left join Contact as C on U.User_Id = C.Friend_Id "
                    + " where U.User_Id = ? and C.User_Id = ? ", new String[]{
                    String.valueOf(friendId), String.valueOf(userId)
            });

            if (cursor.moveToFirst()) {

                userBean = readUser(cursor);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // When nothing matched, this is the new empty UserBean created at the start, not null, so
        // callers cannot test for null to detect absence.
        return userBean;
    }

    /**
     * Selects only User_Info columns, so the contact fields of the result stay unset. If no row
     * matches, a new empty UserBean is returned.
     */
    public UserBean queryUser(long friendId) {

        UserBean userBean = new UserBean();

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.* from "
                            + tableName + " U  "
                            + " where U.User_Id = ? ",
                    new String[]{String.valueOf(friendId)});

            if (cursor.moveToFirst()) {

                userBean = readUser(cursor);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return userBean;
    }


    /**
     * Always returns a non-null string: "" when no row exists or the column is NULL.
     */
    public String getBasePassword(long userId) {

        String password = "";

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.Base_Password from "
                            + tableName + " U  "
                            + " where U.User_Id = ? ",
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                password = cursor.getString(cursor
                        .getColumnIndex("Base_Password"));

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        if (password == null) {
            return "";
        }
        return password;

    }


    /**
     * Matches on Nick_Name, which saveUser fills from getUsername. If several rows share the name,
     * the first row the cursor returns wins. Returns null when there is no match or the column is
     * NULL.
     */
    public String getBasePasswordByNickName(String nickName){

        String password = null;

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("SELECT U.Base_Password FROM "
                            + tableName + " U  "
                            + " WHERE U.Nick_Name = ? ",
                    new String[]{nickName});

            if (cursor.moveToFirst()) {

                password = cursor.getString(cursor
                        .getColumnIndex("Base_Password"));

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        if (password == null) {
            return null;
        }
        return password;
    }


    /**
     * Returns null when no row exists or the column is NULL.
     */
    public String getEum(long userId) {

        String eum = null;

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("SELECT U.eum FROM "
                            + tableName + " U  "
                            + " WHERE U.User_Id = ? ",
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                eum = cursor.getString(cursor
                        .getColumnIndex("eum"));

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        if (eum == null) {
            return null;
        }
        return eum;
    }

    /**
     * Returns "" when no row exists, but unlike getBasePassword, a stored NULL comes back as null.
     */
    public String getGuisePassword(long userId) {

        String password = "";

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.Guise_Password from "
                            + tableName + " U  "
                            + " where U.User_Id = ? ",
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                password = cursor.getString(cursor
                        .getColumnIndex("Guise_Password"));
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }


        return password;
    }


    /**
     * Same pattern as getGuisePassword: "" for a missing row, null for a NULL column.
     */
    public String getPrivateKey(long userId) {

        String password = "";

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.Private_Key from "
                            + tableName + " U  "
                            + " where U.User_Id = ? ",
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                password = cursor.getString(cursor
                        .getColumnIndex("Private_Key"));

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }


        return password;
    }


    /**
     * Same pattern as getPrivateKey, reading Public_Key instead.
     */
    public String getPublicKey(long userId) {

        String password = "";

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select U.Public_Key from "
                            + tableName + " U  "
                            + " where U.User_Id = ? ",
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                password = cursor.getString(cursor
                        .getColumnIndex("Public_Key"));

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }


        return password;
    }

    /**
     * Unlike updateBasePassword, this has no empty check, so null or "" is stored as given.
     */
    public void updateGuisePassword(long userId, String password) {

        ContentValues values = new ContentValues();
        values.put("Guise_Password", password);
        database.update(tableName, values,
                "User_Id = ?", new String[]{
                String.valueOf(userId)
        });

    }

    /**
     * The row comes from dbHelper.query with a User_Id filter. If nothing matches, a new empty
     * UserBean is returned.
     */
    public UserBean getUser(long userId) {

        UserBean userBean = new UserBean();

        Cursor cursor = null;

        try {

            cursor = dbHelper.query(tableName, "User_Id = ?", new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                userBean = readUser(cursor);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return userBean;
    }

    /**
     * 获取好友昵称
     *
     * @param userId
     * @param friendId
     * @return
     */
    public String getRemarkName(long userId, long friendId) {

        // Returns "" when no Contact row links the two ids, and null when the row exists but
        // Mark_Name is NULL.
        String markName = "";

        Cursor cursor = null;
        try {

            cursor = dbHelper
                    .rawQuery("select  Mark_Name  from Contact  where  User_Id =  ?  and Friend_Id =  ? "
                            , new String[]{
                                    String.valueOf(userId),
                                    String.valueOf(friendId)
                            });

            if (cursor.moveToFirst()) {
                markName = cursor.getString(cursor
                        .getColumnIndex("Mark_Name"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return markName;
    }

    /**
     * 获取userId和friendId相同的行数即：B是不是A的好友
     *
     * @param userId
     * @return
     */
    public int countActiveContacts(long userId, long friendId) {

        // Counts only links with Status = 1. count(*) always yields exactly one row, so
        // moveToFirst succeeds and 0 means no active link.
        int identity = 0;
        Cursor cursor = null;

        try {
            cursor = dbHelper
                    .rawQuery("select count(*) from Contact where User_Id = ? and Friend_Id = ? and Status= 1",
                            new String[]{
                                    String.valueOf(userId),
                                    String.valueOf(friendId)
                            });

            if (cursor.moveToFirst()) {
                identity = cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return identity;

    }

    /**
     * 返回0为没有记录
     *
     * @param userId 当前账号ID
     * @param friendId 朋友ID
     * @return
     */
    public long getContactId(long userId, long friendId) {
        // The Contact_Id of the first matching row is read before finally closes the cursor, so
        // returning from inside the try still yields the value.
        Cursor cursor = null;
        try {

            cursor = dbHelper.rawQuery(
                    "SELECT Contact_Id FROM Contact WHERE User_Id = ? AND Friend_Id = ?",
                    new String[]{
                            userId + "", friendId + ""
                    });
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }


        } finally {
            if (cursor != null) {

                cursor.close();
            }

        }
        return 0;
    }

    /**
     * Starts from the user's Contact rows and joins each friend's profile, keeping those whose
     * Nick_Name or Ni_Cheng contains the condition. The condition is bound as a parameter, but %
     * and _ inside it still act as LIKE wildcards, so "a_c" matches "abc". A null condition
     * becomes "%null%". Rows sharing a Nick_Name collapse into one through group by. An empty list
     * means no match.
     */
    public List<UserBean> searchContacts(long userId, String condition) {

        List<UserBean> binds = new ArrayList<UserBean>();

        Cursor cursor = null;

        try {

            cursor = dbHelper.rawQuery("select distinct U.* , C.Identity as Identity,C.Mark_Name as Mark_Name,C.Contact_Id as Contact_Id,C.Status as Status from Contact as C "
                            + " left join "
                            + tableName
                            + " as U on U.User_Id = C.Friend_Id " + " where C.User_Id = ? and (U.Nick_Name like ? or U.Ni_Cheng like ? ) group by U.Nick_Name",
                    new String[]{String.valueOf(userId),
                            "%" + condition + "%", "%" + condition + "%"});

            if (null != cursor) {
                while (cursor.moveToNext()) {

                    UserBean userBean = readUser(cursor);
                    binds.add(userBean);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return binds;
    }

    /**
     * Builds a fresh UserBean from the current cursor row, skipping NULL columns so the bean keeps
     * its defaults there. It looks each column up by name, so the column order of U.* does not
     * matter. Identity, Mark_Name, Contact_Id and Status are selected only by the two join
     * queries.
     */
    private UserBean readUser(Cursor cursor) {

        UserBean userBean = new UserBean();

        int i = cursor.getColumnIndex("User_Id");

        if (!cursor.isNull(i)) {
            userBean.setUserId(cursor.getLong(i));
        }
        i = cursor.getColumnIndex("Base_Password");

        if (!cursor.isNull(i)) {
            userBean.setPassword(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Guise_Password");
        if (!cursor.isNull(i)) {
            userBean.setRealName(cursor.getString(i));

        }
        i = cursor.getColumnIndex("Nick_Name");
        if (!cursor.isNull(i)) {
            userBean.setUsername(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Ni_Cheng");
        if (!cursor.isNull(i)) {
            userBean.setNickname(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Mobile_No");
        if (!cursor.isNull(i)) {
            userBean.setMobile(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Mobile_Zoon_Id");
        if (!cursor.isNull(i)) {
            userBean.setCountryCode(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Avatar");
        if (!cursor.isNull(i)) {
            userBean.setAvatar(cursor.getString(i));
        }

        i = cursor.getColumnIndex("Last_Update_Time");
        if (!cursor.isNull(i)) {

            userBean.setLastActive(cursor.getLong(i));

        }

        i = cursor.getColumnIndex("Identity");
        if (!cursor.isNull(i)) {

            userBean.setIdentity(cursor.getInt(i));
        }
        // Email is read into setEmail, while saveUser and saveUserBrief fill this column from
        // getTagline.
        i = cursor.getColumnIndex("Email");
        if (!cursor.isNull(i)) {

            userBean.setEmail(cursor.getString(i));

        }

        i = cursor.getColumnIndex("Public_Key");
        if (!cursor.isNull(i)) {

            userBean.setPublicKey(cursor.getString(i));

        }

        i = cursor.getColumnIndex("Private_Key");
        if (!cursor.isNull(i)) {

            userBean.setPrivateKey(cursor.getString(i));

        }

        i = cursor.getColumnIndex("Mark_Name");
        if (!cursor.isNull(i)) {

            userBean.setMarkName(cursor.getString(i));

        }

        i = cursor.getColumnIndex("HeadLocalPath");
        if (!cursor.isNull(i)) {

            userBean.setHeadLocalPath(cursor.getString(i));

        }

        i = cursor.getColumnIndex("Is_Hide_Tel");

        if (!cursor.isNull(i)) {

            userBean.setIsHideTel(cursor.getInt(i));

        }

        i = cursor.getColumnIndex("Source_Type");

        if (!cursor.isNull(i)) {

            userBean.setIsCustomer(cursor.getInt(i));

        }

        i = cursor.getColumnIndex("Is_Assistant");
        if (!cursor.isNull(i)) {

            userBean.setIsAssistant(cursor.getInt(i));

        }

        i = cursor.getColumnIndex("Contact_Id");
        if (!cursor.isNull(i)) {

            userBean.setContactId(cursor.getLong(i));

        }

        i = cursor.getColumnIndex("departId");
        if (!cursor.isNull(i)) {

            userBean.setDepartId(cursor.getInt(i));

        }

        i = cursor.getColumnIndex("departCode");
        if (!cursor.isNull(i)) {

            userBean.setDepartCode(cursor.getString(i));

        }
        i = cursor.getColumnIndex("roleId");
        if (!cursor.isNull(i)) {

            userBean.setRoleType(cursor.getInt(i));

        }

        // Status is read as a string, while countActiveContacts compares the same column with the
        // number 1 in SQL.
        i = cursor.getColumnIndex("Status");
        if (!cursor.isNull(i)) {

            userBean.setStatus(cursor.getString(i));

        }

        return userBean;
    }
}
