/*
 * Contract for group operations that return Observables: listing a group's files as a
 * FriendCircleFileList, and deleting a group by id with a Result.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleFileList;
import com.dortarex.mixin.base.bean.Result;

import rx.Observable;

public interface GroupListModel {
    Observable<FriendCircleFileList> listGroupFiles(AppContext context, long groupId);

    Observable<Result> deleteGroup(AppContext context, long groupId);
}
