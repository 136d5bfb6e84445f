/*
 * Holds one cloud file or folder entry as a mutable bean that can be serialized. It also exposes
 * the entry through ForwardMessage so it can be sent as a cloud-file message. The adapter and the
 * list parser fill and read it through the accessors. The forward getters convert the stored
 * fields: the id becomes text and the size and dimensions are narrowed.
 */
package com.dortarex.mixin.app.cloud.bean;

import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.config.EnumType;

import java.io.Serializable;

public class CloudBaseInfo  implements ForwardMessage, Serializable {
	private long createTime;	// 创建时间
	private String parentId;	// 父级id
	private String fileName;
	private long updateTime;
	private String shareId;
	private long fileId; 		// 文件id
	private int iconRes;
	private long fileType;
	private String thumb;		// 缩略图
	private String downloadUrl;
	private String localPath;	// 本地存储路径
	private int fileState;
	private double fileSize;
	private long width;
	private long height;		// 图片的长宽
	private long duration;
	private String key;
	private String previewUrl;	// 预览图片
	private int fromType;
	private String extraInfo;
	private int uploadState;
	private long userId;

	/**
	 * Strings start empty, and parentId and shareId start as "0". iconRes, fileType and fromType
	 * start at -1 rather than 0. uploadState and userId are not set here, so they keep Java's
	 * default of 0.
	 */
	public CloudBaseInfo() {
		createTime = 0;
		parentId = "0";
		fileName = "";
		updateTime = 0;
		shareId = "0";
		fileId = 0;
		iconRes = -1;
		fileType = -1;
		thumb = "";
		downloadUrl = "";
		localPath = "";
		fileState = 0;
		fileSize = 0;
		width = 0;
		height = 0;
		duration = 0;
		key = "";
		previewUrl = "";
		extraInfo = "";
		fromType = -1;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public long getFileType() {
		return fileType;
	}

	public void setFileType(long fileType) {
		this.fileType = fileType;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	@Override
	public String getForwardType() {
		return EnumType.MessageType.CLOUD_FILE.code;
	}

	@Override
	public String getForwardContent() {
		// The content is the file id in decimal, so id 42 gives "42".
		return fileId + "";
	}

	@Override
	public long getForwardFileSize() {
		// A fractional size is truncated toward zero, so 1536.9 becomes 1536.
		return (long) getFileSize();
	}

	@Override
	public String getForwardFileName() {
		return getFileName();
	}

	@Override
	public String getForwardPath() {
		// No path is offered for forwarding, even when localPath is set.
		return null;
	}

	@Override
	public long getForwardDuration() {
		return duration;
	}

	@Override
	public int getForwardWidth() {
		// The long is narrowed to int, so values outside the int range wrap around.
		return (int) width;
	}

	@Override
	public int getForwardHeight() {
		return (int) height;
	}
}
