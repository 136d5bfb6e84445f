/*
 * Stores and reads the folders and files of a per-user safe box in an SQLCipher database, through
 * one writable handle taken from the shared DBHelper when the object is built. readFolder and
 * readSafeFile turn Folder and SafeFile rows into beans, and ContentValues maps turn beans back
 * into rows, so the column-to-field pairing in these methods must stay in step with the writers.
 * Some reads go through DBHelper query helpers, while others use the cached handle directly. The
 * transaction wrappers must be called in the order begin, mark successful, then end inside a
 * finally block, as insertDefaultFolders does.
 */
package com.dortarex.mixin.dbhelper.safe;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SafeDb {

	/**
	 * Cached writable handle. Only the delete helpers and updateFileInfo reopen it through
	 * dbHelper when it is null or closed; every other method uses it as it is.
	 */
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	
	public SafeDb(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
	}

	/**
	 * 开启事务
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * 事务成功。 注意：在调用事务的方法中 调用此方法
	 */
	public void markTransactionSuccessful() {
		// If endTransaction runs without this call first, every statement since beginTransaction
		// is rolled back.
		database.setTransactionSuccessful();
	}

	/**
	 * 结束事务 注意： 此方法一定要放在finally中
	 */
	public void endTransaction() {
		database.endTransaction();
	}

    /*
    * 预存系统文件夹
    * */
    public void insertDefaultFolders(long userId) {
        // One timestamp is shared by all six rows, so they all get the same Create_Time.
        long millis = System.currentTimeMillis();
        
        // The six inserts run in one transaction. If any execSQL throws, the finally block ends
        // the transaction without the success mark, and none of the folders are kept.
        beginTransaction();
        try {
        // Folder ids 1 to 6 and types 1 to 6 are fixed, with lock, active and identity all set to
        // 1. userId and millis are concatenated into the statement as numbers.
        String sql0 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active,Identity, Create_Time) VALUES  " +
                "(1," + userId + ", 'Images Files', 1 , 1 , 1 , 1 , " + millis + ")";
        String sql1 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active,Identity, Create_Time) VALUES" +
                " (2," + userId + ",'Audio Files', 2, 1 , 1 , 1 , " + millis + ")";
        String sql2 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES" +
                " (3, " + userId + ",'Video Files', 3 , 1 , 1 , 1 , " + millis + ")";
        String sql3 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES" +
                " (4, " + userId + ",'Text Files', 4 , 1 , 1 , 1 , " + millis + ")";
        String sql4 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active,Identity, Create_Time) VALUES" +
                " (5, " + userId + ",'Clound Files', 5 , 1 , 1 , 1 , " + millis + ")";
        String sql5 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name, Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES" +
                " (6, " + userId + ",'Friend Files', 6 , 1 , 1 , 1 , " + millis + ")";

        database.execSQL(sql0);
        database.execSQL(sql1);
        database.execSQL(sql2);
        database.execSQL(sql3);
        database.execSQL(sql4);
        database.execSQL(sql5);
        markTransactionSuccessful();
        } finally {
            endTransaction();
        }
    };
	
	/**
	 * Inserts only when no folder with the same type and name exists yet. It returns 0 in that
	 * case, and otherwise the result of insert: the new row id, or -1 if the insert failed.
	 */
	public long insertFolder(Folder folder, long userId, int identity) {
		long count = 0;
		if (!folderExists(folder.getFolderType(), folder.getName())) {
			ContentValues values = new ContentValues();
			values.put("Folder_Id", folder.getFolderId());
			values.put("User_Id", userId);
			values.put("Folder_Name", folder.getName());
			values.put("Folder_Type", folder.getFolderType());
			values.put("Is_Lock", EnumType.FolderLockType.UN_LOCKED.code);
			values.put("Is_Active", EnumType.IsActive.ACTIVE.code);
			// The bean's total size is stored in Create_Time, and readFolder reads Create_Time
			// back with setTotalSize, so these two lines must change together.
			values.put("Create_Time", folder.getTotalSize());
			values.put("Identity", identity);
			count = database.insert("Folder", null, values);
		}
		
		return count;
	}
	
	public void deleteFile(long userId, long id) {
        // Reopens the handle if it has been closed since construction, so the delete does not run
        // on a closed database.
        if (database == null || !database.isOpen()) database = dbHelper.getWritableDb();
		database.delete("SafeFile", "User_Id = ? and File_Id = ? ", new String[] { String.valueOf(userId), String.valueOf(id) });
	}

	public void deleteFolder(Folder folder) {
        if (database == null || !database.isOpen()) database = dbHelper.getWritableDb();
		// Matches on Folder_Id alone. File rows that point at this folder are left in place;
		// deleteFilesInFolder removes those.
		database.delete("Folder", "Folder_Id = ?", new String[] { String.valueOf(folder.getFolderId()) });
	}

	/**
	 * Removes every file row of this user whose Folder_Id equals ownerId. The folder row itself
	 * stays.
	 */
	public void deleteFilesInFolder(int ownerId, long userId) {
        if (database == null || !database.isOpen()) database = dbHelper.getWritableDb();
		database.delete("SafeFile", "Folder_Id = ? and User_Id = ?", new String[]{ String.valueOf(ownerId), String.valueOf(userId)});
	}
	
	public void updateFileInfo(long userId, long localId, String newName, String remoteUrl) {
        if (database == null || !database.isOpen()) database = dbHelper.getWritableDb();
		ContentValues values = new ContentValues();
		// Name gets the new file name, and Mark_Info holds the remote URL, the same column
		// readSafeFile maps to setRemoteUrl.
		values.put("Name", newName);
		values.put("Mark_Info", remoteUrl);
		database.update("SafeFile", values, "User_Id = ? and File_Id = ? ", new String[] { String.valueOf(userId), String.valueOf(localId) });
	}
	
	public void moveFile(SafeFile safeFile, int newFolderId, String newFolderName) {
		// Null input is ignored. The row is found by its id and its current folder, so safeFile
		// must still carry the old owner id when this is called.
		if (safeFile == null) return;
		ContentValues values = new ContentValues();
		values.put("Folder_Id", newFolderId);
		values.put("Folder_Name", newFolderName);

		database.update("SafeFile", values, "File_Id = ? and Folder_Id = ?", new String[]{ String.valueOf(safeFile.getLocalId()), String.valueOf(safeFile.getOwnerId())});
	}
	
	public void updateRandomKeys(Map<Long, String> fileInfos) {
		// Returns without opening a transaction when the map is null or empty.
		if (fileInfos == null || fileInfos.size() <= 0) return;
		updateFileColumn(fileInfos, "Random_Key");
	}

    public int updateFolder(long userId, Folder folder) {
		// Returns -1 for a non-positive userId or a null folder. Otherwise it returns the number
		// of rows updated, which is 0 when this user has no folder with that id.
		if (userId <= 0 || folder == null) return -1;
		
        ContentValues values = new ContentValues();
        values.put("Folder_Name", folder.getName());
        // Identity holds the folder's password type, the value that queryFolders filters on for
        // disguise-password accounts.
        values.put("Identity", folder.getPasswordType());
        
        return database.update("Folder", values, "User_Id = ? and Folder_Id = ?", new String[] { String.valueOf(userId), String.valueOf(folder.getFolderId()) });
    }

	private void updateFileColumn(Map<Long, String> infos, String columnName) {
        // The column name is concatenated into the statement because identifiers cannot be bound
        // as parameters; only the value and the file id are bound.
        String sql = "update SafeFile set " + columnName + "=? where File_Id=?";
        try {
            database.beginTransaction();
            // Each entry maps a file id to its new value. For example, {7 -> "k"} sets the column
            // to "k" in the row whose File_Id is 7.
            for (Map.Entry entry : infos.entrySet()) {
                database.execSQL(sql, new Object[]{entry.getValue(), entry.getKey()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public int countFolders(long userId) {
        int count = 0;
        Cursor cursor = null;
		
        try {
            // count(*) returns a single row, so a user with no folders yields 0 rather than an
            // empty cursor.
            cursor = dbHelper.rawQueryArgs("select count(*) from Folder where User_Id = ? ", new String[] { String.valueOf(userId) });
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return count;
    }
	
	public List<Folder> queryFolders(long userId, int accountIdentity) {
		List<Folder> list = new ArrayList<Folder>();

		Folder folder;
		// userId is concatenated into the statement as a number.
		StringBuilder builder = new StringBuilder("SELECT F.* FROM Folder F WHERE F.User_Id = " + userId);
        // A disguise-password account sees only folders whose Identity equals the disguise code.
        // Any other identity sees all of the user's folders.
        if (accountIdentity == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
            builder.append(" AND F.Identity = ").append(EnumType.PasswordType.DISGUISE_PASSWORD.code);
        }

		builder.append(" ORDER BY F.Folder_Id ASC ");
		
		Cursor cursor = null;
		try {
			cursor = dbHelper.rawQuery(builder.toString());
			while (cursor.moveToNext()) {
				folder = readFolder(cursor);
				list.add(folder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	public List<Folder> queryFoldersByTypes(long userId, int accountIdentity, String foldersType, int currentFolderId) {
		List<Folder> list = new ArrayList<Folder>();

		Folder folder;
		// foldersType is appended right after the TEXT type code inside IN, so it must be empty or
		// start with a comma. For example, ",1,3" gives IN (TEXT code,1,3). The folder
		// currentFolderId is always excluded.
		String sql = "SELECT * FROM Folder WHERE User_Id = " + userId + " AND Folder_Type IN (" + EnumType.FolderType.TEXT.code + foldersType + ") AND Folder_Id <> " + currentFolderId ;
        if (accountIdentity == EnumType.PasswordType.DISGUISE_PASSWORD.code) {
            sql += " AND Identity = " + EnumType.PasswordType.DISGUISE_PASSWORD.code;
        }
		
        // Sorted by type, then by id within each type.
        sql += " ORDER BY Folder_Type,Folder_Id";
		Cursor cursor = null;
		try {
			cursor = dbHelper.rawQuery(sql);
			while (cursor.moveToNext()) {
				folder = readFolder(cursor);
				list.add(folder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	public List<SafeFile> querySafeFiles(long userId, int ownerId, int type) {
		List<SafeFile> list = new ArrayList<SafeFile>();
		// A non-positive ownerId or type drops that filter. For example, ownerId 0 with type 2
		// lists all of the user's type-2 files across every folder.
		String sql = "SELECT S.* FROM SafeFile S WHERE S.User_Id = " + userId;
        if (ownerId > 0) {
            sql += " AND S.Folder_Id = " + ownerId;
        }
		
		if (type > 0) {
			sql += " AND S.File_Type = " + type;
		}
		
		// Newest files come first; File_Type only orders rows that share the same Create_Time.
		sql += " ORDER BY S.Create_Time DESC,S.File_Type";
		SafeFile safeFile;
		Cursor cursor = null;
		// There is no catch here, so query errors reach the caller; the finally block still closes
		// the cursor.
		try {
			cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				safeFile = readSafeFile(cursor);
				// The cached and checked flags are reset on every row read here. listFilesByUser
				// leaves them at the bean's defaults.
				safeFile.setCached(false);
				safeFile.setChecked(false);
				list.add(safeFile);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}

	public List<SafeFile> listFilesByUser(long userId) {
		List<SafeFile> list = new ArrayList<SafeFile>();
		
		SafeFile safeFile;
		Cursor cursor = null;
		try {
			cursor = dbHelper.queryWhere("SafeFile", "User_Id = ? ", new String[] { String.valueOf(userId) }, null, null);
			while (cursor != null && cursor.moveToNext()) {
				safeFile = readSafeFile(cursor);
				list.add(safeFile);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	public SafeFile getSafeFile(long userId, long fileId) {
		// Starts with an empty bean, so a missing row returns a SafeFile with default fields
		// rather than null.
		SafeFile safefile = new SafeFile();
		Cursor cursor = null;
		try {
			cursor = dbHelper.queryWhere("SafeFile", "User_Id = ? and  File_Id = ? ", new String[] { String.valueOf(userId), String.valueOf(fileId) }, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				safefile = readSafeFile(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return safefile;
	}
	
	public int getMaxFileId() {
		int maxId = 0;
		Cursor cursor = null;
		
		try {
			// max() returns one row even on an empty table, holding null, so the early return only
			// covers a null or empty cursor.
			cursor = dbHelper.queryColumns("SafeFile", new String[] { "max(File_Id)" }, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) return maxId;
			
			// The column is looked up by the literal expression text, which is the name SQLite
			// gives an unaliased result column.
			maxId = cursor.getInt(cursor.getColumnIndex("max(File_Id)"));
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return maxId;
	}

	public int getMaxFolderId() {
		int maxId = 0;
		Cursor cursor = null;
		
		try {
			cursor = dbHelper.queryColumns("Folder", new String[] { "max(Folder_Id)" }, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) return maxId;
			
			maxId = cursor.getInt(cursor.getColumnIndex("max(Folder_Id)"));
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return maxId;
	}
	
	/**
	 * True when at least one folder has this type and name. The check is not limited to one user.
	 */
	public boolean folderExists(int type, String name) {
		int count = 0;
		Cursor cursor = null;
        
		try {
			cursor = dbHelper.queryWhere("Folder", "Folder_Type = ? and Folder_Name = ?", new String[] { String.valueOf(type), name });
			if (cursor != null && cursor.moveToFirst()) {
				++count;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return count > 0;
	}
	
	public Folder getFolder(long userId, int folderId) {
		// Non-positive ids return null without running a query.
		if (folderId <= 0) return null;
		
		Folder folder = null;
		Cursor cursor = null;
		
		try {
			// The left join keeps a folder that has no files. countSize sums the sizes of this
			// user's files in the folder and is null when there are none; readFolder then skips
			// it.
			String sql = "select f.Folder_Id, f.Folder_Type , f.Folder_Name, f.Is_Lock , f.Identity , sum(s.size) as countSize,f.Create_Time  from Folder as f  left join SafeFile as s on (f.Folder_Id=s.Folder_Id AND f.User_Id=s.User_Id) where f.User_Id= ? and f.Folder_Id= ? group by s.Folder_Id";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(userId), String.valueOf(folderId) });
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first row is read. countSize reaches the bean through readFolder's
				// setSortOrder.
				folder = readFolder(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return folder;
	}

	/**
	 * Each column is copied only when it is not null, so absent values keep the bean's defaults.
	 * This column-to-setter pairing is shared by every folder query: for example, Identity goes to
	 * the password type and Create_Time goes to the total size.
	 */
	private Folder readFolder(Cursor cursor) {
		Folder folder = new Folder();
		
        int colIndex = cursor.getColumnIndex("Folder_Id");
        if (!cursor.isNull(colIndex)) {
            folder.setFolderId(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(colIndex)) {
            folder.setCreateTime(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("Folder_Name");
        if (!cursor.isNull(colIndex)) {
            folder.setName(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("Folder_Type");
        if (!cursor.isNull(colIndex)) {
            folder.setFolderType(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Is_Lock");
        if (!cursor.isNull(colIndex)) {
            folder.setLockType(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(colIndex)) {
            folder.setFileCount(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Identity");
        if (!cursor.isNull(colIndex)) {
            folder.setPasswordType(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Create_Time");
        if (!cursor.isNull(colIndex)) {
            folder.setTotalSize(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("countSize");
        if (!cursor.isNull(colIndex)) {
            folder.setSortOrder(cursor.getInt(colIndex));
        }
		
		return folder;
	}
	
	/**
	 * Static, so other code can map SafeFile rows from its own cursors. Like readFolder, it skips
	 * null columns and leaves bean defaults in place. Its column-to-setter pairs mirror
	 * toContentValues and saveFile; for example, Folder_Name goes to the display name and
	 * From_Type goes to the sequence.
	 */
	public static SafeFile readSafeFile(Cursor cursor) {
        SafeFile safeFile = new SafeFile();

        int colIndex = cursor.getColumnIndex("File_Id");
        if (!cursor.isNull(colIndex)) {
            safeFile.setLocalId(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("Folder_Id");
        if (!cursor.isNull(colIndex)) {
            safeFile.setOwnerId(cursor.getInt(colIndex));
        }
		colIndex = cursor.getColumnIndex("Folder_Name");
        if (!cursor.isNull(colIndex)) {
        	safeFile.setDisplayName(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(colIndex)) {
            safeFile.setUserId(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("Name");
        if (!cursor.isNull(colIndex)) {
            safeFile.setFileName(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("Large_Path");
        if (!cursor.isNull(colIndex)) {
            safeFile.setFilePath(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("Thumb_Path");
        if (!cursor.isNull(colIndex)) {
            safeFile.setThumbnailPath(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("Size");
        if (!cursor.isNull(colIndex)) {
            safeFile.setFileSize(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("File_Width");
        if (!cursor.isNull(colIndex)) {
            safeFile.setWidth(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("File_Height");
        if (!cursor.isNull(colIndex)) {
            safeFile.setHeight(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("Time_Length");
        if (!cursor.isNull(colIndex)) {
            safeFile.setDurationMillis(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(colIndex)) {
            safeFile.setEncryptKey(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("Mark_Info");
        if (!cursor.isNull(colIndex)) {
            safeFile.setRemoteUrl(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("File_Type");
        if (!cursor.isNull(colIndex)) {
            safeFile.setFileType(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(colIndex)) {
            safeFile.setActiveState(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("Create_Time");
        if (!cursor.isNull(colIndex)) {
            safeFile.setCreateTime(cursor.getLong(colIndex));
        }
        colIndex = cursor.getColumnIndex("File_Text");
        if (!cursor.isNull(colIndex)) {
            safeFile.setLinkUrl(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("From_Name");
        if (!cursor.isNull(colIndex)) {
            safeFile.setExtraInfo(cursor.getString(colIndex));
        }
        colIndex = cursor.getColumnIndex("From_Type");
        if (!cursor.isNull(colIndex)) {
            safeFile.setSequence(cursor.getInt(colIndex));
        }

        return safeFile;
	}
	
	/**
	 * Builds the full SafeFile row from a bean, the inverse of readSafeFile. File_Id is included,
	 * so the bean's local id becomes the row's id.
	 */
	public static ContentValues toContentValues(SafeFile safeFile) {
        ContentValues values = new ContentValues();
        values.put("File_Id", safeFile.getLocalId());
        values.put("Folder_Id", safeFile.getOwnerId());
        values.put("Folder_Name", safeFile.getDisplayName());
        values.put("User_Id", safeFile.getUserId());
        values.put("Name", safeFile.getFileName());
        values.put("Random_Key", safeFile.getEncryptKey());
        values.put("Size", safeFile.getFileSize());
        values.put("Mark_Info", safeFile.getRemoteUrl());
        values.put("File_Type", safeFile.getFileType());
        values.put("Is_Active", safeFile.getActiveState());
        values.put("Create_Time", safeFile.getCreateTime());
        values.put("File_Text", safeFile.getLinkUrl());
        values.put("Large_Path", safeFile.getFilePath());
        values.put("Thumb_Path", safeFile.getThumbnailPath());
        values.put("File_Width", safeFile.getWidth());
        values.put("File_Height", safeFile.getHeight());
        values.put("Time_Length", safeFile.getDurationMillis());
        values.put("From_Name", safeFile.getExtraInfo());
        values.put("From_Type", safeFile.getSequence());
        
        return values;
	}
    
    public void saveFile(SafeFile safeFile) {
        // Null input is ignored.
        if (safeFile == null) return;
        
        ContentValues values = new ContentValues();
        values.put("File_Id", safeFile.getLocalId());
        values.put("Folder_Id", safeFile.getOwnerId());
        values.put("Folder_Name", safeFile.getDisplayName());
        values.put("User_Id", safeFile.getUserId());
        values.put("Name", safeFile.getFileName());
        values.put("Large_Path", safeFile.getFilePath());
        values.put("Thumb_Path", safeFile.getThumbnailPath());
        values.put("Size", safeFile.getFileSize());
        values.put("File_Width", safeFile.getWidth());
        values.put("File_Height", safeFile.getHeight());
        values.put("Size", safeFile.getFileSize());
        values.put("Time_Length", safeFile.getDurationMillis());
        values.put("Random_Key", safeFile.getEncryptKey());
        values.put("Mark_Info", safeFile.getRemoteUrl());
        values.put("File_Type", safeFile.getFileType());
        values.put("Is_Active", safeFile.getActiveState());
        values.put("Create_Time", safeFile.getCreateTime());
        values.put("File_Text", safeFile.getLinkUrl());
        values.put("From_Name", safeFile.getExtraInfo());
        values.put("From_Type", safeFile.getSequence());
        
        // update the existing row, insert when none matched
        int updated = database.update("SafeFile", values, "File_Id = ? and Folder_Name = ?", new String[] { String.valueOf(safeFile.getLocalId()), safeFile.getDisplayName() });
        // Rows are matched on File_Id together with Folder_Name, so a row with the same id under a
        // different folder name is not changed by the update.
        if (updated <= 0) {
            database.insert("SafeFile", null, values);
        }
    }
}
