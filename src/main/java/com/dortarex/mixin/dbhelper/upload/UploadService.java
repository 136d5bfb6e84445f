/*
 * Runs file uploads in an Android service, one file at a time, on a single-thread executor.
 * enqueue either hands an UploadInfo to the live instance or parks it in pendingUploads until
 * onStartCommand drains that list. Each UploadTask reads the file in 128 KiB pieces,
 * Base64-encodes them and posts them synchronously. After each non-final chunk it saves fileId,
 * block index and block size to UploadDb, and each state change is sent as a local broadcast.
 * State codes used here are 1 started, 2 in progress, 3 left unfinished, 4 finished and 5 failed.
 * The static instance, uploadInfos and the task/future maps are shared across the service, its
 * tasks and static callers.
 */
package com.dortarex.mixin.dbhelper.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.mina.util.Base64;

/**
 * 文件上传服务
 */
public class UploadService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; isRunning and getInstance read only this, so
     * static callers reach the service only while it exists.
     */
    private static UploadService instance;
    /**
     * Current user's uploads, loaded from UploadDb in onCreate and null before that. cancelUpload,
     * addIfAbsent and broadcastState match entries by type plus uniqueId; the query methods also
     * filter on userId.
     */
    private static List<UploadInfo> uploadInfos;

    /**
     * Holds uploads queued while no instance exists. It is a synchronized wrapper because enqueue
     * may add from any thread while onStartCommand drains it.
     */
    public static List<UploadInfo> pendingUploads = Collections.synchronizedList(new ArrayList<UploadInfo>());
    /**
     * Keyed by the UploadInfo passed to startUpload; cancelUpload looks entries up with the object
     * it is given and removes them.
     */
    public static HashMap<UploadInfo, UploadTask> runningTasks = new HashMap<>();
    public static HashMap<UploadInfo, Future<?>> runningFutures = new HashMap<>();
    /**
     * A single worker thread, so submitted tasks run strictly one after another in submission
     * order; a queued task waits until earlier files finish or fail.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private UploadDb uploadDb;
    private UploadUIHandler uiHandler;

    /**
     * If the service is up, the upload starts at once. Otherwise it waits in pendingUploads and
     * startService triggers onCreate then onStartCommand, which starts it.
     */
    public static void enqueue(Context context, UploadInfo uploadInfo) {
        if (isRunning()) UploadService.getInstance().startUpload(uploadInfo);
        else {
            pendingUploads.add(uploadInfo);
            Intent intent = new Intent(context, UploadService.class);
            context.startService(intent);
        }
    }

    /**
     * Cancels before deleting the database row, so the task is flagged and interrupted before its
     * record goes away.
     */
    public static void remove(Context context, UploadInfo uploadInfo) {
        cancelUpload(uploadInfo);
        UploadDb downloadDb = new UploadDb(context);
        downloadDb.deleteByUniqueId(uploadInfo.getUserId(), uploadInfo.getType(), uploadInfo.getUniqueId());
    }

    public void startUpload(final UploadInfo uploadInfo) {
        // Adds to uploadInfos first, because broadcastState only sends intents for entries it
        // finds there.
        addIfAbsent(uploadInfo);
        UploadTask task = new UploadTask(uploadInfo);
        Future<?> future = executor.submit(task);
        runningTasks.put(uploadInfo, task);
        runningFutures.put(uploadInfo, future);
    }

    /**
     * Linear scan by type and uniqueId. A duplicate is not added again, but startUpload still
     * submits a new task for it.
     */
    private void addIfAbsent(UploadInfo uploadInfo) {
        boolean isExist = false;
        int size = uploadInfos.size();
        for (int i = 0; i < size; i++) {
            UploadInfo info = uploadInfos.get(i);
            if (info.getType() == uploadInfo.getType()
                    && info.getUniqueId().equals(uploadInfo.getUniqueId())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) uploadInfos.add(uploadInfo);
    }


    /**
     * Stops the first upload matching by uniqueId and type. It sets the task's flag, interrupts
     * it, cancels its future with interruption, clears the listener and removes the entry from
     * uploadInfos. Any exception is printed and swallowed.
     */
    private static void cancelUpload(UploadInfo uploadInfo) {
        Iterator<UploadInfo> iterator = uploadInfos.listIterator();
        try {
            while (iterator.hasNext()) {
                UploadInfo upload = iterator.next();
                if (uploadInfo.getUniqueId().equals(upload.getUniqueId())
                        && uploadInfo.getType() == upload.getType()) {
                    //上传任务暂停，并删除
                    UploadTask task = runningTasks.get(uploadInfo);
                    if (task != null) {
                        task.cancel();
                        task.interrupt();
                        runningTasks.remove(uploadInfo);
                    }
                    Future<?> future = runningFutures.get(uploadInfo);
                    if (future != null) {
                        future.cancel(true);
                        runningFutures.remove(uploadInfo);
                    }
                    upload.clearListener();
                    iterator.remove();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据上传模块查询上传文件
     *
     * @param userId 用户ID
     * @param type   上传模块
     */
    public List<UploadInfo> getUploads(long userId, int type) {
        // Returns null, not an empty list, when the service is not running, so callers must check
        // for null.
        if (isRunning()) {
            List<UploadInfo> uploads = new ArrayList<>();
            for (UploadInfo uploadInfo : uploadInfos) {
                if (uploadInfo.getUserId() == userId && uploadInfo.getType() == type) {
                    uploads.add(uploadInfo);
                }
            }
            return uploads;
        } else {
            return null;
        }
    }


    /**
     * 根据组Id查询该组的上传文件
     */
    public List<UploadInfo> getUploadsInGroup(long userId, int type, long groupId) {
        // Same null-when-stopped contract as getUploads, with an added groupId filter.
        if (isRunning()) {
            List<UploadInfo> uploads = new ArrayList<>();
            for (UploadInfo uploadInfo : uploadInfos) {
                if (uploadInfo.getUserId() == userId && uploadInfo.getType() == type && groupId == uploadInfo.getGroupId()) {
                    uploads.add(uploadInfo);
                }
            }
            return uploads;
        } else {
            return null;
        }
    }

    /**
     * 设置上传状态监听器
     */
    public void setListener(long userId, int type, UploadListener uploadListener) {
        // Does nothing when the service is stopped; otherwise sets the same listener on every
        // entry matching userId and type.
        if (isRunning()) {
            for (UploadInfo uploadInfo : uploadInfos) {
                if (uploadInfo.getUserId() == userId && uploadInfo.getType() == type) {
                    uploadInfo.setListener(uploadListener);
                }
            }
        }
    }

    public boolean hasUpload(long userId, int type) {
        // Answers from the database rather than from uploadInfos.
        return uploadDb.existsByType(userId, type);
    }

    /**
     * 是否有文件属于该群组正在上传下载
     *
     * @return groupFile size
     */
    public int countUploads(long userId, int type, long groupId) {
        // The count comes from UploadDb, not the in-memory list.
        return uploadDb.hasGroupFile(userId, type, groupId);
    }

    public static UploadService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /** The names the cloud and group file screens use for isRunning, getInstance, enqueue, hasUpload, countUploads and countByGroup. */
    public static boolean isStarted() {
        return isRunning();
    }

    public static UploadService getUploadManager() {
        return getInstance();
    }

    public static void addTask(Context context, UploadInfo uploadInfo) {
        enqueue(context, uploadInfo);
    }

    public boolean hasUploadingTask(long userId, int type) {
        return hasUpload(userId, type);
    }

    public int getUploadCount(long userId, int type, long groupId) {
        return countUploads(userId, type, groupId);
    }

    public int getGroupUploadCount(long groupId) {
        // Counts in memory across every user and type, filtering only on groupId.
        return countByGroup(groupId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before onStartCommand, so uploadInfos is loaded before pending
        // uploads are started.
        instance = this;
        uploadDb = new UploadDb(this);
        uiHandler = new UploadUIHandler();
        uploadInfos = uploadDb.listByUser(AppContext.getInstance().getUserId());
        for (UploadInfo uploadInfo : uploadInfos) {
            // No task from before this onCreate runs on the new executor, so started (1) or
            // in-progress (2) records are saved as 3.
            if (uploadInfo.getState() == 2 || uploadInfo.getState() == 1) {
                //上次未完成的上传改为状态3并保存
                uploadInfo.setState(3);
                uploadDb.save(uploadInfo);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Submitted to the executor as a Runnable; only its run method is used, and the executor's
     * thread is the one interrupted or cancelled through the future.
     */
    class UploadTask extends Thread {

        private UploadInfo info;
        private UploadListener listener;
        /**
         * Set by cancel from another thread; checked before each block and after each chunk
         * response.
         */
        private boolean cancelled = false;

        public UploadTask(UploadInfo info) {
            this.info = info;
            this.listener = this.info.getListener();
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Cleared at the start of each run, so a cancel issued before the task starts does not
            // take effect.
            cancelled = false;
            // A saved record supplies block size, block index and fileId. The restored state is
            // then overwritten with 1 in both branches.
            UploadInfo loadInfo = uploadDb.findByUniqueId(info.getUserId(), info.getType(), info.getUniqueId());
            if (loadInfo != null) {
                //上传队列表中已有该条数据，恢复记录的上传进度
                info.setState(loadInfo.getState());
                info.setBlockSize(loadInfo.getBlockSize());
                info.setCurrentBlock(loadInfo.getCurrentBlock());
                info.setFileId(loadInfo.getFileId());
                info.setState(1);
                broadcastState(null, "upload_start");
                uploadFile();
            } else {
                // A new upload gets its database row before the first chunk, so later saves in
                // sendChunk update an existing record.
                uploadDb.save(info);
                //当前上传队列表中该文件正常上传
                info.setState(1);
                broadcastState(null, "upload_start");
                uploadFile();
            }
        }


        private void uploadFile() {
            String path = this.info.getPath();
            try {
                uploadFileData(path);
            } catch (Exception e) {
                // Any exception from reading or posting ends the upload as state 5 and broadcasts
                // upload_failed with the exception.
                info.setState(5);
                broadcastState(e, "upload_failed");
            }
        }

        private void uploadFileData(String path) throws Exception {
            File file = new File(path);
            // A missing file returns without a broadcast, leaving the state at 1.
            if (!file.exists()) return;
            int fileLength = (int) file.length();
            //保证每次传输的数据不超过128KiB
            int capacity = 128 * 1024;
            // Example: a 307200-byte file gives blocks 2 and remain 45056. sendChunk posts offsets
            // 0 and 131072, then sendEndChunk posts the 45056 bytes at 262144. For exactly 262144
            // bytes remain is 0, so the last full block goes through sendChunk and its same
            // content again through sendEndChunk.
            int blocks = (int) Math.floor(fileLength / capacity);
            int remain = fileLength % capacity;
            RandomAccessFile reader = new RandomAccessFile(file, "r");
            try {
                long startHand = 0L;
                if (blocks > 0) {
                    for (int i = 0; i < blocks; i++) {
                        // Cancellation only returns early here; nothing is broadcast and the saved
                        // progress stays in the database.
                        if (cancelled) return;
                        byte[] buff = new byte[capacity];
                        reader.seek(startHand);
                        reader.read(buff);
                        byte[] encode = Base64.encodeBase64(buff);
                        String content = new String(encode);
                        sendChunk(content, startHand, i, capacity);
                        if (remain == 0 && (blocks - 1) == i) {
                            sendEndChunk(content, startHand, buff.length);
                        }
                        startHand += capacity;
                    }
                    if (remain > 0) {
                        if (cancelled) return;
                        byte[] buff = new byte[remain];
                        reader.seek(blocks * capacity);
                        reader.read(buff);
                        byte[] encode = Base64.encodeBase64(buff);
                        String content = new String(encode);
                        sendEndChunk(content, startHand, buff.length);
                    }
                } else {
                    // Files under 128 KiB send a single end chunk at offset 0; an empty file sends
                    // an empty buffer.
                    if (cancelled) return;
                    byte[] buff = new byte[remain];
                    reader.seek(blocks * capacity);
                    reader.read(buff);
                    byte[] encode = Base64.encodeBase64(buff);
                    String content = new String(encode);
                    sendEndChunk(content, 0, buff.length);
                }
            } finally {
                // Runs on every exit, including the cancel returns and thrown exceptions.
                reader.close();
            }
        }

        /**
         * The fileSize posted here is startHand plus this chunk's length, which is the whole file
         * length. For example, 262144 + 45056 gives 307200.
         */
        private void sendEndChunk(String content, long startHand, long fileSize) throws Exception {

            //如果该上传文件Url是空的，那么重新构造参数
            String url = info.getFileName();
            // The upload URL is kept in the fileName field. An empty value means params were never
            // built, so prepareParams fills URL, params and a listener and resets block state.
            if (TextUtils.isEmpty(url)) {
                prepareParams(info);
                //拿到群组接口返回封装url信息
                url = info.getFileName();
            }

            String fileId = info.getFileId();
            //分段上传的是最后一段
            HttpParams params = info.getParams();
            params.put("content", content, new boolean[0]);
            params.put("startHand", startHand, new boolean[0]);
            params.put("isEnd", 1, new boolean[0]);
            params.put("fileSize", fileSize + startHand, new boolean[0]);
            params.put("fileID", fileId, new boolean[0]);
            // Only group uploads (type 3) send a fileType derived from the display name.
            if (info.getType() == 3) {
                params.put("fileType", ImageTypeIcon.getFileType(info.getDisplayName()), new boolean[0]);
            }

            LogUtil.logDebug("dds_net", "upload url :" + url);
            String result = OkGoUtils.postRequestSync(url, params, false);
            LogUtil.logDebug("dds_net", "sendEndContent post result \n:" + result);
            //统一JSON结果封装格式
            Result result_bean = Result.fromJsonList(result);
            // A non-"0" error code throws; uploadFile catches it and marks the upload failed.
            if (!result_bean.getErrorCode().equals("0")) {
                throw new Exception("sendEndContent result code = " + result_bean.getErrorCode() + ",msg:" + result_bean.getErrorMsg());
            }
            // On success the state becomes 4 and upload_finish is broadcast before the database
            // row is deleted. Removal from the list and maps is posted to uiHandler, so
            // cancelUpload runs on that handler's thread, not the executor thread.
            info.setState(4);
            broadcastState(null, "upload_finish");
            uploadDb.deleteByUniqueId(info.getUserId(), info.getType(), info.getUniqueId());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelUpload(info);
                }
            });
        }

        /**
         * Callers pass the 128 KiB capacity as fileSize, so it is posted as fileSize and stored as
         * the block size used for progress.
         */
        private void sendChunk(String content, long startHand, int currentBlock, long fileSize) throws Exception {
            //如果该上传文件Url是空的，那么重新构造参数
            String url = info.getFileName();
            if (TextUtils.isEmpty(url)) {
                prepareParams(info);
                //拿到群组接口返回封装url信息
                url = info.getFileName();
            }

            String fileId = info.getFileId();
            //分段上传
            HttpParams params = info.getParams();
            params.put("content", content, new boolean[0]);
            params.put("startHand", startHand, new boolean[0]);
            params.put("isEnd", 0, new boolean[0]);
            params.put("fileSize", fileSize, new boolean[0]);
            params.put("fileID", fileId, new boolean[0]);
            if (info.getType() == 3) {
                params.put("fileType", ImageTypeIcon.getFileType(info.getDisplayName()), new boolean[0]);
            }

            LogUtil.logDebug("dds_net", "upload url :" + url);
            String result = OkGoUtils.postRequestSync(url, params, false);
            LogUtil.logDebug("dds_net", "sendNotEndContent post result \n:" + result);
            //统一JSON结果封装格式
            Result result_bean = Result.fromJsonMap(UploadService.this, result);
            if (!result_bean.getErrorCode().equals("0")) {
                // A rejected chunk is marked 5 here; uploadFile then broadcasts upload_failed.
                info.setState(5);
                throw new Exception("sendNotEndContent result code = " + result_bean.getErrorCode() + ",msg:" + result_bean.getErrorMsg());
            }

            //获取返回结果的Map
            Map<?, ?> data = (Map<?, ?>) result_bean.getValue();
            // The server's fileID for this upload is kept and posted with every later chunk.
            String fileId_ = String.valueOf(data.get("fileID"));
            if (TextUtils.isEmpty(fileId_)) {
                throw new Exception("sendNotEndContent result code = " + result_bean.getErrorCode()
                        + ",msg:" + result_bean.getErrorMsg() + "fileId get error!");
            }
            // A cancel that arrives during the request skips saving this chunk's progress.
            if (cancelled) return;

            //将上传成功的记录存入上传队列表，以便错误重新上传
            info.setFileId(fileId_);
            // Stores the 0-based block index and block size, which broadcastState multiplies to
            // compute the percentage.
            info.setCurrentBlock(currentBlock);
            info.setBlockSize(fileSize);
            uploadDb.save(info);
            info.setState(2);
            // Progress is broadcast only when the task has a listener, either captured at
            // construction or installed by prepareParams.
            if (listener != null) {
                broadcastState(null, "upload_progress");
            }
        }

        /**
         * Copies state, block and fileId onto the matching uploadInfos entry, then sends one local
         * broadcast with uniqueId, state and percent. If no entry matches, nothing is sent.
         */
        private void broadcastState(Exception error, String action) {
            int size = uploadInfos.size();
            for (int i = 0; i < size; i++) {
                UploadInfo uploadInfo_ = uploadInfos.get(i);
                if (uploadInfo_.getType() == info.getType()
                        && uploadInfo_.getUniqueId().equals(info.getUniqueId())) {
                    uploadInfos.get(i).setState(info.getState());
                    uploadInfos.get(i).setCurrentBlock(info.getCurrentBlock());
                    uploadInfos.get(i).setFileId(info.getFileId());
                    // Example: block index 1, block size 131072 and file length 307200 give 131072
                    // / 307200 * 100 = 42.67, truncated to 42.
                    int percent = (int) ((float) (info.getCurrentBlock() * info.getBlockSize()) / info.getFileLength() * 100);
                    Intent intent = new Intent();
                    //使用隐式意图
                    intent.setAction(action);
                    intent.putExtra("uniqueId", info.getUniqueId());
                    intent.putExtra("state", info.getState());
                    intent.putExtra("progress", percent);
                    LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                    break;
                }
            }
        }

        /**
         * Builds request params for group (type 3) or cloud (type 2) uploads; any other type
         * leaves the URL empty and the params blank. Block size, index and fileId are reset
         * afterwards.
         */
        public void prepareParams(UploadInfo info) {
            String url = null;
            HttpParams params = new HttpParams();
            if (info.getType() == 3) {
                //拿到群组上传链接封装url信息
                params.put("userID", AppContext.getInstance().getUserId(), new boolean[0]);
                params.put("key", info.getKey(), new boolean[0]);
                params.put("groupID", info.getGroupId(), new boolean[0]);
                params.put("day", info.getEffectDay(), new boolean[0]);
                params.put("mimeType", FilesUtil.getMediaType(info.getPath()).toString(), new boolean[0]);
                params.put("fileName", info.getDisplayName(), new boolean[0]);
                // Duration is sent only for video or voice files.
                if (info.getIconType() == EnumType.SafeFileType.VIDEO.code ||
                        info.getIconType() == EnumType.SafeFileType.VOICE.code) {
                    params.put("duration", info.getDuration(), new boolean[0]);
                }
                url = Urls.getInstance().getGroupFileUploadUrl();
                info.setFileName(url);
                // The installed listener only acts in onFinish, telling the group file screen an
                // upload completed.
                info.setListener(new UploadListener() {
                    @Override
                    public void onError(UploadInfo uploadInfo, Exception error) {
                    }

                    @Override
                    public void onProgress(UploadInfo uploadInfo) {
                    }

                    @Override
                    public void onStart(UploadInfo uploadInfo) {
                    }

                    @Override
                    public void onFinish(UploadInfo uploadInfo) {
                        UIHelper.notifyGroupFileUploaded(AppContext.getInstance());
                    }

                });
            } else if (info.getType() == 2) {
                //拿到云盘上传链接封装url信息
                params.put("userID", AppContext.getInstance().getUserId(), new boolean[0]);
                params.put("pid", info.getGroupId(), new boolean[0]);//云盘上传
                params.put("key", info.getKey(), new boolean[0]);
                params.put("mimeType", FilesUtil.getMediaType(info.getPath()).toString(), new boolean[0]);
                params.put("fileName", info.getDisplayName(), new boolean[0]);
                if (info.getIconType() == EnumType.SafeFileType.VIDEO.code ||
                        info.getIconType() == EnumType.SafeFileType.VOICE.code) {
                    params.put("duration", info.getDuration(), new boolean[0]);
                }
                url = Urls.getInstance().getCloudFileUploadUrl();
                info.setFileName(url);
                info.setListener(new UploadListener() {
                    @Override
                    public void onError(UploadInfo uploadInfo, Exception error) {
                    }

                    @Override
                    public void onProgress(UploadInfo uploadInfo) {
                    }

                    @Override
                    public void onStart(UploadInfo uploadInfo) {
                    }

                    @Override
                    public void onFinish(UploadInfo uploadInfo) {
                        UIHelper.notifyCloudFileUploaded(AppContext.getInstance(), 0);
                    }

                });
            }
            // The task's listener is refreshed so sendChunk sees the one just installed and sends
            // progress broadcasts.
            this.listener = info.getListener();
            info.setBlockSize(0L);
            info.setCurrentBlock(0);
            info.setFileId("");
            info.setParams(params);
        }
    }

    public int countByGroup(long groupId) {
        // Returns 0 when the list has not been loaded yet.
        if (uploadInfos == null) return 0;
        int sum = 0;
        int size = uploadInfos.size();
        if (size == 0) return size;
        for (int i = 0; i < size; i++) {
            if (uploadInfos.get(i).getGroupId() == groupId) sum++;
        }
        return sum;
    }

    /**
     * 上传服务启动的话，就尝试启动停止的即将上传的文件
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts every parked upload and removes it from the list through the iterator, so each is
        // started once.
        ListIterator<UploadInfo> iterator = pendingUploads.listIterator();
        UploadInfo uploadInfo;
        while (iterator.hasNext()) {
            uploadInfo = iterator.next();
            startUpload(uploadInfo);
            iterator.remove();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clearing instance makes isRunning false, so the next enqueue parks its upload and starts
        // the service again.
        instance = null;
        super.onDestroy();
    }

}
