/*
 * Stores the faces of each emoticon package in an SQLCipher table through the shared DBHelper, and
 * turns rows into FacesBean objects and back. Writes use the writable database opened in the
 * constructor, and reads use DBHelper.rawQueryArgs. fromCursor and toContentValues are the only
 * mapping between columns and bean fields, so a new column needs both. getFaces unwraps each row's
 * random key with the caller's password and also writes the decoded picture to the decrypt
 * directory. getRandomKeys and updateRandomKeys read and write the wrapped keys alone, by row Id,
 * without touching Content.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 表情详情 数据库
 * One row per face of a package (Package_Id 0 is the default set), keyed by User_Id, Package_Id
 * and File_Name. Content holds the face data encrypted with a random key, and Random_Key that key
 * encrypted with the user's key.
 */
public class FacesDetailsDb {
    private final String tableName = "FacesDetails";
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public FacesDetailsDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        // Opened once here, and every write method uses this same handle, so the transaction begun
        // in insertFaces covers the upserts it runs.
        database = dbHelper.getWritableDb();
    }

    public int countFaces(long userId, int packageId) {
        int count = 0;
        Cursor cursor = null;
        try {
            // count(*) always yields exactly one row, so the 0 default is kept only when
            // rawQueryArgs gives a null cursor.
            cursor = dbHelper.rawQueryArgs("select count(*) from " + tableName + " where User_Id = ? and Package_Id = ?",
                    new String[]{String.valueOf(userId), String.valueOf(packageId)});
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

    /** Saves every face in one transaction. */
    public void insertFaces(List<FacesBean> faces, long userId, long packageId) {
        // Every upsertFace runs inside this transaction. An exception from any face skips
        // setTransactionSuccessful, and endTransaction then rolls back every face of the list. A
        // null face is skipped rather than failing.
        database.beginTransaction();
        try {
            for (FacesBean face : faces) {
                upsertFace(face, userId, packageId);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates the face with this file name in the package, or inserts it. A face without content
     * keeps the content and key already stored.
     */
    public void upsertFace(FacesBean face, long userId, long packageId) {
        if (face == null) {
            return;
        }
        ContentValues values = toContentValues(face);
        // These override the User_Id and Package_Id that toContentValues took from the bean, so
        // the row is always stored under the user and package passed in.
        values.put("User_Id", userId);
        values.put("Package_Id", packageId);
        // Removing both columns rather than writing nulls leaves the stored Content and Random_Key
        // untouched on update, and always as a pair. On insert the row simply gets no content.
        if (face.getContent() == null) {
            values.remove("Content");
            values.remove("Random_Key");
        }
        // Matched by File_Name, which is the bean's path, within the user and package. If several
        // rows share that file name, all of them are updated.
        int rows = database.update(tableName, values, "User_Id = ? and Package_Id = ? and File_Name = ?",
                new String[]{String.valueOf(userId), String.valueOf(packageId), face.getPath()});
        // Zero rows updated means no such face yet, so it is inserted, and the table gives it a
        // new Id.
        if (rows <= 0) {
            database.insert(tableName, null, values);
        }
    }

    /**
     * Stores the encrypted face data of one file.
     *
     * @param encrypted [0] the data encrypted with a random key, [1] that key encrypted with the
     *                  user's key
     */
    public void updateFaceContent(String[] encrypted, String fileName, long userId, long packageId) {
        ContentValues values = new ContentValues();
        // encrypted must hold at least two elements. The row must already exist, because update
        // inserts nothing and a missing row changes nothing.
        values.put("Content", encrypted[0]);
        values.put("Random_Key", encrypted[1]);
        values.put("Update_Time", System.currentTimeMillis());
        database.update(tableName, values, "User_Id = ? and Package_Id = ? and File_Name = ?",
                new String[]{String.valueOf(userId), String.valueOf(packageId), fileName});
    }

    public void deleteFaces(long userId, long packageId) {
        // Removes every face row of the package for the user. The picture files written by
        // getFaces are not touched here.
        database.delete(tableName, "User_Id = ? and Package_Id = ?", new String[]{String.valueOf(userId), String.valueOf(packageId)});
    }

    /**
     * The faces of a package in stored order, with their content decrypted: pass unwraps each
     * random key. A face whose content cannot be decrypted keeps it encrypted.
     */
    public List<FacesBean> getFaces(long packageId, long userId, String pass) {
        List<FacesBean> faces = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordered by row Id, so faces come back in the order their rows were created.
            cursor = dbHelper.rawQueryArgs("select * from " + tableName + " where User_Id = ? and Package_Id = ? order by Id",
                    new String[]{String.valueOf(userId), String.valueOf(packageId)});
            while (cursor != null && cursor.moveToNext()) {
                FacesBean face = fromCursor(cursor);
                // Rows lacking either the content or the wrapped key are returned as stored, with
                // no local path.
                if (!TextUtils.isEmpty(face.getContent()) && !TextUtils.isEmpty(face.getEncryptedKey())) {
                    try {
                        // Two steps: pass unwraps the row's random key, and that key then decrypts
                        // Content. After this the bean holds the decrypted content, which is
                        // Base64 text, decoded when the file is written below.
                        String key = EncDecUtil.decryptKey(face.getEncryptedKey(), pass);
                        face.setContent(EncDecUtil.decrypt(face.getContent(), key));
                        // a big face is shown and sent from its file: the decrypted picture, written once
                        File file = new File(PathConfig.getDecryptDir(AppContext.getInstance()) + "faces/"
                                + packageId + "/" + face.getPath());
                        // An existing file is kept as is, so the picture is written only the first
                        // time. New content under the same file name does not rewrite it.
                        if (!file.exists()) {
                            file.getParentFile().mkdirs();
                            Files.write(file.toPath(), Base64.decode(face.getContent().getBytes()));
                        }
                        face.setLocalPath(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                faces.add(face);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faces;
    }

    /** The wrapped random key of each face of the user, by row Id. */
    public SparseArray<String> getRandomKeys(long userId) {
        SparseArray<String> keys = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQueryArgs("select Id, Random_Key from " + tableName + " where User_Id = ?",
                    new String[]{String.valueOf(userId)});
            while (cursor != null && cursor.moveToNext()) {
                // Rows with a null Random_Key are left out. The row Id is read with getInt because
                // SparseArray keys are ints.
                if (!cursor.isNull(1)) {
                    keys.put(cursor.getInt(0), cursor.getString(1));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keys;
    }

    /** Writes the keys back by row Id in one transaction; a failure rolls all of them back. */
    public void updateRandomKeys(long userId, SparseArray<String> keys) {
        // Null or empty means there is nothing to write, and no transaction is opened.
        if (keys == null || keys.size() == 0) {
            return;
        }
        database.beginTransaction();
        try {
            for (int i = 0; i < keys.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("Random_Key", keys.valueAt(i));
                // User_Id in the where clause limits each update to this user's rows, so an Id
                // that belongs to another user changes nothing.
                database.update(tableName, values, "User_Id = ? and Id = ?",
                        new String[]{String.valueOf(userId), String.valueOf(keys.keyAt(i))});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception skips setTransactionSuccessful, so endTransaction rolls back every key
            // written so far. The error is only logged, and the caller is not told.
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /** A column missing from the cursor leaves the FacesBean default. */
    public static FacesBean fromCursor(Cursor cursor) {
        FacesBean face = new FacesBean();
        // Works on any cursor holding the table's columns, such as the select * of getFaces. A
        // NULL value leaves the bean's default.
        int index = cursor.getColumnIndex("Id");
        if (!cursor.isNull(index)) {
            face.setId(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(index)) {
            face.setUserId(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("Package_Id");
        if (!cursor.isNull(index)) {
            face.setPackageId(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("File_Name");
        if (!cursor.isNull(index)) {
            face.setPath(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Name_Zh_Cn");
        if (!cursor.isNull(index)) {
            face.setNameZhCn(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Name_En");
        if (!cursor.isNull(index)) {
            face.setNameEn(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Detail");
        if (!cursor.isNull(index)) {
            face.setDetail(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Detail_En");
        if (!cursor.isNull(index)) {
            face.setDetailEn(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Detail_En2");
        if (!cursor.isNull(index)) {
            face.setDetailEn2(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Icon");
        if (!cursor.isNull(index)) {
            face.setIcon(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Thumb");
        if (!cursor.isNull(index)) {
            face.setThumb(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Content");
        if (!cursor.isNull(index)) {
            face.setContent(cursor.getString(index));
        }
        // Random_Key is the wrapped key and becomes the bean's encrypted key, which getFaces
        // unwraps with the user's password.
        index = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(index)) {
            face.setEncryptedKey(cursor.getString(index));
        }
        index = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(index)) {
            face.setUpdateTime(cursor.getLong(index));
        }
        return face;
    }

    public static ContentValues toContentValues(FacesBean face) {
        // Id is not written, so the table assigns it on insert and an update never changes it.
        // File_Name comes from the bean's path.
        ContentValues values = new ContentValues();
        values.put("User_Id", face.getUserId());
        values.put("Package_Id", face.getPackageId());
        values.put("File_Name", face.getPath());
        values.put("Name_Zh_Cn", face.getNameZhCn());
        values.put("Name_En", face.getNameEn());
        values.put("Detail", face.getDetail());
        values.put("Detail_En", face.getDetailEn());
        values.put("Detail_En2", face.getDetailEn2());
        values.put("Icon", face.getIcon());
        values.put("Thumb", face.getThumb());
        // A null getter value writes SQL NULL. upsertFace removes Content and Random_Key before
        // that can happen when the content is null.
        values.put("Content", face.getContent());
        values.put("Random_Key", face.getEncryptedKey());
        values.put("Update_Time", face.getUpdateTime());
        return values;
    }
}
