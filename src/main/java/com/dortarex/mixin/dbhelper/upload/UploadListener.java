package com.dortarex.mixin.dbhelper.upload;

/**
 * 描    述：网络上传监听回调
 */
public abstract class UploadListener {

    /**
     * 开始上传
     */
    public abstract void onStart(UploadInfo progress);

    /**
     * 上传失败
     */
    public abstract void onError(UploadInfo progress, Exception e);

    /**
     * 带进度的回调
     */
    public abstract void onProgress(UploadInfo progress);

    /**
     * 上传完成
     */
    public abstract void onFinish(UploadInfo progress);

}
