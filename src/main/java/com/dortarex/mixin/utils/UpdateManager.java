/*
 * Checks a version endpoint for a newer build of the running app, downloads that APK on a
 * background thread and hands it to the system installer. The three public entry points read the
 * installed versionCode and post to the version URL; the reply decides between reusing an APK
 * already saved, asking before a download, or showing a result dialog. The download thread writes
 * a temporary file, publishes progress through shared fields and posts messages to messageHandler,
 * which updates the progress dialog and then installs or prompts. The flags installPending,
 * forceDownload and downloadCancelled steer this path, and every getInstance call resets them.
 */
package com.dortarex.mixin.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.widget.NumberProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * App在线更新管理器
 */
public class UpdateManager
{
    /**
     * Created lazily on the first getInstance call; all update state below lives on this one
     * object.
     */
    private static UpdateManager instance;
    
    /**
     * Kept so showResultDialog can dismiss the previous result dialog before showing another.
     */
    private Dialog resultDialog;
    /**
     * Held so the MSG_FINISHED case can dismiss it once the download completes.
     */
    private Dialog progressDialog;
    
    /**
     * Values for Message.what, posted by the download thread and switched on in messageHandler.
     */
    private final int MSG_ERROR           = -1;
    private final int MSG_SDCARD_ERROR    = 0;
    private final int MSG_PROGRESS        = 1;
    private final int MSG_FINISHED        = 2;
    /**
     * Status values for showResultDialog; any other value yields a dialog with no message.
     */
    private final int STATE_LATEST        = 0;
    private final int STATE_FETCH_FAILED  = 1;

    /**
     * Filled by loadVersionCode; keeps its previous value (0 before the first successful read) if
     * the package lookup fails.
     */
    private int localVersionCode;           // 本地版本号
    /**
     * Written by the download thread for each chunk and read later on the handler's thread, so a
     * progress message shows the value current when it is handled, not when it was sent.
     */
    private int progressPercent;            // 进度条百分比
    /**
     * Kept only in memory; together with the date stored by saveUpdateTime it stops checkUpdate
     * from running twice in one day within the same process.
     */
    private boolean checkedThisDay;         // 今天是否已经检测过
    /**
     * When true, a finished download or an APK already on disk goes straight to installApk instead
     * of the install prompt; it is cleared just before installing so it acts once.
     */
    private boolean installPending;         // 下载完毕后是否安装
    private boolean forceDownload;          // 强制重下APK
    /**
     * Checked by the download loop after every read; set by either way of dismissing the progress
     * dialog.
     */
    private boolean downloadCancelled;      // 下载取消标志
    private String totalSizeText;           // APK总大小
    private String downloadedSizeText;      // 已下个多大小
    /**
     * These paths derive from saveDir and versionName and are set only when the server reports a
     * newer version; the download writes tmpFilePath and renames it to apkFilePath.
     */
    private String apkFilePath;             // APK保存路径
    private String versionName;             // App显示版本号
    private String downloadUrl;             // App下载地址
    private String tmpFilePath;             // App下载临时路径
    private String updateLog;               // App更新日志
    private String saveDir;                 // APK默认保存目录

    /**
     * Kept so a second check while a download is alive only prompts again instead of querying the
     * server, and so startDownload can tell whether a new thread is needed.
     */
    private Thread downloadThread;          // 下载线程

    /**
     * Replaced each time showProgressDialog runs; messageHandler updates whichever dialog was
     * built last.
     */
    private TextView progressText;          // 显示进度条百分比
    private NumberProgressBar progressBar;  // 下载进度

    private AppContext appContext;
    private AppManager appManager;
    /**
     * One Runnable reused for every download thread; it reads its URL and paths from this object's
     * fields when it runs.
     */
    private DownLoadThread downloadRunnable = new DownLoadThread();

    private UpdateManager() {
        progressBar = null;
        progressText = null;
        updateLog = "";
        downloadUrl = "";
        // saveDir is joined directly to file names by getApkPath and getTmpPath, so any trailing
        // separator has to come from this value.
        saveDir = PathConfig.apkDir;
        apkFilePath = "";
        tmpFilePath = "";
        versionName = "";
        installPending = false;
        forceDownload = false;
        checkedThisDay = false;

        appContext = AppContext.getInstance();
        appManager = AppManager.getInstance();
    }

