/*
 * Parses a response whose data is an array of objects with a "userID" into a list of Long ids. The
 * envelope is passed to checkResult, and the ids are read only when errCode is "0".
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageNotReadBean extends BaseBean {

	private List<Long> userIds = new ArrayList<Long>();

	public List<Long> getUserIds() {
		return userIds;
	}

	@SuppressWarnings("unchecked")
	public static MessageNotReadBean fromJson(AppContext context,
			String jsonString) {

		MessageNotReadBean bean = new MessageNotReadBean();

		Map<String, Object> map = JsonUtil.json2Map(jsonString);
		if (map != null) {
			String errorCode = (String) map.get("errCode");

			checkResult(context, errorCode, (String) map.get("errMessage"));
			if (errorCode.equals("0")) {
				String dataStr = JsonUtil.object2Json(map.get("data"));
				if (StringUtils.isNotEmpty(dataStr)) {

					List<Object> data = JsonUtil.json2List(dataStr);

					for (int i = 0; i < data.size(); i++) {
						Map<String, Object> userMap = JsonUtil.json2Map(JsonUtil
								.object2Json(data.get(i)));
						if (userMap.get("userID") != null) {
							bean.getUserIds()
									.add(Long.valueOf(
											(String) userMap.get("userID")));
						}
					}

				}

				bean.setErrorCode(errorCode);
			} else {

				// On failure only the message is stored; the error code is set only on the success
				// branch.
				bean.setErrorMsg((String) map.get("errMessage"));
			}
			map.clear();
		}

		return bean;

	}
}
