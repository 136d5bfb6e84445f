/*
 * Sends group chat messages one at a time, uploading any local media file in base64 chunks before
 * posting the message to the group message URL, and retrying failed sends. encryptAndSend runs on
 * the shared ThreadPoolManager under encryptLock, fills in the key fields, saves the message, then
 * posts actionRequeue to the main thread, where notifyListener adds the message to pendingMessages
 * and submits a SendTask. Each SendTask looks its message up in pendingMessages by uuid, and tasks
 * holds the live SendTask objects so stopTask can clear their running flag. Upload progress is
 * saved in UploadDb, so a later upload of the same message resumes from a stored block. Listener
 * callbacks go through a main-looper Handler, and retryCount and taskLock are shared by every
 * task.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.listener.SendMessageListener;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.upload.UploadDb;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okgo.request.PostRequest;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;

import org.apache.mina.util.Base64;

public class SendGroupManager {

    /**
     * Created lazily by getInstance and never replaced once set.
     */
    private static SendGroupManager instance;
    private SendMessageListener listener;
    /**
     * These final int fields have constant initializers, so they are constant expressions and can
     * serve as the case labels in notifyListener's switch.
     */
    private final int actionPrepare = 0;
    private final int actionProgress = 1;
    private final int actionSuccess = 2;
    private final int actionFailure = 3;
    private final int actionRequeue = 4;
    private final int actionGroupDeleted = 5;
    private final int actionNotInGroup = 6;
    /**
     * Shared by all tasks and reset to 0 whenever a task finishes. Trace for a text message that
     * keeps failing: the failures raise it to 1, 2, 3 and 4, and only then does the check "> 3"
     * fail the message, so it gets four send attempts. Other media types add 4 at once, so they
     * fail on the next pass.
     */
    private int retryCount = 0;
    /**
     * Held by a SendTask for a whole pass of its send loop, including the retry sleeps.
     */
    final Object taskLock = new Object();
    /**
     * Serializes encryptAndSend runs on the shared thread pool, so key preparation and the requeue
     * are done one message at a time.
     */
    final Object encryptLock = new Object();
    /**
     * Guarded by synchronizing on the list itself wherever a task is added, removed or searched.
     */
    private ArrayList<SendTask> tasks = new ArrayList<>();
    /**
     * A copy-on-write list, so resendPending and the upload progress callback can iterate it while
     * tasks add or remove entries on other threads.
     */
    private List<MessageBean> pendingMessages = new CopyOnWriteArrayList<>();
    private AppContext appContext = AppContext.getInstance();
    private UploadDb uploadDb;
    /**
     * A single worker thread, so SendTasks run strictly one after another in the order they were
     * submitted.
     */
    private ExecutorService executor;
    private Handler mainHandler;

    private SendGroupManager() {
        uploadDb = new UploadDb(appContext);
        executor = Executors.newFixedThreadPool(1);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every call takes the class-level lock, so two threads asking at the same time still get the
     * same instance.
     */
    public static SendGroupManager getInstance() {
        synchronized (SendGroupManager.class) {
            if (instance == null) {
                instance = new SendGroupManager();
            }
        }
        return instance;
    }

    /**
     * The result is not returned. The message reaches the send queue later, through the
     * actionRequeue callback that encryptAndSend posts.
     */
    public void dispatchMessage(MessageBean message, String aesKey, String encMsgId) {
        encryptAndSend(message, aesKey, encMsgId);
    }

    /**
     * Skips the encryption step. The message must be added to pendingMessages before the task is
     * submitted, because SendTask.run finds its message there by uuid.
     */
    public void enqueue(MessageBean message) {
        pendingMessages.add(message);
        SendTask task = new SendTask(message.getUuid());
        synchronized (tasks) { tasks.add(task); }
        executor.submit(task);
    }

    public void setListener(SendMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Only posts an onSendProgress callback for each pending message; it submits no new task.
     */
    public void resendPending() {
        int size = pendingMessages.size();
        if (size > 0) {
            for (MessageBean pending : pendingMessages) {
                notifyListener(actionProgress, pending);
            }
        }
    }

    /**
     * The group send request is tagged with the message uuid, so cancelling the tag stops an
     * in-flight post. Clearing a task's running flag takes effect the next time the send loop or
     * the block upload loop checks it.
     */
    public void stopTask(String msgId) {
        if (tasks == null) return;
        if (tasks.size() > 0) {
            LogUtil.logError("dds_info", "stopTask----" + msgId);
            OkGo.getInstance().cancelTag((Object) msgId);
            synchronized (tasks) {
                for (SendTask task : tasks) {
                    if (task.getMsgId().equals(msgId)) {
                        task.cancel();
                    }
                }
            }
        }
    }

    /**
     * Runs off the caller's thread. On any exception, the message is saved with FAILURE status and
     * is never queued; otherwise it is saved and then handed to the main thread for queueing.
     */
    private void encryptAndSend(final MessageBean msg, final String aesKey, final String encMsgId) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (encryptLock) {
                    String encKey = aesKey;
                    // With no key passed in, the group alias is looked up by user id and
                    // msg.getSyncTime(), the same value SendTask sends as "groupID".
                    if (TextUtils.isEmpty(aesKey)) {
                        encKey = GroupService.getInstance(appContext)
                                .getGroupAlias(appContext.getUserId(), msg.getSyncTime());
                    }
                    // Messages still marked NO_ENCRYPTION have their content processed with the
                    // group key and encMsgId, and are saved as ENCRYPTION before they are sent.
                    if (msg.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.code) {
                        try {
                            msg.decodeContentWithKey(appContext, msg, null, encKey, encMsgId);
                            msg.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                            MessageService.getInstance(appContext)
                                    .saveGroupMessage(msg, EnumType.SaveType.SEND_MESSAGE.code);
                        } catch (Exception e) {
                            Logger.e(e.toString());
                            msg.setSendStatus(EnumType.SendStatus.FAILURE.code);
                            MessageService.getInstance(appContext)
                                    .saveGroupMessage(msg, EnumType.SaveType.SEND_MESSAGE.code);
                            return;
                        }
                    } else {
                        // Only LOCAL_FILE messages are reworked in this branch. Other
                        // already-encrypted types go straight to the requeue below.
                        if (msg.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
                            try {
                                String encryptedKey = msg.getEncryptedKey();
                                // The message key is decrypted with encMsgId, and the group key is
                                // decrypted with a fixed password string. The first is then used
                                // to encrypt the second, and the result becomes encryptedContent,
                                // which SendTask sends as the "key" parameter.
                                String encKey2 = EncDecUtil.aesDecryptDefault(encryptedKey, encMsgId);
                                String encryptedContent = EncDecUtil.aesDecryptDefault(encKey, "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");
                                String fullEncryptedKey = EncDecUtil.aesEncrypt(encKey2, encryptedContent);
                                msg.setEncryptedKey(encryptedKey);
                                msg.setEncryptedContent(fullEncryptedKey);
                                // prepareParams uploads from getMediaPath, so the local file path
                                // is copied there first.
                                msg.setMediaPath(msg.getFilePath());
                            } catch (Exception e) {
                                Logger.e(e.toString());
                                msg.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(appContext)
                                        .saveGroupMessage(msg, EnumType.SaveType.SEND_MESSAGE.code);
                                return;
                            }
                            msg.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                            MessageService.getInstance(appContext)
                                    .saveGroupMessage(msg, EnumType.SaveType.SEND_MESSAGE.code);
                        }
                    }
                    // Runs after the save, so only the in-memory message carries NO_ENCRYPTION
                    // when it is queued.
                    msg.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
                    // Text messages get no onSendStart callback; every other type is announced
                    // before it is queued.
                    if (!msg.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
                        notifyListener(actionPrepare, msg);
                    }
                    notifyListener(actionRequeue, msg);
                }
            }
        });
    }

    /**
     * Every action runs inside a Runnable on the main looper, so listener calls happen on the UI
     * thread. The listener is read when the Runnable runs, so callbacks are dropped while it is
     * null.
     */
    private void notifyListener(final int action, final MessageBean msg) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case actionPrepare:
                            if (listener != null) listener.onSendStart(msg);
                            break;
                        case actionProgress:
                            if (listener != null) listener.onSendProgress(msg);
                            break;
                        case actionSuccess:
                            if (listener != null) listener.onSendSuccess(msg);
                            break;
                        case actionFailure:
                            if (listener != null) listener.onSendFail(msg);
                            break;
                        // Queueing happens here on the main thread rather than in the caller, and
                        // it works the same way as enqueue.
                        case actionRequeue:
                            pendingMessages.add(msg);
                            SendTask task = new SendTask(msg.getUuid());
                            synchronized (tasks) { tasks.add(task); }
                            executor.submit(task);
                            break;
                        // actionGroupDeleted and actionNotInGroup both end in onMessageSent, so
                        // the listener cannot tell them apart by the callback alone.
                        case actionGroupDeleted:
                            if (listener != null) listener.onMessageSent(msg);
                            break;
                        case actionNotInGroup:
                            if (listener != null) listener.onMessageSent(msg);
                            break;
                    }
                }
            });
        }
    }

    /**
     * execute send single message task
     */
    private class SendTask implements Runnable {
        /**
         * Starts true. It is cleared by cancel or when the task ends, and both the send loop and
         * uploadFileInBlocks stop once it is false.
         */
        private boolean running;
        private String msgId;
        /**
         * Filled in by the upload onComplete callback, and read by prepareParams once the upload
         * returns.
         */
        private String fileUrl = "";
        /**
         * Set by onCancelled when uploadFileInBlocks sees running cleared, so prepareParams can
         * return 2 instead of treating the upload as failed.
         */
        private boolean cancelled = false;

        public SendTask(String id) {
            this.msgId = id;
            this.running = true;
        }

        public void cancel() {
            this.running = false;
        }

        public String getMsgId() {
            return msgId;
        }

        @Override
        public void run() {
            // If no uuid matches, i stays 0 and the first pending message is used. If
            // pendingMessages is empty, the get call throws.
            int i = 0;
            int len = pendingMessages.size();
            for (int j = 0; j < len; j++) {
                MessageBean temp = pendingMessages.get(j);
                if (msgId.equals(temp.getUuid())) {
                    i = j;
                    break;
                }
            }
            MessageBean msg = pendingMessages.get(i);
            if (msg.isSelected()) {
                UIHelper.setSendingState(appContext, true);
            }
            // Each pass holds taskLock and either ends the task by clearing running, or leaves
            // running set so the message is tried again.
            while (this.running) {
                synchronized (taskLock) {
                    if (retryCount > 3) {
                        msg.setSendStatus(EnumType.SendStatus.FAILURE.code);
                        MessageService.getInstance(appContext)
                                .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                        notifyListener(actionFailure, msg);
                        pendingMessages.remove(msg);
                        synchronized (tasks) { tasks.remove(this); }
                        running = false;
                        retryCount = 0;
                        continue;
                    }
                    // Any status other than PROCESSING or FAILURE counts as already settled: the
                    // message is saved and reported with no network call.
                    String sendStatus = msg.getSendStatus();
                    if (!sendStatus.equals(EnumType.SendStatus.PROCESSING.code) &&
                            !sendStatus.equals(EnumType.SendStatus.FAILURE.code)) {
                        MessageService.getInstance(appContext)
                                .saveGroupMessage(msg, EnumType.SaveType.SEND_MESSAGE.code);
                        notifyListener(actionSuccess, msg);
                        LogUtil.logDebug("dds_info", "groupMessage_FINISH2");
                        pendingMessages.remove(msg);
                        synchronized (tasks) { tasks.remove(this); }
                        running = false;
                        retryCount = 0;
                        continue;
                    }
                    HttpParams params = new HttpParams();
                    params.put("msgID", msg.getUuid());
                    params.put("msgType", msg.getMessageType());
                    params.put("key", msg.getEncryptedContent());
                    params.put("groupID", String.valueOf(msg.getSyncTime()));
                    params.put("liveTime", msg.getVoiceLength());
                    params.put("atUser", msg.getDisplayName());
                    // The return value decides the next step: 1 fails, 2 ends quietly, 3 skips the
                    // request, and 0 proceeds with the post.
                    int code = prepareParams(params, msg);
                    Long sendTime;
                    if (code == 1) {
                        Logger.e("params is null!");
                        notifyListener(actionFailure, msg);
                        MessageService.getInstance(appContext)
                                .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                        // The exception ends run. Because the task went in through submit, the
                        // exception is held in a Future that nobody reads, and the worker thread
                        // stays alive.
                        throw new RuntimeException("params is null");
                    } else if (code == 2) {
                        pendingMessages.remove(msg);
                        synchronized (tasks) { tasks.remove(this); }
                        this.running = false;
                        retryCount = 0;
                        LogUtil.logError("dds", "文件上传被取消：" + msgId);
                        continue;
                    }
                    String msgType = msg.getMessageType();
                    String temp = Urls.getInstance().getGroupMsgUrl();
                    // The 60-second read and connect timeouts apply to this message post only. The
                    // tag lets stopTask cancel it by message uuid.
                    PostRequest request = OkGoUtils.postRequest(temp, params)
                            .readTimeout(60 * 1000)
                            .connectTimeout(60 * 1000)
                            .tag((Object) msg.getUuid());
                    try {
                        // A picture over the size limit (code 3) sends no request, so result
                        // stays null and the size-error branch below runs.
                        Response response = code == 3 ? null : request.execute();
                        Result result = null;
                        // A non-2xx response leaves result null, which fails the message below
                        // without a retry.
                        if (response != null && response.isSuccessful()) {
                            String res = response.body().string();
                            LogUtil.logDebug("dds_net", temp + "\n" + res);
                            result = Result.fromJsonMap(appContext, res);
                        }
                        if (result != null) {
                            String resultCode = result.getErrorCode();
                            // Error code 1003 ends run at once, with no status change, callback or
                            // removal.
                            if ("1003".equals(resultCode)) {
                                return;
                            }
                            if (resultCode.equals("0")) {
                                // The value is parsed as a map with a "sendTime" string, which is
                                // stored for the current user before the message is marked
                                // SUCCESS.
                                sendTime = Long.parseLong((String) ((LinkedTreeMap) result.getValue()).get("sendTime"));
                                PersonalService.getInstance(appContext)
                                        .updateUserData(appContext.getUserId(), sendTime);
                                msg.setSendStatus(EnumType.SendStatus.SUCCESS.code);
                                MessageService.getInstance(appContext)
                                        .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.SUCCESS.code);
                                notifyListener(actionSuccess, msg);
                                LogUtil.logDebug("dds_info", "groupMessage_FINISH");
                                pendingMessages.remove(msg);
                                synchronized (tasks) { tasks.remove(this); }
                                running = false;
                                retryCount = 0;
                            } else {
                                // For 1508 and 1507, the in-memory status becomes
                                // RELATIONSHIP_ERROR while FAILURE is persisted, and running stays
                                // true. On the next pass this status is neither PROCESSING nor
                                // FAILURE, so the settled branch at the top saves the message and
                                // ends the task.
                                if (resultCode.equals("1508")) {
                                    msg.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.code);
                                    MessageService.getInstance(appContext)
                                            .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                                    notifyListener(actionGroupDeleted, msg);
                                    retryCount = 0;
                                    LogUtil.logDebug("dds_info", "groupMessage_FAILED_group_delete");
                                } else if (resultCode.equals("1507")) {
                                    msg.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.code);
                                    MessageService.getInstance(appContext)
                                            .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                                    notifyListener(actionNotInGroup, msg);
                                    retryCount = 0;
                                    LogUtil.logDebug("dds_info", "groupMessage_FAILED_not_in_group");
                                } else {
                                    // Any other error code sets PROCESSING so the loop sends
                                    // again. Text, link and cloud file messages wait 3 seconds per
                                    // attempt, and other types jump past the retry limit.
                                    msg.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                                    MessageService.getInstance(appContext)
                                            .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                                    LogUtil.logDebug("dds_info", "groupMessage_FAILED_" + resultCode);
                                    if (msgType.equals(EnumType.MessageType.TEXT.code) ||
                                            msgType.equals(EnumType.MessageType.LINK.code) ||
                                            msgType.equals(EnumType.MessageType.CLOUD_FILE.code)) {
                                        retryCount++;
                                        try {
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        retryCount += 4;
                                    }
                                }
                            }
                        } else {
                            // Only picture messages that fail the size check reach this branch
                            // with code 3. The size error toast is shown and the message fails.
                            if (code == 3) {
                                msg.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(appContext)
                                        .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(appContext).showSizeErrorToast(code);
                                notifyListener(actionFailure, msg);
                                pendingMessages.remove(msg);
                                synchronized (tasks) { tasks.remove(this); }
                                running = false;
                                retryCount = 0;
                            } else {
                                msg.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(appContext)
                                        .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                                notifyListener(actionFailure, msg);
                                pendingMessages.remove(msg);
                                synchronized (tasks) { tasks.remove(this); }
                                running = false;
                                retryCount = 0;
                            }
                        }
                    } catch (Exception e) {
                        // An exception from the request or from parsing is retried like an unknown
                        // error code, but with a 5-second wait. The wait happens while taskLock is
                        // held.
                        msg.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                        MessageService.getInstance(appContext)
                                .updateGroupMessageExtra(msg.getUuid(), EnumType.SendStatus.FAILURE.code);
                        LogUtil.logDebug("dds_info", "groupMessage_Exception");
                        Logger.e(e.toString());
                        if (msgType.equals(EnumType.MessageType.TEXT.code) ||
                                msgType.equals(EnumType.MessageType.LINK.code) ||
                                msgType.equals(EnumType.MessageType.CLOUD_FILE.code)) {
                            retryCount++;
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            retryCount += 4;
                        }
                    }

                }
            }

        }

        /**
         * Adds the type-specific parameters and, for local media, uploads the file first.
         *
         * @return 0 on success, 1 on failure, 2 if the upload was cancelled,
         * 3 if a picture fails the file size check
         */
        private int prepareParams(HttpParams params, MessageBean msg) {
            // Text, link and location messages skip all file handling and send getMediaPath as the
            // plain content.
            String msgType = msg.getMessageType();
            if (!EnumType.MessageType.TEXT.code.equals(msgType) &&
                    !EnumType.MessageType.LINK.code.equals(msgType) &&
                    !EnumType.MessageType.LOCATION.code.equals(msgType)) {
                if (EnumType.MessageType.VOICE.code.equals(msgType)) {
                    params.put("timeLength", String.valueOf(msg.getSendTime()));
                } else if (EnumType.MessageType.PICTURE.code.equals(msgType)) {
                    params.put("imageWidth", String.valueOf(msg.getCreateTime()));
                    params.put("imageHeight", String.valueOf(msg.getHeight()));
                } else if (EnumType.MessageType.VIDEO.code.equals(msgType)) {
                    params.put("timeLength", String.valueOf(msg.getSendTime()));
                }
                // Falls back to the name taken from the media path when the message carries no
                // file name.
                String fileName = TextUtils.isEmpty(msg.getFileName()) ? FilesUtil.getFileName(msg.getMediaPath()) : msg.getFileName();
                params.put("fileName", fileName);
                params.put("fileSize", String.valueOf(msg.getFileSize()));
                params.put("fileType", String.valueOf(msg.getFileType()));
                // Cloud file and notify messages send their media path as content without any
                // upload.
                if (EnumType.MessageType.CLOUD_FILE.code.equals(msgType) || EnumType.MessageType.NOTIFY.code.equals(msgType)) {
                    params.put("content", msg.getMediaPath());
                    return 0;
                }
                String filePath = msg.getMediaPath();
                String msgId = msg.getUuid();
                String uploadUrl = Urls.getInstance().getMessageUploadUrl();
                // Only pictures are rejected when the size check fails; other media types are
                // uploaded whatever their size.
                boolean isThumb = FilesUtil.isSizeWithinLimit(FilesUtil.getFileSize(filePath));
                boolean isImage = EnumType.MessageType.PICTURE.code.equals(msgType);
                if (isImage && !isThumb) {
                    return 3;
                } else {
                    // Cleared before each upload, so the empty check after the upload only sees a
                    // URL from this attempt.
                    fileUrl = "";
                    try {
                        uploadFileInBlocks(appContext.getUserId(), 1, msgId, filePath, uploadUrl, new SendPersonManager.UploadCallback() {
                            @Override
                            public void onProgress(String fileId, int currentBlockNumber, int bolckSize, int totalSize) {
                                // Saved after each acknowledged non-final chunk. The stored block
                                // index and block size let uploadFileInBlocks resume this
                                // message's upload later.
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.setUserId(appContext.getUserId());
                                uploadInfo.setType(1);
                                uploadInfo.setFileId(fileId);
                                uploadInfo.setUniqueId(msgId);
                                uploadInfo.setCurrentBlock(currentBlockNumber);
                                uploadInfo.setBlockSize(bolckSize);
                                uploadInfo.setPath(filePath);
                                uploadDb.save(uploadInfo);

                                // currentBlockNumber is the zero-based index of the chunk just
                                // sent, so this counts the bytes before it. Example: index 2,
                                // block 131072, total 1,000,000 gives 262144 / 1,000,000 = 0.262,
                                // so progress is 26, and the first chunk reports 0.
                                int i = currentBlockNumber * bolckSize;
                                float p = (float) i / totalSize;
                                int progress = (int) (p * 100);
                                // The progress percentage is kept on the message through
                                // setChatType.
                                msg.setChatType(progress);
                                LogUtil.logDebug("dds_info", "currentBlock:" + currentBlockNumber + ",blockSize:" + bolckSize + ",totalSize:" + totalSize);
                                LogUtil.logDebug("dds_info", "message_" + progress);
                                String msgType = msg.getMessageType();
                                if (EnumType.MessageType.VOICE.code.equals(msgType) ||
                                        EnumType.MessageType.PICTURE.code.equals(msgType) ||
                                        EnumType.MessageType.VIDEO.code.equals(msgType) ||
                                        EnumType.MessageType.LOCAL_FILE.code.equals(msgType)) {
                                    notifyListener(actionProgress, msg);
                                }

                                // Mirrors the progress and PROCESSING status onto the
                                // pendingMessages entry with the same uuid.
                                for (MessageBean msgTemp : pendingMessages) {
                                    if (msgTemp.getUuid().equals(msg.getUuid())) {
                                        msgTemp.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                                        msgTemp.setChatType(progress);
                                    }
                                }
                            }

                            @Override
                            public void onComplete(String fid, String imgUrl) {
                                // A finished upload drops its resume record and keeps the returned
                                // URL for the message content.
                                uploadDb.deleteByUniqueId(appContext.getUserId(), 1, msgId);
                                fileUrl = imgUrl;
                            }

                            @Override
                            public void onError(String msg) {
                                Logger.e(msg);
                            }

                            @Override
                            public void onCancelled() {
                                cancelled = true;
                            }
                        });
                    } catch (Exception e) {
                        return 1;
                    }

                    if (this.cancelled) {
                        return 2;
                    }
                    if (!TextUtils.isEmpty(fileUrl)) {
                        // The uploaded file's URL is sent base64-encoded as the message content.
                        String result = new String(Base64.encodeBase64(fileUrl.getBytes()));
                        params.put("content", result);
                    } else {
                        return 1;
                    }
                }
            } else {
                params.put("content", msg.getMediaPath());
            }
            return 0;
        }

        /**
         * Reads the file in fixed blocks and posts each one through uploadChunk, then finishes
         * with uploadFinalChunk. Example: a 300,000-byte file with 131072-byte blocks gives
         * maxTimes 2 and mod 37,856, so blocks 0 and 1 go as chunks, and the last 37,856 bytes go
         * as the final chunk at offset 262144.
         */
        private void uploadFileInBlocks(long userId, int type, String uniqueIdentify, String path, String
                url, SendPersonManager.UploadCallback callback) throws Exception {
            int startIndex = 0;

            File file = new File(path);
            if (!file.exists()) {
                throw new Exception("file not fonud!");
            }

            // 128 KiB is the default block size. A stored record replaces both the start block and
            // the size, so a resumed upload keeps the block size it started with.
            long blockSize = 131072;
            UploadInfo uploadInfo = uploadDb.findByUniqueId(userId, type, uniqueIdentify);
            if (uploadInfo != null) {
                // The stored block is the index of the last acknowledged chunk, so a resumed
                // upload sends that chunk again before moving on.
                startIndex = uploadInfo.getCurrentBlock();
                blockSize = uploadInfo.getBlockSize();
                LogUtil.logDebug("fj_test", " uploadInfo.getBlockSize()" + uploadInfo.getBlockSize());
            }

            int MAX_BYTE = (int) blockSize;
            LogUtil.logDebug("fj_test", " MAX_BYTE" + MAX_BYTE);
            // The integer division gives the number of full blocks, and the modulo gives the size
            // of the remainder.
            int maxTimes = (int) ((int) file.length() / MAX_BYTE);
            int mod = (int) file.length() % MAX_BYTE;

            int currentBlockNumber;
            long offset = (long) startIndex * MAX_BYTE;

            byte[] frist;
            RandomAccessFile out = new RandomAccessFile(file, "r");
            int blockLen;
            if (maxTimes > 0) {
                for (int i = startIndex; i < maxTimes; i++) {
                    blockLen = MAX_BYTE;
                    // Checked before each block, so cancelling stops the upload at a block
                    // boundary and reports it through onCancelled.
                    if (!running) {
                        callback.onCancelled();
                        break;
                    }
                    currentBlockNumber = i;

                    frist = new byte[MAX_BYTE];
                    out.seek(offset);
                    out.read(frist);

                    byte[] encodeBase64 = Base64.encodeBase64(frist);
                    String result = new String(encodeBase64);

                    uploadChunk(userId, type, uniqueIdentify, path, result, url, (int) offset, currentBlockNumber, blockLen, (int) file.length(), callback);
                    // When the size is an exact multiple of the block size, the last full block is
                    // sent twice: once as a chunk and again as the final chunk. Example: 262144
                    // bytes gives the final post at offset 131072 with fileSize 262144.
                    if (mod == 0 && (maxTimes - 1 == i)) {
                        uploadFinalChunk(userId, type, uniqueIdentify, path, result, url, (int) offset, frist.length, callback);
                    }

                    offset += blockLen;
                }

                // The remainder is sent as the final chunk only if the loop was not cancelled.
                if (mod > 0 && !cancelled) {
                    frist = new byte[mod];
                    out.seek((long) maxTimes * MAX_BYTE);
                    out.read(frist);
                    byte[] encodeBase64 = Base64.encodeBase64(frist);
                    String result = new String(encodeBase64);
                    uploadFinalChunk(userId, type, uniqueIdentify, path, result, url, (int) offset, frist.length, callback);
                }
            } else {
                // Files smaller than one block go up as a single final chunk at offset 0. An empty
                // file sends a zero-byte final chunk.
                frist = new byte[mod];

                out.seek((long) maxTimes * MAX_BYTE);
                out.read(frist);
                byte[] encodeBase64 = Base64.encodeBase64(frist);
                String result = new String(encodeBase64);
                uploadFinalChunk(userId, type, uniqueIdentify, path, result, url, 0, frist.length, callback);
            }
        }

        /**
         * Marks the upload as ended with isEnd 1 and sends offset plus length as fileSize, which
         * is the full file length. A non-zero error code is passed to onError rather than thrown.
         */
        private void uploadFinalChunk(long userId, int type, String uniqueIdentify, String
                path, String base64, String url, int offset, int buffer, final SendPersonManager.UploadCallback callback) throws AppException {
            HttpParams params = new HttpParams();
            params.put("userID", userId);
            params.put("content", base64);
            params.put("startHand", offset);
            params.put("isEnd", 1);
            params.put("fileSize", offset + buffer);
            params.put("fileName", FilesUtil.getFileName(path));
            params.put("mimeType", FilesUtil.getMediaType(FilesUtil.getFileName(path)).toString());
            UploadInfo uploadInfo = uploadDb.findByUniqueId(userId, type, uniqueIdentify);
            // Before any chunk is recorded, for example for a file of one block or less, the
            // fileID is sent empty.
            params.put("fileID", uploadInfo != null ? uploadInfo.getFileId() : "");

            LogUtil.logDebug("dds_net", "upload url :" + url);
            String res = OkGoUtils.postRequestSync(url, params, false);
            LogUtil.logDebug("dds_net", "post result \n:" + res);
            Result result = Result.fromJsonMap(appContext, res);
            if (result.getErrorCode().equals("0")) {
                Map<String, Object> entrys = (Map<String, Object>) result.getValue();
                // onComplete receives the server's fileID and fileUrl, and the fileUrl becomes the
                // message content.
                callback.onComplete(String.valueOf(entrys.get("fileID")), String.valueOf(entrys.get("fileUrl")));
            } else {
                callback.onError("result code:" + result + ",msg:" + result.getErrorMsg());
            }
        }

        /**
         * Posts one block with isEnd 0 and its own length as fileSize. The progress argument
         * carries the block index through to onProgress.
         */
        private void uploadChunk(long userId, int type, String uniqueIdentify, String
                path, String base64, String url, int offset, int progress, int buffer, int fileSize, final SendPersonManager.UploadCallback callback) throws Exception {
            HttpParams params = new HttpParams();
            params.put("userID", userId);
            params.put("content", base64);
            params.put("startHand", offset);
            params.put("isEnd", 0);
            params.put("fileSize", buffer);
            params.put("fileName", FilesUtil.getFileName(path));
            params.put("mimeType", FilesUtil.getMediaType(FilesUtil.getFileName(path)).toString());
            UploadInfo uploadInfo = uploadDb.findByUniqueId(userId, type, uniqueIdentify);
            // The server's fileID from an earlier chunk is saved by onProgress, so every chunk
            // after the first sends it back.
            params.put("fileID", uploadInfo != null ? uploadInfo.getFileId() : "");
            LogUtil.logDebug("dds_net", "upload url :" + url);
            String res = OkGoUtils.postRequestSync(url, params, false);
            LogUtil.logDebug("dds_net", "post result \n:" + res);
            Result result = Result.fromJsonMap(appContext, res);
            if (result.getErrorCode().equals("0")) {
                Map<String, Object> entrys = (Map<String, Object>) result.getValue();
                callback.onProgress(String.valueOf(entrys.get("fileID")), progress, buffer, fileSize);
            } else {
                // Unlike the final chunk, a rejected block throws. That stops the block loop, and
                // prepareParams returns 1.
                throw new Exception("result code:" + result + ",msg:" + result.getErrorMsg());
            }
        }
    }
}