    /**
     * 获取App更新管理器实例
     * @return  App更新管理器实例
     */
    public static UpdateManager getInstance()
    {
        if (instance == null) {
            instance = new UpdateManager();
        }

        // Every call, not only the first, clears these three flags, so each entry point starts
        // from a clean state; a call made while a download runs also clears a pending cancel.
        instance.installPending = false;
        instance.downloadCancelled = false;
        instance.forceDownload = false;

        return instance;
    }

    /**
     * 检测App更新<br/>
     * 同一个App一天只会检测更新一次
     * @param installNow    是否提示检测结果
     */
    public void checkUpdate(boolean installNow)
    {
        // Skips only when the stored date equals today and a check already ran in this process;
        // after a restart checkedThisDay is false, so the first call runs even if a check happened
        // earlier the same day.
        if (!isNewDay() && checkedThisDay) {
            return;
        }

        // A live download thread means version info was already loaded, so the user is only asked
        // again instead of querying the server.
        if (downloadThread != null && downloadThread.isAlive()) {
            confirmDownload();
        } else {
            loadVersionCode();
            requestVersionInfo(installNow);
        }

        // Marked before the asynchronous request finishes, so a failed request still counts as
        // today's check.
        checkedThisDay = true;
        
        this.saveUpdateTime();
    }
    
    /**
     * 检测更新并安装
     */
    public void checkAndInstall(boolean installNow) {
        // Unlike checkUpdate there is no once-a-day gate; installPending makes a found or
        // downloaded APK install directly.
        this.installPending = true;

        if (downloadThread != null && downloadThread.isAlive()) {
            confirmDownload();
        } else {
            loadVersionCode();
            requestVersionInfo(installNow);
        }
    }

    public void forceUpdate()
    {
        // Both flags make confirmDownload start at once with a progress dialog and no question;
        // this path skips the live-thread test, though startDownload still won't start a second
        // live thread.
        this.installPending = true;
        this.forceDownload = true;
        loadVersionCode();
        requestVersionInfo(true);
    }

