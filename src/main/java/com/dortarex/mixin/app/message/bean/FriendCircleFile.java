package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;

/**
 * 朋友圈附件实体
 */
public class FriendCircleFile extends BaseBean {

	public long fileId;
    public long size; // 附件大小
    public int fileType; // 附件类型
	private long ownerId; // 拥有者的 user_id
    private long accountId; // 群组ID
	private String fileName; // 附件名称
	private int controlStatus = EnumType.FileControlStatus.NOT.code; // 文件管控状态, default: NOT
	private String title; // 附件标题
	private String localPath; // 本地路径
	private long createTime; // 添加时间
	private long updateTime; // 更新时间
	private long expireTime; // 失效时间
	private String rawSize = "0";
	private String url; // 文件服务器的 uri
	private String thumbUrl; // 缩略图的 uri
	private String cover; // 封面
	private String previewUrl;
	private String md5;
	private long totalSize; // 总长度

	private String extension; // 文件的扩展名
	private String mimeType; // 文件的type
	private int progress;

    public boolean selected = false; // 当前选项选择
    public boolean downloaded = false; // 是否已经下载
    public boolean uploaded = false; // 是否已经上传
    public boolean cached = false; // 是否已经缓存
    public boolean deleted = false; // 是否已经删除

	private long modifiedTime; // 文件修改时间

	private long fileTime; // 音视频时长

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FriendCircleFile))
			return false;
		return ((FriendCircleFile) obj).fileId == fileId;
	}

	@Override
	public int hashCode() {
		// Uses the low 32 bits of fileId. Equal ids always hash the same, which keeps this
		// consistent with equals.
		return Long.valueOf(fileId).intValue();
	}

    public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long time) {
		modifiedTime = time;
	}

    public FriendCircleFile() {
	}

    /**
	 * @return the ownerId
	 */
	public long getOwnerId() {
		return ownerId;
	}

    /**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

    /**
     * @return the groupId
     */
    public long getGroupId() {
        return accountId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(long groupId) {
        this.accountId = groupId;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    public int getFileType() {
		return fileType;
	}

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

    /**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    /**
     * @return the controlStatus
     */
    public int getControlStatus() {
        return controlStatus;
    }

    /**
     * @param controlStatus the controlStatus to set
     */
    public void setControlStatus(int controlStatus) {
        this.controlStatus = controlStatus;
    }

    /**
	 * @return the fileId
	 */
	public long getFileId() {
		return fileId;
	}

    /**
	 * @param fileId the fileId to set
	 */
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

    /**
    * @param title the title to set
    */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
	 * @return the localPath
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * @param localPath the localPath to set
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * @return the createTime
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * @param createTime the createTime to set
	 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * @return the updateTime
	 */
	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the expireTime
	 */
	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * @param expireTime the expireTime to set
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * 原始大小取整后的文本
	 */
	public String getSizeText() {
		int i = (int) Double.parseDouble(rawSize);
		return String.valueOf(i);
	}

	public void setRawSize(String rawSize) {
		this.rawSize = rawSize;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @return the thumbUrl
	 */
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	/**
	 * @param thumbUrl the thumbUrl to set
	 */
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	/**
	 * @return the previewUrl
	 */
	public String getPreviewUrl() {
		return previewUrl;
	}

	/**
	 * @param previewUrl the previewUrl to set
	 */
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	/**
	 * @return the md5
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @param md5 the md5 to set
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * @return the totalSize
	 */
	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * @param totalSize the totalSize to set
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @param extension the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

	/*
	 * Setters under the column names FriendCircleFileDb reads (filePath, createUserID, ...). Each
	 * fills the field insertFile writes to that column.
	 */
	public void setFilePath(String filePath) {
		this.title = filePath;
	}

	public void setCreateUserId(long createUserId) {
		this.createTime = createUserId;
	}

	public void setDownloadNumber(String downloadNumber) {
		this.rawSize = downloadNumber;
	}

	public void setCreateUserName(String createUserName) {
		this.url = createUserName;
	}

	public void setCreateUserNickname(String createUserNickname) {
		this.thumbUrl = createUserNickname;
	}

	public void setGroupMark(String groupMark) {
		this.md5 = groupMark;
	}

	public void setFileSize(long fileSize) {
		this.totalSize = fileSize;
	}

	public void setEffectDay(String effectDay) {
		this.extension = effectDay;
	}

	public void setKey(String key) {
		this.mimeType = key;
	}

	public void setDownloadState(int downloadState) {
		this.controlStatus = downloadState;
	}

	public void setDownloadPath(String downloadPath) {
		this.fileName = downloadPath;
	}

	public void setPercent(int percent) {
		this.progress = percent;
	}

	public void setWidth(long width) {
		this.modifiedTime = width;
	}

	public void setHeight(long height) {
		this.ownerId = height;
	}

	public void setFileTime(long fileTime) {
		this.fileTime = fileTime;
	}

	public long getFileTime() {
		return fileTime;
	}

	public void setAccountMark(String accountMark) {
		this.cover = accountMark;
	}
}
