/*
 * Caches cloud file metadata in the CloudFiles table, keyed by FileID and scoped by User_Id and
 * parent Pid. saveFiles upserts a folder listing and stamps every row with one shared
 * updateCurrent value, so its optional delete can drop the rows of that folder that the listing no
 * longer contains. Reads turn rows into CloudBaseInfo objects through cursorToInfo, and column
 * updates return an affected-row count, or -1 on error. Writes use the handle taken from DBHelper
 * at construction, while several reads go through DBHelper.rawQueryArgs. Exceptions are caught
 * inside the methods, so callers see null, -1 or a partial result instead.
 */
package com.dortarex.mixin.dbhelper.cloud;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CloudFilesDb {// local table for cloud files
	private final String tableName = "CloudFiles";
	private DBHelper dbHelper;
	/**
	 * Opened once in the constructor; only the two private delete helpers reopen it from dbHelper
	 * when it has been closed, and every other method uses it as is.
	 */
	private SQLiteDatabase database;

	public CloudFilesDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		database = dbHelper.getWritableDb();
	}

	/**
	 * @param isClear
	 *            true, clear the rows of this pid that were not in the list
	 */
	public void saveFiles(List<CloudBaseInfo> list, long pid, long userId,
			boolean isClear) {
		// Each file is first updated by FileID and inserted only when the update changed no row,
		// so a row already cached with that FileID is overwritten, including its Pid and User_Id,
		// rather than duplicated; all of this runs in one transaction.
		try {
			ContentValues values;
			// One stamp for the whole call marks every row touched now; for example, rows saved in
			// this call with stamp 1000 survive, while a row of this user and pid still holding an
			// earlier stamp of 900 is removed by the clear step.
			Long updateCurrent = System.currentTimeMillis();
			database.beginTransaction();
			for (CloudBaseInfo file : list) {
				values = new ContentValues();
				values.put("Pid", pid);
				values.put("FileID", file.getFileId());
				values.put("User_Id", userId);
				values.put("FileName", file.getFileName());
				values.put("FileType", file.getIconRes());
				values.put("Type", file.getFileType());
				values.put("FileThumb", file.getThumb());
				values.put("ServerPath", file.getDownloadUrl());
				values.put("Size", file.getFileSize());
				values.put("Time", file.getUpdateTime());
				values.put("Random_Key", file.getKey());
				values.put("From_Type", file.getFromType());
				// for clear the data in table
				values.put("updateCurrent", updateCurrent);
				// update returns the number of matched rows, so 0 means no row with this FileID
				// exists yet.
				if (database.update(tableName, values, "FileID=?",
						new String[] { file.getFileId() + "" }) <= 0) {
					database.insert(tableName, null, values);
				}
			}
			// clear old data
			if (isClear) {
				// The delete is limited to this user and pid; with an empty list nothing is
				// stamped, so every cached row of that user under pid is deleted.
				String sql = "delete from " + tableName + " where User_Id="
						+ userId + " and Pid=" + pid + " and updateCurrent!="
						+ updateCurrent;
				database.execSQL(sql);
			}
			// Reached only without an exception; otherwise endTransaction in finally rolls back
			// all the upserts and the delete together, leaving the table as it was.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * @param pid
	 *            need clear id
	 * @param userId
	 *            current login userid
	 * 
	 *            delete the data by pid
	 */
	public void clearFolderFiles(String pid, long userId) {
		// Deletes depth first: each child row with Type 1 under pid is cleared recursively, with
		// its FileID as the new pid, before this level's Type 2 rows and the row for pid itself
		// are removed. For example, folder 5 holding folder 8 clears under 8, then under 5, then
		// row 5. There is no transaction, so an exception part way through keeps the deletes
		// already done.
		Cursor cursor = null;
		String sql = "select FileID from " + tableName + " where Pid = ?"
				+ " and User_Id=" + userId + " and Type = 1";// all the folder
																// type whose
																// parent is
																// pid
		try {
			cursor = dbHelper.rawQueryArgs(sql, new String[] { pid });
			// Calling moveToNext before the do loop both tests for a first row and positions on
			// it, so each child is visited once.
			if (cursor != null && cursor.moveToNext()) {// delete the sub data
				do {
					clearFolderFiles(
							cursor.getString(cursor.getColumnIndex("FileID")),
							userId);
				} while (cursor.moveToNext());
			}
			// delete the data whose cache on pid
			deleteCachedByPid(userId, pid);
			// The folder's own row goes last, after its contents.
			deleteByFileId(userId, pid);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Matches only Type 2 rows directly under pid for this user; userId is bound as its decimal
	 * text.
	 */
	private void deleteCachedByPid(long userId, String pid) {
		// delete the cache file in sub folder
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete(tableName, "Pid = ? and Type= 2 and User_id= ? ",
				new String[] { pid, userId + "" });
	}

	private void deleteByFileId(long userId, String pid) {
		// delete the data by find pid=fileid
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDb();
		}
		database.delete(tableName, "FileID = ? and User_id= ? ", new String[] {
				pid, userId + "" });
	}

	/**
	 * Maps FileID to Random_Key for every row of userId. It returns an empty map when the user has
	 * no rows, and null if the query throws or gives no cursor; a duplicate FileID keeps the last
	 * key read.
	 */
	public Map<Long, String> getRandomKeys(long userId) {
		Cursor cursor = null;
		Map<Long, String> map = null;
		try {
			cursor = database.query(tableName, new String[] { "FileID",
					"Random_Key" }, "User_Id=?",
					new String[] { userId + "" }, null, null, null);
			if (cursor != null) {
				map = new HashMap<Long, String>();
				while (cursor.moveToNext()) {
					Long fileId = cursor.getLong(cursor
							.getColumnIndex("FileID"));
					String randomKey = cursor.getString(cursor
							.getColumnIndex("Random_Key"));
					map.put(fileId, randomKey);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return map;
	}

	/**
	 * Writes each entry's value into Random_Key of the row whose FileID equals its key, matching
	 * on FileID alone; one transaction applies all entries or none, and a key with no row changes
	 * nothing.
	 */
	public void updateRandomKeys(Map<Long, String> keysAndIds) {
		String sql = "update %s set Random_Key = ? where FileID = ?";
		try {
			database.beginTransaction();
			// Only the %s becomes the table name; the ? placeholders stay for execSQL to bind.
			String s = String.format(sql, tableName);
			for (Map.Entry<Long, String> e : keysAndIds.entrySet()) {
				database.execSQL(s, new Object[] { e.getValue(), e.getKey() });
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * updateColumn also sets Status to FileDownloadStatus.OVER for this column, so recording a
	 * path marks the file as finished.
	 */
	public int updateLocalPath(long userId, long fileId, String localPath) {
		return updateColumn(userId, fileId, "localPath", localPath);
	}

	/**
	 * The name CloudService uses for updateLocalPath when a downloaded file is stored.
	 */
	public int countFiles(long userId, long fileId, String localPath) {
		return updateLocalPath(userId, fileId, localPath);
	}

	/**
	 * Moves the listed FileIDs under pid in one transaction; pid is bound as text, and rows are
	 * matched by FileID for any user.
	 */
	public void setPidForFiles(List<String> fileIds, long pid) {
		updateColumnForFiles("Pid", pid + "", fileIds);
	}

	private void updateColumnForFiles(String column, String values,
			List<String> fileIds) {
		// The column name is spliced into the SQL text, so it must be a literal column name; only
		// the value and each FileID are bound. An empty list commits an empty transaction.
		String sql = "update " + tableName + " set " + column + " = ?"
				+ " where FileID = ?";
		try {
			database.beginTransaction();
			for (String s : fileIds) {
				database.execSQL(sql, new Object[] { values, s });
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	public int updateTimeLength(long userId, long fileId, long timeLength) {
		// The length is stored as its decimal text and matched on both FileID and user through
		// updateColumn.
		return updateColumn(userId, fileId, "Time_Length\t", "" + timeLength);
	}

	/**
	 * @return -1 if error else return affected row
	 */
	public int updateDimensions(long fileId, long width, long height) {
		// Unlike updateColumn, this matches on FileID alone, so every user's row with that FileID
		// gets the new size; 0 means that no row matched.
		int nReturn = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put("File_Width", width);
			cv.put("File_Height", height);
			nReturn = database.update(tableName, cv, "FileID=?",
					new String[] { fileId + "" });
		} catch (Exception e) {
			e.printStackTrace();
			nReturn = -1;
		}
		return nReturn;
	}

	/**
	 * @return -1 if error else return affected row
	 */
	private int updateColumn(long userId, long fileId, String column,
			String value) {
		// The result is database.update's count, which is 0 when no row has both this FileID and
		// user id; -1 comes only from an exception.
		int nReturn = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put(column, value);
			// The comparison is case-sensitive, so only the exact name "localPath" also sets
			// Status.
			if ("localPath".equals(column)) {
				cv.put("Status",
						EnumType.FileDownloadStatus.OVER.code);
			}
			nReturn = database.update(tableName, cv,
					"FileID = ? and User_id = ?",
					new String[] { String.valueOf(fileId), String.valueOf(userId) });
		} catch (Exception e) {
			e.printStackTrace();
			nReturn = -1;
		}
		return nReturn;
	}

	/**
	 * get all file list for pid
	 */
	public List<CloudBaseInfo> getFilesByPid(String pid, long userId) {
		// Returns null for a null or empty pid, and otherwise a possibly empty list sorted by Type
		// ascending and then newest Time first; for example, Type 1 rows at times 5 and 9 and a
		// Type 2 row at time 7 come out as 9, 5, 7.
		Cursor cursor = null;
		List<CloudBaseInfo> list = null;
		if (pid != null && !"".equals(pid)) {
			list = new ArrayList<CloudBaseInfo>();
			String sql = "select * from " + tableName + " where Pid = ?"
					+ " and User_Id = " + userId + " order by Type,Time desc";
			try {
				cursor = dbHelper.rawQueryArgs(sql, new String[] { pid });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						CloudBaseInfo cloudFileInfo = cursorToInfo(cursor);
						list.add(cloudFileInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	/**
	 * Searches only direct children of searchPath, matched against Pid, for the current AppContext
	 * user; it returns null for a null or empty path.
	 */
	public List<CloudBaseInfo> searchFiles(String searchPath, String keyword,
			boolean containChilds) {
		long userId = AppContext.getInstance().getUserId();
		Cursor cursor = null;
		List<CloudBaseInfo> list = null;
		if (searchPath != null && !"".equals(searchPath)) {
			// containChilds: match anywhere in the name, else match the prefix
			if (containChilds) {
				// For example, keyword "ab" becomes "%ab%", which matches "xaby", while the prefix
				// form "ab%" matches "abc" but not "xaby".
				keyword = "%" + keyword + "%";
			} else {
				keyword = keyword + "%";
			}
			list = new ArrayList<CloudBaseInfo>();
			String sql = "select * from " + tableName
					+ " where Pid= ? and User_Id=? and FileName like ? "
					+ "order by Time asc";
			try {
				cursor = dbHelper.rawQueryArgs(sql, new String[] {
						searchPath, userId + "", keyword });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						CloudBaseInfo cloudFileInfo = cursorToInfo(cursor);
						list.add(cloudFileInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}


	/**
	 * Returns the current user's Type 1 rows under pid, except fileId, newest first. Rows whose
	 * FileID as decimal text appears in exclusions are skipped, so the list must hold strings such
	 * as "42"; a null list skips nothing.
	 */
	public List<CloudBaseInfo> getFilesExcluding(String pid, String fileId,
			List<String> exclusions) {
		long userId = AppContext.getInstance().getUserId();
		Cursor cursor = null;
		List<CloudBaseInfo> list = null;
		if (pid != null && !"".equals(pid)) {
			list = new ArrayList<CloudBaseInfo>();
			String sql = "select * from " + tableName + " where Pid= ?"
					+ " and FileID <> ? and Type=1 and User_Id="
					+ userId + " order by Time desc";
			try {
				cursor = dbHelper.rawQueryArgs(sql, new String[] { pid,
						fileId });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						long excludeId = cursor.getLong(cursor
								.getColumnIndex("FileID"));
						if (exclusions != null)
							if (exclusions.contains(excludeId + "")) {
								continue;
							}
						CloudBaseInfo cloudFileInfo = cursorToInfo(cursor);
						list.add(cloudFileInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	/**
	 * Returns the first row for this FileID and user, or null when none exists or the query fails.
	 */
	public CloudBaseInfo getFile(int fileId, long userId) {
		CloudBaseInfo cloudBaseInfo = null;
		Cursor cursor = null;
		String sql = "select * from " + tableName + " where FileID="
				+ fileId + " and User_Id=" + userId;
		try {
			cursor = dbHelper.rawQueryArgs(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				cloudBaseInfo = cursorToInfo(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cloudBaseInfo;
	}

	/**
	 * Copies each column into the bean and leaves a field at its default when the value is NULL.
	 * saveFiles writes IconRes to FileType and FileType to Type, and this method reverses that
	 * pairing, so the two must change together. The row must carry every column looked up here, as
	 * the select * queries do.
	 */
	private static CloudBaseInfo cursorToInfo(Cursor cursor) {
		CloudBaseInfo cloudBaseInfo = new CloudBaseInfo();
		int ncol;
		ncol = cursor.getColumnIndex("FileID");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFileId(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("Pid");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setParentId(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setUserId(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("FileName");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFileName(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("FileType");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setIconRes(cursor.getInt(ncol));
		}
		ncol = cursor.getColumnIndex("Type");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFileType(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("FileThumb");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setThumb(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("ServerPath");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setDownloadUrl(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("LocalPath");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setLocalPath(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("File_Width");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setWidth(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("File_Height");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setHeight(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("Time_Length");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setDuration(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("Status");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFileState(cursor.getInt(ncol));
		}
		ncol = cursor.getColumnIndex("Size");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFileSize(cursor.getDouble(ncol));
		}
		ncol = cursor.getColumnIndex("Random_Key");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setKey(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("Mark_Info");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setPreviewUrl(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("Time");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setUpdateTime(cursor.getLong(ncol));
		}
		ncol = cursor.getColumnIndex("From_Name");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setExtraInfo(cursor.getString(ncol));
		}
		ncol = cursor.getColumnIndex("From_Type");
		if (!cursor.isNull(ncol)) {
			cloudBaseInfo.setFromType(cursor.getInt(ncol));
		}
		return cloudBaseInfo;
	}

}
