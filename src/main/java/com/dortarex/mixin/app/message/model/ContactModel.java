/*
 * Contract for a paged user search by key that returns an Observable of a UserBeanList.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.UserBeanList;

import rx.Observable;

public interface ContactModel {
    Observable<UserBeanList> searchUser(AppContext appContext, String searchKey, int page, int size);
}
