/*
 * Holds one face record: its ids, owning package and user, names and descriptions, image and
 * download locations, local unpacked path, size, times, and its stored content with key. It has no
 * logic beyond getters and setters. getEmojiCode and getFilePath are second names for path and
 * localPath, so writing either field changes what both of its accessors return.
 */
package com.dortarex.mixin.app.emoticon.bean;

import com.dortarex.mixin.base.bean.BaseBean;

public class FacesBean extends BaseBean {
	private long id;// 贴图ID
	/**
	 * Defaults to an empty string, so getPath and getEmojiCode return "" rather than null until it
	 * is set.
	 */
	private String path = "";
	private long updateTime;
	private String icon; // icon
	// 封面
	private String cover;
	private String thumb;
	// 描述信息
	private String detail;

	// 名称
	private String nameZhCn;
	// 描述信息
	private String detailEn;
	// 名称
	private String nameEn;

	private String url;
	// 名称
	private String title;
	// 表情包下载地址
	private String zipUrl;
	// 本地解压，
	private String localPath = "";
	
	// createTime
	private long createTime;
	
	private String fileName;
	
	// 文件大小
	private long size;

	private long userId;
	/**
	 * Id of the package the face belongs to, kept apart from the face's own id.
	 */
	private long packageId;
	// 名称 (zh-Hant)
	private String detailEn2;
	/**
	 * The face data, stored encrypted with encryptedKey; FacesDetailsDb.getFaces decrypts it.
	 */
	private String content;
	private String encryptedKey;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}


	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Also changes what getFilePath returns.
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getPath() {
		return path;
	}

	/**
	 * A small face's file name is the key EmojiUtil maps it to its drawable by.
	 */
	public String getEmojiCode() {
		// Reads the same field as getPath, so the code is whatever setPath last stored.
		return path;
	}

	/**
	 * The unpacked file of a big face.
	 */
	public String getFilePath() {
		// Returns localPath, which starts as an empty string, so an unset file path reads as ""
		// and not null.
		return localPath;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Also changes what getEmojiCode returns.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getNameZhCn() {
		return nameZhCn;
	}

	public void setNameZhCn(String nameZhCn) {
		this.nameZhCn = nameZhCn;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getDetailEn() {
		return detailEn;
	}

	public void setDetailEn(String detailEn) {
		this.detailEn = detailEn;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getPackageId() {
		return packageId;
	}

	public void setPackageId(long packageId) {
		this.packageId = packageId;
	}

	public String getDetailEn2() {
		return detailEn2;
	}

	public void setDetailEn2(String detailEn2) {
		this.detailEn2 = detailEn2;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}
}
