/*
 * Holds a user's credit statistics: rank, total, today's, used, frozen, expired and pending
 * credits, sign-in state and time, and level. Numbers start at 0 and the sign-in flag at false
 * until set. getEmailBindStatus and setEmailBindStatus use the level field, so they read and write
 * the same value as getLevel and setLevel.
 */
package com.dortarex.mixin.app.user.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 积分统计信息
 * 
 */
public class IntegralInfo extends BaseBean {
	/**
	 * 用户在全部用户中的排名
	 */
	private int rank = 0;

	/**
	 * 用户当前有效积分总额
	 */
	private long totalCredits = 0;
	
	/**
	 * 用户今日获得的积分数
	 */
	private long todayCredits = 0;
	
	/**
	 * 用户已经使用的积分数
	 */
	private long usedCredits = 0;
	
	/**
	 * 用户目前被冻结的积分数
	 */
	private long frozenCredits = 0;
	
	/**
	 * 用户已失效的积分数
	 */
	private long expiredCredits = 0;

	/**
	 * 等待入账的积分数
	 */
	private long pendingCredits = 0;
	
	/**
	 * 用户签到状态：true=今天已签到；false=今天未签到；
	 */
	private boolean signedToday = false;

	/**
	 * 此用户最后一次签到的时间
	 */
	private long lastSignTime = 0;
	
	private String levelName = "";

	/**
	 * Shared with the e-mail bind status accessors below.
	 */
	private int level = 0;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setSignedToday(boolean signedToday) {
		this.signedToday = signedToday;
	}
	public long getLastSignTime() {
		return lastSignTime;
	}
	public void setLastSignTime(long lastSignTime) {
		this.lastSignTime = lastSignTime;
	}
	public String getLevelName() {
		return levelName;
	}
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public void setTodayCredits(long todayCredits) {
		this.todayCredits = todayCredits;
	}

	public void setUsedCredits(long usedCredits) {
		this.usedCredits = usedCredits;
	}

	public void setFrozenCredits(long frozenCredits) {
		this.frozenCredits = frozenCredits;
	}

	public void setExpiredCredits(long expiredCredits) {
		this.expiredCredits = expiredCredits;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public long getTotalCredits() {
		return totalCredits;
	}

	public void setTotalCredits(long totalCredits) {
		this.totalCredits = totalCredits;
	}

	/** The e-mail bind status is kept in level. */
	public int getEmailBindStatus() {
		// Returns level; for example, after setLevel(3) this returns 3, and setEmailBindStatus(1)
		// makes getLevel return 1.
		return level;
	}

	public void setEmailBindStatus(int emailBindStatus) {
		this.level = emailBindStatus;
	}
}
