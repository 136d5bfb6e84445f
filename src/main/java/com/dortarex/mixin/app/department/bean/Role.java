package com.dortarex.mixin.app.department.bean;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.base.bean.BaseBean;

/**
 * One member's place in a department, as a DeptMember row keeps it: sortFlag 0 for a manager, 1
 * for a member.
 */
public class Role extends BaseBean {
    @SerializedName("userID")
    private long userId;
    @SerializedName("departID")
    private int departId;
    @SerializedName("departCode")
    private String departCode;
    @SerializedName("sortFlag")
    private int sortFlag;

    public long getUserId() {
        return userId;
    }

    public int getDepartId() {
        return departId;
    }

    public String getDepartCode() {
        return departCode;
    }

    public int getSortFlag() {
        return sortFlag;
    }
}
