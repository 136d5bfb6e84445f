/*
 * Builds a list of IntegralExchange items from a JSON response by hand. parse reads errCode and
 * errMessage and always passes them to BaseBean.checkResult first. Only for code "0" is data
 * written back to JSON text and walked by parseExchangeList, which converts each item's fields one
 * by one. The error code is set on whichever list is returned. A response that cannot be read as a
 * map gives an empty list with no code.
 */
package com.dortarex.mixin.app.user.bean;

import android.content.Context;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 兑换商品信息详情
 * 
 */
public class IntegralExchangeList extends BaseBean {

	private List<IntegralExchange> exchanges = new ArrayList<>();

	public List<IntegralExchange> getExchanges() {
		return exchanges;
	}

	public static IntegralExchangeList parse(Context context, String jsonString) {
		IntegralExchangeList exchangeList = new IntegralExchangeList();

		Map<String, Object> resultMap = JsonUtil.json2Map(jsonString);

		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");
			String message = (String) resultMap.get("errMessage");

			// Runs before the code check, so failure codes reach checkResult too.
			checkResult(context, code, message);

			if (code.equals("0")) {
				String data = JsonUtil.object2Json(resultMap.get("data"));

				if (!data.isEmpty()) {
					// Replaces the empty list, so the code set below lands on the parsed one.
					exchangeList = parseExchangeList(data);
				}
			} else {
				// Reads the same errMessage value as message above.
				exchangeList.setErrorMsg((String) resultMap.get("errMessage"));
			}

			exchangeList.setErrorCode(code);

			resultMap.clear();
		}

		return exchangeList;
	}

	private static IntegralExchangeList parseExchangeList(String data) {
		IntegralExchangeList exchangeList = new IntegralExchangeList();

		if (!data.isEmpty()) {
			// Each element is written back to JSON and read as a map, so its fields can be looked
			// up by key.
			List<Object> items = JsonUtil.json2List(data);

			for (int i = 0; i < items.size(); i++) {
				Map<String, Object> item = JsonUtil.json2Map(JsonUtil.object2Json(items.get(i)));

				IntegralExchange exchange = new IntegralExchange();

				if (item.get("id") != null) {
					// Numbers may arrive as 5 or 5.0; both parse as 5.0 and cast to 5L. Fractions
					// are dropped, so 19.9 becomes 19.
					exchange.setId((long) Double.parseDouble(String.valueOf(item.get("id"))));
				}

				if (item.get("name") != null) {
					exchange.setName((String) item.get("name"));
				}

				if (item.get("picture") != null) {
					exchange.setPicture((String) item.get("picture"));
				}

				if (item.get("link") != null) {
					exchange.setLink((String) item.get("link"));
				}

				if (item.get("category") != null) {
					exchange.setCategory((String) item.get("category"));
				}

				if (item.get("price") != null) {
					exchange.setPrice((long) Double.parseDouble(String.valueOf(item.get("price"))));
				}

				if (item.get("number") != null) {
					exchange.setNumber((long) Double.parseDouble(String.valueOf(item.get("number"))));
				}

				if (item.get("used") != null) {
					exchange.setUsed((long) Double.parseDouble(String.valueOf(item.get("used"))));
				}

				// Items keep the order of the JSON array.
				exchangeList.getExchanges().add(exchange);
			}
		}

		return exchangeList;
	}
}
