/*
 * Lists, imports, encrypts and exports video files in the safe box. Each of these runs as a
 * background job on an io thread, and its result reaches the view on the main thread. Importing
 * encrypts a file under encryptKey into the safe videos directory and adds a SafeFile record for
 * it. Exporting first decrypts the record's key with loginPassword, then decrypts the file into a
 * cache directory and copies the plain file to a public directory. The view, appContext,
 * sourceType, folderKey, encryptKey and loginPassword fields come from the superclass.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.ExportUtils;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.VoiceUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeVideoListPresenterImpl extends AbstractSafePreviewListPresenter{

    private long lastCheckTime = 0l;

    @Override
    public void loadSafeFiles() {
        // Loads every record for the current user and sourceType. No progress dialog is opened
        // here, but both onCompleted and onError hide it.
        Observable.create(new Observable.OnSubscribe<List<SafeFile>>() {
            @Override
            public void call(Subscriber<? super List<SafeFile>> subscriber) {
                List<SafeFile> files = SafeService.getInstance(appContext).getAllFiles(appContext.getUserId(), sourceType);
                subscriber.onNext(files);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<SafeFile>>() {

                    @Override
                    public void onNext(List<SafeFile> files) {
                        // 显示数据
                        showFiles(files);
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        Logger.e("getSafeFiles error:"+error.toString());
                    }

                    void showFiles(List<SafeFile> files) {
                        view.showFiles(files);
                    }
                });
    }

    @Override
    public void encryptAndSave(final String path) {
        // Progress opens on the caller's thread and closes in onCompleted or onError.
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                File file = new File(path);
                // A missing file is not an error: the job still completes and the view still
                // refreshes.
                if (file != null && file.exists()){
                    // Passes fromWhere 1. encryptFile never throws, so the source file is deleted
                    // only when a record was added.
                    int countBefore = SafeService.getInstance(appContext).getCount();
                    encryptFile(path, file.getName(), 1);
                    // e.g. a count of 7 before and 8 after means encryptFile added the row, so the
                    // plain file is removed.
                    if (SafeService.getInstance(appContext).getCount() > countBefore){
                        file.delete();
                    }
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
                        Logger.e("encryptAndSave error:"+error.toString());
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                        // 刷新显示
                        view.showLoading();
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    @Override
    public void importToSafe(final List<String> paths) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                String path;
                File file;
                // Each path is handled on its own. Empty strings are skipped, missing files are
                // ignored, and a failure on one path is logged without stopping the rest.
                for (String temp : paths){
                    path = temp;
                    if (TextUtils.isEmpty(path)){
                        continue;
                    }
                    try{
                        file = new File(path);
                        if (file.exists()){
                            // fromWhere 2 makes the record's source SafeGallery, through the
                            // mapping in encryptFile.
                            encryptFile(path, file.getName(), 2);
                        }
                    }catch (Exception error){
                        error.printStackTrace();
                        Logger.e("saveSafeFileToSD error:"+error.toString());
                    }
                }
                // onNext fires once after the whole loop, so the view refreshes once rather than
                // once per file.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        Logger.e("importToSafe error:"+error.toString());
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onNext(Object o) {
                        // 刷新显示
                        view.showLoading();
                    }
                });

    }

    /**
     * 加密文件,然后再保存到数据库
     */
    public void encryptFile(String path, String name, int fromWhere){
        // Every exception is logged and swallowed here, so callers can detect failure only through
        // the record count.
        try {
            File file = new File(path);
            String dest = PathConfig.getSafeVideosDir() + file.getName();

            // 如果存在文件名相同的文件，则重新生成一个UUID文件名
            File destFile = new File(dest);
            // A clash is avoided by prefixing a random UUID to the stored name, e.g. "clip.mp4"
            // becomes "<uuid>clip.mp4". The name argument stored in the record stays unchanged.
            if (destFile.exists()){
                dest = PathConfig.getSafeVideosDir() + UUID.randomUUID() +file.getName();
            }

            // localId is the record count plus one, e.g. 12 records give 13. It is read before the
            // new record is added.
            int localId = SafeService.getInstance(appContext).getCount()+1;
            // The duration is read from the plain source file through the audio duration helper,
            // before encryption.
            long duration = VoiceUtils.getAudioDuration(path);
            int fileType = EnumType.SafeFileType.VIDEO.code;
            // The record keeps encryptKey passed through aesEncrypt with loginPassword, while the
            // content goes from path to dest under encryptKey itself.
            String recordKey = EncDecUtil.aesEncrypt(encryptKey, loginPassword);
            long checksum = EncDecUtil.aesCheckValue(path,dest,encryptKey);
            // fromWhere 1 maps to the SafeBox source, and any other value, such as 2 from
            // importToSafe, maps to SafeGallery.
            String fromFolder = fromWhere==1? EnumType.SafeFromWhere.SafeBox.source:EnumType.SafeFromWhere.SafeGallery.source;
            int fileFromType = EnumType.SafeFileFromType.SafeGallery.code;
            // The record is filed under sourceType and folderKey and holds recordKey, not the raw
            // encryptKey. fileFromType is SafeGallery whatever fromWhere is.
            SafeFile sf = new SafeFile(localId, sourceType, folderKey, name, dest, checksum, -1, -1, duration,recordKey, "",fileType,"",fromFolder, fileFromType);
            SafeService.getInstance(appContext).addFile(sf);
        } catch (Exception e) {
            Logger.e("encrypt error:"+e.toString());
        }
    }

    @Override
    public void exportFromSafe(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                String decryptKey;
                String destPath;
                String dest;
                File file;
                // Files are processed in order. A storage shortage ends the whole export with -1,
                // even if earlier files were already copied.
                for (SafeFile file1 : files) {
                    try{
                        // The stored key was encrypted with loginPassword, so it is decrypted
                        // first and then used to decrypt the file content.
                        decryptKey = EncDecUtil.aesDecryptDefault(file1.getEncryptKey(), loginPassword);
                        // Decrypted copies are named after the stored encrypted file, so each
                        // record has its own cached copy.
                        destPath = PathConfig.getSafeDecryptedDir() + new File(file1.getFilePath()).getName();
                        dest = file1.getFilePath();

                        // 如果解密的文件存在，则不再重新解密
                        file = new File(destPath);
                        if (!file.exists()){
                            EncDecUtil.aesDecryptFixedMode(dest, destPath,decryptKey);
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
                                File targetFile = new File(PathConfig.secEmsImgDir, file1.getLocalPath());
                                // The decrypted cache copy is written into secEmsImgDir under the
                                // record's localPath name.
                                FilesUtil.copyFileStreams(new File(destPath), targetFile);

                                appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE ,Uri.parse("file://" + targetFile.getAbsolutePath())));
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

                // 0 signals success; showExportResult treats any negative value as the storage
                // message.
                subscriber.onNext(0);
                subscriber.onCompleted();

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onError(Throwable error) {
                        view.hideProgress();
                        Logger.e("exportFromSafe error:"+error.toString());
                        // After logging, the generic exception status is also shown.
                        view.showStatus(R.string.app_exception);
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
                        // Every -1 from the job lands here and shows the same storage message,
                        // whether it came from low space or from a failed marked copy.
                        if (result < 0){
                            //存储空间不足,请先清理
                            view.showToast(appContext.getString(R.string.more_storage_is_required));
                        }else{
                            if ("sample".equals("person")){
                                view.showToast(appContext.getString(R.string.safe_export_success, PathConfig.secEmsDir));
                            } else {
                                view.showToast(appContext.getString(R.string.safe_export_success, PathConfig.secEmsImgDir));
                            }
                        }
                    }
                });
    }
}
