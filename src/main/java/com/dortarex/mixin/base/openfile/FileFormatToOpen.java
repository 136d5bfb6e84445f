/*
 * Picks a viewer screen from a file's extension and starts it, or shows a centred toast when
 * nothing matches. open passes the fixed request code 2003 to openWithRequestCode. That method
 * lowercases the extension and tests it against audio, video, image and document lists in that
 * order. An unmatched network file is deleted before false is returned; every matched type returns
 * true.
 */
package com.dortarex.mixin.base.openfile;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.base.openfile.ui.ImageDetailActivity;
import com.dortarex.mixin.base.openfile.ui.VoiceDetailActivity;
import com.dortarex.mixin.base.video.DVideoActivity;

import java.io.File;

/**
 * 用于判断当前文件类型，可直接打开的文件直接打开，无法打开的提示。
 */
public class FileFormatToOpen {


	/**
	 * The video and image branches cast context to Activity, so those types need an Activity.
	 * Audio and documents accept any context.
	 */
	public static boolean open (Context context, String path, ShowFileInfo showFileInfo, int mType, boolean isNetFile){
		return openWithRequestCode(context, path, showFileInfo, mType, isNetFile, 2003);
	}

	private static boolean openWithRequestCode(Context context, String path, ShowFileInfo showFileInfo, int mType, boolean isNetFile, int requestCode) {
		boolean rf = true;

		File file = new File(path);
		String file_name = file.getName();
		// Example: path "/cache/abc123" with file name "report.PDF" gives "pdf" and the document
		// reader. If neither has a dot, lastIndexOf gives -1 and the whole lowercased name becomes
		// the extension.
		if (!file_name.contains(".")) {
			file_name = showFileInfo.getFileName();
		}
		String exName = file_name.substring(file_name.lastIndexOf(".") + 1,
				file_name.length()).toLowerCase();
        //音频类型
		if (exName.equals("mp3") || exName.equals("amr") || exName.equals("wav")) {
            VoiceDetailActivity.start(context,mType, true, path, showFileInfo, requestCode);
		}
        //视频类型
		else if (exName.equals("aac") || exName.equals("aac") || exName.equals("mpeg")
                || exName.equals("mp4") || exName.equals("m4a") || exName.equals("rmvb")
                || exName.equals("avi") || exName.equals("wmv") || exName.equals("3gp") ) {
           			DVideoActivity.startForResult((Activity)context, mType, isNetFile, path, showFileInfo, requestCode);
		}
        //图片类型
		else if (exName.equals("jpg") || exName.equals("gif")
                || exName.equals("png") || exName.equals("jpeg") || exName.equals("bmp"))
		{
            ImageDetailActivity.start((Activity)context, mType, isNetFile, path, showFileInfo, requestCode);
		}
        //文档类型
		else if (exName.equals("xls") || exName.equals("xlsx") || exName.equals("rtf")
                || exName.equals("doc") || exName.equals("docx")  || exName.equals("pptx") || exName.equals("ppt")
                || exName.equals("txt") || exName.equals("xml") || exName.equals("html") || exName.equals("pdf")
				|| exName.equals("pdf")) {
			// isNetFile becomes the reader's clearFile flag, so a network file is deleted when the
			// reader is destroyed. No request code is passed here.
			XFileReaderActivity.start(context, path, showFileInfo.getFileName(), isNetFile);
		} else {
            //不识别类型不处理
			Toast oas = Toast.makeText(context, context.getString(R.string.file_detail_file_not_support_preview), Toast.LENGTH_SHORT);
			oas.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0, 0);
			oas.show();
            if(isNetFile) {
				File netFile = new File(path);
				if (netFile.exists()) {
					netFile.delete();
				}
			}
            return false;
		}
		return rf;
	}
}
