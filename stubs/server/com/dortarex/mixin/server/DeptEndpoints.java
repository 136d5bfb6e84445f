package com.dortarex.mixin.server;

// Stands in for the app's server: the department directory (v1/contact/getDepartList, getRoleList)
// as DeptService stores it (DepartmentList, RoleList). The tree is built from the accounts'
// department paths ("Head Office/Research"): the path and each of its heads is a department, whose
// code is its path; ids follow the order in which departments were first named. An account is
// placed by the console ("department <account> <path>") or a test's own call (setDepartment).

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.ContactRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DeptEndpoints {
    private final ServerStore store;

    DeptEndpoints(MixinServer server) {
        this.store = server.store;
        server.route("/v1/contact/getDepartList", true, this::getDepartList);
        server.route("/v1/contact/getRoleList", true, this::getRoleList);
    }

    /** Every department: id, pid (0 at the top), name, departCode (its path), sortflag (its id). */
    private Object getDepartList(Call call) throws ApiError {
        call.user();
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> paths = store.data.departments;
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            int cut = path.lastIndexOf('/');
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", i + 1);
            row.put("pid", cut < 0 ? 0 : id(store, path.substring(0, cut)));
            row.put("name", path.substring(cut + 1));
            row.put("departCode", path);
            row.put("sortflag", i + 1);
            row.put("isDelete", 0);
            row.put("isOrg", cut < 0 ? 1 : 0);
            rows.add(row);
        }
        return rows;
    }

    /** Each placed account's place: userID, departID, departCode, sortFlag (1: a member, 0 would be a manager). */
    private Object getRoleList(Call call) throws ApiError {
        call.user();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account each : store.data.accounts) {
            if (each.department.isEmpty()) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userID", each.userID);
            row.put("departID", id(store, each.department));
            row.put("departCode", each.department);
            row.put("sortFlag", 1);
            rows.add(row);
        }
        return rows;
    }

    /** The id of the department with this path, 0 for none. */
    static int id(ServerStore store, String path) {
        return store.data.departments.indexOf(path) + 1;
    }

    /** Places the account in the department at path ("" for none), adding the departments the path names. */
    static void setDepartment(ServerStore store, String account, String path) {
        synchronized (store) {
            Account user = store.byLogin(account);
            if (user == null) throw new IllegalArgumentException("no account " + account);
            path = path.trim().replaceAll("\\s*/+\\s*", "/").replaceAll("^/|/$", "");
            // The app takes the first of several comma-separated codes.
            if (path.contains(",")) throw new IllegalArgumentException("a department name holds no comma");
            for (int cut = path.indexOf('/'); !path.isEmpty(); cut = path.indexOf('/', cut + 1)) {
                String head = cut < 0 ? path : path.substring(0, cut);
                if (!store.data.departments.contains(head)) store.data.departments.add(head);
                if (cut < 0) break;
            }
            user.department = path;
            // The user's friends get the new department with their next contact sync.
            for (ContactRecord each : store.data.contacts) {
                if (each.friendID == user.userID) each.updateTime = System.currentTimeMillis();
            }
            store.save();
        }
    }
}
