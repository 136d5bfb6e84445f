/*
 * Parses a server response into a list of FriendCircleAffiche items. parseResponse checks the
 * envelope through checkResult and, on errCode "0", passes the re-serialized data to parseList,
 * which builds one item per array element in server order; no sorting happens here.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 朋友圈列表实体
 */
public class FriendCircleAfficheList extends BaseBean {

	private List<FriendCircleAffiche> affiches = new ArrayList<FriendCircleAffiche>();

	public FriendCircleAfficheList() {
	}

	/**
	 * @return the affiches
	 */
	public List<FriendCircleAffiche> getAffiches() {
		return affiches;
	}

	/**
	 * @param affiches the affiches to set
	 */
	public void setAffiches(List<FriendCircleAffiche> affiches) {
		this.affiches = affiches;
	}

	/**
	 * 数据校验
	 */
	public static FriendCircleAfficheList parseResponse(AppContext context, String result) {
		FriendCircleAfficheList afficheList = new FriendCircleAfficheList();
		Map<String, Object> rstMap = JsonUtil.json2Map(result);
		// A response that does not parse as a map returns an empty list with no error code set.
		if (rstMap == null)
			return afficheList;
		String errCode = (String) (rstMap.get("errCode"));
		String errMessage = (String) (rstMap.get("errMessage"));
		checkResult(context, errCode, errMessage);
		String returnInfo = "";
		// errCode must be present, since equals is called on it directly. Success stores no
		// message, failure stores errMessage, and both branches record errCode below.
		if (errCode.equals("0")) {
			Object objORdata = rstMap.get("data");
			returnInfo = JsonUtil.object2Json(objORdata);
			if (StringUtils.isNotEmpty(returnInfo)) {
				afficheList = parseList(returnInfo);
			}
		} else {
			afficheList.setErrorMsg((String) (rstMap.get("errMessage")));
		}
		afficheList.setErrorCode(errCode);
		rstMap.clear();
		return afficheList;
	}

	/**
	 * 将json转为实体类
	 */
	private static FriendCircleAfficheList parseList(String json) {
		FriendCircleAfficheList afficheList = new FriendCircleAfficheList();
		if (StringUtils.isNotEmpty(json)) {
			List<Object> objectList = JsonUtil.json2List(json);
			for (int i = 0; i < objectList.size(); i++) {
				Object object = objectList.get(i);
				String objJson = JsonUtil.object2Json(object);
				Map<String, Object> map = JsonUtil.json2Map(objJson);
				FriendCircleAffiche affiche = new FriendCircleAffiche();
				// Numeric fields arrive as Double and are cast to long, dropping any fraction;
				// absent keys leave the item's defaults.
				if (map.get("id") != null) {
					affiche.setId((long) ((Double) map.get("id")).doubleValue());
				}
				if (map.get("groupID") != null) {
					affiche.setGroupId((long) ((Double) map.get("groupID")).doubleValue());
				}
				if (map.get("accountID") != null) {
					affiche.setAccountId((long) ((Double) map.get("accountID")).doubleValue());
				}
				if (map.get("createTime") != null) {
					affiche.setCreateTime((long) ((Double) map.get("createTime")).doubleValue());
				}
				if (map.get("updateTime") != null) {
					affiche.setUpdateTime((long) ((Double) map.get("updateTime")).doubleValue());
				}
				if (map.get("username") != null) {
					affiche.setUsername((String) map.get("username"));
				}
				if (map.get("nickname") != null) {
					affiche.setNickname((String) map.get("nickname"));
				}
				if (map.get("title") != null) {
					affiche.setTitle((String) map.get("title"));
				}
				if (map.get("content") != null) {
					affiche.setContent((String) map.get("content"));
				}
				if (map.get("delete_flag") != null) {
					affiche.setDeleteFlag((long) ((Double) map.get("delete_flag")).doubleValue());
				}
				if (map.get("isStick") != null) {
					// isStick goes through String.valueOf and parseDouble, so either the number
					// 1.0 or the string "1" gives stick 1.
					int isStick = (int) Double.parseDouble(String.valueOf(map.get("isStick")));
					affiche.setStick(isStick);
				}
				afficheList.getAffiches().add(affiche);
			}
		}
		return afficheList;
	}
	
}
