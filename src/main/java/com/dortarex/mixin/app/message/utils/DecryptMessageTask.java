/*
 * Decrypts a single message in an AsyncTask while showing a spinner dialog, for callers that need
 * one message decrypted on demand. onPreExecute shows the dialog, doInBackground runs
 * decryptMessage off the UI thread, and onPostExecute dismisses the dialog and reports success or
 * failure to the DecryptInterface listener according to the decrypt status left on the message.
 * The key used to unlock the message key is the current user's name from PersonalService. A
 * network picture is downloaded before it is decrypted, and unread hidden messages raise a
 * notification only while the app is in the background.
 */
package com.dortarex.mixin.app.message.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * 解密消息任务
 */
public class DecryptMessageTask extends AsyncTask<Integer, Integer, MessageBean> {

	/**
	 * Codes that dispatchResult maps to listener callbacks or to a notification.
	 */
	private final int ACTION_START = 0;
	private final int ACTION_SUCCESS = 1;
	private final int ACTION_FAILED = 2;
	private final int ACTION_UI_NOTIFY = 3;

	private MessageBean message;
	private String randomKey;
	private Handler handler;
	private ProgressDialog progressDialog;
	private DecryptInterface listener;
	private Context context;
	private AppContext appContext = null;

	public DecryptMessageTask(Context ctx, MessageBean msg, DecryptInterface listener) {
		appContext = AppContext.getInstance();
		context = ctx;
		message = msg;
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs on the UI thread before doInBackground, so the dialog is visible for the whole
	 * decryption.
	 */
	protected void onPreExecute() {
		showProgress(R.string.message_decode);
	}

	@Override
	protected MessageBean doInBackground(Integer... params) {
		return decryptMessage(params);
	}

	/**
	 * A message already marked DESCRYPT_OVER comes back unchanged, and handleResult then reports
	 * it as a success.
	 */
	protected MessageBean decryptMessage(Integer... arg0) {
		// 已经是解密好的，直接返回
		if (message.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
			return message;
		}

		// 开始解密
		randomKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
		try {
			if (!TextUtils.isEmpty(message.getEncryptedKey())) {
				String _randomKey = EncDecUtil.aesDecryptDefault(message.getEncryptedKey(), randomKey);
				String messageType = message.getMessageType();
				String filePath = message.getFilePath();
				String rawContent = "";

				// Only TEXT is decrypted as a string here; LOCATION and any other unlisted type go
				// through the file branch at the end.
				if (EnumType.MessageType.TEXT.code.equals(messageType)) {
					rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);
					message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
					if (FacesDataPageUtil.hasExpression(rawContent)) {
						SpannableString ss = FacesDataPageUtil.getInstance(appContext).parseExpressions(appContext, rawContent.trim());
						message.setStyledText(ss);
					}
				} else if(EnumType.MessageType.LINK.code.equals(messageType)) {//分享链接
					rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);

					Map<String, String> _linkMap = null;
					try {
						_linkMap = JsonUtil.stringJson2Map(rawContent);

						if (_linkMap.containsKey("title")) {
							message.setLinkTitle(_linkMap.get("title"));
						}
						if (_linkMap.containsKey("content")) {
							message.setLinkText(_linkMap.get("content"));
						}
						if (_linkMap.containsKey("linkUrl")) {
							message.setLinkUrl(_linkMap.get("linkUrl"));
						}
						if (_linkMap.containsKey("iconUrl")) {
							message.setImageUrl(_linkMap.get("iconUrl"));
						}
						if (_linkMap.containsKey("urlContent")) {
							message.setLinkDescription(_linkMap.get("urlContent"));
						}
						message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
					} catch (Exception e) {
						// A link whose JSON cannot be parsed is marked failed, yet still returns
						// normally, so handleResult reports the failure.
						message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
					} finally {
						if (_linkMap != null) {
							_linkMap.clear();
						}
					}

				} else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) { 
					// 此种消息类型是：消息提醒类型
					
					// 解密提醒消息
					rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);
					message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code); 
					
