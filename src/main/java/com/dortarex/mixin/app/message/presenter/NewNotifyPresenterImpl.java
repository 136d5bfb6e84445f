/*
 * Merges two kinds of records from the local store into one list of NewNotify rows: pending friend
 * requests and group apply or notice records. The merged list is sorted newest first and shown on
 * the view, and the presenter also carries out the accept and refuse actions for each row. Loading
 * runs on an io thread and delivers to the main thread. Each action calls a model Observable and
 * does its store writes and broadcasts inside map, then switches to the main thread to update the
 * view. Every subscription is kept in a field so that detachView can cancel it before the view
 * reference is cleared.
 */
package com.dortarex.mixin.app.message.presenter;

import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.ContactList;
import com.dortarex.mixin.app.message.bean.FriendCircleInfo;
import com.dortarex.mixin.app.message.bean.NewFriend;
import com.dortarex.mixin.app.message.bean.NewNotify;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.NewFriendView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.bean.RxResponse;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.Callback;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewNotifyPresenterImpl extends BaseMvpPresenter<NewFriendView> implements NewNotifyPresenter {
    /**
     * Every load is added here, so repeated loadNotifies calls pile up and are all cancelled
     * together in detachView; a CompositeSubscription that is already unsubscribed also
     * unsubscribes anything added to it later.
     */
    private CompositeSubscription loadSubscriptions = new CompositeSubscription();
    /**
     * Each action kind keeps only one slot, so starting the same action again overwrites the field
     * and only the latest subscription of that kind is cancelled on detach.
     */
    private Subscription agreeSubscription;
    private Subscription refuseSubscription;
    private Subscription groupApplySubscription;
    private Subscription rejectSubscription;
    /**
     * Used by every callback below and set to null in detachView.
     */
    private NewFriendView view;
    private ContactModelImpl contactModel;
    private GroupListModelImpl groupListModel;

    public NewNotifyPresenterImpl(NewFriendView view) {
        this.view = view;
        contactModel = new ContactModelImpl();
        groupListModel = new GroupListModelImpl();
    }

    @Override
    public void loadNotifies(final boolean showLoading) {
        if (showLoading) {
            view.showProgress(R.string.dialog_loading);
        }
        loadSubscriptions.add(Observable.create(new Observable.OnSubscribe<List<NewNotify>>() {
            @Override
            public void call(Subscriber<? super List<NewNotify>> subscriber) {
                // Runs inside create, so both store reads, the delete below and the sort all
                // happen on the io scheduler set by subscribeOn.
                List<NewNotify> notifies = new ArrayList<>();
                List<NewFriend> friendNotifies = BusinessService.getInstance(appContext).getNewFriends
                        (appContext.getUserId(), showLoading);
                // Friend requests get state 0 and are packed into general-purpose NewNotify
                // fields: notifyId=id, total=inviteId, code=mark, level=status, count=accountId,
                // desc=nickname, remark=username, tag=avatar. agreeFriendRequest and the delete
                // methods read them back from the same fields, so this mapping and theirs must
                // change together.
                for (NewFriend friend : friendNotifies) {
                    NewNotify notify = new NewNotify();
                    notify.setState(0);
                    notify.setNotifyId(friend.getId());
                    notify.setTotal(friend.getInviteId());
                    notify.setCode(friend.getMark());
                    notify.setLevel(friend.getStatus());
                    notify.setCount(friend.getAccountId());
                    notify.setLastTime(friend.getCreateTime());
                    notify.setDesc(friend.getNickname());
                    notify.setRemark(friend.getUsername());
                    notify.setTag(friend.getAvatar());
                    notify.setCreateTime(friend.getCreateTime());
                    notifies.add(notify);
                }
                List<FriendCircleInfo> friendCircleNotifies = BusinessService.getInstance(appContext)
                        .getFriendCircleNotifies(appContext.getUserId(), showLoading);
                for (FriendCircleInfo notifyInfo : friendCircleNotifies) {
                    NewNotify notify = new NewNotify();
                    // APPLY records keep the APPLY state, and every other type is shown as a
                    // NOTICE.
                    if (notifyInfo.getType() == EnumType.GroupNotifyType.APPLY.code) {
                        notify.setState(EnumType.GroupNotifyType.APPLY.code);
                    } else {
                        notify.setState(EnumType.GroupNotifyType.NOTICE.code);

                        // A notice with status 1 is passed to deleteFriendCircleNotify with
                        // APPLIED, yet it is still added to the list built in this call.
                        if (notifyInfo.getStatus() == 1) {
                            BusinessService.getInstance(appContext).deleteFriendCircleNotify(appContext.getUserId(),
                                    notifyInfo.getNoticeId(), EnumType.GroupApplyType.APPLIED.code);
                        }
                    }
                    // Group fields are reused as well: updateTime holds groupId, title the group
                    // name, content the group avatar, receiverId noticeId, groupId actionType,
                    // fromUserId applyId and flag status. The group actions depend on updateTime
                    // being the group id and fromUserId being the apply id.
                    notify.setCreateTime(notifyInfo.getCreateTime());
                    notify.setUpdateTime(notifyInfo.getGroupId());
                    notify.setTitle(notifyInfo.getGroupName());
                    notify.setContent(notifyInfo.getGroupAvatar());
                    notify.setType(notifyInfo.getType());
                    notify.setReceiverId(notifyInfo.getNoticeId());
                    notify.setSenderId(notifyInfo.getActorId());
                    notify.setSenderName(notifyInfo.getUsername());
                    notify.setSenderAvatar(notifyInfo.getNickname());
                    notify.setExtra(notifyInfo.getAvatar());
                    notify.setGroupId(notifyInfo.getActionType());
                    notify.setFromUserId(notifyInfo.getApplyId());
                    notify.setToUserId(notifyInfo.getInviteId());
                    notify.setUrl(notifyInfo.getInviteUsername());
                    notify.setFileName(notifyInfo.getInviteNickname());
                    notify.setSubtitle(notifyInfo.getInviteAvatar());
                    notify.setFlag(notifyInfo.getStatus());
                    notifies.add(notify);
                }
                // newest first
                Collections.sort(notifies, new Comparator<NewNotify>() {
                    @Override
                    public int compare(NewNotify lhs, NewNotify rhs) {
                        // Explicit comparisons avoid casting a long difference to int. For lhs=200
                        // and rhs=100, rCreateTime < lCreateTime gives -1, so lhs comes first.
                        // Collections.sort is stable, so equal times keep friend requests ahead of
                        // group records.
                        long lCreateTime = lhs.getCreateTime();
                        long rCreateTime = rhs.getCreateTime();
                        return rCreateTime > lCreateTime ? 1 : (rCreateTime < lCreateTime ? -1 : 0);
                    }
                });
                // The whole list is emitted once; an exception thrown by the store calls above
                // reaches onError instead of onNext.
                subscriber.onNext(notifies);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<NewNotify>>() {
                    @Override
                    public void onNext(List<NewNotify> notifies) {
                        handleNotifies(notifies);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Hides progress whether or not showLoading was set, and shows no message.
                        view.hideProgress();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    private void handleNotifies(List<NewNotify> notifies) {
                        if (showLoading) {
                            view.hideProgress();
                        }
                        // An empty result calls refresh instead of showNotifies.
                        if (notifies.size() > 0) {
                            view.showNotifies(notifies);
                        } else {
                            view.refresh();
                        }
                    }
                }));
    }

    @Override
    public void agreeFriendRequest(final NewNotify notify, final int position) {
        view.showProgress(R.string.dialog_loading);
        // level holds the request's status from loadNotifies and is sent with the AGREE code.
        agreeSubscription = contactModel.editContact(appContext, EnumType.EditContactType.AGREE.code, notify.getNotifyId(),
                notify.getLevel())
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        String errorCode = result.getErrorCode();
                        if (errorCode != null) {
                            if (errorCode.equals("0")) {
                                // code must be set to AGREE before it is copied into the NewFriend
                                // at setMark below, so that the saved record carries the agreed
                                // status.
                                notify.setCode(EnumType.FriendStatus.AGREE.code);
                                NewFriend friend = new NewFriend();
                                friend.setId(notify.getNotifyId());
                                friend.setInviteId(notify.getTotal());
                                friend.setAccountId(notify.getCount());
                                friend.setMark(notify.getCode());
                                friend.setUsername(notify.getRemark());
                                friend.setAvatar(notify.getTag());
                                BusinessService.getInstance(appContext).saveNewFriend(appContext.getUserId(), friend);
                                BusinessService.getInstance(appContext).updateContactFlag(notify.getTotal(),
                                        notify.getCount(), EnumType.PasswordType.DISGUISE_PASSWORD.code);
                                ContactList contactResult = BusinessService.getInstance(appContext)
                                        .syncContacts(appContext.getUserId(), false);
                                // The contact list is refreshed only when the sync reports "0",
                                // but the new-friend notice is refreshed either way.
                                if (contactResult.getErrorCode().equals("0")) {
                                    UIHelper.refreshContactList(appContext);
                                }
                                UIHelper.refreshNewFriendNotice(appContext);
                            } else {
                                // On any non-zero code the request is only marked read, by
                                // accountId.
                                BusinessService.getInstance(appContext).setNewFriendRead(appContext.getUserId(),
                                        notify.getCount());
                            }
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable er) {
                        // The null check covers an error that arrives after detachView has cleared
                        // the view.
                        if (view != null) {
                            view.hideProgress();
                            view.showStatus(R.string.app_error_http_time_out);
                        }
                        Logger.e(er.toString());
                    }

                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    // On "0" the row at position is updated. Any other code calls setAcceptedCount
                    // and toasts the server message. A null code only hides the progress.
                    public void handleResult(Result result) {
                        view.hideProgress();
                        String errorCode = result.getErrorCode();
                        if (errorCode != null) {
                            if (errorCode.equals("0")) {
                                view.updateNotify(notify, position);
                                Toast.makeText(appContext, R.string.contact_new_friend_success,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                view.setAcceptedCount(position);
                                Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
    }

    @Override
    public void refuseFriendRequest(final NewNotify notify, final int position) {
        view.showProgress(R.string.dialog_loading);
        refuseSubscription = contactModel.editContact(appContext, EnumType.EditContactType.REFUSE.code, notify.getNotifyId(),
                notify.getLevel())
                .map(new Func1<Result, RxResponse>() {
                    @Override
                    public RxResponse call(Result result) {
                        String errorCode = result.getErrorCode();
                        if (errorCode != null) {
                            if (errorCode.equals("0")) {
                                BusinessService.getInstance(appContext).setNewFriendRead(appContext.getUserId(),
                                        notify.getCount());
                                UIHelper.refreshNewFriendNotice(appContext);
                                return new RxResponse(99);
                            } else {
                                BusinessService.getInstance(appContext).setNewFriendRead(appContext.getUserId(),
                                        notify.getCount());
                                UIHelper.refreshNewFriendNotice(appContext);
                                return new RxResponse(100, result.getErrorMsg());
                            }
                        }
                        return new RxResponse(100, result.getErrorMsg());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RxResponse>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.app_error_http_time_out);
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(RxResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(RxResponse response) {
                        view.hideProgress();
                        // Only 99 moves the row through setPendingCount; a 100 only shows its
                        // message, which may be null when the error code was null.
                        if (response.getCode() == 99) {
                            view.setPendingCount(position);
                        } else {
                            Toast.makeText(appContext, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void agreeGroupApply(final NewNotify notify, final int position) {
        view.showProgress(R.string.dialog_loading);
        // fromUserId holds the apply id stored by loadNotifies.
        groupApplySubscription = groupListModel.answerGroupInvitation(appContext, notify.getFromUserId(),
                EnumType.GroupAnswerType.APPLY.code)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        String errorCode = result.getErrorCode();
                        // Outcomes: on "0" the flag becomes APPLIED and is stored, the group
                        // (updateTime) is made visible, and the circle list is fetched. "1513"
                        // only records APPLIED. "1508", "1505" and any other code clear every
                        // stored notify for the group.
                        if (errorCode.equals("0")) {
                            notify.setFlag(EnumType.GroupApplyType.APPLIED.code);
                            BusinessService.getInstance(appContext).updateFriendCircleNotify(appContext.getUserId(),
                                    notify.getFromUserId(), notify.getFlag());
                            GroupService.getInstance(appContext).updateGroupFlag(notify.getUpdateTime(),
                                    EnumType.FriendCircleVisible.VISIBLE.code);
                            // The join prompt and the group list refresh wait for
                            // fetchFriendCircleList to invoke this callback, so they follow the
                            // fetch rather than the answer.
                            BusinessService.getInstance(appContext).fetchFriendCircleList(new Callback() {
                                @Override
                                public void onCallback() {
                                    String prompt = appContext.getString(R.string
                                            .new_notify_prompt_you_join_group_success);
                                    UIHelper.addGroupPromptMessage(appContext, notify.getUpdateTime(), notify.getTitle(), null,
                                            appContext.getUserId(), prompt);
                                    UIHelper.refreshGroupList(appContext);
                                }
                            });
                            UIHelper.refreshNewFriendNotice(appContext);
                        } else if (errorCode.equals("1508")) {
                            BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
                        } else if (errorCode.equals("1513")) {
                            notify.setFlag(EnumType.GroupApplyType.APPLIED.code);
                            BusinessService.getInstance(appContext).updateFriendCircleNotify(appContext.getUserId(),
                                    notify.getFromUserId(), notify.getFlag());
                        } else if (errorCode.equals("1505")) {
                            BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
                        } else {
                            BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
                        }
                        // Runs for every code, so on "0" the notice refresh is sent twice.
                        UIHelper.refreshNewFriendNotice(appContext);
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.app_error_http_time_out);
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    // "0" and "1513" both show the row as accepted, and "1513" also toasts. Every
                    // other code calls setAcceptedCount with the server message.
                    public void handleResult(Result result) {
                        view.hideProgress();
                        String errorCode = result.getErrorCode();
                        if (errorCode.equals("0")) {
                            view.showAcceptResult(notify, position);
                        } else if (errorCode.equals("1508")) {
                            view.setAcceptedCount(position);
                            Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        } else if (errorCode.equals("1513")) {
                            view.showAcceptResult(notify, position);
                            Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        } else if (errorCode.equals("1505")) {
                            view.setAcceptedCount(position);
                            Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            view.setAcceptedCount(position);
                            Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void rejectGroupApply(final NewNotify notify, final int position) {
        view.showProgress(R.string.dialog_loading);
        // Both map branches are the same: the group's stored notifies are cleared and the notice
        // refreshed whatever code comes back.
        rejectSubscription = groupListModel.answerGroupInvitation(appContext, notify.getFromUserId(),
                EnumType.GroupAnswerType.REJECT.code)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if (result.getErrorCode().equals("0")) {
                            BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
                            UIHelper.refreshNewFriendNotice(appContext);
                        } else {
                            BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
                            UIHelper.refreshNewFriendNotice(appContext);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Result>() {
                    @Override
                    public void call(Result result) {
                        // The row is always counted as rejected; only a non-zero code adds a toast
                        // with the server message.
                        view.hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            view.setRejectedCount(position);
                        } else {
                            Toast.makeText(appContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                            view.setRejectedCount(position);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.app_error_http_time_out);
                        Logger.e(e.toString());
                    }
                });
    }

    @Override
    public void deleteNotify(final NewNotify notify) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                BusinessService.getInstance(appContext).setNewFriendRead(appContext.getUserId(),
                        notify.getCount());
            }
        });
    }

    @Override
    public void deleteGroupNotify(final NewNotify notify) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                BusinessService.getInstance(appContext).clearFriendCircleNotifies(notify.getUpdateTime());
            }
        });
    }

    @Override
    public void detachView() {
        loadSubscriptions.unsubscribe();
        if (agreeSubscription != null && !agreeSubscription.isUnsubscribed()) {
            agreeSubscription.unsubscribe();
        }
        if (refuseSubscription != null && !refuseSubscription.isUnsubscribed()) {
            refuseSubscription.unsubscribe();
        }
        if (groupApplySubscription != null && !groupApplySubscription.isUnsubscribed()) {
            groupApplySubscription.unsubscribe();
        }
        if (rejectSubscription != null && !rejectSubscription.isUnsubscribed()) {
            rejectSubscription.unsubscribe();
        }

        view = null;
        super.detachView();
    }
}
