/*
 * Holder for a group invite: an invite code plus the group's id and name, set only through
 * setters.
 */
package com.dortarex.mixin.app.message.bean;

public class GroupInviteBean {
	private String inviteCode;
	private long groupId;
	private String groupName;

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;

	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;

	}

}
