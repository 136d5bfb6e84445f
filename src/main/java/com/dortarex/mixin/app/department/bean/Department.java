/*
 * Holds one department as parsed from the server's JSON under the SerializedName keys and as read
 * from the Department table. It can also travel between screens as a Parcelable.
 */
package com.dortarex.mixin.app.department.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dortarex.mixin.base.bean.BaseBean;

public class Department extends BaseBean implements Parcelable {
    @SerializedName("id")
    private int id;
    @SerializedName("pid")
    private int pid;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("sortflag")
    private int sortFlag;  // for sort
    @SerializedName("departCode")
    private String departCode;
    /**
     * setDeleted keeps this at 0 or 1, but Gson stores whatever integer the JSON holds.
     */
    @SerializedName("isDelete")
    private int deleted;
    @SerializedName("updateTime")
    private long updateTime;
    @SerializedName("isOrg")
    private int org;
    @SerializedName("orgType")
    private String orgType;
    @SerializedName("orgArea")
    private String orgArea;

    /**
     * Rebuilds each Department through the Parcel constructor, so unparceling depends on that
     * constructor's read order.
     */
    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel source) {
            return new Department(source);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    public Department() {
    }

    /**
     * Reads the same six fields in the same order that writeToParcel writes them. deleted,
     * updateTime, org, orgType and orgArea are not carried, so they come back as 0 or null.
     */
    protected Department(Parcel in) {
        id = in.readInt();
        pid = in.readInt();
        name = in.readString();
        number = in.readString();
        sortFlag = in.readInt();
        departCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A field added here must be read at the same position in the Parcel constructor, or every
     * later field is read from the wrong offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(pid);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeInt(sortFlag);
        dest.writeString(departCode);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSortFlag(int sortFlag) {
        this.sortFlag = sortFlag;
    }

    public int getSortFlag() {
        return sortFlag;
    }

    public void setDepartCode(String departCode) {
        this.departCode = departCode;
    }

    public String getDepartCode() {
        return departCode;
    }

    /**
     * true stores 1 and false stores 0, matching the isDelete column that listByParent filters on.
     */
    public void setDeleted(boolean delete) {
        if (delete) {
            this.deleted = 1;
        } else {
            this.deleted = 0;
        }
    }

    public int getDeleted() {
        return deleted;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public void setOrgArea(String orgArea) {
        this.orgArea = orgArea;
    }

    public int getOrg() {
        return org;
    }

    public void setOrg(int org) {
        this.org = org;
    }
}
