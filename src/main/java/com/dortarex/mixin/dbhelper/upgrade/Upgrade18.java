/*
 * Moves five kinds of encrypted rows (safe-box files, one-to-one messages, group messages, faces
 * and gestures) from backup tables named bak_* into newly created tables, re-encrypting each row's
 * content under a new random key. Each upgrade method works inside one database transaction. It
 * creates the new table from SQL held in a string resource and loads every backup row into beans.
 * For each row it then fetches the user's base password with getBasePassword and uses it to
 * decrypt the row's stored random key, which in turn decrypts the content. A fresh random key
 * re-encrypts the content, and that new key is stored encrypted under the same base password. File
 * content is decrypted into a "backFile" folder and re-encrypted from there, and each plaintext
 * copy is deleted when the next row starts or after the loop. The backup tables must already exist
 * before any method is called, and all methods share the database handle taken from DBHelper in
 * the constructor.
 */
package com.dortarex.mixin.dbhelper.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.bean.Gesture;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.FacesDetailsDb;
import com.dortarex.mixin.dbhelper.GroupMessageDb;
import com.dortarex.mixin.dbhelper.GuestDb;
import com.dortarex.mixin.dbhelper.MessageDb;
import com.dortarex.mixin.dbhelper.safe.SafeDb;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 更新：安全盒的文件，消息的图片，视频，文件，语音,表情.到新的随机密钥方式
 */
public class Upgrade18 {

    /**
     * Used only to read the CREATE TABLE statements stored as string resources.
     */
    private Context context;
    /**
     * Shared handle for every query, insert and transaction in this class; it is taken once from
     * the DBHelper singleton.
     */
    private SQLiteDatabase database;
    private DBHelper dbHelper;

    /**
     * Fetches the DBHelper singleton and caches its database, so DBHelper must be able to open the
     * database when this object is built.
     */
    public Upgrade18(Context context) {
        this.context = context;
        dbHelper = DBHelper.getInstance(context);
        this.database = dbHelper.getDatabase();
    }

