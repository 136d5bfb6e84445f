package com.dortarex.mixin.app.department.bean;

/**
 * Declares no members and does not extend BaseBean.
 */
public class RoleList {
}
