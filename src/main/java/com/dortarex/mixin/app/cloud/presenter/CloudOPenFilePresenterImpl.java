/*
 * Drives the screen that opens a single cloud file. It loads the file's record on an IO thread,
 * downloads the file through DownloadManager when no local copy exists, and decrypts a downloaded
 * copy before handing it to FileFormatToOpen. DownLoadFileListener reports progress, completion
 * and failure back to the view, and it is rebound to an existing task whenever the record is
 * reloaded. When a download finishes, the file is counted, copied through CloudToSafe and a change
 * notice is sent, all on a pool thread. detachView cancels the subscriptions and clears view,
 * which the listener and decrypt callbacks check before use.
 */
package com.dortarex.mixin.app.cloud.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.view.OPenFileView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.dbhelper.cloud.CloudDownloadListFilesDb;
import com.dortarex.mixin.dbhelper.cloud.CloudToSafe;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CloudOPenFilePresenterImpl extends BaseMvpPresenter<OPenFileView> implements CloudOPenFilePresenter {
    private Subscription loadSubscription;//加载文件信息
    private Subscription decryptSubscription;//解密
    private Subscription openSubscription;
    /**
     * Held apart from the base presenter and set to null in detachView; callbacks that arrive
     * later test it for null before calling into the view.
     */
    private OPenFileView view;
    /**
     * Download tasks are looked up in this manager by their resolved download URL.
     */
    private DownloadManager downloadManager;
    private CloudDownloadListFilesDb downloadListDb;

    public CloudOPenFilePresenterImpl(OPenFileView view) {
        this.view = view;
        downloadManager = DownloadManager.getInstance();//初始化下载管理器
        downloadListDb = new CloudDownloadListFilesDb(appContext, true);//初始化数据库信息
    }

    //获取文件
    public void loadFileInfo(final String fileId) {
        // The record is read from CloudService on an IO thread and delivered on the main thread.
        // fileId must be a decimal integer string; otherwise Integer.parseInt throws, onError only
        // logs the exception, and the view is not updated.
        loadSubscription = Observable//数据发射
        .create(new Observable.OnSubscribe<CloudBaseInfo>() {
            @Override
            public void call(rx.Subscriber<? super CloudBaseInfo> subscriber) {
                subscriber.onNext(CloudService.getInstance(appContext).findFile(Integer.parseInt(fileId), appContext.getUserId()));//发射数据
                subscriber.onCompleted();
            }
        }).
                subscribeOn(Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread()).//主线程
                subscribe(new rx.Subscriber() {
                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(throwable.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleFileInfo((CloudBaseInfo) o);//回调方法
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleFileInfo(CloudBaseInfo info) {
                        view.showFileInfo(info);
                        // The lookup uses the same resolved URL that openCloudFile and
                        // downloadFile use as the task key, so a task added earlier is found here.
                        DownloadInfo downInfo = downloadManager.getDownloadInfo(UriUtil.resolveUrl(info.getDownloadUrl()));
                        if (downInfo != null) {//该文件已在下载任务中
                            if (downInfo.getState() == 2) {
                                view.refresh();
                            }
                            // The new listener wraps the CloudBaseInfo stored with the task rather
                            // than the freshly loaded info, so progress keeps updating the object
                            // the task was created with.
                            CloudBaseInfo cloudAddedFile = (CloudBaseInfo) downInfo.getData();
                            DownLoadFileListener listener = new DownLoadFileListener(cloudAddedFile);

                            downInfo.setListener(listener);//重新绑定下载监听事件
                        }
                    }
                });
    }

    //打开文件
    public void openCloudFile(CloudBaseInfo info, int networkStatus) {
        if (networkStatus == 0 || info == null) {//网络未连接或文件信息为空
            view.showStatus(R.string.app_error_network_not_connected);
            return;
        }
        //已下载文件的本地路径
        String savePath = info.getLocalPath();

        // A local copy counts only when the path is non-empty and the file still exists; if the
        // file was deleted from disk, the code falls through and the file is fetched again.
        if (!TextUtils.isEmpty(savePath) && new File(savePath + "").exists()) {

            view.showToast(appContext.getString(R.string.cloud_file_having_down, info.getFileName()));
            return;
        }
        String url = UriUtil.resolveUrl(info.getDownloadUrl());//构造下载地址
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(url);
        if (downloadInfo != null) {
            // getState() values 2 and 1 get the already-added toast, and 3, 5 and 0 pass the URL to restartTask().
            // Any other value gets the already-downloaded toast. No branch starts a second
            // download.
            if (downloadInfo.getState() == 2 || downloadInfo.getState() == 1) {
                view.showToast(appContext.getString(R.string.cloud_file_having_add, info.getFileName()));
            } else if (downloadInfo.getState() == 3 || downloadInfo.getState() == 5 || downloadInfo.getState() == 0) {
                downloadManager.restartTask(url);
            } else {
                view.showToast(appContext.getString(R.string.cloud_file_having_down, info.getFileName()));
            }
            return;
        }
        // Reached only when there is neither a usable local copy nor a task for this URL.
        downloadFile(url, info);
    }

    //下载文件
    public void downloadFile(String url, CloudBaseInfo cloudFiles) {
        view.refresh();
        // Files are saved per account: for account u1 the folder is internalRootDir +
        // "u1/Cloud/CloudFile/".
        String folder = PathConfig.internalRootDir + appContext.getAccount() + "/Cloud/CloudFile/";
        GetRequest request = OkGoUtils.get(url);
        // url serves as both the request target and the task key, and cloudFiles is stored as the
        // task data that handleFileInfo later reads back with getData().
        downloadManager.addTask(url, folder, cloudFiles, request, new DownLoadFileListener(cloudFiles));//内部类

    }

    /**
     * 解密并打开加密云文件
     */
    public void decryptAndOpenFile(final Context context, final CloudBaseInfo info) {
        decryptSubscription = Observable
                .create(new rx.Observable.OnSubscribe<String>() {
                    @Override
                    public void call(rx.Subscriber<? super String> subscriber) {

                        // sourcePath is the local path recorded for the download. If it is null,
                        // substring throws, RxJava routes the exception to onError, and onError
                        // only prints the stack trace.
                        String sourcePath = info.getLocalPath();
                        String aesKey = info.getKey();
                        String filePath = PathConfig.getCloudDecryptDir(appContext);

                        // The output name is the source file name after the last slash, prefixed
                        // with Decrypt: /x/y/a.jpg becomes the decrypt dir + "Decrypta.jpg". If
                        // the path has no slash, lastIndexOf returns -1 and the whole path is
                        // used.
                        filePath += "Decrypt" + sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                        File file = new File(filePath);
                        // An existing non-empty decrypted copy is reused, so a repeated open skips
                        // decryption, while an empty file is decrypted again.
                        if (!file.exists() || file.length() == 0) {
                            // The value that getUserName returns for the current user goes into
                            // aesDecryptDefault together with the file's key, and that call's
                            // result is the third argument to aesDecryptFixedMode.
                            String userPwd = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
                            try {
                                EncDecUtil.aesDecryptFixedMode(sourcePath, filePath, EncDecUtil.aesDecryptDefault(aesKey, userPwd));
                            } catch (Exception e) {
                                subscriber.onError(e);
                            }

                        }

                        subscriber.onNext(filePath);//解密后文件路径

                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        openDecryptedFile((String) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void openDecryptedFile(String path) {
                        if (view != null) {
                            // For pictures and GIFs the pixel size is read from the decrypted
                            // file; toShowFileInfo then copies the width and height into the
                            // duration and size fields.
                            if (info.getIconRes() == EnumType.SafeFileType.PICTURE.code || info.getIconRes() == EnumType.SafeFileType.GIF.code) {
                                int[] size = ImageUtils.getImageSize(path);
                                info.setWidth(size[0]);
                                info.setHeight(size[1]);
                            }
                            // The decrypted path is passed along with the CloudFiles source code,
                            // and the screen is finished only after the open call returns.
                            FileFormatToOpen.open(context,path, toShowFileInfo(info), EnumType.SafeFileFromType.CloudFiles.code,true);

                            view.finish();
                        }
                    }
                });
    }

    /**
     * 转换为打开文件所需的显示信息
     */
    private ShowFileInfo toShowFileInfo(CloudBaseInfo fileResp) {
        // Several fields here hold other values than their names suggest: filePath gets the
        // formatted update time, label and url get formatted sizes, and duration and size get the
        // width and height.
        ShowFileInfo safeFileShowInfo = new ShowFileInfo();
        safeFileShowInfo.setFileName(fileResp.getFileName());
        safeFileShowInfo.setType(fileResp.getFromType());
        safeFileShowInfo.setFilePath(UnitConversion.formatTime(fileResp.getUpdateTime(), null));
        safeFileShowInfo.setLabel(UnitConversion.formatFileSize(fileResp.getFileSize()));
        safeFileShowInfo.setDuration((int) fileResp.getWidth());
        safeFileShowInfo.setSize((int) fileResp.getHeight());
        safeFileShowInfo.setUrl(UnitConversion.formatFileSize(fileResp.getDuration()));//作含义不一样
        return safeFileShowInfo;
    }


    /**
     * One listener per download task; it keeps the CloudBaseInfo it reports on and updates it as
     * the download progresses.
     */
    public class DownLoadFileListener extends DownloadListener {

        private CloudBaseInfo cloudInfo;

        public DownLoadFileListener(CloudBaseInfo cloudAddedFile) {
            cloudInfo = cloudAddedFile;
        }

        /**
         * 下载进度更新
         */
        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            // The progress fraction is scaled to a whole percent and truncated, so 0.457 becomes
            // 45.
            int progress = (int) (downloadInfo.getProgress() * 100);
            cloudInfo.setUploadState(progress);//状态改为进度
            if (view != null) {
                view.openFile(cloudInfo);
            }
        }

        /**
         * 下载完成
         */
        @Override
        public void onFinish(final DownloadInfo downloadInfo) {
            // Recording the target path lets a later openCloudFile or decryptAndOpenFile call on
            // this same object find the local copy.
            cloudInfo.setLocalPath(downloadInfo.getTargetPath());//设置本地文件路径
            if (view != null) {
                view.deleteFile(cloudInfo);
            }
            // Counting, copying through CloudToSafe and the change notice run on a pool thread
            // instead of in the download callback.
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    CloudService.getInstance(appContext).countFiles(cloudInfo.getFileId(), downloadInfo.getTargetPath());
                    CloudToSafe.getInstance(appContext).copyToSafe(cloudInfo, downloadInfo.getTargetPath());
                    UIHelper.notifyCloudFileChanged(appContext);
                }
            });
            // The task is removed as soon as the background work is queued, without waiting for
            // that work to finish.
            downloadManager.removeTask(downloadInfo.getTaskKey());
        }

        /**
         * 下载出错
         */
        @Override
        public void onError(DownloadInfo downloadInfo, String errorMsg, Exception errorException) {

            // Failure is reported only by passing the info to view.shareFile; errorMsg and
            // errorException are not read.
            if (view != null) {
                view.shareFile(cloudInfo);
            }
        }
    }

    @Override
    public void detachView() {
        // Cancelling the subscriptions keeps pending results from reaching a closed screen.
        // Download listeners stay bound after this, which is why they check view for null.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (decryptSubscription != null && !decryptSubscription.isUnsubscribed()) {
            decryptSubscription.unsubscribe();
        }
        if (openSubscription != null && !openSubscription.isUnsubscribed()) {
            openSubscription.unsubscribe();
        }
        view = null;//置空
        super.detachView();
    }
}
