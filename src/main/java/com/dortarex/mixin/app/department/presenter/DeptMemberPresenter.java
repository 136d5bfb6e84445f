/*
 * Declares no methods; DeptMemberPresenterImpl implements it.
 */
package com.dortarex.mixin.app.department.presenter;

public interface DeptMemberPresenter {
}
