/*
 * Drives the sticker store screen. loadPackages fetches the catalogue through EmojiModelImpl,
 * overlays statuses kept in the local database and shows the result. downloadPackage queues a zip
 * download in the shared DownloadManager, keyed by the package URL, and
 * FacePackageDownloadListener reports progress; on finish it calls unzipPackage, which imports the
 * zip on an IO thread, saves the package and updates AppContext.facesPackages. Package beans are
 * mutated in place and re-sent to the view at each status change (RUNNING, OVER, DEALING, DEALOVER
 * or NOT), and detachView cancels pending subscriptions.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;
import com.dortarex.mixin.app.emoticon.model.EmojiModelImpl;
import com.dortarex.mixin.app.emoticon.view.IEmojiStoreView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.FileZipUncoil;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import java.io.File;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 商店相关逻辑
 */
public class EmojiStorePresenterImpl extends BaseMvpPresenter<IEmojiStoreView> implements EmojiStorePresenter {
    /**
     * Source of the remote package catalogue.
     */
    private EmojiModelImpl model;
    /**
     * Passed to FileZipUncoil.unzipAndImport when a downloaded package is unzipped.
     */
    private com.dortarex.mixin.dbhelper.FacesDetailsDb detailsDb;
    /**
     * Shared download manager; tasks are looked up, added and removed by the package's download
     * URL.
     */
    private DownloadManager downloadManager;
    private rx.Subscription initSubscription;
    /**
     * Handles kept so detachView can cancel the catalogue load and the unzip job while they are
     * still active.
     */
    private rx.Subscription loadSubscription;
    private rx.Subscription unzipSubscription;

    /**
     * Attaches the view, then builds the model and a details database on the inherited appContext,
     * and takes the manager from DownloadService.
     */
    public EmojiStorePresenterImpl(IEmojiStoreView view) {
        attachView(view);
        model = new EmojiModelImpl();
        detailsDb = new com.dortarex.mixin.dbhelper.FacesDetailsDb(appContext);
        downloadManager = DownloadService.getDownloadManager();
    }

