/*
 * Presents a cloud-drive screen. It loads folder listings and quota, and creates, renames, moves
 * and deletes items through CloudModel. Successful results are copied into the local database
 * through CloudService and PersonalService, and outcomes are reported to a CloudView. Each request
 * is an Rx pipeline that delivers on the Android main thread, and its Subscription is kept in a
 * field so refresh can cancel it. Downloads go through the shared DownloadManager with a
 * DownLoadFileListener per file, while uploads encrypt each file into a cache copy with a fresh
 * key and queue it with UploadService.
 */
package com.dortarex.mixin.app.cloud.presenter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.bean.CloudBeanList;
import com.dortarex.mixin.app.cloud.model.CloudModel;
import com.dortarex.mixin.app.cloud.model.CloudModelImpl;
import com.dortarex.mixin.app.cloud.utils.VoiceUtils;
import com.dortarex.mixin.app.cloud.view.CloudView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.dbhelper.cloud.CloudToSafe;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadListener;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * appContext, used throughout, is inherited from BaseMvpPresenter; every callback here talks to
 * the view through view3, the reference given to the constructor.
 */
public class CloudPresenterImpl extends BaseMvpPresenter<CloudView> implements CloudPresenter {

    /**
     * Set in the constructor and cleared only by detachView; callbacks test it for null because
     * results can arrive after the view has gone.
     */
    private CloudView view3;
    private CloudModel model;

    /**
     * Each field holds the latest pipeline of one operation; a new call overwrites it without
     * cancelling the earlier one, and refresh unsubscribes whichever are still active.
     */
    private Subscription listSubscription;
    private Subscription pageSubscription;
    private Subscription createFolderSubscription;
    private Subscription decryptSubscription;

    private DownloadManager downloadManager;
    private Subscription quotaSubscription;
    private Subscription moveSubscription;
    private Subscription deleteSubscription;
    private Subscription renameSubscription;
    private Subscription prepareSubscription;

    public CloudPresenterImpl(CloudView view) {
        this.view3 = view;
        model = new CloudModelImpl();
        downloadManager = DownloadService.getDownloadManager();
        // The manager comes from DownloadService and is shared, so setting its core pool size to
        // one affects every task it runs, not only cloud ones.
        downloadManager.getThreadPool().setCorePoolSize(1);
    }

