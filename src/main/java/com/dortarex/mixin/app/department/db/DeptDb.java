/*
 * Lookups return Department objects built by readDepartment, one per row. findByDepartId and
 * findByDepartCode return the first match or an empty Department, never null, and listByParent
 * returns the live children in sortFlag order. saveDepartments is the only writer and swaps the
 * whole set for one user inside a transaction. Writes use the database obtained once in the
 * constructor, while reads go through DBHelper's query helper.
 */
package com.dortarex.mixin.app.department.db;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.dbhelper.DBHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and fills the Department table. Every query is restricted to one owning User_Id.
 */
public class DeptDb {
    private final String tableName = "Department";

    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public DeptDb(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        this.database = dbHelper.getWritableDb();
    }

    /**
     * An unmatched id yields a new Department with id 0 and a null name, so callers can't detect
     * absence by checking for null. Matches past the first are ignored.
     */
    public Department findByDepartId(long userId, int departId) {
        Department department = new Department();
        Cursor cursor = null;
        try {
            cursor = dbHelper.queryWhereOrdered(tableName,
                    "User_Id = ? and  departId = ? ",
                    new String[]{String.valueOf(userId), String.valueOf(departId)},
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                department = readDepartment(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return department;
    }

    /**
     * Returns the same empty Department as findByDepartId when no row has this code.
     */
    public Department findByDepartCode(long userId, String departCode) {
        Department department = new Department();
        Cursor cursor = null;
        try {
            cursor = dbHelper.queryWhereOrdered(tableName,
                    "User_Id = ? and  departCode = ?",
                    new String[]{String.valueOf(userId), departCode},
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                department = readDepartment(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return department;
    }

    public List<Department> listByParent(long userId, int pid) {
        List<Department> departmentList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The order by clause rides inside the selection text, so results are sorted by
            // sortFlag ascending. Rows whose isDelete is not 0 are left out, and an unknown parent
            // gives an empty list.
            cursor = dbHelper.queryWhereOrdered(tableName,
                    "User_Id = ? and  pid = ? and isDelete = 0 order by sortFlag asc",
                    new String[]{String.valueOf(userId), String.valueOf(pid)},
                    null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    Department department = readDepartment(cursor);
                    departmentList.add(department);
                }
            }
        } finally {
            if (null != cursor) cursor.close();
        }
        return departmentList;
    }

    /**
     * Replaces the user's departments with the list the server sent.
     */
    public void saveDepartments(long userId, List<Department> departments) {
        // Deleting and inserting share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows remain.
        database.beginTransaction();
        try {
            // Only this user's rows are cleared, so other owners' departments survive. An empty
            // list leaves the user with none.
            database.delete(tableName, "User_Id = ?", new String[]{String.valueOf(userId)});
            for (Department department : departments) {
                ContentValues values = new ContentValues();
                values.put("User_Id", userId);
                // Only these eight columns are written; the bean's number, updateTime, orgType and
                // orgArea are not stored.
                values.put("departId", department.getId());
                values.put("pid", department.getPid());
                values.put("name", department.getName());
                values.put("departCode", department.getDepartCode());
                values.put("isDelete", department.getDeleted());
                values.put("isOrg", department.getOrg());
                values.put("sortFlag", department.getSortFlag());
                database.insert(tableName, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Each column is copied only when it is not NULL, so missing values keep the bean defaults of
     * 0 or null. The server id is read from the departId column into id.
     */
    private Department readDepartment(Cursor cursor) {
        Department department = new Department();
        int index;
        if (!cursor.isNull((index = cursor.getColumnIndex("departId")))) {
            department.setId(cursor.getInt(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("pid")))) {
            department.setPid(cursor.getInt(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("name")))) {
            department.setName(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("departCode")))) {
            department.setDepartCode(cursor.getString(index));
        }
        // Only 1 counts as deleted; any other value, say 2, is kept as 0.
        if (!cursor.isNull((index = cursor.getColumnIndex("isDelete")))) {
            department.setDeleted(cursor.getInt(index) == 1);
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("updateTime")))) {
            department.setUpdateTime(cursor.getLong(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("isOrg")))) {
            department.setOrg(cursor.getInt(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("orgType")))) {
            department.setOrgType(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("orgArea")))) {
            department.setOrgArea(cursor.getString(index));
        }
        if (!cursor.isNull((index = cursor.getColumnIndex("sortFlag")))) {
            department.setSortFlag(cursor.getInt(index));
        }
        return department;
    }
}
