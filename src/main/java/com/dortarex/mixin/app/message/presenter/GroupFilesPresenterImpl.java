/*
 * Presents a group's shared files. loadFiles reads the stored list on an IO thread and shows it.
 * refreshFiles fetches the server list, syncs it into local storage and then calls loadFiles, and
 * deleteFile removes a file on the server and in FriendCircleFileDb. Downloads are queued on the
 * shared DownloadManager with one MyDownLoadListener per file, which sends progress to the view
 * and, when a download finishes, stores the saved path in the file's title. openDecryptedFile
 * later reads that title path, derives the file key from the group alias, and decrypts into a temp
 * folder before opening the file.
 */
package com.dortarex.mixin.app.message.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.app.message.bean.FriendCircleFileList;
import com.dortarex.mixin.app.message.model.GroupListModel;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.GroupFileView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.dbhelper.friend.FriendCircleFileDb;
import com.dortarex.mixin.dbhelper.friend.GroupToSafe;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GroupFilesPresenterImpl extends BaseMvpPresenter<GroupFileView> implements GroupFilesPresenter
{

    /**
     * Remote side: refreshFiles uses its listing and deleteFile uses its deletion.
     */
    private GroupListModel model;
    /**
     * Local group-file table: deleteFile removes rows from it, and the download listener writes
     * the finished or failed state into it.
     */
    private FriendCircleFileDb fileDb;
    /**
     * Task key of the last finish that onFinish processed, so a repeated finish for the same task
     * skips the database update, the saveToSafe call and the change broadcast.
     */
    private String lastDownloadTag;
    /**
     * Shared manager from DownloadService; startDownload adds tasks and onFinish removes them.
     */
    private DownloadManager downloadManager;

    /**
     * The view is attached first so that getView works in later callbacks; appContext comes from
     * BaseMvpPresenter.
     */
    public GroupFilesPresenterImpl(GroupFileView view) {
        attachView(view);
        model = new GroupListModelImpl();
        fileDb = new FriendCircleFileDb(appContext);
        downloadManager = DownloadService.getDownloadManager();
    }

    /**
     * Emits the stored files once, fills each md5 on the IO thread and shows the list on the main
     * thread; errors are only logged.
     */
    public void loadFiles(final long groupId) {
        Observable.create(new Observable.OnSubscribe<List<FriendCircleFile>>() {
            @Override
            public void call(Subscriber<? super List<FriendCircleFile>> subscriber) {
                List<FriendCircleFile> files = GroupService.getInstance(appContext).getGroupFiles(groupId);
                subscriber.onNext(files);
                subscriber.onCompleted();
            }
        })
                .map(new Func1<List<FriendCircleFile>, List<FriendCircleFile>>() {
                    @Override
                    public List<FriendCircleFile> call(List<FriendCircleFile> files) {
                        // A non-empty cover overwrites md5, and the thumbnail URL is used only if
                        // md5 is still empty. Example: cover empty, md5 empty and thumbUrl "t"
                        // gives md5 "t"; cover "c" gives "c" whatever md5 held.
                        for (FriendCircleFile file:files) {
                            if (!TextUtils.isEmpty(file.getCover())) {
                                file.setMd5(file.getCover());
                            }
                            if (TextUtils.isEmpty(file.getMd5())) {
                                file.setMd5(file.getThumbUrl());
                            }
                        }
                        return files;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logError("dds", e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        List<FriendCircleFile> files = (List<FriendCircleFile>) o;
                        showFiles(files);
                    }
                });
    }

    private void showFiles(List<FriendCircleFile> files) {
        // The view may be detached before the IO work ends; nothing is shown then.
        if (getView() == null)
            return;
        getView().showFiles(files);
    }

    /**
     * Shows progress, fetches the server list, hides progress, and on error code "0" reloads from
     * local storage.
     */
    public void refreshFiles(final long groupId) {
        getView().showProgress();
        model.listGroupFiles(appContext, groupId)
                .map(new Func1<FriendCircleFileList, FriendCircleFileList>() {
                    @Override
                    public FriendCircleFileList call(FriendCircleFileList fileList) {
                        String errorCode = fileList.getErrorCode();
                        // The sync happens in map, before the switch to the main thread, so the
                        // data is written before handleFileList reloads it.
                        if (errorCode.equals("0")) {
                            GroupService.getInstance(appContext).syncGroupFiles(fileList, groupId);
                        }
                        return fileList;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the progress indicator is removed, and the shown list
                        // stays as it was.
                        if (getView() == null)
                            return;
                        getView().hideProgress();
                    }

                    @Override
                    public void onNext(Object o) {
                        FriendCircleFileList fileList = (FriendCircleFileList) o;
                        handleFileList(fileList);
                    }

                    private void handleFileList(FriendCircleFileList fileList) {
                        if (getView() == null)
                            return;
                        String errorCode = fileList.getErrorCode();
                        getView().hideProgress();
                        if (errorCode.equals("0")) {
                            // The list is reloaded from storage rather than taken from fileList,
                            // so it gets the same md5 preparation as loadFiles.
                            loadFiles(groupId);
                        }
                    }
                });
    }

    /**
     * If the manager already holds a task under this file name, the view only shows an
     * already-added status. Otherwise the file is marked RUNNING, queued, and removed from the
     * view's list.
     */
    public void downloadFile(FriendCircleFile file) {
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(file.getFileName());
        if (downloadInfo == null) {
            String downloadUrl = UriUtil.resolveUrl(file.getFileName());
            file.setControlStatus(EnumType.FileControlStatus.RUNNING.code);
            startDownload(downloadUrl, file);
            getView().removeFile(file);
        } else {
            if (getView() != null)
                getView().showStatus(R.string.cloud_file_having_add);

        }
    }

    /**
     * The encrypted path is the title, which onFinish sets to the download target. The plain copy
     * goes to GroupFile/TMPFile under the account's internal root. Any failure, including a
     * missing source file, hides the progress and shows the decrypt-failed status.
     */
    public void openDecryptedFile(Context context, final FriendCircleFile file) {

        getView().showProgress(R.string.message_decode);

        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String encPath = file.getTitle();
                File encFile = new File(encPath);
                if (encFile.exists()) {
                    try {
                        String fileName = FilesUtil.getFileName(encPath);
                        String savePath = PathConfig.internalRootDir + AppContext.getInstance().getAccount() + "/GroupFile/TMPFile/" + fileName;
                        File outFile = new File(savePath);
                        // An earlier decryption with the same file name is reused without
                        // decrypting again.
                        if (outFile.exists()) {
                            subscriber.onNext(savePath);
                        } else {
                            // the file key is derived from the group's alias
                            String encAlias = GroupService.getInstance(appContext).getGroupAlias(appContext.getUserId(), file.getGroupId());
                            // The stored group alias is decrypted with a fixed password into
                            // groupGov. groupGov decrypts the key kept in the file's mime-type
                            // field, and that key decrypts the file itself.
                            String groupGov = EncDecUtil.aesDecryptDefault(encAlias, "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");
                            String fileKey = EncDecUtil.aesDecryptDefault(file.getMimeType(), groupGov);
                            EncDecUtil.aesDecryptFixedMode(encPath, savePath, fileKey);
                            // Success is judged only by whether the output file exists afterwards.
                            if (new File(savePath).exists()) {
                                subscriber.onNext(savePath);
                            } else {
                                subscriber.onError(new Exception("decrypt error!"));
                            }
                        }
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                } else {
                    subscriber.onError(new Exception("file no found!"));
                }
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (getView() == null)
                        return;
                    getView().hideProgress();
                    getView().showStatus(R.string.message_decrypt_fail);
                }

                @Override
                public void onNext(Object o) {
                    String decPath = (String) o;
                    openFile(decPath);
                }

                // For gif extensions the size and duration are zeroed, replacing the owner id and
                // modified time that buildShowFileInfo put there.
                private void openFile(String decPath) {
                    if (getView() == null)
                        return;
                    getView().hideProgress();
                    ShowFileInfo showFileInfo = buildShowFileInfo(file);
                    String subffix = FilesUtil.getFileExtension(decPath);
                    if (subffix.contains("gif")) {
                        showFileInfo.setSize(0);
                        showFileInfo.setDuration(0);
                    }
                    FileFormatToOpen.open(context, decPath, showFileInfo, EnumType.SafeFileFromType.FriendCircle.code, true);
                }
            });

    }

    /**
     * 删除文件
     * @param groupId
     * @param fileId
     */
    public void deleteFile(final int position, final long groupId, final long fileId) {
        // The local row is deleted in map for every result the model emits, whatever its error
        // code. The main thread then calls showFileCount(position) on "0" and otherwise shows the
        // server's message.
        getView().showProgress(R.string.dialog_loading);
        model.deleteGroup(appContext, fileId)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        fileDb.deleteFile(appContext.getUserId(), groupId, fileId);
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        getView().hideProgress();
                    }

                    @Override
                    public void onNext(Object o) {
                        Result result = (Result) o;
                        handleDeleteResult(result);
                    }

                    private void handleDeleteResult(Result result) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        String errorCode = result.getErrorCode();
                        if (errorCode.equals("0")) {
                            getView().showFileCount(position);
                        } else {
                            // Concatenating with "" turns a null message into the text "null"
                            // instead of throwing.
                            getView().showToast("" + result.getErrorMsg());
                        }
                    }
                });

    }

    /**
     * Mapping passed to FileFormatToOpen: local path becomes the name, the formatted expire time
     * the path, the formatted byte size the label, modified time and owner id (cast to int) the
     * duration and size, and the formatted file time the URL.
     */
    private ShowFileInfo buildShowFileInfo(FriendCircleFile file) {
        ShowFileInfo showFileInfo = new ShowFileInfo();
        showFileInfo.setFileName(file.getLocalPath());
        showFileInfo.setType(EnumType.SafeFileFromType.FriendCircle.code);
        showFileInfo.setFilePath(UnitConversion.formatTime(file.getExpireTime(),null));
        showFileInfo.setLabel(UnitConversion.formatFileSize((double) file.getTotalSize()));//字节数
        showFileInfo.setDuration((int) file.getModifiedTime());
        showFileInfo.setSize(((int) file.getOwnerId()));
        showFileInfo.setUrl(UnitConversion.formatDuration(file.getFileTime()));
        return showFileInfo;
    }

    /**
     * The task is keyed by the file's local path, the OkGo request is tagged with its URL, and the
     * target folder is GroupFile/SrcFile under the account's internal root.
     */
    public void startDownload(String downloadUrl, FriendCircleFile file) {
        String savePath = PathConfig.internalRootDir + appContext.getAccount() + "/GroupFile/SrcFile/";
        GetRequest request = OkGoUtils.get(downloadUrl).tag((Object) downloadUrl);
        downloadManager.addTask(file.getLocalPath(), downloadUrl, savePath, file, request, new MyDownLoadListener(file));
    }

    /**
     * Updates its own FriendCircleFile as download events arrive. As an inner class it uses the
     * presenter's view, fileDb, downloadManager and lastDownloadTag.
     */
    public class MyDownLoadListener extends DownloadListener{

        private FriendCircleFile file;

        public MyDownLoadListener(FriendCircleFile file) {
            this.file = file;
        }

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            float f = downloadInfo.getProgress();
            LogUtil.logDebug("dds","\u7fa4\u6587\u4ef6\u4e0b\u8f7d"+f);
            file.setControlStatus(EnumType.FileControlStatus.RUNNING.code);
            // The progress fraction is stored as a truncated whole percent in fileType; for
            // example, 0.427 becomes 42 and 0.999 becomes 99.
            int process = (int) (downloadInfo.getProgress() * 100.0F) ;
            file.setFileType(process);
            if (getView() != null)
                getView().showFile(file);
        }

        /**
         * The file is marked OVER and its title set to the target path, which openDecryptedFile
         * reads later. The task is removed from the manager on every finish.
         */
        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            file.setControlStatus(EnumType.FileControlStatus.OVER.code);
            file.setTitle(downloadInfo.getTargetPath());
            if (getView() != null)
                getView().renameFile(file);
            // Only consecutive repeats are filtered: finishes for A, then B, then A again process
            // A twice.
            if (lastDownloadTag == null || (!lastDownloadTag.equals(downloadInfo.getTaskKey()))) {
                fileDb.updateDownloadProgress(appContext.getUserId(), file.getFileId(), EnumType.FileControlStatus.OVER.code,
                        file.getGroupId(), downloadInfo.getTargetPath(), 100);
                GroupToSafe.getInstance(appContext).saveToSafe(file, downloadInfo.getTargetPath());
                lastDownloadTag = downloadInfo.getTaskKey();
                UIHelper.notifyGroupFileChanged(appContext);
            }
            downloadManager.removeTask(downloadInfo.getTaskKey());
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String s, Exception e) {
            // Failure marks the file FAILED, hands it back to the view's downloadFile callback and
            // saves the FAILED state.
            file.setControlStatus(EnumType.FileControlStatus.FAILED.code);
            if (getView() != null)
                getView().downloadFile(file);
            fileDb.updateDownloadState(appContext.getUserId(), file.getFileId(), EnumType.FileControlStatus.FAILED.code, file.getGroupId());
        }
    }
}
