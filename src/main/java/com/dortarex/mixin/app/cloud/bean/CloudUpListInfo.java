/*
 * Describes one upload task, covering its identity, file details, timing, state, transfer counters
 * and error text. Its constructor gives every field a starting value.
 */
package com.dortarex.mixin.app.cloud.bean;

import java.io.Serializable;

public class CloudUpListInfo implements Serializable{

	private long uploadId;			// 上传任务id
	private String fileName;		// 文件名
	private long fileSize;			// 文件大小
	private long createTime;		// 创建时间
	private long updateTime;		// 更新时间
	private String filePath;		// 文件路径
	private int state;				// 状态
	private String uploadUrl;
	private String checksum;		// 检验和
	private int retryCount;			// 重试次数
	private int chunkCount;			// 分块数
	private double speed;			// 上传速度
	private double progress;		// 上传进度
	private String errorMessage;	// 错误的提示信息
	private String thumbPath;

	/**
	 * state starts at -1 rather than 0, and every string starts empty rather than null.
	 */
	public CloudUpListInfo() {
		uploadId = 0;
		fileName = "";
		fileSize = 0;
		createTime = 0;
		updateTime = 0;
		filePath = "";
		state = -1;
		uploadUrl = "";
		checksum = "";
		retryCount = 0;
		chunkCount = 0;
		speed = 0;
		progress = 0;
		errorMessage = "";
		thumbPath = "";
	}
}
