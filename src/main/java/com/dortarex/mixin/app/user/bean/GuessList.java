/*
 * Turns a response into a list of Guess entries with Gson, then passes the response's error code
 * and message to BaseBean.checkResult before returning.
 */
package com.dortarex.mixin.app.user.bean;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;

import java.util.List;

/**
 * 猜你喜欢列表
 */

public class GuessList extends BaseBean {
	@SerializedName("data")
	private List<Guess> guesses;

	public static GuessList parse(AppContext appContext, String jsonString) {
		GuessList guessList = JsonUtil.gson.fromJson(jsonString, GuessList.class);

		// Runs on every parse, whatever the error code, after Gson has filled the code and message
		// from the same JSON.
		checkResult(appContext, guessList.getErrorCode(), guessList.getErrorMsg());

		return guessList;
	}

	public List<Guess> getGuesses() {
		// Null when the JSON has no data key, since Gson then leaves the field unset.
		return guesses;
	}
}
