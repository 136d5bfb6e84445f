/*
 * Holds one downloadable face package as the store list shows it: server and local ids, and names
 * and descriptions in simplified Chinese, traditional Chinese and English. It also holds icon,
 * thumbnail and download URLs, file paths and size, and a status code with download progress.
 * EmojiStoreAdapter reads status, progress, vip and the localized texts to draw a row.
 * FacesPackageBeanList fills these fields from server JSON. Equality uses only the server id.
 */
package com.dortarex.mixin.app.emoticon.bean;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;

public class FacesPackageBean extends BaseBean{
	
	/**
	 * A value of 1 marks a VIP package for the store label; other values are shown as free.
	 */
	private int vip;
	private long id;
	private String nameZhCn;
	private String detailZhCn;
	private String nameZhHant;
	private String detailZhHant;
	private String nameEn;
	private String detailEn;
	private String thumbnail;
	private String icons;
	private String download;
	/**
	 * Set by create; it plays no part in equals.
	 */
	private long localId;
	/**
	 * 状态可根据枚举 FileControlStatus 确定
	 */
	private int status;
	/**
	 * The adapter writes this value into the row's progress bar while status is RUNNING.
	 */
	private int progress;
	
	private long updateTime;
	
	private String zipPath;
	private String localPath;
	private String cachePath;
	private long fileSize;
	
	private String remark;
	
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getZipPath() {
		return zipPath;
	}

	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setNameZhCn(String nameZhCn) {
		this.nameZhCn = nameZhCn;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDetailZhCn(String detailZhCn) {
		this.detailZhCn = detailZhCn;
	}

	public int getProgress() {
		return progress;
	}

	public void setNameZhHant(String nameZhHant) {
		this.nameZhHant = nameZhHant;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public long getId() {
		return id;
	}

	public void setDetailZhHant(String detailZhHant) {
		this.detailZhHant = detailZhHant;
	}

	public int getVip() {
		return vip;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNameZhCn() {
		return nameZhCn;
	}

	public void setDetailEn(String detailEn) {
		this.detailEn = detailEn;
	}

	public String getDetailZhCn() {
		return detailZhCn;
	}

	public void setIcons(String icons) {
		this.icons = icons;
	}

	public String getNameZhHant() {
		return nameZhHant;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getDetailZhHant() {
		return detailZhHant;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getDetailEn() {
		return detailEn;
	}

	public String getIcons() {
		return icons;
	}

	public String getDownload() {
		return download;
	}

	public long getUpdateTime() {
		return updateTime;
	}
	
	/**
	 * 根据本地 id 创建一个状态为 DEALOVER 的表情包
	 */
	public static FacesPackageBean create(long facesPackId) {
		
		// The server id is fixed at 0, so every bean made here equals every other bean made here,
		// whatever its local id.
		FacesPackageBean packageBean = new FacesPackageBean();
		
		packageBean.setLocalId(facesPackId);
		
		packageBean.setId(0);
		
		packageBean.setVip(0);
		
		packageBean.setZipPath("0");
		
		packageBean.setLocalPath("NO");
		
		// DEALOVER makes the store row show a remove or downloaded button instead of a download
		// button.
		packageBean.setStatus(EnumType.FileControlStatus.DEALOVER.code);
		
		packageBean.setFileSize(System.currentTimeMillis());
		
		return packageBean;
	}
	
	@Override
	public boolean equals(Object o) {
        
		// Null and any other type are unequal, since instanceof is false for null.
		if (!(o instanceof FacesPackageBean)) return false;
		
		// Only the server id is compared. Two beans for id 5 are equal even if their status,
		// progress or names differ, and List.contains, indexOf and remove match on that.
		return ((FacesPackageBean) o).getId() == this.getId() ? true : false;
	}
}
