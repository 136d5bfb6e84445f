/*
 * Loads the user's groups for a list screen. loadGroups reads them from GroupService on an IO
 * thread, sorts them with FriendGroupPinyin and shows them. syncGroups fetches the remote list,
 * saves it through BusinessService and then calls loadGroups. loadGroupCount passes the stored
 * count to the view. Only the sync subscription is kept, so that detachView can cancel it.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.utils.FriendGroupPinyin;
import com.dortarex.mixin.app.message.view.GroupListView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GroupListPresenterImpl extends BaseMvpPresenter<GroupListView> implements GroupListPresenter {

    private GroupListModelImpl model;
    /**
     * The view is set in the constructor instead of through attachView, and the handlers call it
     * directly rather than through getView.
     */
    private GroupListView view;
    /**
     * Holds only the syncGroups chain; the loadGroups and loadGroupCount subscriptions are not
     * kept.
     */
    private Subscription subscription;

    public GroupListPresenterImpl(GroupListView view) {
        this.view = view;
        model = new GroupListModelImpl();
    }

    /**
     * Reads the count off the main thread and passes it to view.removeGroup; errors are ignored.
     */
    public void loadGroupCount(final AppContext appContext) {
        Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                Long groupCount = GroupService.getInstance(appContext).getGroupCount(appContext.getUserId());
                subscriber.onNext(groupCount);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        Long count = (Long) o;
                        handleGroupCount(count);
                    }

                    private void handleGroupCount(Long count) {
                        view.removeGroup(count.longValue());
                    }
                });
    }

    /**
     * Reads the current user's undeleted groups for the app's password type and shows them on the
     * main thread; errors are ignored.
     */
    public void loadGroups(final AppContext appContext) {
        Observable.create(new Observable.OnSubscribe<List<FriendCircleGroup>>() {
            @Override
            public void call(Subscriber<? super List<FriendCircleGroup>> subscriber) {
                FriendCircleGroupList groupList = GroupService.getInstance(appContext).getGroups(appContext.getUserId(),
                        EnumType.GroupDeleteType.UNDELETE.code,
                        appContext.getPasswordType());
                // The list is sorted in place on the IO thread before it is emitted, so the
                // comparator work stays off the main thread.
                Collections.sort(groupList.getGroups(), new FriendGroupPinyin());
                subscriber.onNext(groupList.getGroups());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        List<FriendCircleGroup> groupList = (List<FriendCircleGroup>) o;
                        handleGroups(groupList);
                    }

                    private void handleGroups(List<FriendCircleGroup> groupList) {
                        view.showGroups(groupList);
                    }
                });
    }


    /**
     * Saves the remote list to the database in map, then reloads it through loadGroups, so the
     * view shows the stored, sorted data.
     */
    public void syncGroups(final AppContext appContext, long userId) {
        subscription = model.getMyRemoteGroupList(appContext, userId)
                .map(new Func1<FriendCircleGroupList, Void>() {
                    @Override
                    public Void call(FriendCircleGroupList listMyGroupRep) {
                        BusinessService.getInstance(appContext).saveFriendGroups(listMyGroupRep, // 保存群组到数据库
                                appContext.getUserId());
                        // map yields null, so onNext receives a null Void, which serves only as a
                        // done signal.
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleSyncDone((Void)o);
                    }

                    private void handleSyncDone(Void aVoid) {
                        loadGroups(appContext);
                    }
                });
    }

    /**
     * Cancels a pending sync so that its reload cannot reach the view after detaching, then lets
     * the base class detach.
     */
    @Override
    public void detachView() {
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.detachView();
    }
}
