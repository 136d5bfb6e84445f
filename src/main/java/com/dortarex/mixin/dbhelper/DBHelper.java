/*
 * Keeps one process-wide SQLCipher helper and one connection, opened lazily by getWritableDb.
 * onCreate runs every CREATE statement: six read from string resources and the rest held in
 * TABLES. onUpgrade renames the tables that a later data step converts to bak_ names and recreates
 * the tables. It also records in SPConfig which upgrade handle still has to run. The query and
 * exec methods are thin wrappers that all go through getWritableDb, so any call reopens a closed
 * database.
 */
package com.dortarex.mixin.dbhelper;

import android.content.Context;

import com.dortarex.mixin.R;
import com.dortarex.mixin.config.SPConfig;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 本地数据库（dortarex_mixin.db）
 * One helper and one writable connection for the whole process; every *Db class works on the
 * connection that getWritableDb returns.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The file name the helper opens in the app's database directory; changing it starts a new,
     * empty database.
     */
    public static final String DB_NAME = "dortarex_mixin.db";

    /**
     * 18: the safe box, message, face and gesture tables moved to random keys (Upgrade18).
     * 21: chat keys became "<userId>_<friendId>" (Upgrade21).
     */
    public static final int DB_VERSION = 21;

    /** Tables whose CREATE statement is not shared with the upgrades. */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS User_Info (User_Id INTEGER, Base_Password TEXT, Guise_Password TEXT, Nick_Name TEXT, Ni_Cheng TEXT, Mobile_No TEXT, Mobile_Zoon_Id TEXT, Email TEXT, Avatar TEXT, Private_Key TEXT, Public_Key TEXT, Last_Update_Time INTEGER, HeadLocalPath TEXT, Is_Hide_Tel INTEGER, Source_Type INTEGER, Is_Assistant INTEGER, eum TEXT, departId INTEGER, departCode TEXT, roleId INTEGER)",
            "CREATE TABLE IF NOT EXISTS Contact (Contact_Id INTEGER, User_Id INTEGER, Friend_Id INTEGER, Status TEXT, Identity INTEGER, Update_Time INTEGER, Mark_Name TEXT, Public_Key TEXT, Live_Time INTEGER)",
            "CREATE TABLE IF NOT EXISTS NewFriend (Contact_Id INTEGER, User_Id INTEGER, Friend_Id INTEGER, Status TEXT, Remarks TEXT, Update_Time INTEGER, Identity INTEGER)",
            "CREATE TABLE IF NOT EXISTS UserDataInfo (User_Id INTEGER, Invite_total INTEGER, cloundSpaceNow INTEGER, cloundSpaceMax INTEGER, isVip INTEGER, deadline INTEGER, Is_Assistant INTEGER, email TEXT, emailBindStatus INTEGER, Used_Flag INTEGER, friendSpaceNow INTEGER, friendSpaceMax INTEGER, maxMsgId INTEGER, maxGroupMsgId INTEGER, maxNoticeMsgId INTEGER, msglastTime INTEGER, groupMsgLastTime INTEGER, maxNoticeMsgTime INTEGER, maxScheduleTime INTEGER, lastTime INTEGER)",
            "CREATE TABLE IF NOT EXISTS Folder (Folder_Id INTEGER, User_Id INTEGER, Folder_Name TEXT, Folder_Type INTEGER, Is_Lock INTEGER, Is_Active INTEGER, Identity INTEGER, Create_Time INTEGER)",
            "CREATE TABLE IF NOT EXISTS FacesPackage (User_Id INTEGER, facepkgid INTEGER, isVip INTEGER, nameZhCn TEXT, detailZhCn TEXT, nameZhHant TEXT, detailZhHant TEXT, nameEn TEXT, detailEn TEXT, icons TEXT, icons_big TEXT, icons_small TEXT, download TEXT, updateTime INTEGER, downloadFlag INTEGER, downloadTime INTEGER, localZip TEXT, emojiType TEXT, hasEmojiName TEXT)",
            "CREATE TABLE IF NOT EXISTS Affiche (afficheId INTEGER, groupID INTEGER, User_Id INTEGER, creatAccountID INTEGER, creatUsername TEXT, creatNickname TEXT, title TEXT, content TEXT, delete_flag INTEGER, createTime INTEGER, updateTime INTEGER, isStick INTEGER)",
            "CREATE TABLE IF NOT EXISTS FriendGroups (User_Id INTEGER, relationID INTEGER, createTime INTEGER, updateTime INTEGER, groupID INTEGER, createUserID INTEGER, groupName TEXT, groupAvatar TEXT, pubkey TEXT, mark TEXT, createName TEXT, createNicheng TEXT, createAvatar TEXT, createMark TEXT, isPush INTEGER, isDelete INTEGER, isDepart INTEGER, identity INTEGER, spaceSize INTEGER, usedSize INTEGER, maxPerson INTEGER, nowPerson INTEGER, joinWay INTEGER, LocalAvatar TEXT, YuLiu4 INTEGER)",
            "CREATE TABLE IF NOT EXISTS FriendMember (User_Id INTEGER, groupID INTEGER, relationID INTEGER, accountID INTEGER, inviteID INTEGER, mark TEXT, isDelete INTEGER, createTime INTEGER, updateTime INTEGER, accountName TEXT, accountMark TEXT, accountNicheng TEXT, accountAvatar TEXT, inviteName TEXT, inviteNicheng TEXT, inviteAvatar TEXT, LocalAvatar TEXT)",
            "CREATE TABLE IF NOT EXISTS FriendFiles (User_Id INTEGER, groupID INTEGER, fileID INTEGER, filePath TEXT, fileName TEXT, createUserID INTEGER, deleteTime INTEGER, createTime INTEGER, downloadNumber TEXT, createUserName TEXT, createUserNicheng TEXT, createUserAvatar TEXT, groupMark TEXT, accountMark TEXT, fileSize INTEGER, effectDay TEXT, key TEXT, downloadPath TEXT, downLoadState INTEGER, percent INTEGER, width INTEGER, height INTEGER, fileTime INTEGER, fileType INTEGER)",
            "CREATE TABLE IF NOT EXISTS FriendNotify (User_Id INTEGER, infotype INTEGER, createTime INTEGER, groupID INTEGER, groupName TEXT, groupAvatar TEXT, noticeID INTEGER, actionID INTEGER, actionName TEXT, actionNicheng TEXT, actionAvatar TEXT, actionType INTEGER, agreenType INTEGER, applyID INTEGER, inviteID INTEGER, inviteName TEXT, inviteNicheng TEXT, inviteAvatar TEXT)",
            "CREATE TABLE IF NOT EXISTS SystemNotice (User_Id INTEGER, Notice_Id INTEGER, content TEXT, createTime INTEGER, isDelete INTEGER)",
            "CREATE TABLE IF NOT EXISTS InviteDetail (id INTEGER, User_Id INTEGER, change_type INTEGER, credits INTEGER, content TEXT, created_at TEXT)",
            "CREATE TABLE IF NOT EXISTS InviteExchange (id INTEGER, User_Id INTEGER, name TEXT, picture TEXT, link TEXT, category TEXT, price INTEGER, number INTEGER, used INTEGER, LocalPic TEXT)",
            "CREATE TABLE IF NOT EXISTS LockScreenTime (User_Id INTEGER, LockTime INTEGER)",
            "CREATE TABLE IF NOT EXISTS Schedule (Id INTEGER, User_Id INTEGER, Level INTEGER, StartTime INTEGER, EndTime INTEGER, ToIDs TEXT, Title TEXT, Content TEXT, CreatTime TEXT, Creat_Id INTEGER, Status INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS CloudFiles (FileID INTEGER, Pid INTEGER, User_Id INTEGER, FileName TEXT, FileType INTEGER, Type INTEGER, FileThumb TEXT, ServerPath TEXT, LocalPath TEXT, Size INTEGER, Time INTEGER, Random_Key TEXT, From_Type INTEGER, From_Name TEXT, Mark_Info TEXT, updateCurrent INTEGER, File_Width INTEGER, File_Height INTEGER, Time_Length INTEGER, Status INTEGER)",
            "CREATE TABLE IF NOT EXISTS uploadFile (userId INTEGER, type INTEGER, uniqueId TEXT, fileInfo TEXT, path TEXT, currentBlock INTEGER, blockSize INTEGER, state INTEGER, time INTEGER, groupId INTEGER, effectDay TEXT, fileId TEXT, key TEXT, duration INTEGER, fileType INTEGER)",
            "CREATE TABLE IF NOT EXISTS Department (User_Id INTEGER, departId INTEGER, pid INTEGER, name TEXT, departCode TEXT, isDelete INTEGER, updateTime INTEGER, isOrg INTEGER, orgType INTEGER, orgArea TEXT, sortFlag INTEGER)",
            "CREATE TABLE IF NOT EXISTS DeptMember (User_Id INTEGER, departId INTEGER, departCode TEXT, sortFlag INTEGER)"
    };

    /** The same six statements the upgrades read from R.string. */
    private static final int[] SHARED_TABLES = {
            R.string.DB_TABLE_MESSAGE, R.string.DB_TABLE_GROUP_MESSAGE, R.string.DB_TABLE_CHAT_LIST,
            R.string.DB_TABLE_FACE_DETAILS, R.string.DB_TABLE_GESTURE, R.string.DB_TABLE_SAFE_FILE
    };

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static DBHelper instance;

    /**
     * The application context when available, so the singleton does not hold on to an Activity.
     */
    private final Context context;
    /**
     * Cached connection, reopened by getWritableDb when it is null or closed.
     */
    private SQLiteDatabase database;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * synchronized so two threads cannot create two helpers. The context passed on later calls is
     * ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Opens the database on first use (and again after it was closed). The key is handed to
     * SQLCipher; the stand-in used off-device does not encrypt.
     */
    public synchronized SQLiteDatabase getWritableDb() {
        if (database == null || !database.isOpen()) {
            // The native SQLCipher libraries have to be loaded before the first open. This call
            // also runs again on every reopen.
            SQLiteDatabase.loadLibs(context);
            // On a new file this open runs onCreate; on a file older than DB_VERSION it runs
            // onUpgrade.
            database = getWritableDatabase(context.getPackageName());
        }
        return database;
    }

    /**
     * Same connection as getWritableDb.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDb();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets every table at its current layout, so no backups exist and no
        // handle is recorded.
        createTables(db);
    }

    /**
     * Before 18 the tables that Upgrade18 converts, and from 18 to 20 the tables that Upgrade21
     * converts, are renamed to their bak_ names and the new tables are created at once. The rows
     * are moved later by LoginPreActivity, which runs the upgrade named by SPConfig.getDbHandle.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // backedUp records whether any rename happened; handle names the conversion still to be
        // run.
        boolean backedUp = false;
        int handle = 0;
        if (oldVersion < 18) {
            handle = 18;
            // |= runs every backup even after one has succeeded, unlike ||. Example: SafeFile
            // missing and Message present gives false then true, so backedUp ends true.
            backedUp |= backup(db, "SafeFile", "bak_SafeFile");
            backedUp |= backup(db, "Message", "bak_Message");
            backedUp |= backup(db, "GroupMessage", "bak_GroupMessage");
            backedUp |= backup(db, "FacesDetails", "bak_FacesDetails");
            backedUp |= backup(db, "Guesture", "bak_Guesture");
        } else if (oldVersion < 21) {
            handle = 21;
            backedUp |= backup(db, "Message", "bak_Message21");
            backedUp |= backup(db, "GroupMessage", "bak_GroupMessage21");
            backedUp |= backup(db, "Chat_List", "bak_Chat_List21");
        }
        // Recreates the renamed tables empty at the new layout, and adds any table from TABLES
        // that did not exist yet.
        createTables(db);
        // When no table was renamed there is nothing to convert, so SPConfig is left as it is.
        if (backedUp) {
            SPConfig.setDbHandle(context, handle);
        }
    }

    private void createTables(SQLiteDatabase db) {
        // The shared statements come from resources, so onCreate, onUpgrade and the later
        // conversions use the same text.
        for (int id : SHARED_TABLES) {
            db.execSQL(context.getString(id));
        }
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    /** Renames table to backupName when the table exists and no backup of that name is left. */
    private static boolean backup(SQLiteDatabase db, String table, String backupName) {
        // Skips when the source table is missing, or when the backup name is already taken, so an
        // earlier backup is never overwritten and the rename never fails on a name clash.
        if (!tableExists(db, table) || tableExists(db, backupName)) {
            return false;
        }
        // Table names cannot be bound as arguments, so they are joined into the SQL text.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + backupName);
        return true;
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // The name is bound as an argument. Table names are unique in sqlite_master, so the count
        // is 0 or 1.
        Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            // The cursor is closed in finally, even if reading from it throws.
            cursor.close();
        }
    }

    /**
     * Runs on the shared connection; an SQL error is thrown to the caller.
     */
    public void execSql(String sql) {
        getWritableDb().execSQL(sql);
    }

    /**
     * rawQuery, queryRaw and rawQueryArgs all end in the same call. Null selectionArgs suits SQL
     * without ? placeholders. The returned cursor belongs to the caller, who has to close it.
     */
    public Cursor rawQuery(String sql) {
        return rawQueryArgs(sql, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryArgs(sql, selectionArgs);
    }

    public Cursor queryRaw(String sql) {
        return rawQueryArgs(sql, null);
    }

    public Cursor rawQueryArgs(String sql, String[] selectionArgs) {
        return getWritableDb().rawQuery(sql, selectionArgs);
    }

    /** All columns of the rows of table that match selection. */
    public Cursor query(String table, String selection, String[] selectionArgs) {
        // query, queryWhere and queryWhereOrdered differ only in name. All pass null columns,
        // which selects every column.
        return queryColumns(table, null, selection, selectionArgs, null, null);
    }

    public Cursor queryWhere(String table, String selection, String[] selectionArgs) {
        return queryColumns(table, null, selection, selectionArgs, null, null);
    }

    public Cursor queryWhere(String table, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return queryColumns(table, null, selection, selectionArgs, groupBy, orderBy);
    }

    public Cursor queryWhereOrdered(String table, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return queryColumns(table, null, selection, selectionArgs, groupBy, orderBy);
    }

    public Cursor queryColumns(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        // The having clause is always null. A null orderBy leaves the row order to SQLite.
        return getWritableDb().query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
    }
}
