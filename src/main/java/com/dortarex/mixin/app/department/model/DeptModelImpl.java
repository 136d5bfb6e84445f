package com.dortarex.mixin.app.department.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.department.DeptService;
import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.user.bean.UserBean;

import java.util.List;

import rx.Observable;

public class DeptModelImpl implements DeptModel{


    /**
     * The child list is fetched when this is called; the Observable only wraps the result.
     */
    public Observable<List<Department>> getDepartments(int departId){

        List<Department> deptList = DeptService.getInstance(AppContext.getInstance()).getChildDepartments(departId);
        return Observable.just(deptList);
    }

    /**
     * Members are fetched by name when this is called, before anyone subscribes.
     */
    public Observable<List<UserBean>> searchUsers(String name){

        List<UserBean> userList = DeptService.getInstance(AppContext.getInstance()).getMembers(name);
        return Observable.just(userList);
    }

}
