/*
 * Records audio into a raw file named by a random UUID. On save, a background job converts it to
 * WAV and then AMR, encrypts the AMR copy into the voices directory and adds a database record for
 * it. startRecording must run before the other operations can work, because they all go through
 * the AudioFactory it creates. The raw, WAV and AMR paths share one base that is fixed in the
 * constructor, so every recording made with one instance uses the same three paths. Save success
 * and failure reach the view on the main thread.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.util.AudioFactory;
import com.dortarex.mixin.app.safebox.view.IRecorderView;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import io.kvh.media.amr.AmrEncoder;

import java.io.File;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeRecorderPresenterImpl implements SafeRecorderPresenter {
    private int parentId;
    private String folderName;

    private IRecorderView view;

    private AppContext appContext;
    private String basePath;// 用于录制原始音频文件
    private String wavPath;// 用于转码为wav文件
    private String amrPath;// 用于转码为amr文件，仅保存此文件
    private String password;
    private String key;
    private AudioFactory audioFactory;
    private Handler handler;

    public SafeRecorderPresenterImpl(IRecorderView view, int parentId, String folderName, String password, String key, Handler handler){
        // The base has no extension and the other two paths add one, e.g. "<dir>/<uuid>" gives
        // "<dir>/<uuid>.wav" and "<dir>/<uuid>.amr".
        basePath = PathConfig.getSafeDecryptedDir() + UUID.randomUUID().toString();
        wavPath = basePath+".wav";
        amrPath = basePath+".amr";
        this.parentId = parentId;
        this.folderName = folderName;
        this.view = view;
        this.password = password;
        this.key = key;
        appContext = AppContext.getInstance();
        this.handler = handler;
    }

    @Override
    public void startRecording() {
        // A new AudioFactory is made on every call, replacing any earlier one; it records to
        // basePath and also gets the caller's handler.
        audioFactory = new AudioFactory(basePath, handler);
        audioFactory.startRecord();
        // Message 1 is sent to the caller's handler right after recording starts.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void stopRecording() {
        if (audioFactory != null){
            audioFactory.stopRecord();
        }
    }

    @Override
    public void pauseRecording() {
        // Unlike stopRecording, this calls stopRecord only while recording is still running, so a
        // pause after a stop does nothing.
        if (audioFactory != null && audioFactory.isRecording()){
            audioFactory.stopRecord();
        }
    }

    @Override
    public void saveAndEncrypt(final String name, final long duration) {
        // The body runs on an io thread and the callbacks on the main thread; the order of
        // observeOn and subscribeOn here does not change that.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try{
                    File file = new File(wavPath);
                    // The WAV target is created empty when it is missing, before the conversion
                    // writes into it.
                    if (!file.exists()){
                        file.createNewFile();
                    }
                    // If startRecording was never called, audioFactory is null and the resulting
                    // exception is turned into onError by the catch below.
                    audioFactory.convertToWave(basePath, wavPath);
                    // convert to amr file
                    AmrEncoder.wavToAmr(wavPath,amrPath);
                    // encryptVoiceFile logs and rethrows its exceptions, so a failed encryption
                    // goes to the catch below.
                    encryptVoiceFile(name, duration);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }catch (Exception error){
                    error.printStackTrace();
                    subscriber.onError(error);
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onError(Throwable error) {
                        view.setRecording(false);
                        view.showToast(appContext.getString(R.string.save_fail));
                        Logger.e("saveAndEncrypt error:"+error.toString());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    // Called once after conversion and encryption both succeed, and passes true to
                    // setRecording.
                    @Override
                    public void onNext(Object o) {
                        // 保存成功
                        view.setRecording(true);
                    }
                });
    }

    /**
     * 加密语音文件,然后再保存到数据库
     */
    private void encryptVoiceFile(String name, long duration) {
        try {
            File file = new File(amrPath);
            // The encrypted copy keeps the AMR file's UUID name, e.g. "<uuid>.amr" under the
            // voices directory.
            String dest = PathConfig.getSafeVoicesDir() + file.getName();

            // 获取校验值
            long checksum = EncDecUtil.aesCheckValue(amrPath, dest,key);
            // localId is the current record count plus one, e.g. 7 stored files give id 8.
            int localId = SafeService.getInstance(appContext).getCount()+1;
            int fileType = EnumType.SafeFileType.VOICE.code;
            // The record keeps the file key encrypted with the password, while the content itself
            // was encrypted with key.
            String encryptKey = EncDecUtil.aesEncrypt(key, this.password);
            String fromWhere = EnumType.SafeFromWhere.SafeBox.source;
            int fileFromType = EnumType.SafeFileFromType.SafeGallery.code;
            // The stored display name gets the extension added, e.g. "memo" becomes "memo.amr".
            name +=".amr";
            SafeFile sf = new SafeFile(localId,parentId, folderName, name, dest,
                    checksum, 0, 0, duration, encryptKey,"",fileType,"",fromWhere, fileFromType);
            SafeService.getInstance(appContext).addFile(sf);
        } catch (Exception e) {
            Logger.e("encryptVoiceFile error:"+e.toString());
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isRecording(){
        // False before startRecording, since no AudioFactory exists yet.
        return audioFactory != null && audioFactory.isRecording();
    }
}
