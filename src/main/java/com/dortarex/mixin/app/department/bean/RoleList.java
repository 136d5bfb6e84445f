package com.dortarex.mixin.app.department.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.base.bean.BaseBean;

import java.util.List;

/**
 * The reply of contact/getRoleList: the place of each member in the departments.
 */
public class RoleList extends BaseBean {
    @SerializedName("data")
    private List<Role> roles;

    public static RoleList parse(Context context, String json) {
        return parse(context, json, RoleList.class);
    }

    public List<Role> getRoles() {
        return roles;
    }
}