    /**
     * 显示下载进度窗口
     */
	private void showProgressDialog()
    {
        // Built on the foreground activity, since a dialog needs an activity window rather than
        // the application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(appManager.getCurrentActivity());
        builder.setTitle(R.string.app_is_downloading_new_version);

        // 设置进度条
        View progressForm = LayoutInflater.from(appContext).inflate(R.layout.update_progress, null);
        // Stored in fields so messageHandler can update them; views of any earlier progress dialog
        // stop receiving updates.
        progressBar = (NumberProgressBar)progressForm.findViewById(R.id.update_progress);
        progressText = (TextView)progressForm.findViewById(R.id.update_progress_text);
        
        builder.setView(progressForm);
        
        // 点击取消按钮
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                // Cancelling only raises the flag; the thread notices it after its current read,
                // keeps the partial temporary file and sends no finish message.
                downloadCancelled = true;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
                // Back-key cancel takes the same path as the cancel button.
                downloadCancelled = true;
			}
		});

        progressDialog = builder.create();
        // Outside taps are ignored, so only the button or back key cancels the download.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * 显示版本检测结果窗口
     * @param status    版本检测结果
     */
    private void showResultDialog(int status)
    {
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appManager.getCurrentActivity());
        builder.setTitle(null);
        
        if (status == STATE_LATEST) {
            builder.setMessage(R.string.app_is_latest_version);
        } else if (status == STATE_FETCH_FAILED) {
            builder.setMessage(R.string.app_cannot_get_version_info);
        }

        builder.setPositiveButton(R.string.confirm, null);
        resultDialog = builder.create();
        resultDialog.show();
    }

    /**
     * 加载版本号
     */
    private void loadVersionCode()
    {
        try {
            // The installed versionCode, compared as an int with the server's value in
            // handleResponse.
            localVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * 提醒用户是否更新应用
     */
    private void confirmDownload()
    {
        // Branch order matters: installPending wins over the network test, so checkAndInstall and
        // forceUpdate never get the mobile-network warning, and a silent download happens only
        // when nothing is pending and isWifi holds.
        boolean isWifi = (NetworkHelper.getNetworkType(appContext) == 1);

        if (installPending) {
            if (forceDownload) {
                startDownload(true);
            } else {
                DialogUtil.showConfirmDialog(this.appManager.getCurrentActivity(),
                        appContext.getString(R.string.app_upgrade_warn),
                        appContext.getString(R.string.app_upgrade_check_new_version),
                        new IDialogCallBack() {
                            @Override
                            public void onResult(Object param) {
                                startDownload(true);
                            }
                        }, null);
            }
        } else if (!isWifi) {
            DialogUtil.showConfirmDialog(this.appManager.getCurrentActivity(),
                    appContext.getString(R.string.app_upgrade_warn),
                    appContext.getString(R.string.app_upgrade_3g_network_warn),
                    new IDialogCallBack() {
                        @Override
                        public void onResult(Object param) {
                            startDownload(true);
                        }
                    }, null);
        } else {
            // Background download without a progress dialog; MSG_FINISHED later shows the install
            // prompt because installPending is false.
            startDownload(false);
        }
    }

    private String getApkPath() {
        // Example: with versionName 2.1 this yields saveDir followed by sample_app_2.1.apk; naming
        // by version lets an APK downloaded earlier for the same version be found and reused.
        return saveDir + "sample_app_" + versionName + ".apk";
    }

    private String getTmpPath() {
        // Same name with a .tmp suffix, so a partial download never sits at the final path that
        // handleResponse and the thread test for existence.
        return saveDir + "sample_app_" + versionName + ".tmp";
    }

    /**
     * 开始下载APP
     * @param showProgressDalog 显示下载进度窗口
     */
    private void startDownload(boolean showProgressDalog)
    {
        if (showProgressDalog) {
            showProgressDialog();
        }

        // A live thread is left running, so a second call only adds a progress dialog; a Thread
        // can't be restarted, so a terminated one is replaced by a new thread over the same
        // Runnable.
        if (downloadThread == null || downloadThread.getState() == Thread.State.TERMINATED) {
            downloadThread = new Thread(downloadRunnable);
            downloadThread.start();
        }
    }
    
    /**
     * 显示安装APK提示窗口
     */
	public void showInstallDialog()
    {       
        // Only the install-now choice has a callback here, and it calls installApk.
        DialogUtil.showThreeButtonDialog(appManager.getCurrentActivity(), 
            appContext.getString(R.string.app_install_tips),
            updateLog,
            appContext.getString(R.string.app_install_now),
            appContext.getString(R.string.app_install_apk_later),
            null,
            new IDialogCallBack() {
                @Override
                public void onResult(Object param) {
                    installApk();
                }
            }, null, null);
    }

    /**
     * 安装下载的APK文件
     */
    private void installApk()
    {
        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            return;
        }

        // An APK whose package name or signatures differ from the installed app is deleted, so the
        // next check downloads it again instead of reusing it.
        if (!isSignedLikeInstalledApp(apkFile)) {
            apkFile.delete();
            Toast.makeText(appContext, R.string.app_down_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // API 26 and up needs the per-app install permission; without it the user is sent to
        // settings and the install must be started again afterwards, since nothing here retries
        // it.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean requestInstall = appContext.getPackageManager().canRequestPackageInstalls();
            if (!requestInstall) {
                Toast.makeText(appContext, "8.0之上手机需开启安装权限", Toast.LENGTH_LONG).show();

                openInstallPermissionSettings();
                return;

            } else {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 24 a file URI can't be shared with another app, so the file goes
                // through FileProvider; the authority must match the provider declared for this
                // package, and the read grant lets the installer open it.
                Uri contentUri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileProvider", apkFile);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");

            }
        } else if (Build.VERSION.SDK_INT >= 24) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileProvider", apkFile);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            // Older releases accept a plain file URI.
            Uri apkUri = Uri.fromFile(apkFile);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }

        // NEW_TASK is set in every branch because the application context, not an activity, starts
        // the installer.
        appContext.startActivity(installIntent);
    }

    /**
     * True only if both packages report at least one signature, the archive's package name equals
     * this app's, and the signature arrays match element by element in the same order; any lookup
     * failure counts as a mismatch.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null
                    || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return appContext.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openInstallPermissionSettings() {
        // Does nothing below API 26 or when no activity is in front; the result comes back to that
        // activity's onActivityResult under this request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (appManager.getCurrentActivity() != null) {
                appManager.getCurrentActivity().startActivityForResult(intent, 10086);
            }
        }
    }

    /**
     * 检测服务器是否有新的安装包
     */
    private void requestVersionInfo(final boolean install)
    {
        try {
            // The body is turned into a map in map(); observeOn moves the subscriber's callbacks
            // to the main thread so they can touch dialogs and toasts.
            OkGoUtils.postRequest(Urls.getInstance().getVersionUrl(), null, false).transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call(String s) {
                        LogUtil.logDebug("dds_update", "update url result:\n"+s);
                        return JsonUtil.json2Map(s);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber(){
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors surface only when the caller asked for results; a background
                        // daily check fails silently.
                        if (install) {
                            Toast.makeText(appContext, throwable.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        Map<String, Object> map = (Map<String, Object>) o;
                        handleResponse(map);
                    }

                    public void handleResponse(Map<String, Object> entries) {
                        Map<String, Object> map = entries;
                        if (map != null) {
                            // Read through a Double cast and truncated to int before comparing;
                            // e.g. local 12 against server 13.0 counts as newer, while 12.0 does
                            // not.
                            double versionCode = ((Double) map.get("versionCode")).doubleValue();

                            // 比对版本，发现新版本自动下载也进行提示安装
                            if (localVersionCode < (int) versionCode) {
                                versionName = (String) map.get("versionName");
                                LogUtil.logDebug("dds_update", "update"+versionName);
                                downloadUrl = (String) map.get("downloadUrl");
                                downloadUrl = UriUtil.resolveUrl(downloadUrl);
                                updateLog = (String) map.get("updateLog");
                                // Paths depend on versionName, so they are computed only after it
                                // is set.
                                apkFilePath = getApkPath();
                                tmpFilePath = getTmpPath();
                                // A complete APK from an earlier download of this version is
                                // reused without downloading again.
                                if ((new File(apkFilePath)).exists()) {
                                    // 安装APK
                                    if (installPending) {
                                        installPending = false;
                                        installApk();
                                    } else {
                                        showInstallDialog();
                                    }
                                } else {
                                    // 下载
                                    confirmDownload();
                                }
                            } else {
                                if (install) {
                                    showResultDialog(STATE_LATEST);
                                }
                            }
                        } else {
                            if (install) {
                                showResultDialog(STATE_FETCH_FAILED);
                            }
                        }
                    }
                });
        } catch (Exception e) {
            // Reached only if building or subscribing throws right away; failures during the
            // request go to onError.
            if (install) {
                Toast.makeText(appContext, R.string.app_error_http_time_out, Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
        }
    }

    private void saveUpdateTime() {
        // The stored value is a date with year formatted for the device locale and compared as a
        // plain string in isNewDay, so only the calendar day matters, not the time.
        SharedPreferences preferences = appContext.getSharedPreferences("UploadManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("updateTime",  DateUtils.formatDateTime(appContext, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_YEAR));
        editor.apply();
    }
    
    /**
     * 判断是否是新的一天
     * @return  true：新的一天，强制检测更新；false：同一天，检测更新需与本地条件比较
     */
    private boolean isNewDay()
    {
        String today = DateUtils.formatDateTime(appContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_YEAR);
        
        SharedPreferences preferences = appContext.getSharedPreferences("UploadManager", Context.MODE_PRIVATE);
        String localUpdateTime = preferences.getString("updateTime", "");
        
        LogUtil.logInfo("UpdateManager", String.format("today:%s,local:%s", today, localUpdateTime));
        
        // True when nothing was stored yet (empty default) or the stored day differs; a locale
        // change that formats the date differently also counts as a new day.
        if (!today.equals(localUpdateTime)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * A Handler built without a Looper binds to the thread that first creates this singleton;
     * every case below touches toasts or views, so that thread is expected to be the main thread.
     */
    @SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case MSG_ERROR:            // 下载过程中发生异常
                Toast.makeText(appContext, R.string.app_down_error, Toast.LENGTH_SHORT).show();
                break;

            case MSG_SDCARD_ERROR:     // SDCard不可用
                Toast.makeText(appContext, R.string.media_error_sdcard_not_ok, Toast.LENGTH_SHORT).show();
                break;

            case MSG_PROGRESS:          // 更新下载进度
                // These views are null until a progress dialog has been shown, as in a silent
                // background download.
                if (progressBar != null && progressText != null) {
                    progressBar.setProgress(progressPercent);
                    progressText.setText(String.format("%s/%s", downloadedSizeText, totalSizeText));
                }
                
                break;

            case MSG_FINISHED:          // 下载完成
                // Dismissed first so the progress dialog doesn't stay over the installer or the
                // prompt.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                
                if (installPending) {
                    installPending = false;
                    installApk();
                } else {
                    showInstallDialog();
                }
                
                break;
            }
        }
    };

    private class DownLoadThread implements Runnable
    {
        @Override
        public void run()
        {
            int tmpSize = 0;
            int totalSize = 0;
            
            InputStream inputStream = null;
            FileOutputStream outStream = null;

            try {
                // The directory is created only when external storage is mounted; otherwise a
                // missing directory makes the file open below throw, which reports MSG_ERROR.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File saveDirFile = new File(saveDir);
                    if (!saveDirFile.exists()) {
                        saveDirFile.mkdirs();
                    }
                }

                // An empty path means handleResponse never found a newer version; this case reuses
                // the storage error message.
                if ((apkFilePath == null) || apkFilePath.isEmpty()) {
                    messageHandler.sendEmptyMessage(MSG_SDCARD_ERROR);
                    return;
                }

                File apk = new File(apkFilePath);
                // If the final APK already exists the thread skips the network and reports
                // completion at once.
                if (!apk.exists()) {
                    File tmpApk = new File(tmpFilePath);
                    outStream = new FileOutputStream(tmpApk);

                    // Through the app's HTTP client, which trusts the server's CA.
                    okhttp3.ResponseBody body = OkGoUtils.get(downloadUrl).execute().body();

                    // contentLength is -1 when the server sends no length; the percentage then
                    // stays negative and no progress message is sent.
                    totalSize = (int) body.contentLength();
                    inputStream = body.byteStream();

                    byte[] buffer = new byte[1024];
                    int readSize = 0;
                    DecimalFormat df = new DecimalFormat("0.00");
                    // Example: 5,242,880 bytes gives 5.00MB.
                    totalSizeText = df.format(((float) totalSize) / 1024 / 1024) + "MB";

                    // The read comes before the cancel test, so the chunk read when cancellation
                    // is noticed is never written.
                    while (((readSize = inputStream.read(buffer)) != -1) && (!downloadCancelled)) {
                        tmpSize += readSize;
                        outStream.write(buffer, 0, readSize);

                        // Example: 1,048,576 of 5,242,880 bytes gives 20; once the value passes 0
                        // a message is posted for every 1024-byte read, not only when the
                        // percentage changes.
                        progressPercent = (int) (((float) tmpSize / (float) totalSize) * 100);
                        if (progressPercent > 0) {
                            downloadedSizeText = df.format(((float) tmpSize) / 1024 / 1024) + "MB";

                            messageHandler.sendEmptyMessage(MSG_PROGRESS);
                        }
                    }

                    outStream.close();
                    // Nulled after closing so the finally block doesn't close it a second time.
                    outStream = null;

                    // A cancelled download leaves the .tmp file behind, and a failed rename sends
                    // no message at all.
                    if (!downloadCancelled) {
                        if (tmpApk.renameTo(apk)) {
                            messageHandler.sendEmptyMessage(MSG_FINISHED);
                        }
                    }
                } else {
                    messageHandler.sendEmptyMessage(MSG_FINISHED);
                }
            } catch (Exception e) {
                // Any failure, including a network error or a null body, is logged and turned into
                // the MSG_ERROR toast; the temporary file stays on disk.
                Logger.e(e.toString());
                messageHandler.sendEmptyMessage(MSG_ERROR);
            } finally {
                // Runs on every exit path, including the early return above, and closes whichever
                // streams are still open.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        LogUtil.logError("UpdateManager", e.toString());
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtil.logError("UpdateManager", e.toString());
                    }
                }
            }
        }
    }
}
