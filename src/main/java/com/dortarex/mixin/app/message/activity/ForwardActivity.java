/*
 * Receives content to forward and sends it to groups or people. The content is either a list of
 * ForwardMessage passed in by startForward, or a text, image, video or file shared from another
 * app. onCreate calls refresh, which reads the intent into forwardBean or forwardMessages plus a
 * ForwardParameter; hideEmpty then shows ForwardChatFragment with those parameters. The fragment
 * registers itself through onCallback so toolbar clicks reach it. forwardToGroup and
 * forwardToPerson build a fresh MessageBean per item, check shared files with checkFileSize, and
 * queue each send on the serial AsyncTask executor so sends run one after another.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.department.DeptActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.fragment.ForwardChatFragment;
import com.dortarex.mixin.app.message.utils.SendGroupAsyncTask2;
import com.dortarex.mixin.app.message.utils.SendPersonAsyncTask2;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.BaseFragmentCallback;
import com.dortarex.mixin.config.EnumType.MessageType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ForwardActivity extends BaseActivity implements OnClickListener, BaseFragmentCallback {
	/**
	 * Set only by onCallback; while it is still null, onClick does nothing with clicks even when
	 * there is data.
	 */
	private BaseFragment currentFragment;

	/**
	 * Filled only by the share handlers, and only when the shared content passes every check; when
	 * set, both send methods use it and ignore forwardMessages.
	 */
	private MessageBean forwardBean;
	/**
	 * Read from the "other" extra that startForward writes.
	 */
	public ArrayList<ForwardMessage> forwardMessages;

	/**
	 * Stays null if the intent carries no "forwardParameter" extra and is not a share; hideEmpty
	 * passes it to the fragment as it is.
	 */
	private ForwardParameter forwardParameter;
	/**
	 * Set for a non-empty message list or for any ACTION_SEND or ACTION_SEND_MULTIPLE with a type,
	 * even if a share handler later rejects the content.
	 */
	private boolean hasForwardData = false;// 是否有可转发的数据

	/**
	 * When true, the send loops skip the toast or dialog for items that fail a check.
	 */
	public boolean suppressErrors = false;// 标志位,多个温江转发时是否向用户提示错误,防止重复提示
	/**
	 * Starts true and is only ever set false in this class; onActivityResult finishes with a
	 * success status only while it is still true.
	 */
	public boolean forwardSucceeded = true;// 标志位,多个文件转发是否全部成功

	/**
	 * Departments, contacts and multi-select on; groups, recent and group creation off.
	 */
	public static void forwardDefault(Activity context, Serializable serializable) {
		startForward(context, serializable, new ForwardParameter(true, true, false, false, true, false));
	}

	/**
	 * Departments plus group creation only, with single selection.
	 */
	public static void forwardRestricted(Activity context, Serializable serializable) {
		startForward(context, serializable, new ForwardParameter(true, false, false, false, false, true));
	}

	public static void forwardWithPrivacy(Activity context, Serializable serializable) {
		startForward(context, serializable, new ForwardParameter(true, true, false, false, true, false));
	}

	/**
	 * Every list and multi-select on, group creation off.
	 */
	public static void forwardAllOptions(Activity context, Serializable serializable) {
		startForward(context, serializable, new ForwardParameter(true, true, true, true, true, false));
	}

	/**
	 * Serializable so it can ride in the intent extra and in the fragment's Bundle under the same
	 * "forwardParameter" key.
	 */
	public static class ForwardParameter implements Serializable {
		public boolean showDepartments;
		public boolean showContacts;
		public boolean showGroups;
		public boolean showRecent;
		public boolean allowMultiSelect;
		public boolean allowCreateGroup;

		public ForwardParameter(boolean showDepartments, boolean showContacts, boolean showGroups, boolean showRecent, boolean allowMultiSelect, boolean allowCreateGroup) {
			this.showDepartments = showDepartments;
			this.showContacts = showContacts;
			this.showGroups = showGroups;
			this.showRecent = showRecent;
			this.allowMultiSelect = allowMultiSelect;
			this.allowCreateGroup = allowCreateGroup;
		}
	}

	/**
	 * refresh casts the "other" extra to ArrayList<ForwardMessage>, so callers must pass that
	 * type. Request code 1201 lets the calling activity recognise the result.
	 */
	public static void startForward(Activity context, Serializable serializable, ForwardParameter forwardParameter) {
		Intent intent = new Intent(context, ForwardActivity.class);
		if (serializable != null) {
			intent.putExtra("other", serializable);
		}
		intent.putExtra("forwardParameter", forwardParameter);
		context.startActivityForResult(intent, 1201);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward);
		setupToolbarWithListener(getString(R.string.forward_title), this);

		// 活动有没可转发的数据
		refresh();

		// Must run after refresh, because the fragment's Bundle carries the forwardParameter that
		// refresh fills in.
		hideEmpty();

		// The check runs after the fragment transaction is committed; a logged-out user sees a
		// status message and the activity closes.
		if (!SPConfig.isLoggedIn(this)) {
			showStatus(R.string.login_exit);
			finish();
		}
	}

	/**
	 * A missing intent closes the activity. Otherwise the list extra is read first, then the
	 * parameters, and finally an external share overrides the parameters with its own.
	 */
	private void refresh() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String action = intent.getAction();
		String type = intent.getType();

		if (intent.hasExtra("other")) {
			// Unchecked cast: anything put under "other" that is not an ArrayList fails here.
			forwardMessages = (ArrayList<ForwardMessage>) intent.getSerializableExtra("other");
			if (forwardMessages != null && forwardMessages.size() > 0) {
				hasForwardData = true;
			}
		}
		if (intent.hasExtra("forwardParameter")) {
			forwardParameter = (ForwardParameter) intent.getSerializableExtra("forwardParameter");
		}

		// 其它应用分享进此聊天框
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			hasForwardData = true;
			// External shares always get departments and contacts with single selection, replacing
			// any parameter read above.
			forwardParameter = new ForwardParameter(true, true, false, false, false, false);
			// Only the exact "text/plain" type is treated as text; "image/png" goes to the image
			// branch, "video/mp4" to the video branch, and any other type is treated as a plain
			// file.
			if (type.equals("text/plain")) {
				handleTextShare(intent);
			} else if (type.startsWith("image/")) {
				handleImageShare(intent);
			} else if (type.startsWith("video/")) {
				handleVideoShare(intent);
			} else {
				handleFileShare(intent);
			}
		}
		// 分享多个内容时
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			hasForwardData = true;
		}
	}

	private void handleTextShare(Intent intent) {
		// A text share that also carries a stream is handled as a file instead.
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
			// 其它应用分享进来的是文件
			handleFileShare(intent);
			return;
		}
		String content = intent.getStringExtra(Intent.EXTRA_TEXT);
		forwardBean = new MessageBean();
		forwardBean.setRawContent(content);
		forwardBean.setMessageType(MessageType.TEXT.code);
	}

	/**
	 * Any failure to resolve the URI to an existing local path shows the unsupported toast and
	 * closes the activity.
	 */
	private void handleImageShare(Intent intent) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}

		String imagePath = null;
		try {
			imagePath = StringUtils.getPathFromUri(this, uri);
		} catch (Exception e) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}
		if (TextUtils.isEmpty(imagePath)) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}
		File imageFile = new File(imagePath);
		if (TextUtils.isEmpty(imagePath) || !imageFile.exists()) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}

		// 文件转发时需要做普通和高级用户的限制
		String result = checkFileSize(imageFile);
		// If the size check fails, forwardBean stays null and the activity stays open. A result
		// equal to the cloud-limit text is shown as a dialog; any other result is shown as a
		// toast.
		if (TextUtils.isEmpty(result)) {
			forwardBean = new MessageBean();
			forwardBean.setRawContent(imagePath);
			forwardBean.setMessageType(MessageType.PICTURE.code);
		} else {
			if (!result.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
				showToast(result);
			} else {
				showDialog(this, "", result, null);
			}
		}
	}

	private void handleVideoShare(Intent intent) {
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

		String videoPath = null;
		try {
			videoPath = StringUtils.getPathFromUri(this, uri);
			// An empty path is turned into an exception, so the single catch below handles both a
			// failed lookup and an empty result.
			if (TextUtils.isEmpty(videoPath)) {
				throw new Exception("文件找不到");
			}
		} catch (Exception e) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}
		File videoFile = new File(videoPath);
		if (TextUtils.isEmpty(videoPath) || !videoFile.exists()) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}

		// 文件转发时需要做普通和高级用户的限制
		String result = checkFileSize(videoFile);
		// Same outcome as for images: a size failure leaves forwardBean null and reports through a
		// dialog or a toast.
		if (TextUtils.isEmpty(result)) {
			forwardBean = new MessageBean();
			forwardBean.setRawContent(videoPath);
			forwardBean.setMessageType(MessageType.VIDEO.code);
		} else {
			if (!result.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
				showToast(result);
			} else {
				showDialog(this, "", result, null);
			}
		}
	}

	private void handleFileShare(Intent intent) {
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}

		String postfix = null;
		try {
			postfix = StringUtils.getPathFromUri(this, uri);
		} catch (Exception e) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}
		if (TextUtils.isEmpty(postfix)) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}
		File file = new File(postfix);
		if (TextUtils.isEmpty(postfix) || !file.exists()) {
			showToast(getString(R.string.forward_unsuppoort_tips));
			finish();
			return;
		}

		// 文件转发时需要做普通和高级用户的限制
		String result = checkFileSize(file);
		if (TextUtils.isEmpty(result)) {
			forwardBean = new MessageBean();
			forwardBean.setRawContent(postfix);
			// Unlike images and videos, a file bean also stores the file name taken from the path.
			forwardBean.setFileName(FilesUtil.getFileName(postfix));
			forwardBean.setMessageType(MessageType.LOCAL_FILE.code);
		} else {
			if (!result.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
				showToast(result);
			} else {
				showDialog(this, "", result, null);
			}
		}
	}

	/**
	 * 检查文件是否超过限制大小
	 */
	private String checkFileSize(File file) {
		// Maps the level that FilesUtil returns for the byte length to a message. Level 2 gives
		// the non-VIP text with maxFileSizeBytes, level 3 gives the cloud-limit text with
		// maxCloudFileSizeBytes, and any other level returns null, meaning the file is allowed.
		// Callers compare the result with the level-3 text to choose between a dialog and a toast.
		int state = FilesUtil.getSizeLimitLevel(appContext, file.length());
		if (state == 2) {
			return appContext.getString(R.string.error_single_file_oversize_not_vip, FilesUtil.formatFileSize(UserConfig.maxFileSizeBytes));// 普通用户提示太大
		} else if (state == 3) {
			return appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes));// 默认是云端文件的限制
		} else {
			return null;
		}
	}

	/**
	 * 聊天页
	 */
	private void hideEmpty() {
		// Replaces the content container with a new ForwardChatFragment and does not add it to the
		// back stack.
		Bundle bundle = new Bundle();
		bundle.putSerializable("forwardParameter", forwardParameter);
		ForwardChatFragment fragment = (ForwardChatFragment) ForwardChatFragment.newFragment(ForwardChatFragment.class, bundle);
		replaceFragment(R.id.fl_forwad_content, fragment);
	}

	public void replaceFragment(int fragmentId, BaseFragment fragment) {
		replaceFragment(fragmentId, fragment, false);
	}

	public void replaceFragment(int fragmentId, BaseFragment fragment, boolean addToBackStack) {
		// The simple class name is used only as the back-stack entry name when addToBackStack is
		// true.
		String tag = fragment.getClass().getSimpleName();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(fragmentId, fragment);
		if (addToBackStack)
			fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commit();
	}

	@Override
	public void onCallback(String event, int key, Object result) {
		// Only the R.id.current_fragment key is handled; other keys are ignored.
		switch (key) {
			case R.id.current_fragment:
				currentFragment = (BaseFragment) result;
				break;
		}
	}

	/**
	 * 转发给群组
	 */
	public void forwardToGroup(long groupId) {
		MessageService messageService = MessageService.getInstance(appContext);
		// Read once, before any message is built; only the list path stores it on the outgoing
		// beans.
		long unreadCount = messageService.getGroupUnread(appContext.getUserId(), groupId);
		// A single shared bean is sent without another size check, because the share handlers only
		// create it after checkFileSize passes.
		if (forwardBean != null) {
			MessageBean forwardedBean = new MessageBean();
			forwardedBean.setSyncTime(groupId);
			forwardedBean.setFilePath(forwardBean.getFilePath());
			forwardedBean.setRawContent(forwardBean.getRawContent());
			forwardedBean.setEncryptedKey(forwardBean.getEncryptedKey());
			forwardedBean.setMessageType(forwardBean.getMessageType());
			forwardedBean.setSendTime(forwardBean.getSendTime());
			forwardedBean.setCreateTime(forwardBean.getCreateTime());
			forwardedBean.setHeight(forwardBean.getHeight());
			forwardedBean.setFileSize(forwardBean.getFileSize());
			forwardedBean.setFileName(forwardBean.getFileName());
			// Each target gets its own copy, so the original forwardBean is never handed to the
			// task.
			new SendGroupAsyncTask2().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, forwardedBean);
		} else if (forwardMessages != null) {
			for (ForwardMessage forwardMessage : forwardMessages) {
				MessageBean forwardedBean = new MessageBean();
				forwardedBean.setSyncTime(groupId);
				// ForwardMessage fields map onto differently named MessageBean setters: content
				// becomes both file path and raw content, path becomes the encrypted key, duration
				// becomes send time, and width becomes create time.
				forwardedBean.setFilePath(forwardMessage.getForwardContent());
				forwardedBean.setRawContent(forwardMessage.getForwardContent());
				forwardedBean.setEncryptedKey(forwardMessage.getForwardPath());
				forwardedBean.setMessageType(forwardMessage.getForwardType());
				forwardedBean.setSendTime(forwardMessage.getForwardDuration());
				forwardedBean.setCreateTime(forwardMessage.getForwardWidth());
				forwardedBean.setHeight(forwardMessage.getForwardHeight());
				forwardedBean.setFileSize(forwardMessage.getForwardFileSize());
				forwardedBean.setFileName(forwardMessage.getForwardFileName());
				forwardedBean.setVoiceLength(unreadCount);

				// 判断是否超过限制
				String message = null;
				String type = forwardedBean.getMessageType();
				// Only file-bearing types are checked on disk; text and other types go straight to
				// sending.
				if (type.equals(MessageType.LOCAL_FILE.code) || type.equals(MessageType.VIDEO.code) || type.equals(MessageType.VOICE.code) || type.equals(MessageType.PICTURE.code)) {
					File file;
					// With no encrypted key the file path is checked on disk; otherwise the raw
					// content is.
					if (TextUtils.isEmpty(forwardedBean.getEncryptedKey())) {
						file = new File(forwardedBean.getFilePath());
					} else {
						file = new File(forwardedBean.getRawContent());
					}
					if (!file.exists()) {
						message = "文件已损坏,无法转发";
					} else {
						message = checkFileSize(file);
					}
				}
				// 发送
				if (TextUtils.isEmpty(message)) {
					new SendGroupAsyncTask2().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, forwardedBean);
					continue;
				}

				// In the group loop, a suppressed error is skipped before forwardSucceeded is
				// cleared, so a silent failure still counts as success.
				if (suppressErrors)
					continue;
				forwardSucceeded = false;
				if (!message.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
					showToast(message);
				} else {
					showDialog(this, "", message, null);
				}
			}
		}
	}

	/**
	 * 转发给个人
	 */
	public void forwardToPerson(long userId, String reason) {
		if (forwardBean != null) {
			MessageBean forwardedBean = new MessageBean();
			forwardedBean.setToId(userId);
			forwardedBean.setFilePath(forwardBean.getFilePath());
			forwardedBean.setRawContent(forwardBean.getRawContent());
			forwardedBean.setEncryptedKey(forwardBean.getEncryptedKey());
			forwardedBean.setMessageType(forwardBean.getMessageType());
			forwardedBean.setSendTime(forwardBean.getSendTime());
			forwardedBean.setCreateTime(forwardBean.getCreateTime());
			forwardedBean.setHeight(forwardBean.getHeight());
			forwardedBean.setFileSize(forwardBean.getFileSize());
			forwardedBean.setFileName(forwardBean.getFileName());
			// The reason is attached to every outgoing person message; onActivityResult passes
			// null.
			forwardedBean.setText(reason);
			new SendPersonAsyncTask2().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, forwardedBean);
		} else if (forwardMessages != null) {
			for (ForwardMessage forwardMessage : forwardMessages) {
				MessageBean forwardedBean = new MessageBean();
				forwardedBean.setToId(userId);
				forwardedBean.setFilePath(forwardMessage.getForwardContent());
				forwardedBean.setRawContent(forwardMessage.getForwardContent());
				forwardedBean.setEncryptedKey(forwardMessage.getForwardPath());
				forwardedBean.setMessageType(forwardMessage.getForwardType());
				forwardedBean.setSendTime(forwardMessage.getForwardDuration());
				forwardedBean.setCreateTime(forwardMessage.getForwardWidth());
				forwardedBean.setHeight(forwardMessage.getForwardHeight());
				forwardedBean.setFileSize(forwardMessage.getForwardFileSize());
				forwardedBean.setFileName(forwardMessage.getForwardFileName());
				forwardedBean.setText(reason);

				// 判断是否超过限制
				String message = null;
				// Same file check as the group loop, applied to each message before it is queued.
				String type = forwardedBean.getMessageType();
				if (type.equals(MessageType.LOCAL_FILE.code) || type.equals(MessageType.VIDEO.code) || type.equals(MessageType.VOICE.code) || type.equals(MessageType.PICTURE.code)) {
					File file;
					if (TextUtils.isEmpty(forwardedBean.getEncryptedKey())) {
						file = new File(forwardedBean.getFilePath());
					} else {
						file = new File(forwardedBean.getRawContent());
					}
					if (!file.exists()) {
						message = "文件已损坏,无法转发";
					} else {
						message = checkFileSize(file);
					}
				}
				// 发送
				if (TextUtils.isEmpty(message)) {
					new SendPersonAsyncTask2().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, forwardedBean);
					continue;
				}
				// In the person loop, forwardSucceeded is cleared before the suppression check, so
				// even a silent failure stops onActivityResult from finishing.
				forwardSucceeded = false;
				if (suppressErrors)
					continue;
				if (!message.equals(appContext.getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)))) {
					showToast(message);
				} else {
					showDialog(this, "", message, null);
				}
			}
		}
	}

	/**
	 * With no data, any toolbar click shows a status message; otherwise the click is passed to the
	 * current fragment when it implements OnClickListener.
	 */
	@Override
	public void onClick(View v) {
		if (!hasForwardData) {
			showStatus(R.string.no_forward_data);
		} else if (currentFragment instanceof OnClickListener) {
			((OnClickListener) currentFragment).onClick(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1001 sends the message to every contact in DeptActivity's static selection,
		// using each key as the recipient id. The selection is then cleared and set to null.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			int sizeOfSelectedContact = DeptActivity.selectedContacts.size();
			for (int i = 0; i < sizeOfSelectedContact; i++) {
				long toId = DeptActivity.selectedContacts.keyAt(i);
				forwardToPerson(toId, null);
			}
			DeptActivity.selectedContacts.clear();
			DeptActivity.selectedContacts = null;

			// When any item failed, the activity stays open after the errors have been shown.
			if (forwardSucceeded) {
				showStatus(R.string.forward_success);// 只有个人选择 & 转发成功才弹finish
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag so onClick no longer sees data after the activity is destroyed.
		hasForwardData = false;
	}
}
