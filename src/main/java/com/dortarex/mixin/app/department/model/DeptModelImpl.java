/*
 * Gives the department screens their data. It reads child departments and name searches from the
 * DeptService singleton through AppContext and wraps each list in an Observable. It also fetches
 * the department and role lists from the server with blocking POSTs and parses each response with
 * the given Context. A failed request yields null instead of an exception.
 */
package com.dortarex.mixin.app.department.model;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.department.DeptService;
import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.department.bean.DepartmentList;
import com.dortarex.mixin.app.department.bean.RoleList;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;

import java.util.List;

import rx.Observable;

public class DeptModelImpl implements DeptModel{


    public Observable<List<Department>> getDepartments(int departId){

        // The list is fetched here, when the method is called, and only then wrapped.
        // Observable.just does no work on subscription, so a scheduler applied later does not move
        // this query off the caller's thread.
        List<Department> deptList = DeptService.getInstance(AppContext.getInstance()).getChildDepartments(departId);
        return Observable.just(deptList);
    }

    public Observable<List<UserBean>> searchUsers(String name){

        List<UserBean> userList = DeptService.getInstance(AppContext.getInstance()).getMembers(name);
        return Observable.just(userList);
    }

    /**
     * contact/getDepartList; null when the request fails.
     */
    public DepartmentList syncGetDepartList(Context context) {
        // A null response from post means the request failed; parsing is skipped and null is
        // passed on.
        String response = post(Urls.getInstance().getDepartListUrl());
        return response == null ? null : DepartmentList.parse(context, response);
    }

    /**
     * contact/getRoleList; null when the request fails.
     */
    public RoleList syncGetRoleList(Context context) {
        String response = post(Urls.getInstance().getRoleListUrl());
        return response == null ? null : RoleList.parse(context, response);
    }

    /**
     * Sends an empty parameter set synchronously and blocks the caller until the response arrives.
     * An AppException is logged and turned into null, which both sync methods return unchanged.
     */
    private String post(String url) {
        try {
            return OkGoUtils.postRequestSync(url, new HttpParams());
        } catch (AppException e) {
            Logger.e(e.toString());
            return null;
        }
    }
}
