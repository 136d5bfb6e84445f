/*
 * Manages one type of non-picture safe-box file for the current user: loading, deleting and
 * exporting decrypted copies. Each operation wraps its blocking work in an RxJava observable that
 * runs on the io scheduler, and results are handled on the main thread, where the view hides its
 * progress dialog on completion or error. Export decrypts each record's stored key with a key
 * taken from the user name, decrypts the file into the decrypted directory and copies it to
 * secEmsDir. It then reports one status code to the view.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeOtherListView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.ExportUtils;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeOtherListPresenterImpl implements SafeOtherListPresenter {
    private ISafeOtherListView view;
    private AppContext context = AppContext.getInstance();
    /**
     * Filled with the user's name on the first export and reused on later calls; it decrypts each
     * record's stored key.
     */
    private String key;
    /**
     * Category used when loading; the export loop declares its own local type, which shadows this
     * field.
     */
    private int type;

    public SafeOtherListPresenterImpl(ISafeOtherListView view,int type) {
        this.view = view;
        this.type = type;
    }

    public void loadOtherList() {
        Observable.create(new Observable.OnSubscribe<List<SafeFile>>() {
            @Override
            public void call(Subscriber<? super List<SafeFile>> subscriber) {
                List<SafeFile> files = SafeService.getInstance(context).getAllFiles(context.getUserId(),type);
                subscriber.onNext(files);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<SafeFile>>() {
            @Override
            public void onCompleted() {
                view.hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                Logger.e("getOtherList error:" + e.toString());
            }

            @Override
            public void onNext(List<SafeFile> safeFiles) {
                view.showFiles(safeFiles);
            }

        });
    }

    public void deleteSafeFiles(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                for(SafeFile file:files){
                    // The on-disk file is removed first and the boolean result of delete is
                    // ignored, so the record call below still runs when the file was already gone.
                    File file2 = new File(file.getFilePath());
                    file2.delete();
                    // Each file in the list is handled in turn on the io thread, keyed by user id
                    // and the record's local id.
                    SafeService.getInstance(context).moveFile(context.getUserId(), file.getLocalId());
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                view.hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                view.showStatus(R.string.delete_failed);
                Logger.e("deleteSafeFile error:" + e.toString());
            }

            @Override
            public void onNext(Object o) {
                // A single null item marks the end of the batch; the view is told to refresh
                // rather than given a new list.
                view.onRefreshFinished();
            }
        });
    }

    /**
     * Reports its outcome as an Integer: 0 when the loop finishes, -1 when space runs out or a
     * copy fails, and -2 at the first text or link record. Each non-zero code returns at once, so
     * later files are skipped while earlier ones stay exported.
     */
    public void exportFromSafe(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                if (TextUtils.isEmpty(key)) {
                    key = PersonalService.getInstance(context).getUserName(context.getUserId());
                }
                for (SafeFile file : files) {
                    try {
                        // The record's stored key is itself encrypted; decrypting it with the
                        // user-name key yields the password for the file content.
                        String password = EncDecUtil.aesDecryptDefault(file.getEncryptKey(),  key);
                        int type = file.getFileType();
                        String filePath = file.getFilePath();
                        if (type == EnumType.SafeFileType.TEXT.code || type == EnumType.SafeFileType.LINK.code) {
                            //不支持文本和链接的导出
                            subscriber.onNext(-2);
                            subscriber.onCompleted();
                            return;
                        } else {
                            String decodeFilePath = PathConfig.getSafeDecryptedDir() + file.getFileName();
                            File decodeFile = new File(decodeFilePath);
                            // An existing file at decodeFilePath is replaced by a fresh copy
                            // decrypted from filePath.
                            if (decodeFile.exists()) {
                                decodeFile.delete();
                            }
                            EncDecUtil.aesDecryptFixedMode(filePath, decodeFilePath, password);
                            long availableSize = FilesUtil.getExternalStorageAvailableSize();
                            // The getFileSize value is divided by 1024 twice with integer
                            // division: 3,000,000 becomes 2, so export stops with -1 when the
                            // available size is 2 or less, and any value under 1,048,576 becomes
                            // 0.
                            if (availableSize <= FilesUtil.getFileSize(decodeFilePath)/1024/1024) {
                                subscriber.onNext(-1);
                                subscriber.onCompleted();
                                return;
                            } else {
                                File file1 = new File(PathConfig.secEmsDir);
                                if (!file1.exists()) {
                                    // mkdirs also creates any missing parent directories of
                                    // secEmsDir before the copy.
                                    file1.mkdirs();
                                }
                                if ("person".equals("brand")) {
                                    boolean ok = ExportUtils.copyFileWithMark(filePath, file.getEncryptKey(), PathConfig.secEmsDir + file.getLocalPath());
                                    if (!ok) {
                                        subscriber.onNext(-1);
                                        subscriber.onCompleted();
                                        return;
                                    }
                                } else {
                                    // Copies the decrypted file, not the encrypted source, into
                                    // secEmsDir under the record's local path; a false result ends
                                    // the export with -1.
                                    boolean ok = ExportUtils.copyFile(decodeFilePath, PathConfig.secEmsDir + file.getLocalPath());
                                    if (!ok) {
                                        subscriber.onNext(-1);
                                        subscriber.onCompleted();
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
                // Reached when the loop ends without an early return.
                subscriber.onNext(0);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                view.hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                Logger.e("exportFromSafe error:" + e.toString());
            }

            /**
             * 处理导出结果
             *
             * @param integer
             */
            @Override
            public void onNext(Integer integer) {
                // -2 gets the unsupported-file toast, any other negative value, including a failed
                // copy, gets the storage toast, and zero or more names the export directory.
                if (integer < 0) {
                    if(integer ==-2){
                        view.showToast("暂不支持该文件！");
                    }else {
                        view.showToast(context.getString(R.string.more_storage_is_required));
                    }
                } else {
                    view.showToast(context.getString(R.string.safe_export_success, PathConfig.secEmsDir));
                }
            }
        });
    }


}