					// Content longer than 1024 characters is decoded from base64 into a GIF with a
					// random UUID name, and its local path becomes the avatar URL.
					if(rawContent.length() > 1024){  
						// gif用base64保存，解码后写入文件
						String notifyPicPath = PathConfig.getDecryptDir(appContext);
						String notifyPicName = UUID.randomUUID() + ".gif";
						FilesUtil.writeBytesToFile(Base64.decode(rawContent.getBytes()), notifyPicPath, notifyPicName);
						message.setAvatarUrl(notifyPicPath + File.separator + notifyPicName);  
					} 
				}else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {// 判断是否图片类型的文件，并且时网络文件
					// A network picture is first downloaded into the account's MSource folder, and
					// the stored message is updated with the local path and downloaded status. The
					// decryption then reads from that local copy.
					if (message.getFilePath().startsWith("http")) {
						// 创建文件夹
						String msourcePath = FilesUtil.ensureExternalDir(PathConfig.internalRootDir + appContext.getAccount() + "/MSource/");

						// 下载该文件
						String imgLC = FilesUtil.downloadToFile(message.getFilePath(), msourcePath, 1);
						// 设置路径到message中
						message.setFilePath(imgLC);
						// 设置下载状态为已下载
						message.setSendStatus(EnumType.SendStatus.HAS_DOWNLOAD.code);
						MessageService.getInstance(appContext).updateMessage(message);

						filePath = imgLC;
					}

					// 参数：原始加密文件、目标文件路径、密钥
					rawContent = EncDecUtil.aesDecryptFixedMode(filePath, PathConfig.getDecryptDir(appContext) + "decrypt_" + FilesUtil.getFileName(filePath), _randomKey);
					message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);

				} else {
					// 参数：原始加密文件、目标文件路径、密钥
					rawContent = EncDecUtil.aesDecryptFixedMode(filePath, PathConfig.getDecryptDir(appContext) + "decrypt_" + FilesUtil.getFileName(filePath), _randomKey);
					message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
				}

				message.setRawContent(rawContent);
				message.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
				int readStatus = message.getReadStatus();

				// Notifications are raised only while the app is in the background. An unread
				// hidden voice message with no expiry yet gets now plus its length in seconds
				// times 1000; for example, 5 gives now plus 5000 ms. It is also marked read.
				if (WindowUtils.isAppInBackground(appContext)) {
					if (readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS.code
							&& message.isHidden()) {// 未读的隐藏消息

						// This runs on the background thread, which is why ACTION_UI_NOTIFY is
						// posted through the main-looper handler.
						dispatchResult(ACTION_UI_NOTIFY, message);// 发通知提醒
						
						if (message.getVoiceLength() > 0 && message.getWidth() == 0) {// 还没有设置时间的，设置时间
							// 更新消息时限
							long durTime = message.getVoiceLength() * 1000L + System.currentTimeMillis();
							message.setWidth(durTime);
							MessageService.getInstance(appContext).updateMessageTimestamp(message.getUuid(),
									durTime);
							message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
						}
					}
				}
				return message;
			} else {
				// With no encrypted key, the message is returned marked failed instead of
				// throwing.
				message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
				return message;
			}
		} catch (Exception e) {
			message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
			return message;
		}
	}

	protected void onPostExecute(final MessageBean result) {
		handleResult(result);
	}

	/**
	 * Runs on the UI thread. The dialog is closed first, and a status other than DESCRYPT_OVER or
	 * DESCRYPT_FAILED triggers no callback.
	 */
	protected void handleResult(final MessageBean result) {
		dismissProgress();

		int status = result.getDecryptStatus();
		if (status == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
			dispatchResult(ACTION_SUCCESS, result);
		} else if (status == EnumType.DecryptStatus.DESCRYPT_FAILED.code) {
			dispatchResult(ACTION_FAILED, result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Clearing the listener means later calls to dispatchResult reach no callback.
		listener = null;
	}

	/**
	 * 分发任务执行的结果
	 *
	 * @param action
	 * @param bean
	 */
	public void dispatchResult(final int action, final MessageBean bean) {
		// Success, failure and start call the listener directly on the calling thread; only the
		// notification is posted to the main looper.
		switch (action) {
		case ACTION_SUCCESS:
			if (null != listener) {
				listener.onDecryptSuccess(bean);
			}
			break;

		case ACTION_FAILED:
			if (null != listener) {
				listener.onDecryptFailed(bean);
			}
			break;

		case ACTION_UI_NOTIFY:
			handler.post(new Runnable() {

				@Override
				public void run() {
					UIHelper.showMessageNotification(appContext, bean);
				}
			});
			break;
		case ACTION_START:
			if (null != listener) {
				listener.onDecryptStart(bean);
			}
			break;
		}

	}

	/**
	 * 显示Progress
	 * 
	 * @param resId
	 */
	public void showProgress(int resId) {
		// Returns early if a dialog is already showing, so repeated calls do not stack dialogs.
		// The dialog can be cancelled with back, but not by touching outside it.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context.getString(resId));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * 取消显示
	 */
	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
