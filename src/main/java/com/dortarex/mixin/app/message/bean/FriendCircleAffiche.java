package com.dortarex.mixin.app.message.bean;

import android.support.annotation.NonNull;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 朋友圈实体
 */
public class FriendCircleAffiche extends BaseBean implements Comparable {

	private long id;
	private long groupId; // 群组ID
    private long accountId; // 账号ID
	private String username; // 发布人user_name
	private String nickname; // 昵称
	private String title; // 主题
	private String content; // 内容
	private long deleteFlag; // 是否删除
	private long createTime; // 添加时间
	private long updateTime; // 更新时间
    private long readTime;
	private int stick = 0; // 置顶标记

	@Override
	public int compareTo(@NonNull Object obj) {
		return compareByStickAndTime((FriendCircleAffiche) obj);
	}

	public int getStick() {
		return stick;
	}

	public void setStick(int stick) {
		this.stick = stick;
	}

	public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public FriendCircleAffiche() {
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the groupId
	 */
	public long getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the accountId
	 */
	public long getAccountId() {
		return accountId;
	}

	/**
	 * @param accountId the accountId to set
	 */
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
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
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the deleteFlag
	 */
	public long getDeleteFlag() {
		return deleteFlag;
	}

	/**
	 * @param deleteFlag the deleteFlag to set
	 */
	public void setDeleteFlag(long deleteFlag) {
		this.deleteFlag = deleteFlag;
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
	 * 先按置顶排序，再按更新时间倒序
	 */
	public int compareByStickAndTime(@NonNull FriendCircleAffiche obj) {
		long updateTime = obj.getUpdateTime();
		long thisUpdateTime = this.getUpdateTime();
		if(getStick() == obj.getStick()) {
			if (thisUpdateTime < updateTime) {
				return 1;
			}
			if (thisUpdateTime == updateTime) {
				return 0;
			}
		} else {
			if(getStick() < obj.getStick()) {
				return 1;
			}
		}
		return -1;
	}
}
