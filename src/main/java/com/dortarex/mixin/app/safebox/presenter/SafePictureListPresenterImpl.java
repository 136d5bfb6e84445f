/*
 * Handles the picture category of the safe box: listing records, encrypting images into the safe
 * pictures directory and exporting decrypted images to public directories. It uses inherited
 * state: view, appContext, sourceType, folderKey, encryptKey and loginPassword. encryptFile stores
 * encryptKey encrypted with loginPassword in each record, and exportFromSafe reverses that step to
 * get the content password. Long work runs in RxJava observables on the io scheduler, with view
 * updates on the main thread. Exported images go to secEmsImgDir, where saveBitmap and copyFile
 * write them and ask the media scanner to index them.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.ExportUtils;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @Description : SafePictureListPresenterImpl 用来处理安全储物箱照片隐藏取出和导出
 */
public class SafePictureListPresenterImpl extends AbstractSafePreviewListPresenter{

    @Override
    public void loadSafeFiles() {
        Observable.create(new Observable.OnSubscribe<List<SafeFile>>() {
            @Override
            public void call(Subscriber<? super List<SafeFile>> subscriber) {
                // Records are selected by the current user and the inherited sourceType.
                List<SafeFile> files = SafeService.getInstance(appContext).getAllFiles(appContext.getUserId(),sourceType);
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
                Logger.e("getSafeFiles error:" + e.toString());
            }

            @Override
            public void onNext(List<SafeFile> safeFiles) {
                view.showFiles(safeFiles);
            }

        });
    }

