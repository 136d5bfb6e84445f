/*
 * Builds a reply whose inherited value holds the decoded data. fromJsonMap reads an object reply,
 * routes its code through checkResult and keeps the data only when the code is "0". fromJsonList
 * reads a bare array and sets code "0" or "1" itself, without checkResult.
 */
package com.dortarex.mixin.base.bean;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.utils.JsonUtil;

import java.util.Map;

/**
 * 异步部分回传数据的Bean类
 */
public class Result extends BaseBean {
    private String rawText = "";

    /**
     * 解析接口返回的json对象,解析格式:
     * {
     * "errCode ":"0",
     * "errMessage":"用户输入的查询关键字不得为空",
     * "data":{}
     * }
     *
     * @param context   上下文
     * @param json_Text json对象
     * @return Result
     */
    public static Result fromJsonMap(Context context, String json_Text) {
        // If json2Map yields null, this bare Result comes back with empty code and message and a
        // null value.
        Result result = new Result();
        Map<String, Object> map = JsonUtil.json2Map(json_Text);
        if (map != null) {
            String code = (String) map.get("errCode");
            result.setErrorCode(code);
            String msg = (String) map.get("errMessage");
            checkResult(context, code, msg);

            // Example: errCode "1003" with errMessage "m" triggers logout and leaves code "1003",
            // message "m" and value null. With "0", the value is the data object and the message
            // stays empty.
            if ("0".equals(code)) {
                result.setValue(map.get("data"));
            } else {
                result.setErrorMsg((String) map.get("errMessage"));
            }
            // Clearing the outer map leaves the data object already stored in value intact.
            map.clear();
        }
        return result;
    }

    /**
     * 解析接口返回的json对象,只解析json数组,格式:
     * [
     * {
     * "":"",
     * },
     * {
     * "": ""
     * }
     * ]
     *
     * @param json_Text json对象
     * @return Result
     */
    public static Result fromJsonList(String json_Text) {
        Result result = new Result();
        try {
            result.setValue(JsonUtil.json2List(json_Text));
            result.setErrorCode("0");
        } catch (Exception e) {
            Logger.e("dds_result", e.toString());
            result.setErrorCode("1");
        }
        return result;
    }

    @Override
    public String toString() {
        String tmp = this.getValue() == null ? "" : this.getValue().toString();
        return String.format("RESULT: CODE:%s,MSG:%s，data:%s",
                this.getErrorCode(),
                this.getErrorMsg(),
                tmp);
    }

}
