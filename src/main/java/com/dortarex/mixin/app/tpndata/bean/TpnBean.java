/*
 * Gson-mapped server reply holding a string error code under "errCode" and a list of entries under
 * "data", each entry carrying one "content" string.
 */
package com.dortarex.mixin.app.tpndata.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TpnBean implements Serializable {
    @Expose
    @SerializedName("errCode")
    private String errorCode;
    @Expose
    @SerializedName("data")
    private List<TpnBeanData> dataList;

    public String getErrorCode() {
        return errorCode;
    }


    public List<TpnBeanData> getDataList() {
        return dataList;
    }

    /**
     * An inner class, not a static nested one, so each entry instance holds a reference to an
     * enclosing TpnBean.
     */
    public class TpnBeanData implements Serializable {
        @Expose
        @SerializedName("content")
        private String content;

        public String getContent() {
            return content;
        }
    }
}
