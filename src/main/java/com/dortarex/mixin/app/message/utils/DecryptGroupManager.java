/*
 * Decrypts incoming group messages one at a time on a single background thread and reports each
 * step to a listener on the main thread. submitMessage adds the message to pendingMessages and
 * queues a DecryptTask; the task finds its message, decrypts it according to its type, posts
 * success, and on the next loop pass queues the message for UpdateMsgService and removes itself.
 * Update dispatch starts only when more than 40 messages wait or after release. getInstance keeps
 * one instance per user id, and release ends it: it forces a final update, stops the executor and
 * drops the instance.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.listener.DecryptListener;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.service.UpdateMsgService;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecryptGroupManager {
	private static DecryptGroupManager instance;
	/**
	 * -1 means no user has been recorded yet.
	 */
	private static long lastUserId = -1;
	/**
	 * These codes are passed as the type argument of notifyListener and each one selects a case of
	 * its switch.
	 */
	private final int startAction = 0;
	private final int successAction = 1;
	private final int failureAction = 2;
	private final byte updateAction = 3;
	private final int spareAction4 = 4;
	private final int spareAction5 = 5;
	private DecryptListener listener;
	private AppContext appContext;
	private Handler mainHandler;
	private String decryptKey;
	private ExecutorService executor;
	/**
	 * Holds messages whose task has not finished; copy-on-write lists let the worker remove
	 * entries while other threads add them.
	 */
	private List<MessageBean> pendingMessages = new CopyOnWriteArrayList<>();
	private List<DecryptTask> decryptTasks = new CopyOnWriteArrayList<>();

	/**
	 * Only the main-thread update case reads and resets this flag, so the forced dispatch set by
	 * release happens once.
	 */
	private boolean updatePending = false;  // 为true时强制派发更新任务（退出时使用）

	private DecryptGroupManager(AppContext context) {
		this.appContext = context;
		lastUserId = appContext.getUserId();
		// One worker thread means tasks run strictly in submission order, never in parallel.
		executor = Executors.newFixedThreadPool(1);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A new instance, with its own executor and empty lists, replaces the old one when none exists
	 * or the current user id differs from the one it was built with.
	 */
	public static DecryptGroupManager getInstance(AppContext context) {
		if (instance == null || context == null || lastUserId < 0 || lastUserId != context.getUserId()) {
			synchronized (DecryptGroupManager.class) {
				instance = new DecryptGroupManager(context);
			}
		}
		return instance;
	}

	public void setListener(DecryptListener listener) {
		this.listener = listener;
	}

	/**
	 * DecryptTask.run overwrites this value with the user's name before each message, so a key set
	 * here is replaced.
	 */
	public void setDecryptKey(String decryptKey) {
		this.decryptKey = decryptKey;
	}

	public void submitMessage(MessageBean message) {
		pendingMessages.add(message);
		DecryptTask task = new DecryptTask(message);
		decryptTasks.add(task);
		executor.submit(task);
	}

	/**
	 * updatePending is set before the update is posted, so the posted case starts UpdateMsgService
	 * whatever the queue size. The posted runnable still runs after the executor is shut down
	 * because the handler is kept.
	 */
	public void release() {
		updatePending = true;
		notifyListener(updateAction, null);  // 退出时触发更新
		executor.shutdownNow();
		decryptTasks.clear();
		pendingMessages.clear();
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * 通知监听器在主线程中处理
	 */
	public void notifyListener(int type, MessageBean bean) {
		if (mainHandler == null) return;
		mainHandler.post(() -> {
			switch (type) {
				case startAction:
					if (listener != null) listener.onDecryptStart(bean);
					break;
				case successAction:
					if (listener != null) listener.onDecryptSuccess(bean);
					break;
				case failureAction:
					UIHelper.updateMessage(bean, EnumType.CHATTYPE.GROUP);
					if (listener != null) listener.onDecryptFail(bean);
					break;
				case updateAction:
					LogUtil.logDebug("dds_test","read success need update ");
					// 待更新消息超过40条或退出时才派发更新
					if (UpdateMsgService.pendingMessages.size() > 40 || updatePending) {
						// Example: 41 waiting messages start the service, while 40 do not unless
						// release set the flag.
						updatePending = false;
						UpdateMsgService.start(appContext);
					}
					break;
				default:
					break;
			}
		});
	}

	/**
	 * Decrypts one message; running is cleared on every exit path except the remote-picture
	 * return.
	 */
	private class DecryptTask implements Runnable {
		MessageBean message;
		private String messageId;
		private boolean running = true;

		DecryptTask(MessageBean message) {
			messageId = message.getUuid();
			this.message = message;
		}

		void cancel() {
			running = false;
		}

		@Override
		public void run() {
			// The key used to unwrap each message key is the current user's name from
			// PersonalService.
			decryptKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
			MessageBean msg;
			// Searches from the end for the pending message with the same uuid. With [A, B, C] and
			// B's uuid, j stops at 1; if no match exists, j ends at -1 and falls back to 0, so the
			// first pending message is processed instead.
			int j = pendingMessages.size() - 1;
			for (; j >= 0; j--) {
				MessageBean m = pendingMessages.get(j);
				if (messageId.equals(m.getUuid())) {
					break;
				}
			}
			if (j < 0) j = 0;
			msg = pendingMessages.get(j);
			msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.code);
			notifyListener(startAction, msg);
			// The loop normally runs twice: the first pass decrypts and sets a final status, and
			// the second pass sees that status and finishes. A message marked failed during link
			// or notice parsing also goes through this finishing branch and gets a success post.
			while (running) {
				if (msg.getDecryptStatus() != EnumType.DecryptStatus.DESCRYPT_ING.code) {
					if (msg.getServerStatus() != EnumType.ServerStatus.HAS_READ.code) {
						// Example: a voice length of 5 sets width to the current time in
						// milliseconds plus 5000.
						if (msg.getVoiceLength() > 0 && msg.getWidth() == 0) {
							msg.setWidth(msg.getVoiceLength() * 1000 + System.currentTimeMillis());
						}
						// contains uses equals, so a message already waiting for update is not
						// added twice.
						if (!UpdateMsgService.pendingMessages.contains(msg)) {
							LogUtil.logError("dds_test", "添加" + msg.getUuid());
							UpdateMsgService.pendingMessages.add(msg);
						}
					}
					cancel();
					pendingMessages.remove(msg);
					decryptTasks.remove(this);
					notifyListener(successAction, msg);
					notifyListener(updateAction, msg);
					break;
				}

				try {
					// Without an encrypted key the message fails at once and the loop ends.
					if (!TextUtils.isEmpty(msg.getEncryptedKey())) {
						String messageKey = msg.getEncryptedKey();

						// The message key is decrypted with the user-name key, and the result is
						// the AES key for the content.
						String aesKey = EncDecUtil.aesDecryptDefault(messageKey, decryptKey);
						String show = "";
						String messageType = msg.getMessageType();
						String filePath = msg.getFilePath();
						// For text and location, filePath holds ciphertext that decrypts straight
						// to the text; styled text is built only when the text contains
						// expressions.
						if (EnumType.MessageType.TEXT.code.equals(messageType)
								|| EnumType.MessageType.LOCATION.code.equals(messageType)) {
							String sqlDe = EncDecUtil.aesDecryptDefault(filePath, aesKey);
							show = sqlDe;
							msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
							if (FacesDataPageUtil.hasExpression(show)) {
								msg.setStyledText(FacesDataPageUtil.getInstance(appContext).parseExpressions(appContext, show.trim()));
							}
						} else if (EnumType.MessageType.LINK.code.equals(messageType)) {
							String sqlDe = EncDecUtil.aesDecryptDefault(filePath, aesKey);
							Map<String, String> sqlMap = null;
							try {
								sqlMap = JsonUtil.stringJson2Map(sqlDe);
								if (sqlMap.containsKey("title"))
									msg.setLinkTitle(sqlMap.get("title"));//标题
								if (sqlMap.containsKey("content"))
									msg.setLinkText(sqlMap.get("content"));//介绍
								if (sqlMap.containsKey("linkUrl"))
									msg.setLinkUrl(sqlMap.get("linkUrl"));//网页地址
								if (sqlMap.containsKey("iconUrl"))
									msg.setImageUrl(sqlMap.get("iconUrl"));//图像地址
								if (sqlMap.containsKey("urlContent"))
									msg.setLinkDescription(sqlMap.get("urlContent"));
								msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
							} catch (Exception e) {
								msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
								e.printStackTrace();
							} finally {
								if (sqlMap != null) sqlMap.clear();
								show = sqlDe;
							}
						} else if (EnumType.MessageType.AFFICHE.code.equals(messageType)) {
							String sqlDe = EncDecUtil.aesDecryptDefault(filePath, aesKey);
							try {
								Map<String, String> maps = JsonUtil.stringJson2Map(sqlDe);
								if (maps.containsKey("title")) msg.setLinkTitle(maps.get("title"));//标题
								if (maps.containsKey("context")) msg.setLinkText(maps.get("context"));//内容
								msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
								show = sqlDe;
							} catch (Exception e) {
								msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
								show = sqlDe;
							}
						} else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
							//通知类信息
							String sqlDe = EncDecUtil.aesDecryptDefault(filePath, aesKey);
							msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
							show = sqlDe;
							// Decrypted text longer than 1024 characters is decoded as image bytes
							// into a new .gif file in the decrypt folder, and that file path
							// becomes the avatar URL.
							if (show.length() > 1024) {          // base64
								String path = PathConfig.getDecryptDir(appContext);
								String fileName = UUID.randomUUID() + ".gif";
								byte[] bytes = Base64.decode(sqlDe.getBytes());
								FilesUtil.writeBytesToFile(bytes, path, fileName);
								msg.setAvatarUrl(path + File.separator + fileName);
							}
						} else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {

							// A picture with a remote path leaves the lists and returns without
							// any notification, so its status stays at decrypting.
							if (msg.getFilePath().startsWith("http")) {
								//远程地址的图片不解密
								pendingMessages.remove(msg);
								decryptTasks.remove(this);
								running = false;
								return;
							}

							// Local files are decrypted to a new file, and the string result is
							// kept as raw content.
							String output = PathConfig.getDecryptDir(appContext) + "decrypt_" + FilesUtil.getFileName(filePath);
							String sqlDe = EncDecUtil.aesDecryptFixedMode(msg.getFilePath(), output, aesKey);  //解密后的文件名为 decrypt_ 加原始文件名
							show = sqlDe;
							msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
						} else {
							String output = PathConfig.getDecryptDir(appContext) + "decrypt_" + FilesUtil.getFileName(filePath);
							String sqlDe = EncDecUtil.aesDecryptFixedMode(msg.getFilePath(), output, aesKey);  //解密后的文件名为 decrypt_ 加原始文件名
							show = sqlDe;
							msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
						}

						// Every successful type ends here, marking the message as unencrypted so
						// it is not treated as ciphertext again.
						msg.setRawContent(show);
						msg.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);//已经解密

						// This is the first success post; the second pass of the loop posts
						// success again along with an update, so the listener hears success twice.
						notifyListener(successAction, msg);
					} else {
						msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
						pendingMessages.remove(msg);
						running = false;
						notifyListener(failureAction, msg);
						break;
					}
				} catch (Exception e) {
					// Any exception from decryption or file writing fails the message and ends the
					// task.
					msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
					pendingMessages.remove(msg);
					running = false;
					notifyListener(failureAction, msg);
					break;
				}
			}
		}
	}
}
