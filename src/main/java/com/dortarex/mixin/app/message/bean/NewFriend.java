/*
 * Data holder for a new-friend entry: its own id, the user's and the inviter's ids, display
 * fields, a status value and a creation time, each with a getter and a setter.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.base.bean.BaseBean;

public class NewFriend extends BaseBean {
	private long id;
	private long accountId;// 用户Id
	private long inviteId;// 邀请者
	/**
	 * The mark starts as "0", while nickname, avatar and username start empty. These getters
	 * return non-null until a setter is given null.
	 */
	private String mark = "0"; // 备注名
	private String nickname = ""; // 昵称
	private String avatar = ""; // 头像
	private String username = "";
	private int status;// 状态
	private long createTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getInviteId() {
		return inviteId;
	}

	public void setInviteId(long inviteId) {
		this.inviteId = inviteId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
