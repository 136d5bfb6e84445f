/*
 * Downloads head-portrait images into saveDir and reports results through IGetHeadPortrait,
 * signalling IGetHeadComplete after each loadHeadImage call. loadHeadImage builds the local name
 * from the source URL. It either reuses an existing file, or deletes the old one and downloads on
 * the calling thread. downloadImage then shrinks the image and normalizes its extension before
 * reporting the final path. Both listeners are called directly by loadHeadImage, so set them
 * before loading.
 */
package com.dortarex.mixin.utils;

import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.lib.okgo.OkGo;

import java.io.File;

import okhttp3.Response;

public class GetImageInstance {

    /**
     * A directory prefix that file names are appended to directly, so it needs a trailing
     * separator.
     */
    private String saveDir;
    private AppContext appContext = null;
    private IGetHeadPortrait portraitListener = null;
    private IGetHeadComplete completeListener;

    public interface IGetHeadPortrait {
        void onStart();

        void onSuccess(long msgId, String filePath);

        void onError(String error);
    }

    public interface IGetHeadComplete {
        void onComplete();
    }

    public GetImageInstance(String saveDir) {
        this.saveDir = saveDir;
        appContext = AppContext.getInstance();
    }

    public void setCompleteListener(IGetHeadComplete completeListener) {
        this.completeListener = completeListener;
    }

    public void setPortraitListener(IGetHeadPortrait listener) {
        portraitListener = listener;
    }

    /**
     * Creates saveDir on a pool thread and then calls onStart on that thread; nothing runs when no
     * portrait listener is set.
     */
    public void ensureDirThenNotify()
    {
        if(portraitListener != null) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    File fileDir = new File(saveDir);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    portraitListener.onStart();
                }
            });
        }
    }

    /**
     * 下载头像
     *
     * @param orgPath 原始路径
     * @param destPath 需先删除的旧文件路径
     * @param msgId    消息id
     */
    public void loadHeadImage(String orgPath, String destPath, long msgId){
        try
        {
            // A null or empty URL or a negative msgId becomes an exception, so it is reported
            // through onError like any other failure.
            if (orgPath != null && !TextUtils.isEmpty(orgPath) && msgId >= 0)
            {
                String fileName = FilesUtil.getFileName(orgPath);
                // Question marks from query strings become dashes so the name is usable as a file
                // name.
                String filePath = saveDir + fileName.replace("?", "-");
                // Names without .png or .jpg get .jpg appended, so a cached 'avatar' is looked up
                // as 'avatar.jpg'.
                if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg"))
                    filePath = filePath + ".jpg";
                File file = new File(filePath);
                // A cached file skips the download and is reported at once; otherwise the old
                // portrait at destPath is deleted first.
                if (!file.exists()) {
                    if (destPath != null && !"".equals(destPath)){
                        File dstFile = new File(destPath);
                        if (dstFile.exists()){
                            dstFile.delete();
                        }
                    }
                    File fileDir = new File(saveDir);
                    if (!fileDir.exists()){
                        fileDir.mkdirs();
                    }
                    //新文件
                    downloadImage(orgPath, saveDir, msgId);
                } else {
                    portraitListener.onSuccess(msgId, filePath);
                }
            } else {
                throw new NullPointerException("Access request is null");
            }
        } catch (Exception ex) {
            portraitListener.onError(ex.getMessage());
        } finally {
            // Runs after a success, an error or a cache hit, so callers get one completion per
            // call.
            completeListener.onComplete();
        }
    }

    /**
     * Downloads the image, resizes it through a temporary file that replaces the saved one, and
     * reports the final path through onSuccess.
     */
    private void downloadImage(String downloadUrl, String saveDir, long msgId) {
        try {
            Response response = OkGo.get(downloadUrl).execute();
            // A non-success HTTP status returns without calling either portrait callback.
            if (!response.isSuccessful())
                return;
            String imgPath = FilesUtil.saveStreamToFile(downloadUrl, saveDir, response.body().byteStream(), 1);
            response.body().close();
            // An empty returned path skips resizing and reporting.
            if (!"".equals(imgPath)) {
                // The resized copy goes to a timestamp-named temp file with the URL's extension,
                // such as saveDir + '1500.png'. It replaces the saved file only if resizing
                // produced it.
                String temp = saveDir + System.currentTimeMillis();
                String ext = "";
                if (downloadUrl.toLowerCase().endsWith(".png")) {
                    ext = ".png";
                    temp += ext;
                } else {
                    ext = ".jpg";
                    temp += ext;
                }
                ImageUtils.resizeImageFile(appContext, imgPath, temp, 100, 6);
                File file = new File(temp);
                if (file.exists()){
                    File file2 = new File(imgPath);
                    if (file2.exists()){
                        file2.delete();
                    }
                    if (file.renameTo(file2)){
                        imgPath = file2.getAbsolutePath();
                    }
                }
                // A saved path without an image extension is renamed with '.jpg' appended; the old
                // path is kept if the rename fails.
                if (!imgPath.toLowerCase().endsWith(".jpg") && !imgPath.toLowerCase().endsWith(".png")){
                    File file2 = new File(imgPath);
                    File file3 = new File(imgPath + ".jpg");
                    if (file2.exists() && file2.renameTo(file3)){
                        imgPath = file3.getPath();
                    }
                }
                portraitListener.onSuccess(msgId, imgPath);
            }
        } catch (Exception ee) {
            portraitListener.onError(ee.getMessage());
            return;
        }
        return;
    }
}
