/*
 * Lists, decrypts, exports and deletes the current user's voice files in the safe box. Each job
 * runs on an io thread and reports to the view on the main thread. Each record's key is stored
 * encrypted, and decryptFile and exportSafeFiles decrypt it with userKey, which only
 * loadSafeVoiceList sets, so the list must be loaded before either is used. Decrypted copies go to
 * a shared directory under the encrypted file's name and are reused when already present.
 * decryptFile keeps its subscription so that cancelDecrypt can drop its result.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeVoiceListView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.ExportUtils;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 安全存储语音文件操作类
 */
public class SafeVoiceListPresenterImpl extends BaseMvpPresenter<ISafeVoiceListView> implements SafeVoiceListPresenter {
    /**
     * All callbacks use this reference, which the constructor sets.
     */
    private ISafeVoiceListView view;
    /**
     * Passed to getAllFiles to choose which stored records are listed.
     */
    private int fileType;
    /**
     * The current user's name from PersonalService, used as the password that decrypts record
     * keys. It stays null until loadSafeVoiceList runs.
     */
    private String userKey;
    private AppContext appContext;
    /**
     * Holds only the most recent decryptFile run; cancelDecrypt acts on this one.
     */
    Subscription decryptSubscription;

    public SafeVoiceListPresenterImpl(ISafeVoiceListView view, int fileType) {
        this.view = view;
        this.fileType = fileType;
        appContext = AppContext.getInstance();
    }

