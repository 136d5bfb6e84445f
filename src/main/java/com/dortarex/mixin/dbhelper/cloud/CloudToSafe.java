/*
 * Copies a cloud file's record into the safe box database and then points the cached cloud row at
 * its new location. One CloudToSafe, built on the first getInstance call with that call's
 * AppContext, holds a CloudFilesDb and a SafeDb; later calls ignore their argument. copyToSafe
 * gives the new SafeFile the id after SafeDb's current maximum, saves it, and then writes its
 * width, height and path back to the cloud row.
 */
package com.dortarex.mixin.dbhelper.cloud;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.safe.SafeDb;

public class CloudToSafe {

	private AppContext context = null;
	private CloudFilesDb cloudFilesDb = null;
	private SafeDb safeDb = null;
	private static CloudToSafe instance = null;

	private CloudToSafe(AppContext c) {
		context = c;
		cloudFilesDb = new CloudFilesDb(context);
		safeDb = new SafeDb(c);
	}

	public static CloudToSafe getInstance(AppContext c) {
		if (instance == null)
			instance = new CloudToSafe(c);
		return instance;
	}

	public void copyToSafe(CloudBaseInfo file, String toPat) {

		int id = 0;
		SafeFile safeFile = null;
		try {
			id = safeDb.getMaxFileId() + 1;
			safeFile = new SafeFile(id, EnumType.FolderType.CLOUD.code,
					"Cloud Files", file.getFileName(), toPat,
					(long) file.getFileSize(), file.getWidth(),
					file.getHeight(), file.getDuration(), file.getKey(), "",
					file.getIconRes(), "",
					EnumType.SafeFromWhere.CloudFiles.source,
					EnumType.SafeFileFromType.CloudFiles.code);
			safeDb.saveFile(safeFile);

			cloudFilesDb.updateDimensions(file.getFileId(),
					safeFile.getWidth(), safeFile.getHeight());
			// Setting the local path also marks the cloud row's Status as finished, through
			// updateColumn.
			cloudFilesDb.updateLocalPath(AppContext.getInstance().getUserId(), file.getFileId(), safeFile.getFilePath());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
