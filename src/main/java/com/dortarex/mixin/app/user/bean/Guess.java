/*
 * One suggested user read by Gson from the JSON keys username, avatar and friendID, plus a local
 * selection flag.
 */
package com.dortarex.mixin.app.user.bean;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 猜你喜欢
 */

public class Guess extends BaseBean {
	@SerializedName("username")
	private String username;
	@SerializedName("avatar")
	private String avatar;
	@SerializedName("friendID")
	private long friendId;
	/**
	 * Has no SerializedName, so Gson fills it only from a key named checked; otherwise it starts
	 * false and changes only through setChecked.
	 */
	private boolean checked;

	public String getUsername() {
		return username;
	}

	public String getAvatar() {
		return avatar;
	}

	public long getFriendId() {
		return friendId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