    @Override
    public void loadSafeVoiceList() {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<List<SafeFile>>() {
            @Override
            public void call(Subscriber<? super List<SafeFile>> subscriber) {
                // Looked up once on the io thread, then reused on later loads.
                if (userKey == null) {
                    userKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
                }

                List<SafeFile> files = SafeService.getInstance(appContext).getAllFiles(appContext.getUserId(), fileType);
                subscriber.onNext(files);
                subscriber.onCompleted();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<List<SafeFile>>() {
                    @Override
                    public void onNext(List<SafeFile> safeFiles) {
                        showFiles(safeFiles);
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        view.showToast("加载数据出现异常!");
                        Logger.e("getSafeVoiceList error:"+error.toString());
                    }

                    void showFiles(List<SafeFile> files) {
                        view.showFiles(files);
                    }
                });
    }

    @Override
    public void decryptFile(final SafeFile safeFile) {
        view.showProgress(R.string.message_decode);

        decryptSubscription = Observable.create(new Observable.OnSubscribe<SafeFile>() {
            @Override
            public void call(Subscriber<? super SafeFile> subscriber) {
                try {
                    // The record key is decrypted with userKey, and the result is then used to
                    // decrypt the file content.
                    String decryptKey = EncDecUtil.aesDecryptDefault(safeFile.getEncryptKey(), userKey);
                    String filePath = safeFile.getFilePath();
                    File file = new File(filePath);
                    // The cache path reuses the encrypted file's name, e.g. ".../a.amr" maps to
                    // "<decrypted dir>/a.amr".
                    String destPath = PathConfig.getSafeDecryptedDir() + file.getName();
                    File decFile = new File(destPath);
                    // 如果解密的文件存在，则不再重新解密
                    if (!decFile.exists()){
                        EncDecUtil.aesDecryptFixedMode(filePath, destPath,decryptKey);
                    }
                    // The passed SafeFile is changed in place: its status becomes DESCRYPT_OVER
                    // and its preview path points at the plain copy. The same object is then sent
                    // to the view.
                    safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
                    safeFile.setPreviewPath(destPath);
                    subscriber.onNext(safeFile);
                    subscriber.onCompleted();
                }catch (Exception error){
                    subscriber.onError(error);
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<SafeFile>() {
                    @Override
                    public void onNext(SafeFile safeFile) {
                        showFile(safeFile);
                    }

                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        view.showStatus(R.string.app_exception);
                    }

                    // Progress is hidden here on success or in onError; onCompleted does nothing.
                    void showFile(SafeFile file) {
                        view.hideProgress();
                        view.showFile(file);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    @Override
    public void deleteSafeFiles(final List<SafeFile> safeFiles) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                File file;
                // For each record, the encrypted file is deleted and then moveFile is called with
                // the user id and local id. The boolean from File.delete is not checked, so
                // moveFile runs either way.
                for (SafeFile file1 : safeFiles){
                    file = new File(file1.getFilePath());
                    file.delete();
                    // 从数据库中删除记录
                    SafeService.getInstance(appContext).moveFile(appContext.getUserId(), file1.getLocalId());
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        view.showStatus(R.string.delete_failed);
                        Logger.e("deleteSafeFile error:"+error.toString());
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onNext(Object o) {
                        // After deletion the view is told to show its empty state, not a reloaded
                        // list.
                        view.showEmpty();
                    }
                });
    }

    @Override
    public void cancelDecrypt(){
        // Only an active subscription is dropped, so calling this with no run or a finished one
        // does nothing.
        if (decryptSubscription != null && !decryptSubscription.isUnsubscribed()){
            decryptSubscription.unsubscribe();
        }
    }

    @Override
    public void exportSafeFiles(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                String decryptKey;
                String destPath;
                String dest;
                File file;
                // Files are exported in order. The first low-space or copy failure ends the job
                // with -1, and copies made before it stay in place.
                for (SafeFile file1 : files) {
                    try{
                        decryptKey = EncDecUtil.aesDecryptDefault(file1.getEncryptKey(), userKey);
                        dest = file1.getFilePath();
                        File file2 = new File(dest);

                        destPath = PathConfig.getSafeDecryptedDir() + file2.getName();

                        // 如果解密的文件存在，则不再重新解密
                        file = new File(destPath);
                        if (!file.exists()){
                            EncDecUtil.aesDecryptFixedMode(dest, destPath, decryptKey);// 以临时文件存储
                        }

                        // 检查存储空间
                        if(FilesUtil.getExternalStorageAvailableSize() > FilesUtil.getFileSize(destPath)/1024/1024){

                            File dir =new File(PathConfig.secEmsDir);
                            if (!dir.exists()){
                                dir.mkdirs();
                            }

                            if ("sample".equals("person")){
                                if (!ExportUtils.copyFileWithMark(dest,file1.getEncryptKey(), PathConfig.secEmsDir + file1.getLocalPath())){
                                    subscriber.onNext(-1); // 保存到SD失败
                                    subscriber.onCompleted();
                                    return;
                                }
                            } else {
                                // The plain cache copy is written to secEmsDir plus the record's
                                // localPath, and a false result ends the job with -1.
                                if (!ExportUtils.copyFile(destPath, PathConfig.secEmsDir + file1.getLocalPath())){
                                    subscriber.onNext(-1); // 保存到SD失败
                                    subscriber.onCompleted();
                                    return;
                                }
                            }
                        } else {
                            // 存储空间不足
                            subscriber.onNext(-1);
                            subscriber.onCompleted();
                            return;
                        }
                    }catch (Exception error){
                        error.printStackTrace();
                        subscriber.onError(error);
                    }
                }

                // 0 is sent only after the loop has gone through every file.
                subscriber.onNext(0);
                subscriber.onCompleted();

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        // This path only logs the error and shows no message to the user.
                        Logger.e("exportFromSafe error:"+error.toString());
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onNext(Integer result) {
                        showExportResult(result);
                    }

                    void showExportResult(Integer result) {
                        // Any negative result, whether from low space or from a failed copy, shows
                        // the same storage message.
                        if (result < 0){
                            //存储空间不足,请先清理
                            view.showToast(appContext.getString(R.string.more_storage_is_required));
                        }else{
                            // On success the toast names secEmsDir as the destination.
                            view.showToast(appContext.getString(R.string.safe_export_success, PathConfig.secEmsDir));
                        }
                    }
                });
    }

}
