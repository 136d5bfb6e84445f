/*
 * Wraps the getDepartList reply so that the three-argument parse, called with this class, can fill
 * it from JSON.
 */
package com.dortarex.mixin.app.department.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.base.bean.BaseBean;

import java.util.List;

/**
 * The reply of contact/getDepartList: every department of the user's organisation.
 */
public class DepartmentList extends BaseBean {
    /**
     * Filled from the reply's data key; Gson leaves it null when that key is absent.
     */
    @SerializedName("data")
    private List<Department> departments;

    public static DepartmentList parse(Context context, String json) {
        return parse(context, json, DepartmentList.class);
    }

    public List<Department> getDepartments() {
        return departments;
    }
}
