/*
 * Presenter that lists cloud folder contents and uploads forwarded chat files into a cloud folder.
 * loadCloudFolder fetches a remote listing, saves it to the local store and appends it to the view
 * on the main thread, while loadLocalCloudFolder reads only the local store on an io thread.
 * uploadForwardMessages checks per-file limits and remaining quota on an io thread, then enqueues
 * one UploadService task per message, and UploadFileListener reports each task's end with a toast.
 * The view field is shared by all callbacks and clearView sets it to null, so only callbacks that
 * test it for null are skipped afterwards.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.bean.CloudBeanList;
import com.dortarex.mixin.app.cloud.model.CloudModelImpl;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.view.IUploadToCloudView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadListener;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

import java.io.File;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadToCloudPresenterImpl extends BaseMvpPresenter<IUploadToCloudView> implements IUploadToCloudPresenter {
	private Subscription loadSubscription;
	private Subscription uploadSubscription;

	IUploadToCloudView view;
	private CloudModelImpl model;

	/**
	 * The model is created here and used only by loadCloudFolder.
	 */
	public UploadToCloudPresenterImpl(IUploadToCloudView view) {
		this.view = view;
		model = new CloudModelImpl();
	}

	/**
	 * folderId must be a decimal long: Long.valueOf runs on the calling thread before anything is
	 * subscribed. Only folder-type entries are requested, and the progress shown here is hidden in
	 * either deliverCloudList or onError.
	 */
	public void loadCloudFolder(final String folderId) {
		view.showProgress(R.string.dialog_loading);
		final int fileType = EnumType.CloudFolderFile.Folder.code;
		loadSubscription = model.getCloudDataList(appContext, Long.valueOf(folderId), fileType)
				.map(new Func1<CloudBeanList, List<CloudBaseInfo>>() {
					@Override
					public List<CloudBaseInfo> call(CloudBeanList beanList) {
						String errorCode = beanList.getErrorCode();
						// Only the error code "0" counts as success; a missing or other code maps
						// to null, and that null still reaches appendCloudFiles.
						if (errorCode != null && errorCode.equals("0")) {
							List<CloudBaseInfo> cloudBaseInfos = beanList.getItems();
							// The entries are saved under this folder and the current user before
							// being returned, so a later loadLocalCloudFolder can show them
							// without a request.
							CloudService.getInstance(appContext).saveFiles(cloudBaseInfos, Long.parseLong(folderId), appContext.getUserId(), false);
							return cloudBaseInfos;
						} else {
							return null;
						}
					}
				}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<CloudBaseInfo>>() {
					@Override
					public void onNext(List<CloudBaseInfo> cloudBaseInfos) {
						deliverCloudList(cloudBaseInfos);
					}
					@Override
					public void onError(Throwable e) {
						view.hideProgress();
					}

					@Override
					public void onCompleted() {

					}

					public void deliverCloudList(List<CloudBaseInfo> cloudBaseInfos) {
						view.hideProgress();
						view.appendCloudFiles(cloudBaseInfos);
					}
				});
	}

	/**
	 * Shows the cloud files stored locally under folderId, without a request.
	 */
	public void loadLocalCloudFolder(final String folderId) {
		// The subscription is not stored in a field, so detachView does not cancel this query.
		Observable.create(new Observable.OnSubscribe<List<CloudBaseInfo>>() {
			@Override
			public void call(Subscriber<? super List<CloudBaseInfo>> subscriber) {
				subscriber.onNext(CloudService.getInstance(appContext).queryFilesByIds(folderId, null));
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<CloudBaseInfo>>() {
			@Override
			public void onNext(List<CloudBaseInfo> cloudBaseInfos) {
				// The view may have been cleared by clearView while the query ran on the io
				// thread.
				if (view != null) {
					view.showCloudFiles(cloudBaseInfos);
				}
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onCompleted() {
			}
		});
	}

	/**
	 * Everything inside call runs on an io thread; on success it emits an empty string, so
	 * handleResult takes its hideProgress3 branch. folderId is parsed once per message.
	 */
	public void uploadForwardMessages(final List<ForwardMessage> listMessage, final String folderId) {
		view.showProgress(R.string.dialog_loading);
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				LogUtil.logError("dds_test","checkOverSize");
				//检测文件是否超大：
				String result = checkOverSize(listMessage);
				// A non-empty result is the error text; it travels as the exception message to
				// onError, which shows it as a toast, and no task is enqueued.
				if (!TextUtils.isEmpty(result)) {
					subscriber.onError(new Exception(result));
					subscriber.onCompleted();
					return;
				}
				for (ForwardMessage message : listMessage) {
					String oldFilePath = message.getForwardContent();
					// The display name is derived from the local content path, while the forward
					// path becomes the upload key; the same content path serves as both orgPath
					// and mediaPath.
					String fileName = FilesUtil.truncateFileName(oldFilePath, 0, 28);
					int fileType = ImageTypeIcon.getFileType(fileName);
					// Each task gets a fresh random UUID as its unique id, so uploading the same
					// file twice makes two separate tasks.
					String recordId = UUID.randomUUID().toString();
					long duration = message.getForwardDuration();
					addUploadTask(recordId, Long.parseLong(folderId), message.getForwardPath(), fileName, oldFilePath, oldFilePath, fileType, duration);
				}
				subscriber.onNext("");
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
			@Override
			public void onNext(String recordId) {
				handleResult(recordId);
			}

			// Progress is hidden on either terminal event, since only one of onCompleted and
			// onError is delivered.
			@Override
			public void onCompleted() {
				if (view != null) {
					view.hideProgress();
				}
			}

			@Override
			public void onError(Throwable e) {
				if (view != null) {
					view.hideProgress();
					view.showToast(e.getMessage());

				}
			}

			// A non-empty value is shown as a message; the empty success value leads to
			// hideProgress3.
			public void handleResult(String recordId) {
				if (!TextUtils.isEmpty(recordId)) {
					view.showMessage(recordId);
				} else {
					view.hideProgress3();
				}
			}
		});
	}

	//检测文件大小限制
	private String checkOverSize(List<ForwardMessage> listMessage) {
		long currentSize = 0L;
		String maxSizeString= "";
		for (ForwardMessage message : listMessage) {
			String filePath = message.getForwardContent();
			LogUtil.logError("dds_test", "路径：" + filePath);
			if (TextUtils.isEmpty(filePath)) continue;
			long fileSize = new File(filePath).length();
			LogUtil.logError("dds_test", "fileSize：" + fileSize);
			currentSize += fileSize;
			int code = FilesUtil.getSizeLimitLevel(appContext, fileSize);
			// Level 2 reports the limit maxFileSizeBytes with the non-VIP text; level 3 reports
			// maxCloudFileSizeBytes.
			if (code == 2) {
				maxSizeString = appContext.getString(R.string.error_single_file_oversize_not_vip,FilesUtil.formatFileSize(UserConfig.maxFileSizeBytes));
				break;
			} else if (code == 3) {
				maxSizeString = appContext.getString(R.string.error_single_file_oversize,FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes));
				break;
			}
		}
		// Index 0 is used as the space already taken and index 1 as the total space.
		long[] userDataIds = PersonalService.getInstance(appContext).getUserDataIds(appContext.getUserId());
		long nowSize = userDataIds[0];
		long totalSize = userDataIds[1];
		LogUtil.logError("dds_test", "nowSize:" + nowSize + ",totalSize:" + totalSize + ",currentSize:" + currentSize);
		long checkSize = totalSize - nowSize - currentSize;
		LogUtil.logError("dds_test", "是否大于云空间：" + checkSize);
		// Example: total 1000, used 900 and files of 150 give 1000 - 900 - 150 = -50, which fails;
		// a result of exactly 0 also fails, so the upload must leave some space free.
		if (checkSize <= 0) {
			maxSizeString = appContext.getString(R.string.cloud_free_failed);
		}
		LogUtil.logError("dds_test", "errorMsg:" + maxSizeString);
		return maxSizeString;
	}

	/**
	 * Builds the form parameters and a fresh UploadInfo for one file and hands it to
	 * UploadService. The upload starts at block 0 with an empty fileId and fileInfo, and pid is
	 * stored both as a parameter and as the group id.
	 */
	private void addUploadTask(String recordId, long pid, String key, String fileName, String orgPath,
							   String mediaPath, int fileType, long duration) {
		HttpParams params = new HttpParams();
		params.put("userID", appContext.getUserId());
		params.put("pid", pid);
		params.put("key", key);
		params.put("mimeType", FilesUtil.getMediaType(mediaPath).toString());
		params.put("fileName", fileName);
		// Duration is sent only for video and voice files; for other types it is still kept on the
		// UploadInfo.
		if (fileType == EnumType.SafeFileType.VIDEO.code || fileType == EnumType.SafeFileType.VOICE.code) {
			params.put("duration", duration);
		}
		String url = Urls.getInstance().getCloudFileUploadUrl();
		UploadInfo uploadInfo = new UploadInfo();
		uploadInfo.setUserId(appContext.getUserId());
		uploadInfo.setType(2);
		uploadInfo.setFileName(url);//服务端地址
		uploadInfo.setPath(mediaPath);
		uploadInfo.setParams(params);
		uploadInfo.setBlockSize(0L);
		uploadInfo.setCurrentBlock(0);
		uploadInfo.setFileId("");
		uploadInfo.setUniqueId(recordId);
		uploadInfo.setFileInfo("");
		uploadInfo.setTime(System.currentTimeMillis());
		// Each task gets its own listener instance, so every finished file produces its own toast
		// and broadcast.
		uploadInfo.setListener(new UploadFileListener());
		uploadInfo.setKey(key);
		uploadInfo.setDuration(duration);
		uploadInfo.setGroupId(pid);
		UploadService.enqueue(appContext, uploadInfo);
	}

	/**
	 * Ignores start and progress; on finish it broadcasts the upload through UIHelper and toasts
	 * success, and on error it toasts the exception text.
	 */
	private class UploadFileListener extends UploadListener {

		@Override
		public void onStart(UploadInfo progress) {
		}

		@Override
		public void onProgress(UploadInfo progress) {
		}

		@Override
		public void onFinish(UploadInfo progress) {
			UIHelper.notifyCloudFileUploaded(appContext, 0);
			if (view != null) {
				view.showToast(appContext.getString(R.string.cloud_upload_success));
			}
		}

		@Override
		public void onError(UploadInfo progress, Exception e) {
			if (view != null) {
				view.showToast(e.toString());
			}
		}
	}

	/**
	 * Cancels a running folder load; the view itself is left in place until clearView.
	 */
	@Override
	public void detachView() {
		if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
			loadSubscription.unsubscribe();
		}
		if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
			uploadSubscription.unsubscribe();
		}
	}

	/**
	 * After this call, the loadCloudFolder subscriber and handleResult still call the view without
	 * testing it for null.
	 */
	public void clearView() {
		view = null;
	}
}
