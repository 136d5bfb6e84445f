/*
 * Decrypts safe-box files one at a time on a single background thread and reports each outcome.
 * addDecryptTask records the file in safeFiles and queues a DecryptTask keyed by the file's local
 * id. The task looks the file up and decrypts its stored key with the current user's name. It then
 * uses that key to decrypt text content or to write a decrypted file into the decrypted directory.
 * On finishing, it broadcasts a local intent on success, posts the file to the handler if one is
 * set, and drops the file from the shared lists guarded by the manager's monitor.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDecryptManager {
    /**
     * Holds files waiting for or undergoing decryption; tasks find their file here by local id, so
     * an entry is added before its task is submitted.
     */
    private ArrayList<SafeFile> safeFiles = new ArrayList<>();
    private ArrayList<DecryptTask> decryptTasks = new ArrayList<>();
    /**
     * One worker thread, so queued tasks run sequentially in submission order.
     */
    private ExecutorService executor;
    private Handler handler = null;
    private LocalBroadcastManager broadcastManager;
    private AppContext appContext = null;
    /**
     * The current user's name, used to decrypt each file's stored encryption key; it is set at
     * construction and changed only by refreshKey.
     */
    private String key = "";


    private static FileDecryptManager instance;
    private static final Object lock = new Object();
    private FileDecryptManager(Context context){
        appContext = (AppContext)context.getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        key = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Call after the logged-in user changes; tasks that run later then decrypt with the new user's
     * name.
     */
    public void refreshKey(){
        key = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
    }
    /**
     * Returns the shared manager, creating it on first use from the given context's application
     * context.
     */
    public static FileDecryptManager getInstance(Context context){
        if (instance == null){
            synchronized (lock){
                instance = new FileDecryptManager(context);
            }
        }
        return instance;
    }

    /**
     * Synchronized with the task's lookup and removal, so the list is not changed while a task
     * scans it.
     */
    public synchronized void addDecryptTask(SafeFile file){
        safeFiles.add(file);
        DecryptTask task = new DecryptTask(file.getLocalId());
        decryptTasks.add(task);
        executor.submit(task);
    }

    /**
     * Runnable for one file id; clearing running ends the loop once the result has been
     * dispatched.
     */
    class DecryptTask implements Runnable{
        private long fileId;
        private boolean running = false;
        public DecryptTask(long fileId){
            this.running = true;
            this.fileId = fileId;
        }

        /**
         * Only a DESCRYPT_OVER status triggers the broadcast carrying the file's local id; any
         * status reaches the handler, and the message carries the file object itself.
         */
        public void dispatchResult(SafeFile file){
                if (file.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code){
                    Intent intent = new Intent("BROADCAST_ACTION_DECRYPT_FILE");
                    intent.putExtra("INTENT_KEY_FILE_ID", file.getLocalId());
                    broadcastManager.sendBroadcast(intent);
                }
                if(handler == null)
                    return;
                Message msg = handler.obtainMessage();
                msg.obj = file;
                msg.sendToTarget();
        }
        @Override
        public void run() {
            SafeFile file;
            // Looks up the queued file by local id under the manager's lock.
            synchronized (FileDecryptManager.this) {
                int index = 0;
                for (int i=0; i<safeFiles.size(); ++i){
                    if (fileId == safeFiles.get(i).getLocalId()){
                        index = i;
                        break;
                    }
                }
                file = safeFiles.get(index);
            }
            // Marks the file as in progress, so the loop below makes one decryption pass before
            // reporting.
            file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.code);
            // On the first pass the status is DESCRYPT_ING, so decryption runs and sets
            // DESCRYPT_OVER or DESCRYPT_FAILED. The second pass sees the changed status,
            // dispatches it, removes the file and the task, and ends the loop.
            while(running){
                if (file.getDecryptStatus() != EnumType.DecryptStatus.DESCRYPT_ING.code){
                    dispatchResult(file);
                    synchronized (FileDecryptManager.this) {
                        safeFiles.remove(file);
                        decryptTasks.remove(this);
                    }
                    running = false;
                    break;
                }
                try {
                    String sourceKey = file.getEncryptKey();
                    // The file's stored key is itself encrypted with the user-name key; destKey is
                    // the plain key for the content, and an empty result marks the file as failed.
                    String destKey = EncDecUtil.aesDecryptDefault(file.getEncryptKey(), key);
                    if (TextUtils.isEmpty(sourceKey) || TextUtils.isEmpty(destKey)){
                        file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    }else {
                        int type = file.getFileType();
                        // Text and link types keep encrypted content in linkUrl and decrypt it
                        // into textContent. Pictures and videos decrypt their thumbnail into
                        // iconPath. Every other type decrypts the full file into previewPath.
                        if (type == EnumType.SafeFileType.TEXT.code || type == EnumType.SafeFileType.LINK.code || type == EnumType.SafeFileType.LINKVIDEO.code){
                            String resultContent = EncDecUtil.aesDecryptDefault(file.getLinkUrl(), destKey);
                            file.setTextContent(resultContent);
                        }else if(type == EnumType.SafeFileType.PICTURE.code || type == EnumType.SafeFileType.VIDEO.code){
                            String sourcePath = file.getThumbnailPath();
                            String destPath = PathConfig.getSafeDecryptedDir() + FilesUtil.getFileName(sourcePath);
                            File destFile = new File(destPath);
                            // An existing non-empty decrypted copy is reused instead of being
                            // decrypted again.
                            if (!destFile.exists() || destFile.length() == 0){
                                EncDecUtil.aesDecryptFixedMode(sourcePath, destPath, destKey);
                            }
                            file.setIconPath(destPath);
                        }else {
                            String sourcePath = file.getFilePath();
                            String destPath = PathConfig.getSafeDecryptedDir() + FilesUtil.getFileName(sourcePath);
                            File destFile = new File(destPath);
                            if (!destFile.exists() || destFile.length() == 0) {
                                EncDecUtil.aesDecryptFixedMode(sourcePath, destPath, destKey);
                            }
                            file.setPreviewPath(destPath);
                        }
                        // Set only after the content is produced; the loop's next pass dispatches
                        // this status.
                        file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
                        file.setCached(true);
                    }
                }catch (Exception ex){
                    Logger.e("File Decrypt Error:" + ex.toString());
                    file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    dispatchResult(file);
                    synchronized (FileDecryptManager.this) {
                        safeFiles.remove(file);
                    }
                    running = false;
                    break;
                }
            }
        }
    }
}
