/*
 * One credit change record: id, change type, credit amount, description text and creation time
 * kept as the server's string. IntegralDetailList.parseDetailList fills it from snake_case JSON
 * keys, and fields missing from the JSON keep 0 or null.
 */
package com.dortarex.mixin.app.user.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 积分流水明细
 * 
 */
public class IntegralDetail extends BaseBean {

	private static final long serialVersionUID = -4044751818249319704L;

	private long id;

	/**
	 * Read from the change_type key and truncated to an int.
	 */
	private int changeType;

	private long credits;

	private String content;
	
	private String createdAt;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public long getCredits() {
		return credits;
	}

	public void setCredits(long credits) {
		this.credits = credits;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
