package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.config.EnumType;

import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Picks the group members to call. The chosen ones are handed back to the picker, which starts a
 * meeting of the given type in a new room, with the group id as its extra.
 */
public class SelectGroupMemberListSendVoipPresenterImpl extends AbstractSelectGroupMemberListPresenter {
    private long groupId;
    private EnumType.MeetingType meetingType;

    public SelectGroupMemberListSendVoipPresenterImpl(long groupId, EnumType.MeetingType meetingType) {
        this.groupId = groupId;
        this.meetingType = meetingType;
    }

    @Override
    public void fetchMembers() {
        Observable.create(new Observable.OnSubscribe<List<FriendCircleUser>>() {
            @Override
            public void call(Subscriber<? super List<FriendCircleUser>> subscriber) {
                subscriber.onNext(SelectGroupMemberListDelMemberPresenterImpl.loadOtherMembers(groupId));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FriendCircleUser>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<FriendCircleUser> users) {
                        if (getView() != null) {
                            getView().showMembers(users);
                        }
                    }
                });
    }

    @Override
    public void showMembers(List<FriendCircleUser> friendCircleUserList) {
        getView().onMeetingStarted(meetingType, UUID.randomUUID().toString(), friendCircleUserList, String.valueOf(groupId));
    }
}
