/*
 * Builds a list of IntegralDetail records from a JSON response by hand. parse reads errCode and
 * errMessage from the top-level map. Only for code "0" does it write data back to JSON text and
 * hand it to parseDetailList, which walks the array and converts each field. When the response
 * cannot be read as a map, the result is an empty list with no code set.
 */
package com.dortarex.mixin.app.user.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 积分流水明细
 * 
 */
public class IntegralDetailList extends BaseBean {

	private static final long serialVersionUID = -5438015576956218660L;

	private List<IntegralDetail> details = new ArrayList<>();
	
	public List<IntegralDetail> getDetails() {
		return details;
	}

	public static IntegralDetailList parse(AppContext appContext, String jsonString) {
		IntegralDetailList detailList = new IntegralDetailList();

		Map<String, Object> resultMap = JsonUtil.json2Map(jsonString);

		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");

			if (code.equals("0")) {
				// data is turned back into JSON text so that parseDetailList can read it as a
				// list.
				String data = JsonUtil.object2Json(resultMap.get("data"));

				if (StringUtils.isNotEmpty(data)) {
					// Replaces the empty list with a new object, which is why the code is set only
					// after this branch.
					detailList = parseDetailList(data);
				}
			} else {
				detailList.setErrorMsg((String) resultMap.get("errMessage"));
			}

			// Applied to whichever object is returned, including the one built by parseDetailList.
			detailList.setErrorCode(code);

			resultMap.clear();
		}

		return detailList;
	}

	private static IntegralDetailList parseDetailList(String data) {
		IntegralDetailList detailList = new IntegralDetailList();

		if (StringUtils.isNotEmpty(data)) {
			List<Object> items = JsonUtil.json2List(data);

			for (int i = 0; i < items.size(); i++) {
				// Each array element is written back to JSON and read as a map, so its fields can
				// be looked up by key.
				Map<String, Object> item = JsonUtil.json2Map(JsonUtil.object2Json(items.get(i)));

				IntegralDetail detail = new IntegralDetail();

				if (item.get("id") != null) {
					// Going through String.valueOf and parseDouble accepts both 12 and 12.0; the
					// cast then drops any fraction, so 3.7 becomes 3.
					detail.setId((long) Double.parseDouble(String.valueOf(item.get("id"))));
				}

				if (item.get("change_type") != null) {
					detail.setChangeType((int) Double.parseDouble(String.valueOf(item.get("change_type"))));
				}

				if (item.get("credits") != null) {
					detail.setCredits((long) Double.parseDouble(String.valueOf(item.get("credits"))));
				}

				if (item.get("content") != null) {
					detail.setContent((String) item.get("content"));
				}

				if (item.get("created_at") != null) {
					detail.setCreatedAt((String) item.get("created_at"));
				}

				// Records keep the order of the JSON array.
				detailList.getDetails().add(detail);
			}
		}

		return detailList;
	}
}