    @Override
    public void searchFiles(String searchString) {
        // Searches the local database on an io thread, not the server; the search string goes into
        // the same argument of getFileList that loadFolder fills with a parent id.
        listSubscription = Observable.create(new Observable.OnSubscribe<List<CloudBaseInfo>>() {
            @Override
            public void call(Subscriber<? super List<CloudBaseInfo>> subscriber) {
                subscriber.onNext(CloudService.getInstance(appContext).getFileList(appContext.getUserId(),searchString));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<CloudBaseInfo>>() {
            @Override
            public void onError(Throwable e) {
                // Errors are only logged and the view is left as it was.
                Logger.e(e.toString());
            }

            @Override
            public void onNext(List<CloudBaseInfo> items)
            {
                handleFileList(items);
            }

            @Override
            public void onCompleted() {

            }

            private void handleFileList(List<CloudBaseInfo> items) {
                if (view3 == null) {
                    return;
                }
                // A non-empty result replaces the shown files and leaves edit mode; a null or
                // empty result only calls hideEmpty, without touching edit mode.
                if (items != null && items.size() > 0) {
                    view3.showSelectedFiles(items);
                    view3.setEditMode(false);
                } else {
                    view3.hideEmpty();
                }
            }
        });
    }


    @Override
    public void loadFolder(final long nParent, int nRange) {
        // The map step runs before observeOn, so the database save and re-read happen on the
        // thread the model emits on, not on the main thread.
        pageSubscription = model.getCloudDataList(appContext, nParent,nRange).map(new Func1<CloudBeanList, List<CloudBaseInfo>>() {
            @Override
            public List<CloudBaseInfo> call(CloudBeanList cBeanList) {
                String nErrorCode = cBeanList.getErrorCode();
                List<CloudBaseInfo> itemList = new ArrayList<>();
                // Only code "0" stores the server items under nParent and reads the folder back
                // from the database, so the view gets the stored rows rather than the raw
                // response; any other code yields an empty list, which leads to the empty layout.
                if (nErrorCode.equals("0")) {
                    List<CloudBaseInfo> items = cBeanList.getItems();
                    //存数据库
                    CloudService.getInstance(appContext).saveFiles(items, nParent,appContext.getUserId(),true);
                    itemList = CloudService.getInstance(appContext).getFileList(appContext.getUserId(), Long.toString(nParent));
                }
                return itemList;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<CloudBaseInfo>>() {
            @Override
            public void onError(Throwable e) {
                // Any failure, timeout or not, shows the time-out status text.
                if (view3 != null) {
                    view3.showStatus(R.string.app_error_http_time_out);
                    view3.setEditMode(false);
                }
            }

            @Override
            public void onNext(List<CloudBaseInfo> itemList) {
                handleFileList(itemList);
            }

            @Override
            public void onCompleted() {

            }

            private void handleFileList(List<CloudBaseInfo> itemList) {
                if (view3 == null) {
                    return;
                }
                // Both branches leave edit mode; only the layout shown differs.
                if (itemList != null && itemList.size() > 0) {
                    view3.showFileList(itemList);
                    view3.setEditMode(false);
                } else {
                    view3.showEmptyLayout();
                    view3.setEditMode(false);
                }
            }
        });

    }

    @Override
    public boolean isLoading() {
        // True when any task in the shared manager carries a CloudBaseInfo and is not in the
        // FINISH state; tasks carrying other data are ignored, and an empty task list gives false.
        boolean b = false;
        if (downloadManager.getAllTask().size() > 0) {
            for (DownloadInfo info:downloadManager.getAllTask()) {
                if (info.getData() instanceof CloudBaseInfo) {
                    if(info.getState()!=DownloadManager.FINISH){
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    @Override
    public boolean hasMorePages() {
        // Checks whether the upload manager has an unfinished task of type 2 for the current user,
        // the type addUploadTask sets; if the upload service has not started, the answer is false
        // without touching its manager.
        if (UploadService.isStarted()) {
            return UploadService.getUploadManager().hasUploadingTask(appContext.getUserId(), 2);
        }
        return false;
    }

    @Override
    public void showFileList(List<CloudBaseInfo> itemList) {
        // Matches listed items to existing downloads by resolved download URL and re-attaches a
        // progress listener to each unfinished one. The listener is bound to the CloudBaseInfo
        // stored with the task, not to the list entry, so progress updates the object the task was
        // created with.
        for (int i = 0; i < itemList.size(); i++) {
            CloudBaseInfo item = itemList.get(i);
            DownloadInfo info = downloadManager.getDownloadInfo(UriUtil.resolveUrl(item.getDownloadUrl()));
            if (info != null) {
                Serializable obj = info.getData();
                if (obj instanceof CloudBaseInfo && info.getState() != DownloadManager.FINISH) {
                    item = ((CloudBaseInfo) obj);
                    info.setListener(new DownLoadFileListener(item));
                }
            }
        }
    }

    @Override
    public void reload() {
        // Fetches quota from the server and emits a two-element array ordered {total, used} to
        // handleCounts. On code "0" it also stores the per-file limit in
        // UserConfig.maxCloudFileSizeBytes and saves used and total locally; on any other code or
        // a JSON parse error it returns the locally stored values instead.
        quotaSubscription = model.getCloudSpace(appContext).map(new Func1<Result, long[]>() {
            @Override
            public long[] call(Result result) {
                String errorCode = result.getErrorCode();
                if (errorCode.equals("0")) {
                    // The payload is the result value's string form parsed as JSON; used, total
                    // and limit are required, so a missing key throws JSONException and takes the
                    // stored fallback.
                    String jsonInfo = result.getValue().toString();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonInfo);
                        long used = jsonObject.getLong("used");
                        long total = jsonObject.getLong("total");
                        long nLimit = jsonObject.getLong("limit");
                        //单个文件的长度
                        UserConfig.maxCloudFileSizeBytes = nLimit;
                        //存数据库
                        PersonalService.getInstance(appContext).saveCloudSpace(appContext.getUserId(), used, total);
                        // For example, used 200, total 1000 and limit 50 set the limit to 50 and
                        // yield {1000, 200}.
                        return new long[]{total, used};
                    } catch (JSONException e) {
                        LogUtil.logDebug("app_test", "解析錯誤");
                        return PersonalService.getInstance(appContext).getCloudSpace(appContext.getUserId());
                    }
                } else {
                    return PersonalService.getInstance(appContext).getCloudSpace(appContext.getUserId());
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<long[]>() {
            @Override
            public void onNext(long[] data) {
                handleCounts(data);
            }

            // Network errors are swallowed, so the view keeps whatever quota it showed before.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {

            }

            private void handleCounts(long[] data) {
                long total = data[0];
                long used = data[1];
                if (view3 != null) {
                    view3.showProgress(total, used);
                }

            }
        });
    }

    @Override
    public void renameItem(long nParent, String contents) {
        // Creates a folder named contents under nParent on the server, and a blank name is
        // replaced by the create_new_folder_title string. On success the parent folder is reloaded
        // so the new folder appears.
        if (TextUtils.isEmpty(contents)) {
            String appString = appContext.getString(R.string.create_new_folder_title);
            contents = appString;
        }
        // The length is measured with StringUtils.calculateLength against UIConfig.frameSpacing,
        // while the toast shows twice that value.
        if (StringUtils.calculateLength((CharSequence) contents) > UIConfig.frameSpacing) {
            // An over-long name stops here with a toast, before any progress dialog or request.
            view3.showToast(appContext.getString(R.string.cloud_file_length_max,UIConfig.frameSpacing*2));
            return;
        }

        if (view3 != null) {
            view3.showProgress(R.string.dialog_loading);
        }
        createFolderSubscription = model.createCloudFolder(appContext, nParent, contents).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onError(Throwable e) {
                // On failure both the progress dialog and the refresh indicator are hidden, and no
                // message is shown.
                if (view3 != null) {
                    view3.hideProgress();
                }
                if (view3 != null) {
                    view3.hideRefreshing();
                }
            }

            @Override
            public void onNext(Result result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {

            }

            private void handleResult(Result result) {
                if (view3 != null) {
                    view3.hideProgress();
                }
                // Success reloads nParent with the FolderAndFile range, replacing
                // pageSubscription, and shows the refresh indicator; a failure code only hides it.
                if (result.getErrorCode().equals("0")) {
                    loadFolder(nParent, EnumType.CloudFolderFile.FolderAndFile.code);
                    if (view3 != null) {
                        view3.showRefreshing();
                    }
                } else {
                    if (view3 != null) {
                        view3.hideRefreshing();
                    }
                }
            }
        });
    }

    @Override
    public void showFiles(final LongSparseArray<CloudBaseInfo> selectItems) {
        // Makes sure each selected file is on the device: one whose stored local path still exists
        // is reported at once, and any other is resumed or queued for download. Reported names
        // become cloud_file_having_down toasts on the main thread, and completion hides the upload
        // progress view.
        final int count = selectItems.size();
        // An empty selection returns before any subscription is created.
        if (count <= 0) {
            return;
        }
        prepareSubscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                for (int i = 0; i < count; i++) {
                    long itemId = selectItems.keyAt(i);
                    // Only positive keys are looked up, and findFile takes an int, so the long id
                    // is narrowed by the cast.
                    if (itemId > 0) {
                        CloudBaseInfo item = CloudService.getInstance(appContext).findFile((int)itemId, appContext.getUserId());
                        String tempPath = item.getLocalPath();
                        // A local copy counts only when the path is non-empty and the file exists;
                        // otherwise the download manager is asked about the resolved URL.
                        if (!TextUtils.isEmpty(tempPath) && (new File(tempPath)).exists()) {
                            subscriber.onNext(item.getFileName());
                        } else {
                            String url = UriUtil.resolveUrl(item.getDownloadUrl());
                            DownloadInfo downloadInfo = downloadManager.getDownloadInfo(url);
                            if (downloadInfo != null) {
                                // Idle, paused and failed tasks are passed to downloadManager.restartTask by
                                // url instead of creating a second task. A finished task only
                                // reports its name, and tasks in other states are left alone.
                                switch (downloadInfo.getState()) {
                                    case DownloadManager.NONE:
                                    case DownloadManager.PAUSE:
                                    case DownloadManager.ERROR:
                                        downloadManager.restartTask(url);
                                        break;
                                    case DownloadManager.FINISH:
                                        subscriber.onNext(item.getFileName());
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // No task exists for this URL yet, so a new one is queued with a
                                // listener bound to this item.
                                downloadFile(url,item);
                            }

                        }
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String fileName) {
                handleFileName(fileName);
            }

            @Override
            public void onCompleted() {
                if(view3!=null){
                    view3.hideUploadProgress();
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.logError("app_error", e.toString());
                Logger.e(e.toString());
            }

            private void handleFileName(String fileName) {
                if (view3 != null) {
                    view3.showToast(appContext.getString(R.string.cloud_file_having_down, fileName));
                }
            }
        });
    }

    /**
     * Queues a download named after the file, keyed by the same resolved URL that showFiles and
     * showFileList pass to getDownloadInfo. It is called from the io thread inside showFiles.
     */
    public void downloadFile(String url,CloudBaseInfo item) {
        String name = item.getFileName();
        // Downloads go into a per-user folder: PathConfig.internalRootDir, then the account, then
        // "/Cloud/CloudFile/".
        String folder = PathConfig.internalRootDir + appContext.getAccount() + "/Cloud/CloudFile/";
        GetRequest request = OkGoUtils.get(url).tag((Object) url);
        downloadManager.addTask(name,url,folder,item,request,new DownLoadFileListener(item));
    }

    @Override
    public void showFolder(final LongSparseArray<CloudBaseInfo> selectItems, final long folderId) {
        // Moves the selected items into folderId. Keys are joined into a comma-separated id string
        // for the server, and on code "0" the local database moves the same items inside the map
        // step, before the result reaches the main thread.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectItems.size(); i++) {
            sb.append(selectItems.keyAt(i)).append(",");
        }
        // Drops the trailing comma: keys 5 and 9 build "5,9," which becomes "5,9", and an empty
        // selection leaves the empty string.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }
        String items = sb.toString();
        if (view3 != null) {
            view3.showProgress(R.string.dialog_loading);
        }
        moveSubscription = model.moveFile(appContext,items, folderId).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                String errorCode = result.getErrorCode();
                // A null code counts as failure here, so the database is left unchanged.
                if (errorCode != null && errorCode.equals("0")) {
                    //更新数据库
                    CloudService.getInstance(appContext).moveFiles(selectItems, folderId);
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onError(Throwable e) {
                // A thrown error hides the dialog and shows the not-connected text through
                // showPath; a server-side failure shows the server's own message there instead.
                if (view3 != null) {
                    view3.hideProgress();
                    view3.showPath(appContext.getString(R.string.app_error_network_not_connected));
                }
            }

            @Override
            public void onNext(Result result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {

            }

            private void handleResult(Result result) {
                if (view3 != null) {
                    view3.hideProgress();
                }

                String errorCode = result.getErrorCode();
                if (errorCode != null && errorCode.equals("0")) {
                    if (view3 != null) {
                        view3.showUploadProgress();
                    }
                } else {
                    if (view3 != null) {
                        view3.showPath(result.getErrorMsg());
                    }
                }
            }
        });

    }

    @Override
    public void cacheFiles(LongSparseArray<CloudBaseInfo> selectItems) {
        // Deletes the selected files or folders on the server using comma-joined ids. On code "0"
        // the map step then deletes each id from the local database for the current user, before
        // the main-thread callback.
        StringBuilder sb = new StringBuilder();
        // count is taken once and reused by the map step, so the local deletion walks the same
        // number of keys that were sent to the server.
        final int count = selectItems.size();
        for (int i = 0; i < count; i++) {
            sb.append(selectItems.keyAt(i)).append(",");
        }
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }
        String items = sb.toString();
        if (view3 != null) {
            view3.showProgress(R.string.dialog_loading);
        }
        deleteSubscription = model.deleteFileOrFolder(appContext,items).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                String errorCode = result.getErrorCode();
                if (errorCode != null && errorCode.equals("0")) {
                    //更新数据库
                    for (int i = 0; i < count; i++) {
                        String id = Long.toString(selectItems.keyAt(i));
                        CloudService.getInstance(appContext).deleteFile(id, appContext.getUserId());
                    }
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onError(Throwable e) {
                if (view3 != null) {
                    view3.hideProgress();
                }
                if (view3 != null) {
                    view3.showMessage2(appContext.getString(R.string.app_error_network_not_connected));
                }
            }

            @Override
            public void onNext(Result result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {

            }

            private void handleResult(Result result) {
                if (view3 != null) {
                    view3.hideProgress();
                }
                String errorCode = result.getErrorCode();
                // Code "0" calls showNetworkError on the view, and any other code passes the
                // server's message to showMessage2.
                if (errorCode != null && errorCode.equals("0")) {
                    if (view3 != null) {
                        view3.showNetworkError();
                    }
                } else {
                    if (view3 != null) {
                        view3.showMessage2(result.getErrorMsg());
                    }
                }
            }
        });
    }


    @Override
    public void createFolder(final long pParent, final long nId, final String nTitle) {
        // Renames item nId to nTitle on the server. A negative parent, a non-positive id or an
        // empty title returns before any progress is shown; pParent is used only in this guard,
        // and no local database update follows a rename.
        if (pParent < 0 || nId <= 0 || TextUtils.isEmpty(nTitle)) {
            return;
        }
        if (view3 != null) {
            view3.showProgress(R.string.dialog_loading);
        }
        renameSubscription = model.renameFileOrFolder(appContext,nId, nTitle).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onError(Throwable e) {
                Logger.e(e.toString());
                if (view3 != null) {
                    view3.hideProgress();
                }
                if (view3 != null) {
                    view3.showTitle(appContext.getString(R.string.app_error_network_not_connected));
                }
            }

            @Override
            public void onNext(Result result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {

            }

            private void handleResult(Result result) {
                if (view3 != null) {
                    view3.hideProgress();
                }
                String errorCode = result.getErrorCode();

                // Success clears the view's list, and failure shows the server's message through
                // showTitle.
                if (errorCode != null && errorCode.equals("0")) {
                    if (view3 != null) {
                        view3.clearList();
                    }

                } else {
                    if (view3 != null) {
                        view3.showTitle(result.getErrorMsg());
                    }
                }
            }
        });

    }

    @Override
    public void deleteFiles(final long parentId, final ArrayList<String> paths) {
        // Uploads the given local files into parentId from an io thread. A non-empty message from
        // checkUploadQuota is emitted and ends the batch before any file is touched. Otherwise
        // each file gets a truncated name, a random task id, a fresh key and an encrypted cache
        // copy, and is queued with UploadService. Unlike the other operations, this pipeline is
        // not stored in a field.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
               String str = checkUploadQuota(paths);
               if(!TextUtils.isEmpty(str)){
                   subscriber.onNext(str);
                   subscriber.onCompleted();
                   return;
               }
                try {
                    String nickname = PersonalService.getInstance(appContext).getNickName(appContext.getUserId());
                    for (String path:paths) {
                        // The name returned by FilesUtil.truncateFileName with 0 and 28 names both
                        // the cache file and the fileName upload parameter.
                        String fileName = FilesUtil.truncateFileName(path,0,28);
                        String itemId = UUID.randomUUID().toString();
                        String key = EncDecUtil.generateKey();
                        String tempPath = encryptFileToCache(fileName,path,parentId,key);
                        // The raw key encrypts the cache copy, while pwd, the key encrypted with
                        // the user's nickname, goes into the upload parameters and the UploadInfo.
                        String pwd = EncDecUtil.encryptKey(key,nickname);
                        int type = ImageTypeIcon.getFileType(fileName);
                        addUploadTask(itemId,parentId,pwd,fileName,path,tempPath,type);
                    }
                } catch (UnsupportedEncodingException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String message) {
                handleMessage(message);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.e(e.toString());
            }

            private void handleMessage(String message) {
                if(!TextUtils.isEmpty(message)&&view3!=null){
                   // The cloud oversize message is recognised by rebuilding it from
                   // UserConfig.maxCloudFileSizeBytes and comparing text, and only that message
                   // goes to showWarning; every other message goes to showMessage.
                   if(message.equals(appContext.getString(R.string.error_single_file_oversize ,FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))){
                       view3.showWarning(message);
                   }else {
                       view3.showMessage(message);
                   }

                }
            }
        });

    }

    /**
     * 检查免费用户上传大小问题和额度限制问题
     */
    private String checkUploadQuota(ArrayList<String> paths) {
        // Returns an empty string when the batch may go ahead, otherwise the text to show. The
        // loop stops at the first file that FilesUtil.getSizeLimitLevel rates 2 or 3, so
        // fileTotalSize covers only files up to there. The free-space test runs afterwards
        // regardless, and its message replaces any size message.
        String message = "";
        long fileTotalSize = 0;
        for (String path:paths) {
            if(TextUtils.isEmpty(path)){
                continue;
            }
            // File.length() returns 0 for a missing file, so such a path adds nothing to the
            // total.
            long fileSize = new File(path).length();
            fileTotalSize+=fileSize;
            //文件不能超过单个文件的大小
            int type = FilesUtil.getSizeLimitLevel(appContext,fileSize);
            if(type== 2){
                message = (appContext.getString(R.string.error_single_file_oversize_not_vip, FilesUtil.formatFileSize(UserConfig.maxFileSizeBytes)));
                break;
            }else if(type==3){
                message = (appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)));
                break;
            }
        }
        long[] datas = PersonalService.getInstance(appContext).getCloudSpace(appContext.getUserId());
        long usedCapacity = datas[0];
        long capacity = datas[1];
        // freeSpace is datas[1] minus datas[0]. With {400, 1000} that is 600, and a batch of
        // exactly 600 bytes is refused because the test uses <= 0.
        long freeSpace = capacity - usedCapacity;
        //云盘空间不能小于0
        if(freeSpace-fileTotalSize<=0){
            message = appContext.getString(R.string.cloud_free_failed);
        }
        return message;
    }

    private String encryptFileToCache(String fileName,String path, long parentId,String key) {
        // Returns the encrypted cache path, or null for an empty path, a negative parent or an
        // exception during encryption. When the source file does not exist, the destination path
        // is still returned although nothing was written to it.
        if(TextUtils.isEmpty(path)||parentId<0){
            return null;
        }
        String cache = PathConfig.getCloudUploadTempDir(appContext);
        File cacheFile = new File(cache);
        // Creates the upload temp directory, with parents, when it is absent.
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        // The cache file name carries a random prefix, so two uploads with the same name in one
        // batch write to separate cache paths.
        String dest = cache + UUID.randomUUID().toString() + "_" + fileName;
        try {
            File srcFile = new File(path);
            if(srcFile.exists()){
                EncDecUtil.encryptFile(path,dest,key);
            }
            return dest;
        } catch (Exception e) {
            // encryption failed, no cached file to upload
        }
        return null;
    }

    private void addUploadTask(String itemId,long parentId ,String pwd,String fileName,String path,String tempPath,int type) {
        // Builds the form parameters and an UploadInfo for one encrypted file and hands both to
        // UploadService. Type 2 is the value hasMorePages queries, and the task starts at state 0
        // with nothing uploaded.
        HttpParams params = new HttpParams();
        params.put("userID",appContext.getUserId(),new boolean[0]);
        params.put("pid",parentId,new boolean[0]);
        params.put("key",pwd,new boolean[0]);
        // mimeType is derived from the encrypted temp path, while the duration below is read from
        // the original, unencrypted path.
        params.put("mimeType",FilesUtil.getMediaType(tempPath).toString(),new boolean[0]);
        params.put("fileName",fileName,new boolean[0]);
        long duration = 0;
        // Only video and voice types get a duration parameter; other types keep duration 0 in the
        // UploadInfo.
        if(type==EnumType.SafeFileType.VIDEO.code||type==EnumType.SafeFileType.VOICE.code){
            duration = VoiceUtils.getAudioDuration(path);
            params.put("duration",duration,new boolean[0]);
        }
        String url = Urls.getInstance().getCloudFileUploadUrl();
        UploadInfo info = new UploadInfo();
        info.setUserId(appContext.getUserId());
        info.setType(2);
        info.setUrl(url);
        info.setFilePath(tempPath);
        info.setParams(params);
        info.setUploadedSize(0L);
        info.setState(0);
        info.setExtra("");
        info.setTaskId(itemId);
        info.setRemark("");
        info.setCreateTime(System.currentTimeMillis());
        info.setListener(new UploadFileListener());
        info.setKey(pwd);
        info.setDuration(duration);
        info.setParentId(parentId);
        UploadService.addTask(appContext,info);
    }

    /**
     * One instance is created per queued file. Start enters select mode, finish exits it, and an
     * error shows the exception text as a toast; progress is ignored.
     */
    public class UploadFileListener extends UploadListener{
        @Override
        public void onStart(UploadInfo uploadInfo) {
            if(view3!=null){
                view3.enterSelectMode();
            }
        }

        @Override
        public void onProgress(UploadInfo uploadInfo) {

        }

        @Override
        public void onFinish(UploadInfo uploadInfo) {
            if(view3!=null){
                view3.exitSelectMode();
            }
        }

        @Override
        public void onError(UploadInfo uploadInfo, Exception e) {
            if(view3!=null){
                view3.showToast(e.toString());
            }
        }
    }


    @Override
    public void openCloudFile(final Context context, final CloudBaseInfo cloudInfo) {
        // Decrypts the local copy of a cloud file into the decrypt directory, then opens the
        // result with FileFormatToOpen on the main thread. An existing non-empty decrypted file is
        // reused without decrypting again. The stored key is first decrypted with the user's
        // nickname, and that result is then used to decrypt the file.
        decryptSubscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String path = cloudInfo.getLocalPath();
                String passWord = cloudInfo.getKey();
                String cache = PathConfig.getCloudDecryptDir(appContext);
                // For a local path ending in /a.jpg the output file is Decrypta.jpg inside the
                // decrypt directory.
                String decryptFileName = "Decrypt" + path.substring(path.lastIndexOf("/") + 1);
                String decryptPath = cache + decryptFileName;
                File file = new File(decryptPath);
                if (!file.exists() || file.length() == 0) {
                    //解密
                    String nickName = PersonalService.getInstance(appContext).getNickName(appContext.getUserId());
                    try {
                        EncDecUtil.decryptFile(path, decryptPath, EncDecUtil.decryptKey(passWord, nickName));
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
                subscriber.onNext(decryptPath);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(String decryptPath) {
                handlePath(decryptPath);
            }

            @Override
            public void onCompleted() {

            }

            private void handlePath(String path) {
                // Width and height are set on the item before conversion, because toShowFileInfo
                // reads them from it.
                int[] widthAndHeight = ImageUtils.getImageSize(path);
                cloudInfo.setWidth(widthAndHeight[0]);
                cloudInfo.setHeight(widthAndHeight[1]);
                FileFormatToOpen.open(context, path, toShowFileInfo(cloudInfo),
                        EnumType.SafeFileFromType.CloudFiles.code,true);
            }
        });
    }

    /**
     * 云盘文件转ShowFileInfo
     * @param item 文件
     * @return ShowFileInfo
     */
    private ShowFileInfo toShowFileInfo(CloudBaseInfo item){
        ShowFileInfo info = new ShowFileInfo();
        info.setFileName(item.getFileName());
        info.setFileType(item.getFileType());
        // ShowFileInfo's slots are reused: the path carries the formatted creation time, the label
        // and original size carry the formatted byte size, and duration and size carry the width
        // and height cast to int.
        info.setFilePath(UnitConversion.formatTime(item.getCreateTime(), null));
        info.setLabel(UnitConversion.formatFileSize(item.getFileSize()));
        info.setDuration((int)item.getWidth());
        info.setSize((int)item.getHeight());
        info.setOriginalSize(UnitConversion.formatFileSize(item.getFileSize()));
        return info;
    }

    /**
     * Bound to one CloudBaseInfo. It writes download progress into that item and redraws it, and
     * on finish it records the local path and updates the database and the safe.
     */
    public class DownLoadFileListener extends DownloadListener{
        private CloudBaseInfo cloudInfo;

        public DownLoadFileListener(CloudBaseInfo info)
        {
            this.cloudInfo = info;
        }

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            float p = downloadInfo.getProgress();
            // The cast truncates, so a progress of 0.456 stores 45.
            int process = (int) (p * 100);
            cloudInfo.setUploadState(process);
            if (view3 != null) {
                view3.showFileDetail(cloudInfo);
            }
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
            LogUtil.logError("app_info","cloud---download--onError");
            if(view3!=null){
                // Every download error shows the cloud_not_present status, whatever its cause.
                view3.showStatus(R.string.cloud_not_present);
            }
        }

        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            // Acts only in the FINISH state. It records the target path and shows the item, then
            // on a pool thread updates the database, copies to the safe and broadcasts a change;
            // the task is removed here without waiting for that work.
            if (downloadInfo.getState() == DownloadManager.FINISH) {
                cloudInfo.setLocalPath(downloadInfo.getTargetPath());
                if (view3 != null) {
                    view3.showFolder(cloudInfo);
                }

                ThreadPoolManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        //更新数据库
                        CloudService.getInstance(appContext).countFiles(cloudInfo.getFileId(),downloadInfo.getTargetPath());
                        //云盘复制到保险箱
                        CloudToSafe.getInstance(appContext).copyToSafe(cloudInfo,downloadInfo.getTargetPath());
                        //用户界面普通刷新
                        UIHelper.notifyCloudFileChanged(appContext);
                    }
                });
                // Once the task is removed, a later showFiles finds the file through its local
                // path or queues a new download instead of matching this record.
                downloadManager.removeTask(downloadInfo.getTaskKey());

            }
        }
    }

    @Override
    public void refresh() {
        // Cancels each pipeline still active in the Subscription fields, then calls the base class
        // detachView directly, not the override below; in the code shown, only that override
        // clears view3.
        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
            pageSubscription.unsubscribe();
        }
        if (createFolderSubscription != null && !createFolderSubscription.isUnsubscribed()) {
            createFolderSubscription.unsubscribe();
        }
        if (decryptSubscription != null && !decryptSubscription.isUnsubscribed()) {
            decryptSubscription.unsubscribe();
        }
        if (quotaSubscription != null && !quotaSubscription.isUnsubscribed()) {
            quotaSubscription.unsubscribe();
        }
        if (moveSubscription != null && !moveSubscription.isUnsubscribed()) {
            moveSubscription.unsubscribe();
        }
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if (renameSubscription != null && !renameSubscription.isUnsubscribed()) {
            renameSubscription.unsubscribe();
        }
        if (prepareSubscription != null && !prepareSubscription.isUnsubscribed()) {
            prepareSubscription.unsubscribe();
        }
        super.detachView();
    }

    @Override
    public void detachView() {
        // Only drops the view reference, so running pipelines, downloads and uploads continue, and
        // their callbacks skip the view once it is null.
        view3 = null;
    }
}
