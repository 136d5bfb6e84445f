/*
 * Scans the MediaStore external files table on its own thread and keeps paths that still exist on
 * disk. It sorts them into document, archive and APK lists with FileType, then splits documents by
 * extension. Only the counts are logged, since every list is local to run.
 */
package com.dortarex.mixin.utils.loadFileUtil.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.dortarex.mixin.utils.loadFileUtil.adapterhelper.CommonBean;

import java.util.ArrayList;
import java.util.List;

final class FileScanThread extends Thread {
	/**
	 * Read inside run, so it must be assigned before start(); a null value ends the scan through
	 * the catch block.
	 */
	Context context;

	@Override
	public void run() {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			List<CommonBean> apkList = new ArrayList<>();
			List<CommonBean> docList = new ArrayList<>();
			List<CommonBean> archiveList = new ArrayList<>();
			List<CommonBean> wordList=new ArrayList<>();
			List<CommonBean> pptList=new ArrayList<>();
			List<CommonBean> excelList=new ArrayList<>();
			List<CommonBean> pdfList=new ArrayList<>();
			List<CommonBean> txtList=new ArrayList<>();
			// No selection, arguments or sort order are given, so every row of the table is read;
			// a null cursor would throw at getColumnIndex and reach the catch.
			cursor = resolver.query(MediaStore.Files.getContentUri("external"),
					new String[] { BaseColumns._ID,
							MediaStore.Files.FileColumns.DATA ,
							MediaStore.Files.FileColumns.SIZE,
							},
					null, null, null);
			int pathIndex = cursor
					.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			int fileSizeInde = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
			apkList.clear();
			docList.clear();
			archiveList.clear();
			CommonBean bean;
			while (cursor.moveToNext()) {
				bean=new CommonBean();
				String path = cursor.getString(pathIndex);
				// Branches are tried in the order document, archive, APK; a path matching none,
				// such as a .jpg, gets no further handling.
				if (FileType.isDocumentFile(path)) {
					if(!FileHelper.fileExists(path)) continue;
					cursor.getLong(fileSizeInde);
					bean.setFilePath(path);
					// The name is the last slash-separated segment, so "/sdcard/Download/a.docx"
					// gives "a.docx".
					bean.setFileName(path.split("/")[path.split("/").length-1]);
					docList.add(bean);
				} else if (FileType.isArchiveFile(path)) {
          if(!FileHelper.fileExists(path)) continue;
					bean.setFilePath(path);
					bean.setFileName(path.split("/")[path.split("/").length-1]);

					archiveList.add(bean);
				} else if (FileType.isApkFile(path)) {
            if(!FileHelper.fileExists(path)) continue;
					bean.setFilePath(path);
					bean.setFileName(path.split("/")[path.split("/").length-1]);
	
					apkList.add(bean);
				}
          
			}
			for(int i=0;i<docList.size();i++){
				// Takes the lower-cased text after the last dot; documents ending in xml, html or
				// htm match no branch below and are counted only in docList.
				String subfix=docList.get(i).getFilePath().substring(docList.get(i).getFilePath().lastIndexOf(".") + 1, docList.get(i).getFilePath().length()).toLowerCase();
				if (subfix.equals("doc") || subfix.equals("docx")
						|| subfix.equals("wpt") || subfix.equals("dot")
						|| subfix.equals("wps") || subfix.equals("dps")
						|| subfix.equals("dpt")) {
					wordList.add(docList.get(i));
				}else if (subfix.equals("ppt")|| subfix.equals("pot")||subfix.equals("pptx")) {
					pptList.add(docList.get(i));
				}else if (subfix.equals("xlt")|| subfix.equals("et")||subfix.equals("ett")||subfix.equals("xls")||subfix.equals("xlsx")) {
					excelList.add(docList.get(i));
				}else if (subfix.equals("pdf")) {
					pdfList.add(docList.get(i));
				}else if (subfix.equals("txt")) {
					txtList.add(docList.get(i));
				}
			}
			Log.e("size","文档："+docList.size()+"压缩包："+archiveList.size()+"安装包+ "+apkList.size()+
					"word"+wordList.size()+"ppt"+pptList.size()+"excel"+excelList.size()+"mpdf"+pdfList.size()+"mtxt"+txtList.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
