/*
 * Decrypts chat messages on one background worker and reports each result to a listener on the
 * main thread. getInstance keeps one manager per signed-in user; callers set the random key and
 * listener, then call submitMessage, which queues the message in pendingMessages and hands a
 * DecryptTask to the executor. Each task finds its message by uuid, decrypts the per-message key
 * with randomKey, then decrypts the content according to the message type. Results go out through
 * dispatchResult, which posts to the main looper. release shuts the worker down and drops the
 * shared instance.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.listener.DecryptListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 解密消息
 */
public class DecryptManager {
	/**
	 * Action codes passed to dispatchResult; each selects which listener callback or UI action
	 * runs on the main thread.
	 */
	private final byte ACTION_START = 0;
	private final byte ACTION_SUCCESS = 1;
	private final byte ACTION_FAILED = 2;
	private final byte ACTION_UI_NOTIFY = 3;
	
	/**
	 * Shared between the submitting thread and the worker thread, so it is a synchronized list;
	 * each DecryptTask looks up its own message here by uuid and removes it when it finishes.
	 */
	private List<MessageBean> pendingMessages = Collections.synchronizedList(new ArrayList<MessageBean>());
	private ArrayList<DecryptTask> tasks = new ArrayList<DecryptTask>();
	private DecryptListener listener;
	private ExecutorService executor;
    private Handler handler;
    /**
     * Key used by every task to decrypt a message's encrypted key; it stays empty until
     * setRandomKey is called, so it must be set before messages are submitted.
     */
    private String randomKey = "";
    
    private static AppContext appContext = null;
    private static DecryptManager instance = null;
    private static long currentUserId = -1;
    
    /**
     * 得到DecryptManager的实例
     * @param app
     * @return DecryptManager的实例
     */
    public static DecryptManager getInstance(AppContext app) {
    	// A new manager is built when none exists or the signed-in user id differs from the one
    	// this manager was made for; for example, going from user 5 to user 7 replaces the
    	// instance with a fresh executor and an empty queue.
    	if (instance == null ||
    			DecryptManager.appContext == null ||
    			DecryptManager.currentUserId < 0 ||
    			DecryptManager.currentUserId != app.getUserId()) {
    		synchronized (DecryptManager.class) {
    			instance = new DecryptManager(app);
			}
		}
    	return instance;
	}
    
    private DecryptManager(AppContext app) {
    	DecryptManager.appContext = app;
    	DecryptManager.currentUserId = DecryptManager.appContext.getUserId();
        // One worker thread, so tasks run one at a time in the order they were submitted.
        executor = Executors.newFixedThreadPool(1);
        // Bound to the main looper so that listener callbacks and notifications run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
	}
    
    /**
     * 设置randomKey
     * @param randomKey
     */
    public void setRandomKey(String randomKey) {
    	this.randomKey = randomKey;
    }

    /**
     * 设置DecryptListener
     * @param listener DecryptListener
     */
    public void setListener(DecryptListener listener) {
        this.listener = listener;
    }

    /**
     * 提交解密任务
     * @param message MessageBean
     */
    public void submitMessage(MessageBean message) {
    	// The message is added before the task is submitted, so that run can always find it by
    	// uuid.
    	pendingMessages.add(message);
    	DecryptTask task = new DecryptTask(message);
    	tasks.add(task);
        executor.submit(task);
    }
    
    /**
     * 释放资源
     */
    public void release() {
    	// shutdownNow interrupts the running task and discards queued ones; clearing instance
    	// makes the next getInstance call build a new manager.
    	executor.shutdownNow();
    	tasks.clear();
        pendingMessages.clear();
        if (instance != null) {
			DecryptManager.instance = null;
		}
    }

