/*
 * Empty interface with no methods; DeptPresenterImpl implements it.
 */
package com.dortarex.mixin.app.department.presenter;

public interface IDeptPresenter {

}
