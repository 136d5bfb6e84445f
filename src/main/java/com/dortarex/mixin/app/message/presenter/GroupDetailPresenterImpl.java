/*
 * Drives the group detail screen. It loads a group and its members from local storage or the
 * server, edits group settings, dissolves or leaves the group and uploads a new avatar, then
 * pushes the results to the attached GroupDetailView. Most flows are RxJava chains whose map step
 * writes server results into the local databases before the main-thread subscriber updates the
 * view, and the error code "0" marks server success. loadGroupNumList saves fresh members and then
 * always calls loadMembers, so the member list is shown from the database whether or not the
 * network call succeeded. The models are created in attachView, so the methods that use them need
 * a view attached first; detachView cancels only the three stored subscriptions, and the other
 * callbacks guard themselves with null-view checks.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.GroupDetailView;
import com.dortarex.mixin.app.user.model.UserModel;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.dbhelper.GroupMessageDb;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GroupDetailPresenterImpl extends BaseMvpPresenter<GroupDetailView> implements GroupDetailPresenter {
    /**
     * Group that the setting edits (updateMute, updateAdmin, updateInvite) act on; the load and
     * action methods take their own id argument instead.
     */
    private long groupId;
    private FriendGroupDB friendGroupDb;
    private GroupMessageDb groupMessageDb;
    /**
     * Handles kept only so detachView can cancel them; actionSubscription is shared by
     * dissolveGroup and quitGroup, so starting one replaces the handle of the other.
     */
    private Subscription groupSubscription, spaceSubscription, actionSubscription;
    private UserModel userModel;
    private GroupListModelImpl groupListModel;


    /**
     * Builds both database helpers from the inherited appContext; the network models are not
     * created until attachView runs.
     */
    public GroupDetailPresenterImpl(long groupId) {
        super();
        this.groupId = groupId;
        friendGroupDb = new FriendGroupDB(appContext);
        groupMessageDb = new GroupMessageDb(appContext);
    }

    /**
     * Creates the group list and user models; a load or update method that uses them before this
     * runs would find a null field.
     */
    @Override
    public void attachView(GroupDetailView view) {
        super.attachView(view);
        groupListModel = new GroupListModelImpl();
        userModel = new UserModelImpl();
    }

    /**
     * Reads the group from local storage on the io scheduler and shows it on the main thread; an
     * error ends the stream with no change to the view.
     */
    public void loadGroupInfo(final AppContext app, final long id) {
        Observable.create(new Observable.OnSubscribe<FriendCircleGroup>() {
            @Override
            public void call(Subscriber<? super FriendCircleGroup> subscriber) {
                subscriber.onNext(MessageService.getInstance(app).getGroupInfo(app.getUserId(), id));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FriendCircleGroup>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(FriendCircleGroup group) {
                        onGroupLoaded(group);
                    }

                    public void onGroupLoaded(FriendCircleGroup group) {
                        // The view may have been detached while the query ran, because this
                        // subscription is not stored and detachView cannot cancel it.
                        if (getView() == null) return;
                        getView().showGroup(group);
                    }
                });
    }

    /**
     * Reads the undeleted members of the group from local storage, fills in display names, then
     * hides the progress indicator and shows the list.
     */
    public void loadMembers(final AppContext app, final long id) {
        Observable.create(new Observable.OnSubscribe<List<FriendCircleUser>>() {
            @Override
            public void call(Subscriber<? super List<FriendCircleUser>> subscriber) {
                subscriber.onNext(GroupService.getInstance(app).getGroupMembers(app.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, id).getUsers());
                subscriber.onCompleted();
            }
        })
                .map(new Func1<List<FriendCircleUser>, List<FriendCircleUser>>() {
                    @Override
                    public List<FriendCircleUser> call(List<FriendCircleUser> userList) {
                        // Fall back to group nickname, nickname, then account name for the display name
                        for (FriendCircleUser user : userList) {
                            // Only users with no remark name are changed, and the chosen name is
                            // written into the remark name so later code reads a single field; for
                            // example an empty remark name, an empty group nickname and the
                            // nickname Ann give Ann.
                            if (TextUtils.isEmpty(user.getRemarkName())) {
                                String name = user.getGroupNickname();
                                if (TextUtils.isEmpty(name)) {
                                    name = user.getNickname();
                                    if (TextUtils.isEmpty(name)) {
                                        name = user.getAccountName();
                                    }
                                }
                                user.setRemarkName(name);
                            }
                        }
                        // The same list is returned; only the user objects inside it were changed.
                        return userList;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FriendCircleUser>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<FriendCircleUser> userList) {
                        onUsersLoaded(userList);
                    }

                    public void onUsersLoaded(List<FriendCircleUser> userList) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        getView().showMembers(userList);
                    }
                });
    }

    /**
     * Fetches the group from the server, caches it locally, and reads it back from the database so
     * the view gets the stored form.
     */
    public void loadGroupFromServer(final AppContext app, final long id) {
        // There is no subscribeOn here, so this map and its database writes run on whatever thread
        // the model's observable emits on.
        groupListModel.getGroupInfo(app, id).map(new Func1<FriendCircleGroupList, FriendCircleGroup>() {
            @Override
            public FriendCircleGroup call(FriendCircleGroupList result) {
                // On failure the subscriber still gets this empty group object, which only carries
                // the error code and message.
                FriendCircleGroup merchantRoot = new FriendCircleGroup();
                // Data is saved only when the code is "0" and a group list is present; with code
                // "0" and no groups, the empty object still goes on and is passed to showGroup.
                if ("0".equals(result.getErrorCode()) && result.getGroups() != null) {
                    BusinessService.getInstance(app).saveFriendGroups(result, app.getUserId());
                    merchantRoot = MessageService.getInstance(app).getGroupInfo(app.getUserId(), id);
                }
                merchantRoot.setErrorCode(result.getErrorCode());
                merchantRoot.setErrorMsg(result.getErrorMsg());
                return merchantRoot;
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FriendCircleGroup>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        // A failed request is reported through showProgress with the timeout text
                        // rather than through a toast.
                        getView().showProgress(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onNext(FriendCircleGroup group) {
                        onGroupResult(group);
                    }

                    public void onGroupResult(FriendCircleGroup group) {
                        if (getView() == null) return;
                        // Code "0" shows the group, "1508" shows the server's error message as the
                        // group name, and any other code leaves the view unchanged.
                        if ("0".equals(group.getErrorCode())) {
                            getView().showGroup(group);
                        } else if ("1508".equals(group.getErrorCode())) {
                            getView().showGroupName(group.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Fetches the member list from the server and saves it as undeleted members of the group; flag
     * is handed to the model unchanged.
     */
    public void loadGroupNumList(final AppContext app, final long id, final long flag) {
        groupSubscription = groupListModel.getGroupNumList(app, id, flag).map(new Func1<FriendCircleUserList, FriendCircleUserList>() {
            @Override
            public FriendCircleUserList call(FriendCircleUserList friendCircleUserList) {
                // Members are stored before the subscriber runs, so the loadMembers call that
                // follows reads the fresh rows.
                GroupService.getInstance(app).saveGroupMembers(friendCircleUserList, app.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, id);
                return friendCircleUserList;
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FriendCircleUserList>() {

                    @Override
                    public void onCompleted() {
                        // Both completion and failure end in loadMembers, so the screen shows
                        // whatever members the database holds even when the server call fails.
                        loadMembers(app, id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadMembers(app, id);
                    }

                    @Override
                    public void onNext(FriendCircleUserList friendCircleUserList) {
                        onUserListLoaded(friendCircleUserList);
                    }

                    // Nothing happens per emission; the view is filled by loadMembers once the
                    // stream ends.
                    public void onUserListLoaded(FriendCircleUserList userList) {
                    }
                });
    }

    /**
     * Fetches space usage for the group, writes used and total into the local group row, then
     * shows the updated row.
     */
    public void loadSpaceInfo(final AppContext app, final long id) {
        spaceSubscription = groupListModel.getGroupSpaceStatus(app, id)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if ("0".equals(result.getErrorCode())) {
                            // The result value is turned into JSON and parsed back into a map so
                            // its fields can be read by key.
                            String json = JsonUtil.object2Json(result.getValue());
                            if (StringUtils.isNotEmpty(json)) {
                                Map<String, Object> map = JsonUtil.json2Map(json);
                                // The casts to Double assume json2Map returns JSON numbers as
                                // Double, and a missing key becomes 0; for example a used value of
                                // 1536.0 gives 1536.
                                long used = map.get("used") != null ? (long) ((Double) map.get("used")).doubleValue() : 0l;
                                long total = map.get("total") != null ? (long) ((Double) map.get("total")).doubleValue() : 0l;
                                friendGroupDb.updateGroupSpace(app.getUserId(), id, total, used);
                            }
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Result result) {
                        onResult(result);
                    }

                    public void onResult(Result result) {
                        if (getView() == null) return;
                        if ("0".equals(result.getErrorCode())) {
                            // The row is read back from the database, which holds the values
                            // written in the map step above.
                            getView().updateGroup(friendGroupDb.getGroupById(app.getUserId(), id));
                        }
                    }
                });
    }


    /**
     * Sends the mute change for groupId to the server; call it only with a view attached, because
     * the first line uses getView() without a check.
     */
    public void updateMute(final int flag) {
        getView().showProgress(R.string.dialog_loading);
        // The flag goes in the third setting argument and -1 in the fourth; updateAdmin uses the
        // reverse order.
        userModel.editGroupSetting(groupId, null, flag, -1).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                if ("0".equals(result.getErrorCode())) {
                    // The local group status changes only after the server accepts the change.
                    GroupService.getInstance(appContext).updateGroupStatus(groupId, flag);
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Result>() {
            @Override
            public void call(Result result) {
                if (getView() == null) return;
                getView().hideProgress();
                if ("0".equals(result.getErrorCode())) {
                    UIHelper.refreshGroupList(appContext);
                } else {
                    getView().showToast(result.getErrorMsg());
                    // On failure the view gets the opposite value, 0 for flag 1 and 1 for any
                    // other flag, and the error path below does the same.
                    getView().showMemberCount(flag == 1 ? 0 : 1);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (getView() == null) return;
                getView().hideProgress();
                getView().showStatus(R.string.app_error_http_time_out);
                getView().showMemberCount(flag == 1 ? 0 : 1);
            }
        });

    }

    /**
     * Sends flag as the fourth group setting argument and, on success, stores it as the local
     * group flag; success brings no further view update.
     */
    public void updateAdmin(final int flag) {
        getView().showProgress(R.string.dialog_loading);
        userModel.editGroupSetting(groupId, null, -1, flag).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                if ("0".equals(result.getErrorCode())) {
                    GroupService.getInstance(appContext).updateGroupFlag(groupId, flag);
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Result>() {
            @Override
            public void call(Result result) {
                if (getView() == null) return;
                getView().hideProgress();
                if (!"0".equals(result.getErrorCode())) {
                    // On failure the view gets the two low bits with flag's bits cleared: flag 1
                    // gives 2, flag 2 gives 1, flag 0 gives 3 and flag 3 gives 0.
                    getView().setMuteState(3 & (~flag));
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (getView() == null) return;
                getView().hideProgress();
                getView().setMuteState(3 & (~flag));
            }
        });
    }

    /**
     * Sends the invite setting for groupId and, on success, stores it as the local group state and
     * passes the same flag to setAdminState.
     */
    public void updateInvite(final int flag) {
        getView().showProgress(R.string.dialog_loading);
        userModel.editGroupInvite(groupId, flag).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                if ("0".equals(result.getErrorCode())) {
                    GroupService.getInstance(appContext).updateGroupState(groupId, flag);
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onNext(Result result) {
                onResult(result);
            }

            @Override
            public void onError(Throwable e) {
                // An error only hides the progress indicator and logs; the view's state is not
                // reset.
                if (getView() != null) getView().hideProgress();
                Logger.e(e.toString());
            }

            @Override
            public void onCompleted() {
            }

            public void onResult(Result result) {
                if (getView() == null) return;
                getView().hideProgress();
                if ("0".equals(result.getErrorCode())) {
                    getView().setAdminState(flag);
                } else {
                    getView().showToast(result.getErrorMsg());
                }
            }
        });
    }

    /**
     * Dissolves the group on the server; on success the group's chat messages get a status update,
     * the group is removed locally and a group list refresh is requested, all on the io thread
     * before the view sees the result.
     */
    public void dissolveGroup(final long id) {
        getView().showProgress(R.string.dialog_loading);
        actionSubscription = groupListModel.dissolveGroup(appContext, id)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if ("0".equals(result.getErrorCode())) {
                            // Messages are updated before the group row is removed, and both steps
                            // are keyed by the current user and the group id.
                            GroupService.getInstance(appContext).updateGroupMessageStatus(appContext.getUserId(), id, EnumType.CHATTYPE.GROUP.code);
                            GroupService.getInstance(appContext).removeGroup(appContext.getUserId(), id);
                            UIHelper.refreshGroupList(appContext);
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        LogUtil.logError("dds_error", e.toString());
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(Result result) {
                        onResult(result);
                    }

                    public void onResult(Result result) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        if ("0".equals(result.getErrorCode())) {
                            // The view shows a success message and refreshes itself; any other
                            // code shows the server's message instead.
                            getView().showStatus(R.string.group_del_succ);
                            getView().refresh();
                        } else {
                            getView().showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Leaves the group; the flow matches dissolveGroup but uses deleteGroup in place of
     * removeGroup.
     */
    public void quitGroup(final long id) {
        getView().showProgress(R.string.dialog_loading);
        actionSubscription = groupListModel.quitGroup(appContext, id)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if ("0".equals(result.getErrorCode())) {
                            GroupService.getInstance(appContext).updateGroupMessageStatus(appContext.getUserId(), id, EnumType.CHATTYPE.GROUP.code);
                            GroupService.getInstance(appContext).deleteGroup(appContext.getUserId(), id);
                            UIHelper.refreshGroupList(appContext);
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        getView().hideProgress();
                    }

                    @Override
                    public void onNext(Result result) {
                        onResult(result);
                    }

                    public void onResult(Result result) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        // A code other than "0" only hides the progress indicator and shows no
                        // message.
                        if ("0".equals(result.getErrorCode())) {
                            getView().showStatus(R.string.group_quit_succ);
                            getView().refresh();
                        }
                    }
                });
    }

    /**
     * Uploads a new group avatar from the given path and, when the server returns a file URL,
     * stores it in both local tables and shows it.
     */
    public void uploadAvatar(final long id, String path) {
        getView().showProgress(R.string.dialog_loading);
        userModel.editGroupAvatar(id, path)
                .map(new Func1<Result, String>() {
                    @Override
                    public String call(Result result) {
                        // The map yields the full URL on success and null when the code is not
                        // "0", the value is empty or no fileUrl comes back.
                        if ("0".equals(result.getErrorCode())) {
                            String json = JsonUtil.object2Json(result.getValue());
                            String path = null;
                            if (StringUtils.isNotEmpty(json)) {
                                Map<String, Object> map = JsonUtil.json2Map(json);
                                if (map.get("fileUrl") != null) {
                                    // The relative fileUrl is expanded with UriUtil.resolveUrl,
                                    // and that full URL is stored in both the group message table
                                    // and the friend group table.
                                    path = UriUtil.resolveUrl((String) map.get("fileUrl"));
                                    groupMessageDb.updateGroupAvatar(appContext.getUserId(), id, path);
                                    friendGroupDb.updateGroupAvatar(appContext.getUserId(), id, path);
                                    return path;
                                }
                            }
                        }
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (getView() != null) getView().hideProgress();
                Logger.e(e.toString());
            }

            @Override
            public void onNext(String result) {
                onAvatarUpdated(result);
            }

            public void onAvatarUpdated(String result) {
                if (getView() != null) {
                    getView().hideProgress();
                    // A null result means no URL was returned, so only the progress indicator is
                    // hidden.
                    if (result == null) return;
                    getView().showToast(appContext.getString(R.string.mark_success));
                    getView().showNotice(result);
                }
            }
        });
    }

    /**
     * Cancels the three stored subscriptions before the base class detaches the view; the other
     * chains are not stored and rely on their null-view checks.
     */
    @Override
    public void detachView() {
        if (groupSubscription != null && !groupSubscription.isUnsubscribed()) {
            groupSubscription.unsubscribe();
        }
        if (spaceSubscription != null && !spaceSubscription.isUnsubscribed()) {
            spaceSubscription.unsubscribe();
        }
        if (actionSubscription != null && !actionSubscription.isUnsubscribed()) {
            actionSubscription.unsubscribe();
        }
        super.detachView();
    }
}