    /**
     * 分发任务执行的结果
     * @param action 动作
     * @param bean MessageBean
     */
    public void dispatchResult(final int action, final MessageBean bean) {
        if(handler == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                switch (action) {
                case ACTION_START:
                    if (null != listener) {
                    	listener.onDecryptStart(bean);
					}
                    break;
				case ACTION_SUCCESS:
					if (null != listener) {
						listener.onDecryptSuccess(bean);
					}
					break;
				case ACTION_FAILED:
					// A failure also refreshes the stored message as a person chat before the
					// listener hears of it.
					UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
						
					if (null != listener) {
						listener.onDecryptFail(bean);
					}
					break;
				case ACTION_UI_NOTIFY:
					UIHelper.showMessageNotification(appContext, bean);
				}
            }
        });
    }

	class DecryptTask implements Runnable {
		private MessageBean message;
		private boolean running = false;
		private String msgId;
		DecryptTask(MessageBean message) {
			running = true;
			this.msgId = message.getUuid();
			this.message = message;
		}

		@Override
		public void run() {
			int _index = 0;
			// Finds the index of this task's message by uuid; if nothing matches, _index stays 0
			// and the first pending message is used.
			for (int i = 0; i < pendingMessages.size(); i++) {
				MessageBean m = pendingMessages.get(i);
				if (msgId.equals(m.getUuid())) {
					_index = i;
					break;
				}
			}

			MessageBean _msg = pendingMessages.get(_index);

			// Voice and video call messages are not decrypted: an unread one is marked read in the
			// message service, it is marked as decrypted, and the task ends with no listener
			// callback.
			if (message.getMessageType().equals(EnumType.MessageType.VOIP.code)
					|| message.getMessageType().equals(
							EnumType.MessageType.VOIP_VIDEO.code)) {

				if (message.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {// 未读状态
					// 音视频通话消息的已读状态直接更改为已读
					MessageService.getInstance(appContext).setMessageStatus(message.getUuid(),
							EnumType.ReadStatus.HAS_READ_SUCCESS.code);
				}
				_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
				pendingMessages.remove(_msg);
				tasks.remove(this);
				running = false;
				return;
			}

			_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.code);
			dispatchResult(ACTION_START, _msg);
			// On the first pass the content is decrypted and the status changes; the continue then
			// sends the second pass into the else branch, which removes the message and handles
			// notification before the loop ends.
			while (running) {
				if (_msg.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_ING.code) {
					try {
						if (!TextUtils.isEmpty(_msg.getEncryptedKey())) {
							// Two-stage decryption: randomKey unlocks the message's own key, and
							// that key then decrypts the content held in filePath.
							String _randomKey = EncDecUtil.aesDecryptDefault(_msg.getEncryptedKey(), randomKey);
							String messageType = _msg.getMessageType();
							String filePath = _msg.getFilePath();
							String rawContent = "";
							if (EnumType.MessageType.TEXT.code.equals(messageType)
										|| EnumType.MessageType.LOCATION.code.equals(messageType)) {
								rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);
								_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
								if (FacesDataPageUtil.hasExpression(rawContent)) {// 含有表情时解析表情
									SpannableString ss = FacesDataPageUtil.getInstance(appContext).parseExpressions(appContext, rawContent.trim());
									_msg.setStyledText(ss);
								}
							} else if(EnumType.MessageType.LINK.code.equals(messageType)) {// 分享链接
								rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);

								Map<String, String> _linkMap = null;
								try {
									_linkMap = JsonUtil.stringJson2Map(rawContent);

									if (_linkMap.containsKey("title")) {
										_msg.setLinkTitle(_linkMap.get("title"));
									}
									if (_linkMap.containsKey("content")) {
										_msg.setLinkText(_linkMap.get("content"));
									}
									if (_linkMap.containsKey("linkUrl")) {
										_msg.setLinkUrl(_linkMap.get("linkUrl"));
									}
									if (_linkMap.containsKey("iconUrl")) {
										_msg.setImageUrl(_linkMap.get("iconUrl"));
									}
									if (_linkMap.containsKey("urlContent")) {
										_msg.setLinkDescription(_linkMap.get("urlContent"));
									}
									_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
								} catch (Exception e) {
									_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
									e.printStackTrace();
								} finally {
									if (_linkMap != null) {
										_linkMap.clear();
									}
								}

							} else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) { 
								// 此种消息类型是：消息提醒类型
								
								// 解密提醒消息
								rawContent = EncDecUtil.aesDecryptDefault(filePath, _randomKey);
								_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code); 
								
								// Content longer than 1024 characters is taken as a base64 GIF;
								// for example, a 2000-character result is decoded into a file
								// named with a random UUID plus ".gif" in the decrypt folder, and
								// that path becomes the avatar URL.
								if(rawContent.length() > 1024){  
									// gif用base64保存，解码后写入文件
									String notifyPicPath = PathConfig.getDecryptDir(appContext);
									String notifyPicName = UUID.randomUUID() + ".gif";
									FilesUtil.writeBytesToFile(Base64.decode(rawContent.getBytes()), notifyPicPath, notifyPicName);
									_msg.setAvatarUrl(notifyPicPath + File.separator + notifyPicName);  
								} 
							}else {
								// 判断是否图片类型的文件，并且时网络文件
								if (EnumType.MessageType.PICTURE.code.equals(messageType) && _msg.getFilePath().startsWith("http")) {
									pendingMessages.remove(_msg);
									tasks.remove(this);
									running = false;
									return;
								}
								// 参数：原始加密文件、目标文件路径、密钥
								rawContent = EncDecUtil.aesDecryptFixedMode(filePath, PathConfig.getDecryptDir(appContext) + "decrypt_" + FilesUtil.getFileName(filePath), _randomKey);
								_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
							}

							_msg.setRawContent(rawContent);
							_msg.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
							dispatchResult(ACTION_SUCCESS, _msg);
							// The status is now DESCRYPT_OVER, or DESCRYPT_FAILED if the link JSON
							// could not be parsed, so the next pass takes the cleanup branch.
							continue;
						}else {
							// Without an encrypted key nothing can be decrypted, so the message is
							// failed and break leaves the loop at once.
							_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                            pendingMessages.remove(_msg);
							running = false;
							dispatchResult(ACTION_FAILED, _msg);
							LogUtil.logError("dds", "解密的randomKey为空,msgId:"
									+ _msg.getUuid(), "decrypt");
						}
						break;
					} catch (Exception e) {
						// Any exception from decryption or file writing fails the message; setting
						// running to false ends the loop.
						_msg.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                        pendingMessages.remove(_msg);
						running = false;
						dispatchResult(ACTION_FAILED, _msg);
						LogUtil.logError("dds", "解密失败,msgId:" + _msg.getUuid(), "decrypt");
					}
				} else {
                    pendingMessages.remove(_msg);
					tasks.remove(this);
					running = false;
					
					// An unread hidden message raises a notification, and its voice length is read
					// as seconds to set an expiry time: a length of 30 stores now plus 30000 ms in
					// width and in the database. A non-zero width means the expiry is already set
					// and is not restarted.
					if ((_msg.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.code)
							&&_msg.isHidden()) {// 未读的隐藏消息
						dispatchResult(ACTION_UI_NOTIFY, _msg);// 发通知提醒

						if (_msg.getVoiceLength() > 0
								&& _msg.getWidth() == 0) {// 还没有设置时间的，设置时间
							// 更新消息时限
							long durTime = _msg.getVoiceLength() * 1000L
									+ System.currentTimeMillis();
							_msg.setWidth(durTime);
							MessageService.getInstance(appContext).updateMessageTimestamp(
									_msg.getUuid(), durTime);
						}
					}
					break;
				}
			}
		}
	}
}
