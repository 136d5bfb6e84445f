/*
 * Drives the member picker for removing people from a group. fetchMembers loads the other members
 * on the io scheduler and hands them to the view on the main thread. The view then passes the
 * chosen members back through showMembers, which joins their ids and asks userModel to delete them
 * all in one request. The static fetchOtherMembers and loadOtherMembers are shared with the
 * call-invite presenter, so both pickers show the same list.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.utils.PinyinComparatorGroupMember;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.PinyinUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Picks group members to remove from the group. The list holds every member but the user; the
 * chosen ones are kicked in one request, and the picker closes with RESULT_OK on success.
 */
public class SelectGroupMemberListDelMemberPresenterImpl extends AbstractSelectGroupMemberListPresenter {
    private long groupId;

    public SelectGroupMemberListDelMemberPresenterImpl(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void fetchMembers() {
        fetchOtherMembers(this, groupId);
    }

    /**
     * Loads the group's other members (loadOtherMembers) off the main thread and shows them in
     * the presenter's view.
     */
    static void fetchOtherMembers(final AbstractSelectGroupMemberListPresenter presenter, final long groupId) {
        Observable.create(new Observable.OnSubscribe<List<FriendCircleUser>>() {
            @Override
            public void call(Subscriber<? super List<FriendCircleUser>> subscriber) {
                subscriber.onNext(loadOtherMembers(groupId));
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
                        // The view may be detached by the time the load finishes; the list is then
                        // dropped.
                        if (presenter.getView() != null) {
                            presenter.getView().showMembers(users);
                        }
                    }
                });
    }

    @Override
    public void showMembers(List<FriendCircleUser> friendCircleUserList) {
        // Member ids 5 and 9 are sent as "5,9".
        StringBuilder ids = new StringBuilder();
        for (FriendCircleUser user : friendCircleUserList) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(user.getUserId());
        }
        // The progress dialog shows before the request, and both outcomes hide it.
        getView().showProgress(R.string.dialog_loading);
        // There is no subscribeOn here, so the thread the request runs on is decided by
        // deleteGroupMember.
        userModel.deleteGroupMember(groupId, ids.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every error, whatever its cause, is shown as the time-out message.
                        if (getView() == null) return;
                        getView().hideProgress();
                        getView().showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        // "0" is success; because the check is "0".equals, a null code counts as
                        // failure, and its errorMsg is toasted.
                        if ("0".equals(result.getErrorCode())) {
                            getView().clearSelection();
                        } else {
                            getView().showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * The group's undeleted members without the user, each named by remark, group nickname,
     * nickname or account (the first one set) and sorted by that name's pinyin initial.
     */
    static List<FriendCircleUser> loadOtherMembers(long groupId) {
        AppContext appContext = AppContext.getInstance();
        List<FriendCircleUser> users = GroupService.getInstance(appContext)
                .getGroupMembers(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, groupId).getUsers();
        // The user is removed through the iterator, since removing from users inside a for-each
        // loop would throw ConcurrentModificationException.
        for (Iterator<FriendCircleUser> it = users.iterator(); it.hasNext(); ) {
            FriendCircleUser user = it.next();
            if (user.getUserId() == appContext.getUserId()) {
                it.remove();
                continue;
            }
            // The first non-empty name wins; for example an empty remark with group nickname "Team
            // lead" gives "Team lead".
            String name = user.getRemarkName();
            if (TextUtils.isEmpty(name)) {
                name = user.getGroupNickname();
            }
            if (TextUtils.isEmpty(name)) {
                name = user.getNickname();
            }
            if (TextUtils.isEmpty(name)) {
                name = user.getAccountName();
            }
            // The chosen name is written back into remarkName for display, and its pinyin initial
            // sets the sort key used just below.
            user.setRemarkName(name);
            user.setSortLetter(PinyinUtil.getPinyinInitial(name));
        }
        Collections.sort(users, new PinyinComparatorGroupMember());
        return users;
    }
}
