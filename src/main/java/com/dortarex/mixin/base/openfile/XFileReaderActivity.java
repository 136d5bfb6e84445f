/*
 * Displays a document in a TbsReaderView. start packs the path, display name and clearFile flag
 * into the Intent, and onCreate reads them back. onResume builds and opens the reader whenever
 * none exists, and onStop tears it down, so each return to the foreground opens the file afresh.
 * When clearFile is set, onDestroy deletes the file on a pool thread.
 */
package com.dortarex.mixin.base.openfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StatusBarUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

import java.io.File;

/**
 * 文档类型的文件
 */

public class XFileReaderActivity extends BaseActivity
		implements TbsReaderView.ReaderCallback {

	private RelativeLayout rootLayout;
	private TextView waterMark;
	private TbsReaderView readerView;
	private String filePath;
	private String fileName = "";
	private boolean clearFile;


	/**
	 * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
	 * Activity context starts it without that flag.
	 */
	public static void start(Context context, String path, String fileName, boolean clearFile) {
		Intent intent = new Intent(context, XFileReaderActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("fileName", fileName);
		intent.putExtra("clearFile", clearFile);
		if(context instanceof Activity){
		}else{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.setDarkStatusBarIcons(this);
		setContentView(R.layout.activity_xfile_reader);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reader view is created, added and opened when none is showing, including after a stop.
		if (readerView == null) {
			hideEmpty();
		}
	}

	private void refresh() {
		Intent intent = getIntent();
		filePath = intent.getStringExtra("path");
		fileName = intent.getStringExtra("fileName");
		clearFile = intent.getBooleanExtra("clearFile", false);
		waterMark = findViewById(R.id.water_mark);
	}

	private void hideEmpty() {
		rootLayout = findViewById(R.id.x_root);

		// This activity serves as both the context and the reader callback. onCallBackAction does
		// nothing, so the reader's actions are ignored.
		readerView = new TbsReaderView(this, this);
		// -1 is MATCH_PARENT, so the reader fills the x_root layout.
		rootLayout.addView(readerView, new FrameLayout.LayoutParams(-1, -1));

		// 加载插件存放路径
		File mFile = new File(getFilesDir(), "TbsReaderTemp");
		// Temp folder under the app's files directory, created on first open and reused
		// afterwards.
		if (!mFile.exists())
			mFile.mkdirs();

		// 加载文件
		Bundle mBundle = new Bundle();
		mBundle.putString("filePath", filePath);
		mBundle.putString("tempPath", mFile.getAbsolutePath());
		String extension = getFileExtension(filePath);
		if (TextUtils.isEmpty(extension)) {
			extension = getFileExtension(fileName);
		}
		// preOpen reports whether the reader can take this extension, and the file is opened only
		// then. Example: path "/cache/abc" with name "a.docx" yields "docx".
		boolean mbOpenFileRet = readerView.preOpen(extension, false);
		LogUtil.logDebug("dds_file","localBundle   " + mBundle);
		if (mbOpenFileRet) {
			readerView.openFile(mBundle);
		}
	}

	/**
	 * 获取文件扩展名
	 */
	private String getFileExtension(String fileName) {
		// Null, empty or dotless names give "". Case is kept, so "a.DOCX" gives "DOCX". A dot in a
		// folder of the path does not count.
		if (TextUtils.isEmpty(fileName)) return "";
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot > fileName.lastIndexOf('/')) {
			return (fileName.substring(lastDot + 1));
		}
		return "";
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onCallBackAction(Integer actionType, Object args, Object result) {

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (readerView != null) {
			// The reader is stopped before its view is removed. Nulling it makes the next onResume
			// build and open a fresh one.
			readerView.onStop();
			rootLayout.removeView(readerView);
			readerView = null;
		}
	}

	@Override
	protected void onDestroy() {
		//删除本地缓存
		if(clearFile) {
			// Deletion runs on a pool thread, so it may finish after the activity is gone. It uses
			// the path read in refresh.
			ThreadPoolManager.execute(new Runnable() {
				@Override
				public void run() {
					FilesUtil.deleteFileOrDir(filePath);
				}
			});

		}
		super.onDestroy();
	}

}
