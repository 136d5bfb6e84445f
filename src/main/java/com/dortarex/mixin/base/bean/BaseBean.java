/*
 * Holds the error code and message of a server reply plus an untyped value, and reacts to some
 * error codes app-wide. parse reads a reply with the shared Gson instance into a subclass, then
 * passes its code and message to checkResult. Result also calls checkResult itself after reading a
 * map.
 */
package com.dortarex.mixin.base.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

import java.io.Serializable;

public class BaseBean implements Serializable{
    /**
     * Read from JSON key errCode. It starts empty, so a reply without that key matches none of the
     * codes checkResult acts on.
     */
    @SerializedName("errCode") private String errorCode="";
    @SerializedName("errMessage") private String errorMsg="";
    private Object value;//数据值

    public BaseBean() {

    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * A whole reply read into the bean type (its data by the type's SerializedName fields), after
     * which its error code is reacted to as checkResult does.
     */
    protected static <T extends BaseBean> T parse(Context context, String json, Class<T> type) {
        // Gson returns null for null or empty input, hence the check. Malformed JSON throws to the
        // caller before any code is checked.
        T bean = JsonUtil.gson.fromJson(json, type);
        if (bean != null) {
            checkResult(context, bean.getErrorCode(), bean.getErrorMsg());
        }
        return bean;
    }

    /**
     * Only the strings "1003", "1006" and "1009" trigger anything; null, "0" and all others pass
     * silently. The handlers get AppContext.getInstance() rather than the given context, and only
     * the 1006 handler receives the message.
     */
    protected static void checkResult(Context context, String errorCode, String errorMessage) {
        if ("1003".equals(errorCode)) {
            LogUtil.logError("dds_logout", "post result 1003:logout", "dds_logout");
            UIHelper.logout(AppContext.getInstance());
        } else if ("1006".equals(errorCode)) {
            LogUtil.logError("dds_logout", "post result :1006:expiration of authorization", "dds_logout");
            UIHelper.handleExpiration(AppContext.getInstance(), errorMessage);
        } else if ("1009".equals(errorCode)) {
            LogUtil.logError("dds_logout", "post result :1009:force update", "dds_logout");
            UIHelper.forceUpdate(AppContext.getInstance());
        }
    }
}
