/*
 * Gives the department screens one shared access point over local tables, all scoped to
 * appContext.getUserId(). The department tree comes from DeptDb, membership from DeptMemberDb, and
 * contacts and the user's own row from PersonalDb. syncDepartments refreshes the department and
 * membership tables from the server, and the other methods only read.
 */
package com.dortarex.mixin.app.department;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.department.bean.DepartmentList;
import com.dortarex.mixin.app.department.bean.RoleList;
import com.dortarex.mixin.app.department.db.DeptDb;
import com.dortarex.mixin.app.department.db.DeptMemberDb;
import com.dortarex.mixin.app.department.model.DeptModelImpl;
import com.dortarex.mixin.app.message.utils.PinyinUserBeanComparator;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.dbhelper.BusinessDb;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.dbhelper.UserDataDB;

import java.util.Collections;
import java.util.List;

public class DeptService {
    private static DeptService instance;
    private UserDataDB userDataDb;
    private PersonalDb personalDb;
    private BusinessDb businessDb;
    private DeptDb deptDb;
    private DeptMemberDb deptMemberDb;
    private AppContext appContext;

    private DeptService(AppContext appContext) {
        this.appContext = appContext;
        deptDb = new DeptDb(appContext);
        userDataDb = new UserDataDB(appContext);
        personalDb = new PersonalDb(appContext);
        businessDb = new BusinessDb(appContext);
        deptMemberDb = new DeptMemberDb(appContext);
    }

    /**
     * Lazy singleton: the first call's appContext is kept, and later arguments are ignored.
     */
    public static DeptService getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new DeptService(appContext);
        }
        return instance;
    }

    /**
     * departCode may list several codes joined by commas, and only the first picks the department,
     * so "A01,B02" looks up "A01". The result is an empty Department when no row matches.
     */
    public Department getCurrentDepartment() {
        UserBean userBean = personalDb.queryUser(appContext.getUserId());
        String departCode = userBean.getDepartCode();
        String[] departCodes = departCode.split(",");
        return deptDb.findByDepartCode(appContext.getUserId(), departCodes[0]);
    }

    /**
     * Stores the departments and the members' places that the server lists (contact/getDepartList,
     * contact/getRoleList). When either can't be had, what is stored stays.
     */
    public void syncDepartments() {
        DeptModelImpl model = new DeptModelImpl();
        DepartmentList departmentList = model.syncGetDepartList(appContext);
        RoleList roleList = model.syncGetRoleList(appContext);
        // Both replies are fetched before either is checked, and both error codes must be the
        // string "0". So a good department list is dropped when the role list fails.
        if (departmentList == null || !"0".equals(departmentList.getErrorCode())
                || roleList == null || !"0".equals(roleList.getErrorCode())) {
            return;
        }
        deptDb.saveDepartments(appContext.getUserId(), departmentList.getDepartments());
        deptMemberDb.saveMembers(roleList.getRoles());
    }

    public List<Department> getChildDepartments(int pid) {
        return deptDb.listByParent(appContext.getUserId(), pid);
    }

    public List<UserBean> searchUsers(String key) {
        return personalDb.searchContacts(appContext.getUserId(), key);
    }

    /**
     * Managers (sortFlag 0) come first, then members (sortFlag 1), each group sorted by
     * PinyinUserBeanComparator. With 2 managers and 3 members the result has 5 entries, with the
     * managers at indexes 0 and 1. The returned list is the managers list with the members
     * appended.
     */
    public List<UserBean> getMembers(String departCode) {
        List<UserBean> managers = deptMemberDb.queryMembers(appContext.getUserId(), departCode, 0);
        List<UserBean> members = deptMemberDb.queryMembers(appContext.getUserId(), departCode, 1);
        Collections.sort(managers, new PinyinUserBeanComparator());
        Collections.sort(members, new PinyinUserBeanComparator());
        managers.addAll(members);
        return managers;
    }
}
