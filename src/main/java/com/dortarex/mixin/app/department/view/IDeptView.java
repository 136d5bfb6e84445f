/*
 * Contract for the department screen. It receives child departments from loadDepartments and
 * matching users from searchUsers.
 */
package com.dortarex.mixin.app.department.view;

import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface IDeptView extends BaseMvpView{
    void showDepartments(List<Department> deptList);

    void showUsers(List<UserBean> userList);
}