    /**
     * Loads the catalogue and shows it. The map step writes a successful, non-empty list to the
     * database, then copies stored statuses onto the fresh items so locally tracked packages keep
     * their state. The merged list is delivered on the main thread.
     */
    public void loadPackages() {
        loadSubscription = model.loadFacePackageList().map(
                new Func1<FacesPackageBeanList, FacesPackageBeanList>() {
                    @Override
                    public FacesPackageBeanList call(FacesPackageBeanList items) {
                        //  将表情包列表导入数据库
                        if ("0".equals(items.getErrorCode()) && items.getItems().size()>0) {
                            FacesDataPageUtil.getInstance(appContext).updatePackageList(items, appContext.getUserId());
                        }
                        //  从数据库获取【未下载】表情包列表
                        com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList  downItems = FacesDataPageUtil.getInstance(appContext)
                                .queryPackages(appContext.getUserId(), EnumType.FileControlStatus.NOT.code, false);

                        // 设置表情包的下载状态
                        if (downItems.getItems() != null && downItems.getItems().size() > 0) {
                            FacesPackageBean bean ;
                            // Matches network items to stored items by id, and each match takes
                            // the stored status. Example: network ids 3 and 7 with one stored
                            // entry of id 7 means only item 7 changes. The nested scan costs
                            // network size times stored size comparisons.
                            for(int oi=0,ol=items.getItems().size();oi<ol;oi++){
                               bean = items.getItems().get(oi) ;
                                for(int ii=0,il=downItems.getItems().size();ii<il;ii++){
                                    FacesPackageBean downloadBean = downItems.getItems().get(ii) ;
                                    if(bean.getId() == downloadBean.getId()){
                                        items.getItems().get(oi).setStatus(downloadBean.getStatus()); ;
                                    }
                                }
                            }
                        }
                        return items;
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<FacesPackageBeanList>() {
            @Override
            public void call(FacesPackageBeanList items) {
                // Error code "0" with an empty list shows nothing; any other code shows the
                // server's error message as a toast.
                if("0".equals(items.getErrorCode())){
                    if (items.getItems().size()>0) {
                        getView().showFacesPackages(items.getItems());
                    }
                }else{
                    getView().showToast(items.getErrorMsg());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Network or parse failures are only logged; the view gets no message.
                Logger.e(throwable.toString());
            }
        });
    }

    /**
     * Re-links packages to download tasks that already exist. Each package whose URL matches a
     * task is replaced in facesPkgs by the bean stored with that task, and that bean gets a new
     * listener, so progress callbacks update the object the list now holds. Packages without a
     * task are left as they are. The list is changed with set, so it must be mutable.
     */
    public void bindDownloadListeners(List<FacesPackageBean> facesPkgs) {
        for (int i = 0; i < facesPkgs.size(); i++) {
            FacesPackageBean faces = facesPkgs.get(i);
            DownloadInfo info = downloadManager.getDownloadInfo(faces.getDownload());
            if (info != null) {
                FacesPackageBean tmp = (FacesPackageBean) info.getData();
                facesPkgs.set(i, tmp);
                info.setListener(new FacePackageDownloadListener(tmp));
            }
        }
    }

    /**
     * Starts a download unless a check fails: a VIP package (vip 1) without large cache enabled
     * gets an error message, and an empty download URL gets a toast.
     */
    public void downloadPackage(final FacesPackageBean bean) {
        if (bean.getVip() == 1 && !appContext.isLargeCacheEnabled() ) {
            getView().showCount(R.string.error_vip_face_package);
            return;
        }
        // getDownload must be non-null; an empty string stops here.
        if (bean.getDownload().isEmpty()) {
            getView().showToast(appContext.getString(R.string.emoji_store_empty_download_url));
            return;
        }
        // The bean is marked RUNNING and shown before the duplicate check, so a package already
        // queued still shows as downloading.
        bean.setStatus(EnumType.FileControlStatus.RUNNING.code);
        getView().showFacesPackage(bean);
        // 判断是否正在下载当前包
        DownloadInfo info = downloadManager.getDownloadInfo(bean.getDownload());
        if (info != null) {
            getView().showToast(appContext.getString(R.string.toast_already_downloading));
            return;
        }
        // New task: a GET request to the package URL, saved under the face-package zip directory,
        // with the bean as the task's data and a listener bound to the same bean.
        GetRequest request = OkGoUtils.get(bean.getDownload());
        downloadManager.addTask(bean.getDownload(), PathConfig.getFacePkgZipDir(), bean, request, new FacePackageDownloadListener(bean));
    }

    /**
     * 解压文件
     */
    private void unzipPackage(final FacesPackageBean bean) {
        // getRemark() holds the path of the downloaded zip (set in onFinish); if that file is
        // gone, nothing changes.
        final String filePath = bean.getRemark();
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        // DEALING is shown at once on the calling thread, before the IO work starts; the view may
        // already be detached, hence the null check.
        bean.setStatus(EnumType.FileControlStatus.DEALING.code);
        if (getView() != null) {
            getView().showFacesPackage(bean);
        }
        // Each package unzips into its own folder. For example, a zip named pack12.zip goes to the
        // zip directory followed by "unzip/pack12".
        final String unzipDir = PathConfig.getFacePkgZipDir() + "unzip/" +
                FilesUtil.getFileNameWithoutExtension(file.getName());
        // The work runs on Schedulers.io and its result is delivered on the main thread.
        unzipSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<FacesPackageBean>() {
            @Override
            public void call(Subscriber<? super FacesPackageBean> subscriber) {
                try {
                    // Success sets DEALOVER and stores the current time in milliseconds in the
                    // file-size field; a false result or any exception sets NOT.
                    if (FileZipUncoil.unzipAndImport(detailsDb, bean, filePath, unzipDir, PathConfig.getFacePkgZipDir())) {
                        bean.setStatus(EnumType.FileControlStatus.DEALOVER.code);
                        bean.setFileSize(System.currentTimeMillis());
                    } else {
                        bean.setStatus(EnumType.FileControlStatus.NOT.code);
                    }
                } catch (Exception e) {
                    bean.setStatus(EnumType.FileControlStatus.NOT.code);
                } finally {
                    // The downloaded zip is deleted whatever the outcome, so a package that failed
                    // must be downloaded again.
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // The final status is saved for the current user even when unzipping failed.
                FacesDataPageUtil.getInstance(appContext).savePackage(bean, appContext.getUserId());
                // isHaving stays true only if no entry in AppContext.facesPackages has this id,
                // and only then is the bean appended, so a repeated unzip adds no second entry.
                boolean isHaving = true ;
                for(int i=0,l = AppContext.facesPackages.size() ; i<l ;i++){
                    FacesPackageBean pb = AppContext.facesPackages.get(i) ;
                    if(bean.getId() == pb.getId()){
                        isHaving = false ;
                    }
                }
                if(isHaving){
                    AppContext.facesPackages.add(bean);
                }

                // The change is announced through UIHelper before the bean is emitted to the view.
                UIHelper.notifyFacePackageChanged(appContext, bean.getId(), bean);
                subscriber.onNext(bean);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<FacesPackageBean>() {
            @Override
            public void onNext(FacesPackageBean bean) {
                if (getView() != null) {
                    // NOT here means the unzip or import failed, so a toast is shown before the
                    // row is redrawn.
                    if (EnumType.FileControlStatus.NOT.code == bean.getStatus()) {
                        getView().showToast(appContext.getString(R.string.emoji_store_unzip_fail));
                    }
                    getView().showFacesPackage(bean);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.e(throwable.toString());
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    /**
     * Cancels each subscription that was set and is still active, then lets the base class detach
     * the view. Downloads are not cancelled here, so listener callbacks can still arrive, and they
     * check getView for null.
     */
    @Override
    public void detachView() {
        if (initSubscription != null && !initSubscription.isUnsubscribed()) {
            initSubscription.unsubscribe();
        }
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (unzipSubscription != null && !unzipSubscription.isUnsubscribed()) {
            unzipSubscription.unsubscribe();
        }
        super.detachView();
    }

    /**
     * Bridges one package's download events to the view and to unzipping. It mutates the bean it
     * was built with, so that object must be the one the list displays; bindDownloadListeners
     * keeps the two in step.
     */
    public class FacePackageDownloadListener extends DownloadListener {

        private FacesPackageBean bean;

        public FacePackageDownloadListener(FacesPackageBean faces) {
            bean = faces;
        }

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            int oldProgress = bean.getProgress();
            // Progress is scaled to a whole percentage; for example, 0.456 becomes 45.
            int newProgress = (int) (downloadInfo.getProgress() * 100);
            // The view is refreshed while stored progress is 0 or when progress gains at least one
            // point. With an old value of 45, a new 45 is skipped and a new 46 is shown.
            if (oldProgress == 0 || newProgress - oldProgress >= 1) {
                bean.setProgress(newProgress);
                bean.setStatus(EnumType.FileControlStatus.RUNNING.code);
                if (getView() != null) {
                    getView().showFacesPackage(bean);
                }
            }
        }

        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            // The target path goes into remark before unzipPackage runs, because unzipPackage
            // reads the zip path from there.
            bean.setStatus(EnumType.FileControlStatus.OVER.code);
            bean.setFileSize(downloadInfo.getTotalLength());
            bean.setRemark(downloadInfo.getTargetPath());
            if (getView() != null) {
                getView().showFacesPackage(bean);
            }
            downloadManager.removeTask(bean.getDownload());
            unzipPackage(bean);
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String s, Exception e) {
            // A failed download resets the package to NOT and removes its task. The failed state
            // is also saved to the database on a pool thread, off the callback's thread.
            bean.setStatus(EnumType.FileControlStatus.NOT.code);
            if (getView() != null) {
                getView().showFacesPackage(bean);
            }
            downloadManager.removeTask(bean.getDownload());
            // 将下载失败的包也添加到数据库
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    FacesDataPageUtil.getInstance(appContext).savePackage(bean, appContext.getUserId());
                }
            });

        }
    }
}