    @Override
    public void encryptAndSave(final String path){
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

                File file = new File(path);

                if (file!=null&&file.exists()) {
                    // 加密和保存文件
                    int countBefore = SafeService.getInstance(appContext).getCount();
                    // isMove is 1 here, which makes encryptFile label the record as coming from
                    // the safe box.
                    encryptFile(path, file.getName(), 1, sourceType);
                    // encryptFile logs and swallows its own exceptions, so a larger record count
                    // is the only sign that the encrypted copy was stored; only then is the plain
                    // original deleted.
                    if (SafeService.getInstance(appContext).getCount() > countBefore) {
                        file.delete();
                    }
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                view.hideProgress();
                // showLoading runs from onCompleted, so the view reloads even when the path did
                // not exist.
                view.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                Logger.e("encryptAndSave error:" + e.toString());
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
                // Files are encrypted one after another; a failure is logged inside encryptFile,
                // the loop moves on to the next file, and the originals are left in place.
                for (String path : paths) {
                    File file = new File(path);
                    // Gallery.code is passed as isMove; encryptFile compares it with 1 to choose
                    // the source label.
                    encryptFile(path, file.getName(),EnumType.SafeFileFromType.Gallery.code, sourceType);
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
                Logger.e("importToSafe error:" + e.toString());
            }

            @Override
            public void onNext(Object o) {
                view.showLoading();
            }
        });
    }

    /**
     * 将文件加密
     * @param path 待加密文件路径
     * @param name 文件名称
     * @param isMove 是否移动
     * @param type 安全文件类型
     */
    public void encryptFile(String path, String name, int isMove, int type){
        try {
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so width and height are read without loading pixels;
            // BitmapFactory sets them to -1 if the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            long width = options.outWidth;
            long height = options.outHeight;
            String targetPath = PathConfig.getSafePicturesDir()
                    + FilesUtil.getUniqueFileName(new File(PathConfig.getSafePicturesDir()), file.getName());
            // Writes the AES output into the pictures directory under the source file name,
            // numbered when that name is already taken. The
            // returned check value is stored with the record.
            long crc = EncDecUtil.aesCheckValue(path, targetPath, encryptKey);
            // The new local id is the current record count plus one, so 7 records give id 8.
            int localId = SafeService.getInstance(appContext).getCount() + 1;
            int oType = EnumType.SafeFileType.PICTURE.code;
            // The content key is stored encrypted with loginPassword; exportFromSafe decrypts it
            // with the same password.
            String firstKey = EncDecUtil.aesEncrypt(encryptKey,  loginPassword);
            // isMove equal to 1 labels the record as coming from the safe box, and any other value
            // as coming from the safe gallery.
            String datafrom = isMove==1? EnumType.SafeFromWhere.SafeBox.source: EnumType.SafeFromWhere.SafeGallery.source;
            int fileType = EnumType.SafeFileFromType.SafeGallery.code;
            // The record ties the encrypted file path, check value and image size to sourceType
            // and the inherited folderKey.
            SafeFile safeFile = new SafeFile(localId,type,folderKey, name, targetPath, crc, width, height, 0, firstKey, "", oType,"",datafrom,fileType);
            SafeService.getInstance(appContext).addFile(safeFile);
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so callers cannot see a failure directly.
            Logger.e("encrypt error:"+e.toString());
        }
    }

    /**
     * Decrypts each selected picture and saves it under secEmsImgDir: GIFs are copied byte for
     * byte and other formats are re-encoded as JPEG. It emits 0 or -1 as the other list
     * presenter's export does, and -2 never occurs here.
     */
    @Override
    public void exportFromSafe(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                for (SafeFile file : files) {
                    try {
                        // loginPassword unwraps the per-record key that encryptFile wrote.
                        String password = EncDecUtil.aesDecryptDefault(file.getEncryptKey(),  loginPassword);
                        String targetPath = file.getIconPath();
                        String path = file.getThumbnailPath();
                        File file2 = new File(targetPath);
                        // A decrypted file already at the icon path is reused; otherwise the
                        // encrypted content at the thumbnail path is decrypted into it.
                        if (!file2.exists()) {
                            EncDecUtil.aesDecryptFixedMode(path, targetPath, password);
                        }
                        long availableSize = FilesUtil.getExternalStorageAvailableSize();
                        // Integer-divided size check: a file value of 2,500,000 gives 2, so export
                        // stops with -1 when the available size is 2 or less.
                        if (availableSize <= FilesUtil.getFileSize(targetPath)/1024/1024) {
                            subscriber.onNext(-1);
                            subscriber.onCompleted();
                            return;
                        } else {
                            Bitmap bitmap =null;
                            // The bitmap stays null when decryption left no file at the icon path.
                            if(file2.exists()){
                                bitmap = BitmapFactory.decodeFile(targetPath);
                            }
                            File file1 = new File(PathConfig.secEmsImgDir);
                            if (!file1.exists()) {
                                file1.mkdirs();
                            }
                            File file3 = new File(PathConfig.secEmsDir);
                            if (!file3.exists()) {
                                file3.mkdirs();
                            }

                            if("person".equals("brand")){
                                boolean ok = ExportUtils.copyFileWithMark(path, file.getEncryptKey(), PathConfig.secEmsDir + file.getLocalPath());
                                if(!ok){
                                    subscriber.onNext(-1);
                                    subscriber.onCompleted();
                                    return;
                                }
                            }else {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(targetPath, options);
                                String type = options.outMimeType;
                                Log.d("image type -> ", String.valueOf(type));
                                // An empty MIME type means the header gave no type, and then
                                // nothing is written for this file.
                                if (!TextUtils.isEmpty(type)) {
                                    // outMimeType looks like "image/gif"; dropping its first six
                                    // characters leaves "gif", so only GIFs are copied unchanged,
                                    // while "image/png" gives "png" and goes through saveBitmap.
                                    if (type.substring(6, type.length()).equals("gif")) {
                                        copyFile(appContext, targetPath, file.getLocalPath());
                                    } else {
                                        saveBitmap(appContext, bitmap, file.getLocalPath());
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
                // Success is reported once the loop ends without an early return.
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
                // Every negative code gets the storage toast; otherwise the toast names the
                // picture export directory.
                if (integer < 0) {
                    view.showToast(appContext.getString(R.string.more_storage_is_required));
                } else {
                    if("person".equals("brand")) {
                        view.showToast(appContext.getString(R.string.safe_export_success, PathConfig.secEmsDir));
                    }else{
                        view.showToast(appContext.getString(R.string.safe_export_success, PathConfig.secEmsImgDir));
                    }
                }
            }

        });
    }


    /**
     * 保存图片到相册中
     * @param context
     * @param bm
     * @param fileName 文件名称
     */
    public static void saveBitmap(Context context, Bitmap bm, String fileName) {
        // Writes into secEmsImgDir under fileName; the directory must already exist, which
        // exportFromSafe ensures with mkdirs.
        File file = new File(PathConfig.secEmsImgDir);
        File file2 = new File(file, fileName);

        try {
            FileOutputStream fOut = new FileOutputStream(file2);
            // JPEG at quality 100 re-encodes the image whatever its original format.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block asks the media scanner to index the path even when writing failed,
            // and it recycles the bitmap, so callers must not use the bitmap afterwards.
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file2.getAbsolutePath())));
            if (!bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }

        }

    }

    /**
     * 保存gif 图片
     * @param context
     * @param oldPath 待复制的文件路径,源文件路径
     * @param newPath 复制后的文件名称
     */
    public static void copyFile(Context context, String oldPath, String newPath) {
        File file = new File(PathConfig.secEmsImgDir);
        // newPath is a file name resolved inside secEmsImgDir, not a full path.
        File file2 = new File(file, newPath);

        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            // A missing source writes nothing, yet the scan broadcast in finally is still sent.
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(file2);

                byte[] buffer = new byte[1444];
                int length;
                // Reads chunks of up to 1444 bytes until read returns -1; byteread is the running
                // total printed after each chunk, so for a 3000-byte file it ends at 3000.
                while ((length = inStream.read(buffer)) != -1) {
                    byteread += length;
                    System.out.println(byteread);
                    fs.write(buffer, 0, length);
                }

                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file2.getAbsolutePath())));
            System.gc();
        }

    }
}
