/*
 * Turns a server response into a list of friend-circle user beans. fromJson reads the
 * errCode/errMessage envelope and passes both to checkResult. When the code is "0", it turns the
 * data value back into JSON text and hands it to parseUserList. Otherwise it records the error
 * message. parseUserList builds one FriendCircleUser per array element, copying only the keys that
 * are present, and joins the users' ids into a comma-separated string kept in userJson.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendCircleUserList extends BaseBean {
	/**
	 * Starts as an empty list, so getUsers on a new instance returns a list that can be added to
	 * rather than null.
	 */
	private List<FriendCircleUser> users = new ArrayList<FriendCircleUser>();
	/**
	 * Comma-joined ids of the parsed users, written by parseUserList; null until a parse runs.
	 */
	private String userJson = null;

	public void setUserJson(String userJson) {
		this.userJson = userJson;
	}

	public List<FriendCircleUser> getUsers() {
		return users;
	}

	public void setUsers(List<FriendCircleUser> users) {
		this.users = users;
	}

	@SuppressWarnings("unchecked")
	public static FriendCircleUserList fromJson(AppContext context,
			String jsonstr) {
		FriendCircleUserList result = new FriendCircleUserList();
		Map<String, Object> map = JsonUtil.json2Map(jsonstr);
		if (map != null) {
			String errCode = (String) map.get("errCode");
			FriendCircleUserList.checkResult(context, errCode,
					(String) map.get("errMessage"));
			if (errCode.equals("0")) {
				// data 部分为列表数据，取出后再单独解析
				String dataString = JsonUtil.object2Json(map.get("data"));
				if (StringUtils.isNotEmpty(dataString)) {
					// Replaces result with a new instance, which is why the error code is set only
					// after this branch.
					result = parseUserList(dataString);
				}
			} else {
				result.setErrorMsg((String) map.get("errMessage"));
			}
			// Placed after the branch so the code lands on whichever instance result now points
			// to, including the one returned by parseUserList.
			result.setErrorCode(errCode);
			map.clear();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static FriendCircleUserList parseUserList(String jsonString) {
		FriendCircleUserList result = new FriendCircleUserList();
		if (StringUtils.isNotEmpty(jsonString)) {
			List<Object> list = JsonUtil.json2List(jsonString);
			StringBuilder sb = new StringBuilder();
			// Each element is serialized again and re-read as a map, so every entry is read by key
			// no matter what type json2List produced.
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = JsonUtil.json2Map(JsonUtil
						.object2Json(list.get(i)));
				FriendCircleUser bean = new FriendCircleUser();
				if (map.get("relationID") != null) {
					// The cast expects JsonUtil to deliver numbers as Double; longValue drops any
					// fraction, so 1024.0 becomes 1024.
					bean.setRelationId(((Double) map.get("relationID")).longValue());
				}
				if (map.get("accountID") != null) {
					bean.setAccountId(((Double) map.get("accountID")).longValue());
				}
				if (map.get("inviteID") != null) {
					bean.setInviteId(((Double) map.get("inviteID")).longValue());
				}
				if (map.get("isDelete") != null) {
					bean.setIsDelete(((Double) map.get("isDelete")).intValue());
				}
				if (map.get("createTime") != null) {
					bean.setCreateTime(((Double) map.get("createTime")).longValue());
				}
				if (map.get("updateTime") != null) {
					bean.setUpdateTime(((Double) map.get("updateTime")).longValue());
				}
				if (map.get("mark") != null) {
					// 标注名
					bean.setMark((String) map.get("mark"));
				}
				if (map.get("accountUsername") != null) {
					bean.setAccountName((String) map.get("accountUsername"));
				}
				if (map.get("accountNickname") != null) {
					bean.setAccountNickname((String) map.get("accountNickname"));
				}
				if (map.get("accountMark") != null) {
					bean.setAccountMark((String) map.get("accountMark"));
				}
				if (map.get("accountAvatar") != null) {
					bean.setAccountAvatar((String) map.get("accountAvatar"));
				}
				if (map.get("inviteUsername") != null) {
					bean.setInviteName((String) map.get("inviteUsername"));
				}
				if (map.get("inviteNickname") != null) {
					bean.setInviteNickname((String) map.get("inviteNickname"));
				}
				if (map.get("inviteAvatar") != null) {
					bean.setInviteAvatar((String) map.get("inviteAvatar"));
				}
				// A comma is added only between entries, so three users give "a,b,c" with no
				// trailing comma.
				sb.append(bean.getUserId());
				if (i != list.size() - 1) {
					sb.append(",");
				}

				result.getUsers().add(bean);
			}
			// An empty array leaves userJson as the empty string rather than null.
			result.setUserJson(sb.toString());

		}
		return result;
	}
}
