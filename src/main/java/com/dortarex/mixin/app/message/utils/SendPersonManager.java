/*
 * Sends outgoing chat messages to the server, first uploading any attached local file in base64
 * blocks, and reports each message's progress and outcome to one listener. The public entry points
 * prepare a message on ThreadPoolManager's pool while holding sendLock: they resolve a key, either
 * run decodeContent or rebuild a session key for LOCAL_FILE messages, and save the bean through
 * MessageService. Preparation then posts an enqueue action to the main-thread Handler, which adds
 * the bean to messages and submits a SendTask to a single-thread executor. Each task finds its
 * bean by uuid, uploads media through fillParamsAndUpload and uploadInBlocks, posts the send
 * request and updates the stored status. All tasks share retryCount, and the lists are read and
 * written by the main thread, the executor and stopTask.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.listener.SendMessageListener;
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
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.apache.mina.util.Base64;

/**
 * One process-wide instance holds all pending sends, so every field below is shared by all
 * messages and all callers.
 */
public class SendPersonManager {

    private static SendPersonManager instance;

    private SendPersonManager() {
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still get one
     * shared object.
     */
    public static SendPersonManager getInstance() {
        synchronized (SendPersonManager.class) {
            if (instance == null) {
                instance = new SendPersonManager();
            }
        }
        return instance;
    }

    /**
     * Private action codes passed to notifyListener. The two ENQUEUE codes make the main thread
     * create and submit a SendTask instead of calling the listener.
     */
    private final int ACTION_SENDING = 0;
    private final int ACTION_PROGRESS = 1;
    private final int ACTION_SUCCESS = 2;
    private final int ACTION_FAILURE = 3;
    private final int ACTION_ENQUEUE = 4;
    private final int ACTION_ENQUEUE_SILENT = 5;
    /**
     * Shared by all tasks rather than kept per task. This works because the single-thread executor
     * runs one task at a time and every path that ends a task resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Held for each pass of a task's send loop, including the retry sleeps.
     */
    private final Object taskLock = new Object();
    /**
     * Serialises message preparation across the pool threads, so enqueue actions are posted in the
     * order preparations finish.
     */
    private final Object sendLock = new Object();
    /**
     * Live tasks, kept so stopTask can find them by message id. Copy-on-write lets main-thread
     * adds and executor removals happen while another thread iterates.
     */
    private List<SendTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Beans waiting to be sent; a task locates its bean here by uuid. The list is also scanned by
     * upload progress updates and by resendMessages.
     */
    private List<MessageBean> messages = new CopyOnWriteArrayList<>();
    private AppContext context = AppContext.getInstance();
    /**
     * One worker thread, so submitted SendTasks run strictly one after another in submit order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);//建立固定长度的线程池
    /**
     * Used by notifyListener to move listener calls and task creation onto the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());//绑定主线程
    private SendMessageListener listener;
    /**
     * Stores per-file resume records (file id, last block index, block size), keyed by user, type
     * and message uuid.
     */
    private UploadDb uploadDb = new UploadDb(context);

    /**
     * Runs the full preparation and then queues a normal-mode task; the work happens
     * asynchronously and this call returns at once.
     */
    public void sendMessage(final MessageBean msgBean, String _key, String _secretKey) {
        encryptAndSend(msgBean, _key, _secretKey);
    }

    /**
     * Same path as sendMessage but ends in the silent enqueue action. The flag only controls
     * saving and the start notification.
     */
    public void sendMessageWithFlag(final MessageBean msgBean, final String _key, final String _secretKey, final int flag) {
        encryptAndSendWithFlag(msgBean, _key, _secretKey, flag);
    }

    /**
     * Skips key resolution and saving. The bean is added and the task submitted from the caller's
     * thread, and the task runs in the default mode 0.
     */
    public void submit(MessageBean messageBean) {
        messages.add(messageBean);
        final SendTask task = new SendTask(messageBean.getUuid());
        tasks.add(task);
        executor.submit(task);
    }

    /**
     * Posts ACTION_PROGRESS for each bean still in messages. It enqueues nothing and sends no
     * request.
     */
    public void resendMessages() {
        int length = messages.size();
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                MessageBean tempMsgBean = messages.get(i);
                notifyListener(ACTION_PROGRESS, tempMsgBean);
            }
        }
    }

    public void setListener(SendMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any OkGo request tagged with this id first; send requests are tagged with the
     * message uuid. It then clears running on each matching task, so the send loop and the block
     * upload loop stop at their next check.
     */
    public void stopTask(String messageId) {
        if (tasks == null) return;
        final int length = tasks.size();
        if (length > 0) {
            LogUtil.logError("dds_info", "stopTask----" + messageId);
            OkGo.getInstance().cancelTag(messageId);
            // iterate over a copy, cancel() removes the task from the list
            for (SendTask task : new ArrayList<>(tasks)) {
                if (task.getMessageId().equals(messageId)) {
                    task.cancel();
                }
            }
        }
    }

    /**
     * Failures in this method are only saved as FAILURE on the bean. Nothing is enqueued, so no
     * task runs and no listener callback fires.
     */
    private void encryptAndSend(final MessageBean msgBean, final String _key, final String _secretKey) {
        ThreadPoolManager.execute(() -> {
            synchronized (sendLock) {
                // A null or empty key is replaced by the business text MessageService stores for
                // this user and the recipient. The resolved key is used only by the decodeContent
                // branch.
                String key = _key;
                if (android.text.TextUtils.isEmpty(key)) {
                    key = MessageService.getInstance(context).getBusinessText(context.getUserId(), msgBean.getToId());
                }
                // Only beans still marked NO_ENCRYPTION go through decodeContent. Already-marked
                // beans are changed only when they are LOCAL_FILE.
                if (msgBean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.code) {
                    try {
                        msgBean.decodeContent(context, msgBean, null, key, _secretKey);
                        msgBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                        MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                    } catch (Exception e) {
                        msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                        MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                        return;
                    }
                } else { //已加密的case
                    if (msgBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) { //本地传阅的封装sessionKey
                        try {
                            // Recovers the session key from getEncryptedKey with _secretKey. The
                            // new content is the first four hex characters of the session key's
                            // MD5 followed by rsaEncrypt of the session key with extraInfo as its
                            // second argument.
                            String sessionKey = EncDecUtil.aesDecryptDefault(msgBean.getEncryptedKey(), _secretKey);
                            msgBean.setEncryptedContent(Md5Util.md5Hex(sessionKey).substring(0, 4) + EncDecUtil.rsaEncrypt(sessionKey, msgBean.getExtraInfo()));
                            // The bean's file path becomes its media path, which is what
                            // fillParamsAndUpload later uploads.
                            msgBean.setMediaPath(msgBean.getFilePath());
                        } catch (Exception e) {
                            msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                            MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                            return;
                        }
                        msgBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                        MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                    }
                }
                // The saves above ran while the bean was marked ENCRYPTION. From here the bean
                // handed to the listener and to the task carries NO_ENCRYPTION.
                msgBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
                // TEXT messages get no start callback; every other type gets onSendStart before it
                // is queued.
                if (!msgBean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
                    notifyListener(ACTION_SENDING, msgBean);
                }
                // Task creation is posted to the main thread instead of done here, so the bean
                // enters messages and tasks on the same thread as the listener calls.
                notifyListener(ACTION_ENQUEUE, msgBean);
            }
        });
    }

    // flag 7700: the message is not saved and no start notification is sent
    private void encryptAndSendWithFlag(final MessageBean msgBean, final String _key, final String _secretKey, final int flag) {
        // Mirrors encryptAndSend step for step; each flag check below is the only difference.
        ThreadPoolManager.execute(() -> {
            synchronized (sendLock) {
                String key = _key;
                if (android.text.TextUtils.isEmpty(key)) {
                    key = MessageService.getInstance(context).getBusinessText(context.getUserId(), msgBean.getToId());
                }
                if (msgBean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.code) {
                    try {
                        msgBean.decodeContent(context, msgBean, null, key, _secretKey);
                        msgBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                        // With flag 7700 the prepared bean is never persisted, either on success
                        // or on failure.
                        if (flag != 7700)
                            MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                    } catch (Exception e) {
                        if (flag != 7700) {
                            msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                            MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                        }
                        return;
                    }
                } else { //已加密的case
                    if (msgBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) { //本地传阅的封装sessionKey
                        try {
                            String sessionKey = EncDecUtil.aesDecryptDefault(msgBean.getEncryptedKey(), _secretKey);
                            msgBean.setEncryptedContent(Md5Util.md5Hex(sessionKey).substring(0, 4) + EncDecUtil.rsaEncrypt(sessionKey, msgBean.getExtraInfo()));
                            msgBean.setMediaPath(msgBean.getFilePath());
                        } catch (Exception e) {
                            if (flag != 7700) {
                                msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                            }
                            return;
                        }
                        msgBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
                        if (flag != 7700) {
                            MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                        }
                    }
                }

                msgBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
                // The start callback needs both a flag other than 7700 and a non-TEXT type.
                if (flag != 7700) {
                    if (!msgBean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
                        notifyListener(ACTION_SENDING, msgBean);
                    }
                }
                // The silent enqueue is posted for every flag value, not only for 7700.
                notifyListener(ACTION_ENQUEUE_SILENT, msgBean);
            }
        });
    }

    /**
     * Every action is posted to the main looper, even when it comes from the executor or a pool
     * thread. The listener is read when the post runs, so a null listener at that moment drops the
     * event.
     */
    private void notifyListener(final int action, final MessageBean msgBean) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case ACTION_SENDING:
                            if (listener != null) {
                                listener.onSendStart(msgBean);
                            }
                            break;
                        case ACTION_PROGRESS:
                            if (listener != null) {
                                listener.onSendSuccess(msgBean);
                            }
                            break;
                        case ACTION_SUCCESS:
                            if (listener != null) {
                                listener.onSendProgress(msgBean);
                            }
                            break;
                        case ACTION_FAILURE:
                            if (listener != null) {
                                listener.onSendFail(msgBean);
                            }
                            break;
                        // Adds the bean and submits its task in one main-thread step, so the task
                        // always finds its bean in messages when it runs.
                        case ACTION_ENQUEUE:
                            messages.add(msgBean);
                            final SendTask task = new SendTask(msgBean.getUuid());
                            tasks.add(task);
                            executor.submit(task);
                            break;
                        case ACTION_ENQUEUE_SILENT:
                            messages.add(msgBean);
                            // This task is always built with mode 7700, whatever flag the caller
                            // passed, so it never sets the sending state.
                            final SendTask taskSilent = new SendTask(msgBean.getUuid(), 7700);
                            tasks.add(taskSilent);
                            executor.submit(taskSilent);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends one message identified by uuid on the executor thread. It loops until the send
     * succeeds, fails for good, the upload is cancelled, or stopTask clears running.
     */
    private class SendTask implements Runnable {
        /**
         * Set true by both constructors and cleared by cancel or by any path that ends the task.
         * The block upload loop also reads it.
         */
        private boolean running = false;
        private int mode;
        private String messageId;
        /**
         * Holds the fileUrl from a successful end block; fillParamsAndUpload resets it to empty
         * before each upload.
         */
        private String uploadResult = "";
        /**
         * Set by onCancelled and never cleared, so once an upload is cancelled every later call to
         * fillParamsAndUpload on this task returns 2.
         */
        private boolean uploadCancelled = false;

        public SendTask(final String messageId, final int mode) {
            this.messageId = messageId;
            this.running = true;
            this.mode = mode;
        }

        /**
         * Leaves mode at 0, which is the normal mode that may set the sending state.
         */
        public SendTask(final String messageId) {
            this.messageId = messageId;
            this.running = true;
        }

        public String getMessageId() {
            return messageId;
        }

        /**
         * Removes the task from tasks but not its bean from messages. A running request is stopped
         * only through the tag cancel in stopTask.
         */
        public void cancel() {
            running = false;
            tasks.remove(this);
        }

        @Override
        public void run() {
            // Looks the bean up by uuid each time the task starts, because messages may have
            // changed since the task was created.
            int size = messages.size();
            int position = 0;
            for (int i = 0; i < size; ++i) {
                final MessageBean tmsgBean = messages.get(i);
                if (messageId.equals(tmsgBean.getUuid())) {
                    position = i;
                    break;
                }
            }
            final MessageBean msgBean = messages.get(position);
            // Normal-mode tasks set the global sending state, but only for a bean that is
            // selected.
            if (mode != 7700) {
                if (msgBean.isSelected()) {
                    UIHelper.setSendingState(context, true);
                }
            }
            // Each pass holds taskLock from the retry check through the request and any sleep.
            while (running) {
                synchronized (taskLock) {
                    // Retry limit example: a TEXT send that keeps getting an unknown error code
                    // runs with retryCount 0, 1, 2 and 3, then hits 4 here and fails. Any other
                    // type adds 4 after one try, so it fails on the next pass.
                    if (retryCount > 3) {
                        msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                        MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                        notifyListener(ACTION_FAILURE, msgBean);
                        messages.remove(msgBean);
                        tasks.remove(this);
                        running = false;
                        retryCount = 0;
                        break;
                    }
                    // Only PROCESSING and FAILURE beans are sent. Any other status goes to the
                    // final else branch, which saves the bean and reports success without a
                    // request.
                    String sendStatus = msgBean.getSendStatus();
                    if (EnumType.SendStatus.PROCESSING.code.equals(sendStatus) || EnumType.SendStatus.FAILURE.code.equals(sendStatus)) {
                        // These params are common to every message type; fillParamsAndUpload adds
                        // the type-specific ones and the content.
                        HttpParams params = new HttpParams();
                        params.put("msgID", msgBean.getUuid());
                        params.put("msgType", msgBean.getMessageType());
                        params.put("toID", String.valueOf(msgBean.getToId()));
                        params.put("liveTime", String.valueOf(msgBean.getVoiceLength()));
                        params.put("key", msgBean.getEncryptedContent());
                        params.put("fromKey", msgBean.getFileUrl());
                        int uploadState = fillParamsAndUpload(params, msgBean);
                        // Upload state 1 is a permanent failure: the bean is stored as FAILURE and
                        // the listener gets onSendFail, with no retry.
                        if (uploadState == 1) {
                            msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                            MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                            notifyListener(ACTION_FAILURE, msgBean);
                            messages.remove(msgBean);
                            tasks.remove(this);
                            running = false;
                            retryCount = 0;
                            break;
                        }
                        // Upload state 2 (cancelled) drops the bean and the task without updating
                        // the stored status or calling the listener.
                        if (uploadState == 2) {
                            messages.remove(msgBean);
                            tasks.remove(this);
                            running = false;
                            retryCount = 0;
                            break;
                        }
                        final String msgType = msgBean.getMessageType();
                        String url = Urls.getInstance().getSendMsgUrl();
                        // Recipient or sender id -2, or text containing "-2", selects the customer
                        // URL. Recipient id -3 selects the device URL; everything else uses the
                        // normal send URL.
                        if (msgBean.getToId() == -2 || msgBean.getFromId() == -2 || msgBean.getText().contains(String.valueOf(-2))) {
                            url = Urls.getInstance().getCustomerSendMsgUrl();
                        } else if (msgBean.getToId() == -3) {
                            url = Urls.getInstance().getSendDeviceMsgUrl();
                        }
                        // Tagging with the uuid is what lets stopTask cancel this request through
                        // OkGo.
                        PostRequest request = OkGoUtils.postRequest(url, params).tag(msgBean.getUuid()); //设置请求Tag
                        try {
                            String result = null;
                            Result messageResult = null;
                            // A picture over the size limit (state 3) sends no request.
                            Response response = uploadState == 3 ? null : request.execute();
                            // Only a successful HTTP response is parsed. A null, failed or
                            // unparsable response leaves messageResult null and goes to the else
                            // branch below.
                            if (response != null && response.isSuccessful()) {
                                result = response.body().string();
                                LogUtil.logDebug("dds_net", url + "\n" + result);
                                messageResult = Result.fromJsonMap(context, result);
                            }
                            if (messageResult != null) {
                                String errorCode = messageResult.getErrorCode();
                                // Code 1003 leaves the loop with running still true, so the
                                // status, both lists and retryCount are left as they are.
                                if ("1003".equals(errorCode)) {
                                    break;
                                } else if (errorCode.equals("0")) { //成功
                                    msgBean.setSendStatus(EnumType.SendStatus.SUCCESS.code);
                                    MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.SUCCESS.code);
                                    notifyListener(ACTION_SUCCESS, msgBean);
                                    LogUtil.logDebug("dds_info", "message_FINISH");
                                    messages.remove(msgBean);
                                    tasks.remove(this);
                                    running = false;
                                    retryCount = 0;
                                    break;
                                } else if (errorCode.equals("1205")) {
                                    msgBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.code);
                                    MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.RELATIONSHIP_ERROR.code);
                                    notifyListener(ACTION_FAILURE, msgBean);
                                    retryCount = 0;
                                    LogUtil.logDebug("dds_info", "message_FAILED_no_friend");
                                    continue;
                                } else {
                                    // Any other code keeps the bean PROCESSING in memory but
                                    // stores FAILURE, then falls through to the retry increment
                                    // below.
                                    msgBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                                    MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                                    LogUtil.logDebug("dds_info", "message_FAILED__" + errorCode);
                                }
                            } else { //失败
                                // State 3 always lands here because it sends no request.
                                if (uploadState == 3) { //图片过大
                                    msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                    MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                                    MessageService.getInstance(context).showSizeErrorToast(uploadState);
                                    notifyListener(ACTION_FAILURE, msgBean);
                                    messages.remove(msgBean);
                                    tasks.remove(this);
                                    running = false;
                                    retryCount = 0;
                                    break;
                                }
                                // An HTTP-level failure is final at once; only server error codes
                                // and exceptions are retried.
                                msgBean.setSendStatus(EnumType.SendStatus.FAILURE.code);
                                MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                                notifyListener(ACTION_FAILURE, msgBean);
                                messages.remove(msgBean);
                                tasks.remove(this);
                                running = false;
                                retryCount = 0;
                                break;
                            }
                            // Only TEXT and LINK are really retried, with a 3 s pause each time.
                            // Any other type jumps past the limit of 3 and fails on the next pass.
                            if (!msgType.equals(EnumType.MessageType.TEXT.code) && !msgType.equals(EnumType.MessageType.LINK.code)) {
                                retryCount = retryCount + 4;
                            } else {
                                retryCount += 1;
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions from the request, reading the body or parsing the result
                            // are retried like an unknown error code, but TEXT and LINK wait 5 s
                            // instead of 3 s.
                            msgBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                            MessageService.getInstance(context).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.FAILURE.code);
                            LogUtil.logDebug("dds_info", "message_FAILED_Exception--" + retryCount);
                            if (!msgType.equals(EnumType.MessageType.TEXT.code) && !msgType.equals(EnumType.MessageType.LINK.code)) {
                                retryCount = retryCount + 4;
                            } else {
                                retryCount += 1;
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Reached when the bean's status is neither PROCESSING nor FAILURE, for
                        // example after a 1205 reply. The bean is saved and reported through
                        // ACTION_SUCCESS, and the task ends.
                        MessageService.getInstance(context).saveMessage(msgBean, EnumType.SaveType.SEND_MESSAGE.code);
                        notifyListener(ACTION_SUCCESS, msgBean);
                        messages.remove(msgBean);
                        tasks.remove(this);
                        running = false;
                        retryCount = 0;
                        break;
                    }
                }
            }
            // A task stopped mid-request leaves the loop on running alone, with the count it had.
            if (!running) {
                retryCount = 0;
            }
        }

        /**
         * Adds the type-specific params and uploads local media files.
         *
         * @return 0 ok, 1 failed, 2 upload cancelled, 3 picture failed the size check
         */
        private int fillParamsAndUpload(HttpParams params, MessageBean msgBean) {
            // TEXT, LINK and LOCATION skip all file params and send their media path as content.
            // CLOUD_FILE and NOTIFY get file params but no upload.
            final String msgType = msgBean.getMessageType();
            if (!EnumType.MessageType.TEXT.code.equals(msgType) && !EnumType.MessageType.LINK.code.equals(msgType) && !EnumType.MessageType.LOCATION.code.equals(msgType)) { //非文本消息类型的case
                // The type-specific values are taken from the bean getters shown, converted to
                // strings.
                if (EnumType.MessageType.VOICE.code.equals(msgType)) {
                    params.put("timeLength", String.valueOf(msgBean.getSendTime()));
                } else if (EnumType.MessageType.PICTURE.code.equals(msgType)) {
                    params.put("imageWidth", String.valueOf(msgBean.getCreateTime()));
                    params.put("imageHeight", String.valueOf(msgBean.getHeight()));
                } else if (EnumType.MessageType.VIDEO.code.equals(msgType)) {
                    params.put("timeLength", String.valueOf(msgBean.getSendTime()));
                }
                // An empty or null stored file name falls back to the name derived from the media
                // path.
                params.put("fileName", TextUtils.isEmpty(msgBean.getFileName()) ? FilesUtil.getFileName(msgBean.getMediaPath()) : msgBean.getFileName());
                params.put("fileSize", String.valueOf(msgBean.getFileSize()));
                params.put("fileType", String.valueOf(msgBean.getFileType()));
                // Only types other than CLOUD_FILE and NOTIFY upload the local file at the media
                // path; its returned URL becomes the content.
                if (!EnumType.MessageType.CLOUD_FILE.code.equals(msgType) && !EnumType.MessageType.NOTIFY.code.equals(msgType)) { //非云盘消息
                    String originPath = msgBean.getMediaPath();
                    String msgUuid = msgBean.getUuid();
                    String messageUploadUrl = Urls.getInstance().getMessageUploadUrl();
                    // The size limit is checked for every type but only blocks PICTURE; other
                    // types upload regardless of size.
                    boolean sizeAllowed = FilesUtil.isSizeWithinLimit(FilesUtil.getFileSize(originPath));
                    if (EnumType.MessageType.PICTURE.code.equals(msgType) && !sizeAllowed) {
                        return 3;
                    }
                    // The field lives across loop passes, so it is cleared first; an empty value
                    // after the upload means no end block succeeded.
                    uploadResult = "";
                    try {
                        // The upload is synchronous, and all four callbacks run on this executor
                        // thread before uploadInBlocks returns.
                        uploadInBlocks(context.getUserId(), 0, msgUuid, originPath, messageUploadUrl, new UploadCallback() {
                            @Override
                            public void onProgress(final String fileId, final int currentBlock, final int blockSize, final int totalSize) {
                                // Saves the resume record after each accepted block. The next
                                // block reads its fileID from this record, and a later upload
                                // resumes from its block index and size.
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.setUserId(context.getUserId());
                                uploadInfo.setType(0);
                                uploadInfo.setFileId(fileId);
                                uploadInfo.setUniqueId(msgUuid);
                                uploadInfo.setCurrentBlock(currentBlock);
                                uploadInfo.setBlockSize(blockSize);
                                uploadInfo.setPath(originPath);
                                uploadDb.save(uploadInfo);

                                // Progress counts blocks before the current index. With a
                                // 1048576-byte file and 131072-byte blocks, index 7 gives 917504 /
                                // 1048576 = 87.5, which rounds down to 87.
                                int count = currentBlock * blockSize;
                                int percent = (int) (((float) count / totalSize) * 100);

                                msgBean.setChatType(percent);

                                LogUtil.logDebug("dds_info", "currentBlock:" + currentBlock + ",blockSize:" + blockSize + ",totalSize:" + totalSize);
                                LogUtil.logDebug("dds_info", "message_" + percent);
                                final String msgType = msgBean.getMessageType();
                                // Only these four media types post progress to the listener; the
                                // percent is still stored for the others.
                                if (EnumType.MessageType.VOICE.code.equals(msgType) ||
                                        EnumType.MessageType.PICTURE.code.equals(msgType)
                                        || EnumType.MessageType.VIDEO.code.equals(msgType)
                                        || EnumType.MessageType.LOCAL_FILE.code.equals(msgType)
                                ) {
                                    notifyListener(ACTION_PROGRESS, msgBean);
                                }
                                // Marks every queued bean with this uuid as PROCESSING and copies
                                // the percent to it, in case the list holds a separate object for
                                // the same message.
                                for (MessageBean bean : messages) {
                                    if (bean.getUuid().equals(msgBean.getUuid())) {
                                        bean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                                        bean.setChatType(percent);
                                    }
                                }
                            }

                            @Override
                            public void onComplete(String fileId, String result) {
                                // A finished upload needs no resume record, so it is removed
                                // before the URL is kept.
                                uploadDb.deleteByUniqueId(context.getUserId(), 0, msgUuid);
                                uploadResult = result;
                            }

                            @Override
                            public void onError(final String error) {
                                // Only the end block reports here: a refused block before it
                                // ends the upload with an exception, which returns 1 below.
                                Logger.e(error);
                            }

                            @Override
                            public void onCancelled() {
                                // Sets only the flag; uploadInBlocks returns normally after
                                // calling this, so the check after the call turns it into state 2.
                                uploadCancelled = true;
                            }
                        });
                    } catch (Exception e) {
                        // Covers a missing file, a refused middle block, and any read or request
                        // exception.
                        Logger.e(e.toString());
                        return 1;
                    }
                    // Checked before the result, because a cancelled upload also leaves
                    // uploadResult empty.
                    if (uploadCancelled) {
                        return 2;
                    }
                    // The returned file URL is sent base64-encoded as the content param, using the
                    // platform default charset for the bytes.
                    if (!TextUtils.isEmpty(uploadResult)) {
                        byte[] contentEncode = Base64.encodeBase64(uploadResult.getBytes());
                        String content = new String(contentEncode);
                        params.put("content", content);
                        return 0;
                    }
                    return 1;
                } else {
                    // Cloud-file and notify messages send their media path as content without
                    // uploading anything.
                    params.put("content", msgBean.getMediaPath());
                }
            } else {
                params.put("content", msgBean.getMediaPath());
            }
            return 0;
        }

        /**
         * Reads the file in fixed-size blocks and sends each as base64 through a blocking POST.
         * Every block but the last goes through uploadNotEndBlock, and the final one goes through
         * uploadEndBlock, which reports the URL through the callback.
         */
        private void uploadInBlocks(long userID, int type, String uniqueId, String path, String messageUploadUrl, UploadCallback callback) throws Exception {
            final File file = new File(path);
            if (!file.exists()) {
                throw new Exception("file not fonud!");
            }
            int currentBlock = 0;
            byte[] buffer = null;
            int offset = 0;
            // The default block is 128 KiB (131072 bytes); a saved resume record replaces both
            // this size and the starting block.
            long blockSize = 1024 * 128;
            UploadInfo uploadInfo = uploadDb.findByUniqueId(userID, type, uniqueId);
            if (uploadInfo != null) {
                currentBlock = uploadInfo.getCurrentBlock();
                blockSize = uploadInfo.getBlockSize();
            }
            // The file length is cast to int, and count is the integer quotient. Example: 300000
            // bytes with 131072-byte blocks gives count 2 and surplus 37856.
            int totalSize = (int) file.length();
            final int realBlockSize = (int) blockSize;
            //分块数
            int count = (int) Math.floor(totalSize / realBlockSize);
            //剩余一块
            final int surplus = totalSize % realBlockSize;
            // Opened read-only; reading is done with seek and read at explicit offsets.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            // With at least one full block, full blocks go first and then an optional tail block.
            if (count > 0) {
                // A resumed upload starts reading at the saved block's byte offset.
                offset = currentBlock * realBlockSize;
                for (int i = currentBlock; i < count; i++) {
                    // Checked before each block, so a cancel takes effect between blocks, never
                    // during one.
                    if (!running) {
                        callback.onCancelled();
                        break;
                    }
                    buffer = new byte[realBlockSize];
                    raf.seek(offset);
                    raf.read(buffer);
                    byte[] encodedString = Base64.encodeBase64(buffer);
                    String content = new String(encodedString);
                    // A refused block throws out of this method, which ends the whole upload.
                    uploadNotEndBlock(userID, type, uniqueId, path, content, messageUploadUrl, offset, i, realBlockSize, totalSize, callback);
                    // With no tail, the last full block is sent twice: once as a middle block and
                    // again as the end block with the same content and offset.
                    if (surplus == 0) {
                        //没有剩余数据时，最后一个整块同时作为结束块上传
                        if (count - 1 == i) {
                            uploadEndBlock(userID, type, uniqueId, path, content, messageUploadUrl, offset, buffer.length, callback);
                        }
                    }
                    offset += realBlockSize;
                }
                //剩余的一块数据处理
                if (surplus > 0 && running) {
                    // The tail starts right after the last full block. In the example it is 37856
                    // bytes read at offset 262144, and the end block then reports a fileSize of
                    // 300000.
                    buffer = new byte[surplus];
                    raf.seek(count * realBlockSize);
                    raf.read(buffer);
                    byte[] encodedString = Base64.encodeBase64(buffer);
                    String content = new String(encodedString);
                    // Skipped when the loop stopped on a cancel, because running is false then.
                    uploadEndBlock(userID, type, uniqueId, path, content, messageUploadUrl, offset, buffer.length, callback);
                }
            } else {
                //不足一块，只有一块的情况
                buffer = new byte[surplus];
                // A file smaller than one block is sent as a single end block at offset 0; an
                // empty file sends an empty end block.
                raf.seek(count * realBlockSize);
                raf.read(buffer);
                byte[] encodedString = Base64.encodeBase64(buffer);
                String content = new String(encodedString);
                uploadEndBlock(userID, type, uniqueId, path, content, messageUploadUrl, 0, buffer.length, callback);
            }
        }

        /**
         * Marks the request as the end block and reports the total file size as its start offset
         * plus its length. A non-zero reply goes to onError rather than throwing, so the caller
         * sees an empty result instead of an exception.
         */
        private void uploadEndBlock(long userID, int type, String uniqueId, String path, String content, String messageUploadUrl, int startHand, int length, UploadCallback callback) throws AppException {
            HttpParams params = new HttpParams();
            params.put("userID", userID);
            params.put("content", content);
            params.put("startHand", startHand);
            params.put("isEnd", 1);
            int fileSize = startHand + length;
            params.put("fileSize", fileSize);
            params.put("fileName", FilesUtil.getFileName(path));
            params.put("mimeType", FilesUtil.getMediaType(FilesUtil.getFileName(path)).toString());
            UploadInfo fileInfo = uploadDb.findByUniqueId(userID, type, uniqueId);
            // The file id comes from the record saved by the last onProgress. A one-block upload
            // has no record and sends an empty id.
            params.put("fileID", fileInfo != null ? fileInfo.getFileId() : "");
            LogUtil.logDebug("dds_net", "upload url :" + messageUploadUrl + ", fileSize:" + fileSize);
            String result = OkGoUtils.postRequestSync(messageUploadUrl, params, false);
            LogUtil.logDebug("dds_net", "sendEndContent result \n:" + result);
            Result messageResult = Result.fromJsonMap(context, result);
            // On code 0 the reply value is read as a map, and its fileID and fileUrl are passed to
            // onComplete as strings.
            if (messageResult.getErrorCode().equals("0")) {
                Map map = (Map) messageResult.getValue();
                callback.onComplete(String.valueOf(map.get("fileID")), String.valueOf(map.get("fileUrl"))); //成功
            } else {
                callback.onError("result code:" + messageResult + ",msg:" + messageResult.getErrorMsg());//失败
            }
        }

        /**
         * Sends one full block with isEnd 0. On code 0 it reports progress with the server's
         * fileID, which onProgress saves for the next block. Any other code throws.
         */
        private void uploadNotEndBlock(long userID, int type, String uniqueId, String path, String content, String messageUploadUrl, int startHand, int i, int blockSize, int totalSize, UploadCallback callback) throws Exception {
            HttpParams params = new HttpParams();
            params.put("userID", userID);
            params.put("content", content);
            params.put("startHand", startHand);
            params.put("isEnd", 0);
            // fileSize here is the length of this block; only the end block sends the total size.
            params.put("fileSize", blockSize);
            params.put("fileName", FilesUtil.getFileName(path));
            params.put("mimeType", FilesUtil.getMediaType(FilesUtil.getFileName(path)).toString());
            // The first block of a new upload finds no record and sends an empty file id. Later
            // blocks reuse the id that the previous onProgress saved.
            UploadInfo fileInfo = uploadDb.findByUniqueId(userID, type, uniqueId);
            params.put("fileID", fileInfo != null ? fileInfo.getFileId() : "");
            LogUtil.logDebug("dds_net", "upload url :" + messageUploadUrl + ", blockSize:" + blockSize);
            String result = OkGoUtils.postRequestSync(messageUploadUrl, params, false);
            LogUtil.logDebug("dds_net", "sendNotEndContent result \n:" + result);
            Result messageResult = Result.fromJsonMap(context, result);
            if (messageResult.getErrorCode().equals("0")) {
                Map map = (Map) messageResult.getValue();
                callback.onProgress(String.valueOf(map.get("fileID")), i, blockSize, totalSize);
            } else {
                throw new Exception("result code:" + messageResult + ",msg:" + messageResult.getErrorMsg());//失败
            }
        }
    }

    /**
     * Callbacks for uploadInBlocks. Each one is invoked on the calling thread during the upload,
     * never after it returns.
     */
    interface UploadCallback {
        void onProgress(String fileId, int currentBlock, int blockSize, int totalSize);

        void onComplete(String fileId, String result);

        void onError(String error);

        void onCancelled();
    }
}
