/*
 * Contract for the member screen, which receives one loaded UserBean through showMember.
 */
package com.dortarex.mixin.app.department.view;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface IDeptMemberView extends BaseMvpView {

    void showMember(UserBean user);
}
