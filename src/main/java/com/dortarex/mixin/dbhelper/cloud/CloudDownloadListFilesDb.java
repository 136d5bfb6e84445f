/*
 * Sets up per-user database access for cloud transfer list entries. The constructor takes the
 * shared DBHelper's writable database and reads the logged-in user id from AppContext. It sets
 * transferType to "upload" when isDownload is false and leaves it as "download" otherwise.
 */
package com.dortarex.mixin.dbhelper.cloud;

import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.dbhelper.DBHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class CloudDownloadListFilesDb {
	private final String tableName = "CloudDownloadListFile";
	private String transferType = "download";
	private DBHelper dbHelper;
	private SQLiteDatabase database;

	private long userId;

	public CloudDownloadListFilesDb(Context context, boolean isDownload) {
		dbHelper = DBHelper.getInstance(context);
		database = dbHelper.getWritableDb();
		userId = AppContext.getInstance().getUserId();
		if (!isDownload) {
			transferType = "upload";
		}
	}

}
