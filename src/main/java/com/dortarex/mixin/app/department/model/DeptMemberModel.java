/*
 * Declares no methods; DeptMemberModelImpl implements it as its model type.
 */
package com.dortarex.mixin.app.department.model;

public interface DeptMemberModel {
}