    /**
     * 更新安全盒的文件
     */
    public void upgradeSafeFiles() {
        // Only UnsupportedEncodingException is caught here; any other exception leaves the method
        // after the finally block ends the transaction without marking it successful, so the new
        // table and its inserts are rolled back.
        try {
            // Table creation and every insert share this transaction; nothing is committed unless
            // setTransactionSuccessful is reached.
            database.beginTransaction();
            //新建数据库
            String sql = context.getString(R.string.DB_TABLE_SAFE_FILE);
            // Creates the SafeFile table that the migrated rows are inserted into.
            database.execSQL(sql);
            Log.d("dds_update", "创建新数据库");
            //导出旧表的数据。
            List<SafeFile> folders = null;
            Cursor cursor = null;
            // All backup rows are read into memory and the cursor is closed before any insert, so
            // no cursor is open while the loop writes.
            cursor = database.rawQuery("select * from bak_SafeFile", null);
            // With a cursor but no rows the list is empty and the loop does nothing; the list
            // stays null only when no cursor is returned.
            if (cursor != null) {
                folders = new ArrayList<>();
                while (cursor.moveToNext()) {
                    SafeFile safeFile = SafeDb.readSafeFile(cursor);
                    folders.add(safeFile);
                }
                cursor.close();
            }
            if (folders != null) {
                int length = folders.size();
                // userId and oldBaseKey cache the last looked-up base password; destFile and
                // destPath remember the previous row's decrypted copy so it can be deleted later.
                long userId = 0;
                String oldBaseKey = null;
                String destPath = null;
                File destFile = null;
                for (int i = 0; i < length; i++) {
                    SafeFile safeFile = folders.get(i);

                    String url = safeFile.getEncryptedKey();
                    //取得用户密码
                    if (TextUtils.isEmpty(oldBaseKey) || userId != safeFile.getUserId()) {
                        oldBaseKey = getBasePassword(database, safeFile.getUserId());
                        userId = safeFile.getUserId();
                    }
                    // Rows with no stored key, or whose user has no base password, are skipped and
                    // never reach the new table.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(oldBaseKey)) {
                        continue;
                    }
                    //解密出原始的key,随机密钥方式是16位。
                    String randomKey = null;
                    try {
                        // The row's stored key is decrypted with the user's base password; the 16
                        // matches the length the comment gives for random keys. Any exception
                        // skips the row.
                        randomKey = EncDecUtil.decrypt(url, oldBaseKey, 16);
                    } catch (Exception e) {
                        continue;
                    }

                    //原本是文本：就解密，换新加密方式保存回去
                    String content = safeFile.getTextContent();
                    String textContent = null;
                    // Text content is decrypted with the row's old random key. If this fails, the
                    // row is skipped before any file handling.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            textContent = EncDecUtil.decrypt(content, randomKey, 16);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    // For text rows, a new random key encrypts the plaintext, and the new key
                    // itself is encrypted under the same base password, so the new row still opens
                    // with the user's password.
                    if (!TextUtils.isEmpty(textContent)) {
                        //新的随机密钥
                        String newRandomKey = EncDecUtil.generateRandomKey();
                        String newContent = EncDecUtil.encrypt(textContent, newRandomKey);

                        //保存到 新表中。
                        String newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                        safeFile.setEncryptedKey(newKey);
                        safeFile.setTextContent(newContent);
                        ContentValues values = SafeDb.toContentValues(safeFile);
                        Log.e("dds_update", "insert:text:" + database.insert("SafeFile", null, values));
                    }
                    //原本是文件：图片，视频等
                    if (destFile != null && destFile.exists()) {
                        FilesUtil.deleteFileTree(destFile);
                    }
                    destPath = null;
                    destFile = null;
                    String filePath = safeFile.getFilePath();
                    // file is null when the path is empty; the && in the next check stops
                    // file.exists() from being called on null.
                    File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                    if (!TextUtils.isEmpty(filePath) && file.exists()) {
                        // Puts a random UUID in front of the name FilesUtil derives from the path,
                        // so copies in one backFile folder do not collide.
                        String fileName = UUID.randomUUID() + FilesUtil.getFileName(filePath);
                        //保存在备份目录 backFile
                        File baseFolder = null;
                        // Pictures outside "/GroupFile/SrcFile" climb four directory levels and
                        // everything else climbs three. For /a/b/c/d/e/f.jpg, four levels give
                        // /a/b/backFile and three give /a/b/c/backFile. A path with fewer
                        // ancestors makes getParentFile return null and throws.
                        if (EnumType.SafeFileType.PICTURE.code == safeFile.getFileType() && !filePath.contains("/GroupFile/SrcFile")) { //个人原始
                            File rootFolder = file.getParentFile().getParentFile().getParentFile().getParentFile();
                            baseFolder = rootFolder;
                        } else {
                            File rootFolder = file.getParentFile().getParentFile().getParentFile();
                            baseFolder = rootFolder;
                        }
                        File back = new File(baseFolder.getAbsolutePath(), "backFile");
                        if (!back.exists()) {
                            back.mkdirs();
                        }
                        destFile = new File(back, fileName);
                        destPath = destFile.getAbsolutePath();
                        //这里解密到备份目录
                        try {
                            // Decrypts the original file into backFile with the old random key. On
                            // failure the row is skipped, but destFile stays set, so the next
                            // row's cleanup removes any partial output.
                            EncDecUtil.decryptFile(filePath, destPath, randomKey, 16);
                        } catch (Exception e) {
                            continue;
                        }

                        Log.d("dds_update", "filePath：" + filePath);
                        Log.d("dds_update", "backPath：" + destPath);
                    }
                    // Re-encryption happens only when this row produced a plaintext copy. destPath
                    // is reset each row, so file here always belongs to the current row.
                    if (!TextUtils.isEmpty(destPath) && destFile.exists()) {
                        //重新加密文件
                        //将密钥存好
                        File tempFile = null;
                        String tempFilePath = null;

                        //临时用新的密钥加密
                        String newRandomKey = EncDecUtil.generateRandomKey();

                        // A picture's new ciphertext goes into the parent of its folder under the
                        // same name: /a/b/c/d/e/f.jpg becomes /a/b/c/d/f.jpg. Other files stay in
                        // their folder with a UUID prefix. The original file is left untouched.
                        if (EnumType.SafeFileType.PICTURE.code == safeFile.getFileType()) {
                            //原始图片
                            tempFile = new File(file.getParentFile().getParentFile(), file.getName());
                            tempFilePath = tempFile.getAbsolutePath();
                        } else {
                            tempFile = new File(file.getParentFile(), UUID.randomUUID() + file.getName());
                            tempFilePath = tempFile.getAbsolutePath();
                        }
                        // The output file's existence, checked next, decides whether the row is
                        // inserted.
                        EncDecUtil.encryptFile(destPath, tempFilePath, newRandomKey);
                        Log.d("dds_update", "tempFilePath：" + tempFilePath);
                        if (tempFile.exists()) {
                            String newKey = null;
                            String newPath = tempFilePath;
                            try {
                                // The checked exception must be caught here, and a failure skips
                                // the row.
                                newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                            } catch (UnsupportedEncodingException e) {
                                continue;
                            }
                            safeFile.setEncryptedKey(newKey);

                            // Both the URL and the path now point at the re-encrypted file.
                            safeFile.setFileUrl(newPath);
                            safeFile.setFilePath(newPath);
                            ContentValues values = SafeDb.toContentValues(safeFile);
                            Log.e("dds_update", "insert:file:" + database.insert("SafeFile", null, values) + ",userId:" + userId);
                        }
                    }
                }

                // Removes the plaintext copy left by the last row.
                if (destFile != null && destFile.exists()) {
                    FilesUtil.deleteFileTree(destFile);
                }

            }
            // Commits only when no exception escaped. The bak_SafeFile table is not dropped here,
            // unlike in the other methods.
            database.setTransactionSuccessful();
        } catch (UnsupportedEncodingException e) {
            // Reached for encoding errors thrown by the encrypt calls that have no try of their
            // own; the transaction is then rolled back.
            Logger.e(e.toString());
            Log.d("dds_update", "error 1");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 更新消息的图片，视频，文件，语音（同时更新消息文本等）
     */
    public void upgradeMessages() {
        // Same flow as upgradeSafeFiles, moving bak_Message into Message, but file content is
        // re-encrypted in place at its original path.
        try {
            database.beginTransaction();
            //新建数据库
            String sql = context.getString(R.string.DB_TABLE_MESSAGE);
            database.execSQL(sql);

            //导出旧表的数据。
            List<MessageBean> messageBeans = null;
            Cursor cursor = null;
            cursor = database.rawQuery("select * from bak_Message", null);
            if (cursor != null) {
                messageBeans = new ArrayList();
                while (cursor.moveToNext()) {
                    MessageBean messageBean = MessageDb.parseMessageWithId(cursor);
                    messageBeans.add(messageBean);
                }
                cursor.close();
            }
            if (messageBeans != null) {
                int length = messageBeans.size();
                long userId = 0;
                String oldBaseKey = null;
                String destPath = null;
                File destFile = null;
                for (int i = 0; i < length; i++) {
                    MessageBean messageBean = messageBeans.get(i);
                    // NOTIFY messages are dropped: they are not copied into the new table.
                    if (EnumType.MessageType.NOTIFY.code.equals(messageBean.getMessageType())) {
                        continue;
                    }
                    // PROMPT and VOIP messages are copied as they are, with no key handling.
                    if (EnumType.MessageType.PROMPT.code.equals(messageBean.getMessageType()) || EnumType.MessageType.VOIP.code.equals(messageBean.getMessageType())) {
                        //保存到 新表中。
                        ContentValues values = MessageDb.toContentValues(messageBean);
                        LogUtil.logInfo("dds_update", "insert: not encrypt message:" + database.insert("Message", null, values));
                        continue;
                    }
                    String url = messageBean.getEncryptedKey();
                    //取得用户密码
                    if (TextUtils.isEmpty(oldBaseKey) || userId != messageBean.getUserId()) {
                        oldBaseKey = getBasePassword(database, messageBean.getUserId());
                        userId = messageBean.getUserId();
                    }
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(oldBaseKey)) {
                        continue;
                    }
                    //解密出原始的key,随机密钥方式是16位。
                    String randomKey = null;
                    try {
                        // Only UnsupportedEncodingException is caught, so any other failure from
                        // decrypt leaves the method and rolls back the whole migration.
                        randomKey = EncDecUtil.decrypt(url, oldBaseKey, 16);
                    } catch (UnsupportedEncodingException e) {
                        continue;
                    }

                    //原本是文本
                    String content = null;
                    // Only TEXT and LINK contents are decrypted as text; for file types the
                    // content holds a file path.
                    if (EnumType.MessageType.TEXT.code.equals(messageBean.getMessageType()) || EnumType.MessageType.LINK.code.equals(messageBean.getMessageType())) {
                        content = messageBean.getContent();
                        String textContent = null;
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                textContent = EncDecUtil.decrypt(content, randomKey, 16); //解出文本
                            } catch (UnsupportedEncodingException e) {
                                continue;
                            }
                        }

                        if (!TextUtils.isEmpty(textContent)) {
                            //新的随机密钥
                            String newRandomKey = EncDecUtil.generateRandomKey();
                            String newContent = EncDecUtil.encrypt(textContent, newRandomKey);

                            //保存到 新表中。
                            String newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                            messageBean.setEncryptedKey(newKey);
                            messageBean.setContent(newContent);
                            ContentValues values = MessageDb.toContentValues(messageBean);
                            LogUtil.logInfo("dds_update", "insert:text:" + database.insert("Message", null, values));
                        }

                    }

                    //原本是文件，图片，视频
                    if (destFile != null && destFile.exists()) {
                        FilesUtil.deleteFileTree(destFile);
                    }
                    destPath = null;
                    destFile = null;
                    // For these four types the content is the file path.
                    if (EnumType.MessageType.VIDEO.code.equals(messageBean.getMessageType()) || EnumType.MessageType.PICTURE.code.equals(messageBean.getMessageType())
                            || EnumType.MessageType.VOICE.code.equals(messageBean.getMessageType()) || EnumType.MessageType.LOCAL_FILE.code.equals(messageBean.getMessageType())) {
                        String filePath = messageBean.getContent();
                        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                        if (!TextUtils.isEmpty(filePath) && file.exists()) {
                            String fileName = FilesUtil.getFileName(filePath);
                            //保存在备份目录
                            File rootFolder = file.getParentFile().getParentFile();
                            File baseFolder = rootFolder;
                            File back = new File(baseFolder.getAbsolutePath(), "backFile");
                            if (!back.exists()) {
                                back.mkdirs();
                            }
                            destFile = new File(back, fileName);
                            destPath = destFile.getAbsolutePath();
                            //这里解密到备份目录
                            try {
                                EncDecUtil.decryptFile(filePath, destPath, randomKey, 16);
                            } catch (Exception e) {
                                continue;
                            }
                            // The original is deleted after a successful decrypt so encryptFile
                            // can write the new ciphertext to the same path. Afterwards,
                            // file.exists() shows whether that write produced output.
                            file.delete();
                        }
                        if (!TextUtils.isEmpty(destPath) && destFile.exists()) {
                            //重新加密文件
                            //将密钥存好
                            //生成新的随机密钥
                            String newRandomKey = EncDecUtil.generateRandomKey();
                            //临时用文件保存 （保存到原位置）
                            EncDecUtil.encryptFile(destPath, filePath, newRandomKey);

                            // file points at filePath, so this confirms the re-encryption wrote
                            // output before the row is inserted.
                            if (file.exists()) {
                                String newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                                messageBean.setEncryptedKey(newKey);
                                // The content keeps the same path; only the encrypted key changes.
                                messageBean.setContent(filePath);
                                ContentValues values = MessageDb.toContentValues(messageBean);
                                LogUtil.logInfo("dds_update", "insert:file:" + database.insert("Message", null, values));
                            }
                        }
                    }
                }

                //删除 目标文件
                if (destFile != null && destFile.exists()) {
                    FilesUtil.deleteFileTree(destFile);
                }

            }
            // The backup table is dropped inside the transaction, so a rollback restores it
            // together with everything else.
            database.execSQL("drop table if exists bak_Message");
            database.setTransactionSuccessful();
        } catch (UnsupportedEncodingException e) {
            // Encoding errors end the method, and the transaction is rolled back.
            Logger.e(e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 群的消息要单独处理
     */
    public void upgradeGroupMessages() {
        // Same flow as upgradeMessages, moving bak_GroupMessage into GroupMessage with the
        // GroupMessageDb mappings.
        try {
            database.beginTransaction();
            //新建数据库
            String sql = context.getString(R.string.DB_TABLE_GROUP_MESSAGE);
            database.execSQL(sql);

            //导出旧表的数据。
            List<MessageBean> messageBeans = null;
            Cursor cursor = null;
            cursor = database.rawQuery("select * from bak_GroupMessage", null);
            if (cursor != null) {
                messageBeans = new ArrayList();
                while (cursor.moveToNext()) {
                    MessageBean messageBean = GroupMessageDb.parseMessageBean(cursor);
                    messageBeans.add(messageBean);
                }
                cursor.close();
            }
            if (messageBeans != null) {
                int length = messageBeans.size();
                long userId = 0;
                String oldBaseKey = null;
                String destPath = null;
                File destFile = null;
                for (int i = 0; i < length; i++) {
                    MessageBean messageBean = messageBeans.get(i);
                    // NOTIFY, AFFICHE and GROUP_FILE messages are dropped and not copied.
                    if (EnumType.MessageType.NOTIFY.code.equals(messageBean.getMessageType()) || EnumType.MessageType.AFFICHE.code.equals(messageBean.getMessageType())
                            || EnumType.MessageType.GROUP_FILE.code.equals(messageBean.getMessageType())) {
                        continue;
                    }
                    // Only PROMPT is copied unchanged here. VOIP has no special case, so it goes
                    // through the key handling below.
                    if (EnumType.MessageType.PROMPT.code.equals(messageBean.getMessageType())) {
                        //保存到 新表中。
                        ContentValues values = GroupMessageDb.toContentValues(messageBean);
                        LogUtil.logInfo("dds_update", "insert: not encrypt message:" + database.insert("GroupMessage", null, values));
                        continue;
                    }
                    String url = messageBean.getEncryptedKey();
                    //取得用户密码
                    if (TextUtils.isEmpty(oldBaseKey) || userId != messageBean.getUserId()) {
                        // Caches the base password per user, as in the other methods.
                        oldBaseKey = getBasePassword(database, messageBean.getUserId());
                        userId = messageBean.getUserId();
                    }
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(oldBaseKey)) {
                        continue;
                    }
                    //解密出原始的key,随机密钥方式是16位。
                    String randomKey = null;
                    try {
                        // A failure other than UnsupportedEncodingException leaves the method and
                        // rolls back the transaction.
                        randomKey = EncDecUtil.decrypt(url, oldBaseKey, 16);
                    } catch (UnsupportedEncodingException e) {
                        continue;
                    }

                    //原本是文本
                    String content = null;
                    // Text and link bodies are decrypted and re-encrypted; other types keep their
                    // content as a file path.
                    if (EnumType.MessageType.TEXT.code.equals(messageBean.getMessageType()) || EnumType.MessageType.LINK.code.equals(messageBean.getMessageType())) {
                        content = messageBean.getContent();
                        String textContent = null;
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                textContent = EncDecUtil.decrypt(content, randomKey, 16); //解出文本
                            } catch (UnsupportedEncodingException e) {
                                continue;
                            }
                        }

                        if (!TextUtils.isEmpty(textContent)) {
                            //新的随机密钥
                            String newRandomKey = EncDecUtil.generateRandomKey();
                            String newContent = EncDecUtil.encrypt(textContent, newRandomKey);

                            //保存到 新表中。
                            String newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                            messageBean.setEncryptedKey(newKey);
                            messageBean.setContent(newContent);
                            ContentValues values = GroupMessageDb.toContentValues(messageBean);
                            LogUtil.logInfo("dds_update", "insert:text:" + database.insert("GroupMessage", null, values));
                        }

                    }

                    //原本是文件，图片，视频
                    if (destFile != null && destFile.exists()) {
                        // Removes the previous row's plaintext copy.
                        FilesUtil.deleteFileTree(destFile);
                    }
                    destPath = null;
                    destFile = null;
                    if (EnumType.MessageType.VIDEO.code.equals(messageBean.getMessageType()) || EnumType.MessageType.PICTURE.code.equals(messageBean.getMessageType())
                            || EnumType.MessageType.VOICE.code.equals(messageBean.getMessageType()) || EnumType.MessageType.LOCAL_FILE.code.equals(messageBean.getMessageType())) {
                        String filePath = messageBean.getContent();
                        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                        if (!TextUtils.isEmpty(filePath) && file.exists()) {
                            String fileName = FilesUtil.getFileName(filePath);
                            //保存在备份目录
                            File rootFolder = file.getParentFile().getParentFile();
                            File baseFolder = rootFolder;
                            File back = new File(baseFolder.getAbsolutePath(), "backFile");
                            if (!back.exists()) {
                                back.mkdirs();
                            }
                            destFile = new File(back, fileName);
                            destPath = destFile.getAbsolutePath();
                            //这里解密到备份目录
                            try {
                                EncDecUtil.decryptFile(filePath, destPath, randomKey, 16);
                            } catch (Exception e) {
                                continue;
                            }
                            // The original is removed so the ciphertext can be rewritten at the
                            // same path.
                            file.delete();
                        }
                        if (!TextUtils.isEmpty(destPath) && destFile.exists()) {
                            //重新加密文件
                            //将密钥存好
                            //生成新的随机密钥
                            String newRandomKey = EncDecUtil.generateRandomKey();
                            //临时用文件保存 （保存到原位置）
                            EncDecUtil.encryptFile(destPath, filePath, newRandomKey);

                            // Inserts the row only if the re-encrypted file exists at the original
                            // path.
                            if (file.exists()) {
                                String newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                                messageBean.setEncryptedKey(newKey);
                                messageBean.setContent(filePath);
                                ContentValues values = GroupMessageDb.toContentValues(messageBean);
                                LogUtil.logInfo("dds_update", "insert:file:" + database.insert("GroupMessage", null, values));
                            }
                        }
                    }
                }

                //删除 目标文件
                if (destFile != null && destFile.exists()) {
                    FilesUtil.deleteFileTree(destFile);
                }

            }
            // Dropped inside the transaction, so a rollback keeps the backup table.
            database.execSQL("drop table if exists bak_GroupMessage");
            database.setTransactionSuccessful();
        } catch (UnsupportedEncodingException e) {
            Logger.e(e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Moves bak_FacesDetails into FacesDetails, re-encrypting each face's text content under a new
     * random key. Rows missing a key or content are skipped. Unlike the message methods, an empty
     * base password does not skip the row; decryption is simply attempted with it. Only
     * SQLException is caught around the transaction, so each encoding error is handled per row.
     */
    public void upgradeFaces() {

        try {
            database.beginTransaction();
            //新建数据库
            String sql = context.getString(R.string.DB_TABLE_FACE_DETAILS);
            database.execSQL(sql);
            Log.d("dds_update", "face创建新数据库");
            //导出旧表的数据。
            List<FacesBean> facesBeanList = null;
            Cursor cursor = null;
            // Loads every backup face row before any insert.
            cursor = database.rawQuery("select * from bak_FacesDetails", null);
            if (cursor != null) {
                facesBeanList = new ArrayList();
                while (cursor.moveToNext()) {
                    FacesBean bean = FacesDetailsDb.fromCursor(cursor);
                    facesBeanList.add(bean);
                }
                cursor.close();
            }

            if (facesBeanList != null) {
                Log.d("dds_update", "faceList:" + facesBeanList.size());
                int length = facesBeanList.size();
                Log.d("dds_update", "face:1");
                long userId = 0;
                String oldBaseKey = null;

                for (int i = 0; i < length; i++) {
                    FacesBean bean = facesBeanList.get(i);
                    String url = bean.getEncryptedKey();
                    Log.d("dds_update", "face:2");
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    Log.d("dds_update", "face:3");
                    String content = bean.getContent();
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }
                    Log.d("dds_update", "face:4");
                    //取得用户密码
                    if (TextUtils.isEmpty(oldBaseKey) || userId != bean.getUserId()) {
                        oldBaseKey = getBasePassword(database, bean.getUserId());
                        userId = bean.getUserId();
                    }
                    //解密出原始的key,随机密钥方式是16位。
                    String randomKey = null;
                    String textContent = "";
                    try {
                        // A failure to decrypt the stored key skips the row.
                        randomKey = EncDecUtil.decrypt(url, oldBaseKey, 16);
                    } catch (UnsupportedEncodingException e) {
                        continue;
                    }

                    try {
                        // The content is decrypted with the row's old random key; a failure is
                        // logged and the row skipped.
                        textContent = EncDecUtil.decrypt(content, randomKey, 16); //解出文本
                    } catch (UnsupportedEncodingException e) {
                        Log.e("dds_update", e.toString());
                        continue;
                    }
                    Log.d("dds_update", "face:5");
                    // An empty plaintext means nothing is inserted for this row.
                    if (!TextUtils.isEmpty(textContent)) {
                        String newRandomKey = null;
                        String newContent = null;
                        String newKey = null;
                        // This try is needed because the outer handler catches only SQLException,
                        // and UnsupportedEncodingException is checked; an encoding failure skips
                        // just this row.
                        try {
                            newRandomKey = EncDecUtil.generateRandomKey();
                            newContent = EncDecUtil.encrypt(textContent, newRandomKey);

                            //保存到 新表中。
                            newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("dds_update", e.toString());
                            continue;
                        }
                        Log.d("dds_update", "face:6");

                        bean.setEncryptedKey(newKey);
                        bean.setContent(newContent);
                        ContentValues values = FacesDetailsDb.toContentValues(bean);
                        // The log shows the new row id returned by insert.
                        Log.e("dds_update", "表情：ret" + database.insert("FacesDetails", null, values));
                    }

                }
            }
            // The backup is dropped inside the transaction.
            database.execSQL("drop table if exists bak_FacesDetails");
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("dds_update", e.toString());
        } finally {
            database.endTransaction();
        }
    }

    //手势密码
    public void upgradeGestures() {
        try {
            database.beginTransaction();
            //新建数据库
            String sql = context.getString(R.string.DB_TABLE_GESTURE);
            database.execSQL(sql);
            Log.d("dds_update", "Guesture创建新数据库");
            //导出旧表的数据。
            List<Gesture> list = null;
            Cursor cursor = null;
            cursor = database.rawQuery("select * from bak_Guesture", null);
            if (cursor != null) {
                list = new ArrayList();
                while (cursor.moveToNext()) {
                    Gesture gesture = GuestDb.cursorToGesture(cursor);
                    list.add(gesture);
                }
                cursor.close();
            }

            if (list != null) {
                int length = list.size();
                long userId = 0;
                String oldBaseKey = null;

                for (int i = 0; i < length; i++) {
                    Gesture gesture = list.get(i);
                    String url = gesture.getEncryptedKey();
                    // Rows with no stored key are skipped.
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    String pattern = gesture.getPattern();
                    String token = gesture.getToken();
                    // A row is skipped only when both fields are empty; one non-empty field is
                    // enough to migrate it.
                    if (TextUtils.isEmpty(pattern) && TextUtils.isEmpty(token)) {
                        continue;
                    }
                    //取得用户密码
                    if (TextUtils.isEmpty(oldBaseKey) || userId != gesture.getUserId()) {
                        oldBaseKey = getBasePassword(database, gesture.getUserId());
                        userId = gesture.getUserId();
                    }
                    //解密出原始的key,随机密钥方式是16位。
                    String randomKey = null;
                    String textPattern = null;
                    String textToken = null;
                    try {
                        // A failure to decrypt the row key skips the whole row.
                        randomKey = EncDecUtil.decrypt(url, oldBaseKey, 16);
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        // A failure here is only logged and leaves textPattern null; the token is
                        // still tried.
                        textPattern = EncDecUtil.decrypt(pattern, randomKey, 16); //解出文本
                    } catch (Exception e) {
                        Log.e("dds_update", e.toString());
                    }
                    try {
                        textToken = EncDecUtil.decrypt(token, randomKey, 16); //解出文本
                    } catch (Exception e) {
                        Log.e("dds_update", e.toString());
                    }
                    String newRandomKey = null;
                    // An empty string is the default, so a field that could not be decrypted is
                    // stored empty rather than as old ciphertext. For example, if the token
                    // decrypts but the pattern fails, the new row gets pattern "" and a
                    // re-encrypted token.
                    String newPattern = "";
                    String newToken = "";
                    String newKey = null;
                    try {
                        newRandomKey = EncDecUtil.generateRandomKey();
                        if (!TextUtils.isEmpty(textPattern)) {
                            newPattern = EncDecUtil.encrypt(textPattern, newRandomKey);
                        }
                        if (!TextUtils.isEmpty(textToken)) {
                            newToken = EncDecUtil.encrypt(textToken, newRandomKey);
                        }

                        //保存到 新表中。
                        newKey = EncDecUtil.encrypt(newRandomKey, oldBaseKey);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("dds_update", e.toString());
                        continue;
                    }

                    gesture.setEncryptedKey(newKey);
                    gesture.setPattern(newPattern);
                    gesture.setToken(newToken);
                    ContentValues values = GuestDb.gestureToValues(gesture);
                    // The row is inserted even when both fields ended up empty.
                    Log.e("dds_update", "手势密码：ret" + database.insert("Guesture", null, values));
                }
            }
            // The backup is dropped inside the same transaction.
            database.execSQL("drop table if exists bak_Guesture");
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("dds_update", e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads Base_Password from the first User_Info row matching userId, binding the id as a query
     * parameter, and closes the cursor in finally even if the query throws. A missing row or a
     * null column gives an empty string, which callers treat as "no password" through
     * TextUtils.isEmpty.
     */
    public static String getBasePassword(SQLiteDatabase db, long userId) {
        String password = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select U.Base_Password from  User_Info U  where U.User_Id = ? ", new String[]{String.valueOf(userId)});
            if (cursor != null && cursor.moveToFirst()) {
                password = cursor.getString(cursor.getColumnIndex("Base_Password"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returning "" rather than null lets callers check with TextUtils.isEmpty and avoids null
        // checks.
        if (password == null) {
            password = "";
        }
        return password;

    }

}
