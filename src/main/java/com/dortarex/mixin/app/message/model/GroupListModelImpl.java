/*
 * Client for the server's group endpoints: each method fills an HttpParams form from its
 * arguments, posts it to a URL taken from the Urls singleton, and parses the reply text into a
 * bean. Most methods return an Observable made by transform(StringConvert, RxAdapter) followed by
 * a map step that usually logs the raw reply under dds_net and then parses it with the caller's
 * context. applyGroupList, getGroupNumListSync and getGroupInfoSync instead call postRequestSync,
 * wait for the text, and return null when it throws AppException, so their callers must check for
 * null.
 */
package com.dortarex.mixin.app.message.model;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.app.message.bean.FriendCircleFileList;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.FriendCircleInfoList;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.bean.MessageNotReadBean;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import java.io.File;

import rx.Observable;
import rx.functions.Func1;

/**
 * Holds no fields, so every request is built from the method arguments alone and calls need no
 * particular order.
 */
public class GroupListModelImpl implements GroupListModel {


    /**
     * Posts groupName and a fixed VISIBLE identity, and attaches the avatar only when fileUrl
     * names an existing local file; a path to nothing yields a request without avatar rather than
     * an error.
     */
    public Observable<Result> createGroup(final Context context, final String fileUrl, final String groupName) {
        final HttpParams params = new HttpParams();
        params.put("groupName", groupName);
        params.put("identity", EnumType.FriendCircleVisible.VISIBLE.code);
        // new File rejects a null path with NullPointerException, so fileUrl must be non-null even
        // when no avatar is wanted.
        File file = new File(fileUrl);
        if (file.exists()) {
            params.put("avatar", file);
        }
        // transform turns the post into an Observable of the body text; in the map step below, an
        // exception thrown while parsing reaches subscribers through onError.
        return OkGoUtils.postRequest(Urls.getInstance().getGroupAddUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "CreateNewGroup:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Answers the invitation identified by applyID; type is forwarded as given and identity is
     * pinned to VISIBLE, with the same pipeline written as a lambda.
     */
    public Observable<Result> answerGroupInvitation(final AppContext context, final long applyID, final int type) {
        final HttpParams params = new HttpParams();
        params.put("applyID", applyID);
        params.put("type", type);
        params.put("identity", EnumType.FriendCircleVisible.VISIBLE.code);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupAgreeUrl(), params).transform(StringConvert.create(), RxAdapter.create())
                .map(response -> {
                    LogUtil.logDebug("dds_net", "answerGroupInvitation:" + response);
                    return Result.fromJsonMap(context, response);
                });
    }

    /**
     * Blocking: the reply comes back as a return value, so the calling thread waits for it.
     */
    public FriendCircleInfoList applyGroupList(AppContext context) {
        FriendCircleInfoList list = null;
        HttpParams params = new HttpParams();
        // The cursor is fixed at 0 rather than taken from the caller, so every call sends the same
        // request body.
        params.put("lastGroupNoticeID", 0);
        try {
            String content = OkGoUtils.postRequestSync(Urls.getInstance().getGroupApplyListUrl(), params);
            LogUtil.logDebug("dds_net", "applyGroupList:" + content);
            list = FriendCircleInfoList.parseResult(context, content);
        } catch (AppException e) {
            // The failure is only logged; control falls through to return list, which is still
            // null.
            Logger.e("applyGroupList：" + e.toString());
        }
        return list;
    }


    /**
     * Sends only groupID to the group-delete URL and reports the server's answer as a Result.
     */
    public Observable<Result> dissolveGroup(final AppContext context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupDeleteUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "dissolveGroup:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Targets the group-file delete URL with fileID alone; no group id is sent, and the log label
     * reads deleteGroupFile.
     */
    @Override
    public Observable<Result> deleteGroup(final AppContext context, long fileID) {
        final HttpParams params = new HttpParams();
        params.put("fileID", fileID);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupDeleteFileUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "deleteGroupFile:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Sends groupID to the group-file-list URL; the reply is parsed by
     * FriendCircleFileList.parseResult inside the map step.
     */
    @Override
    public Observable<FriendCircleFileList> listGroupFiles(final AppContext context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupFileListUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleFileList>() {
                    @Override
                    public FriendCircleFileList call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupFileList:" + response);
                        return FriendCircleFileList.parseResult(context, response);
                    }
                });
    }

    /**
     * Sends groupID with a lastTime cursor and parses the reply with
     * FriendCircleUserList.fromJson; getGroupNumListSync posts the same body to the same URL.
     */
    public Observable<FriendCircleUserList> getGroupNumList(final AppContext context, long groupId, long lastTime) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        params.put("lastTime", lastTime);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupUsersUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleUserList>() {
                    @Override
                    public FriendCircleUserList call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupNumList:" + response);
                        return FriendCircleUserList.fromJson(context, response);
                    }
                });
    }
    /**
     * Blocking twin of getGroupNumList: same URL and fields, but AppException is printed and
     * turned into a null return instead of an onError signal, and the reply is not logged.
     */
    public FriendCircleUserList getGroupNumListSync(final AppContext context, long groupId, long lastTime) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        params.put("lastTime", lastTime);
        try {
            String content = OkGoUtils.postRequestSync(Urls.getInstance().getGroupUsersUrl(), params);
            return FriendCircleUserList.fromJson(context, content);
        } catch (AppException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches one group's details as a FriendCircleGroupList; takes a plain Context, which goes
     * straight to the parser.
     */
    public Observable<FriendCircleGroupList> getGroupInfo(final Context context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupInfoUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleGroupList>() {
                    @Override
                    public FriendCircleGroupList call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupInfo:" + response);
                        return FriendCircleGroupList.parseResult(context, response);
                    }
                });
    }

    /**
     * Blocking twin of getGroupInfo with the same request; returns null after printing the stack
     * trace when postRequestSync throws AppException.
     */
    public FriendCircleGroupList getGroupInfoSync(final Context context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        try {
            String content = OkGoUtils.postRequestSync(Urls.getInstance().getGroupInfoUrl(), params);
            return FriendCircleGroupList.parseResult(context, content);
        } catch (AppException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts an invitation and parses the reply as a FriendCircleGroupList. groupID is filled from
     * inviteId and fromID from groupId, with toID taken from mixinIds, so callers supply values by
     * that mapping.
     */
    public Observable<FriendCircleGroupList> inviteGroupUser(final AppContext context, long inviteId, long groupId,
                                                             String mixinIds, int type) {
        final HttpParams params = new HttpParams();
        params.put("groupID", inviteId);
        params.put("fromID", groupId);
        params.put("toID", mixinIds);
        params.put("type", type);
        LogUtil.logError("dds_test", params.toString());
        return OkGoUtils.postRequest(Urls.getInstance().getGroupInviteUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleGroupList>() {
                    @Override
                    public FriendCircleGroupList call(String response) {
                        LogUtil.logDebug("dds_net", "inviteGroupUser:" + response);
                        return FriendCircleGroupList.parseResult(context, response);
                    }
                });
    }

    /**
     * Same URL and field mapping as inviteGroupUser, but the reply is parsed as a Result instead
     * of a group list.
     */
    public Observable<Result> inviteGroupUserResult(final AppContext context, long inviteId, long groupId,
                                                String mixinIds, int type) {
        final HttpParams params = new HttpParams();
        params.put("groupID", inviteId);
        params.put("fromID", groupId);
        params.put("toID", mixinIds);
        params.put("type", type);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupInviteUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "inviteGroupUser2:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Posts lastTime to the my-groups URL; MessageModelImpl.getGroupList sends the same field to
     * this URL synchronously.
     */
    public Observable<FriendCircleGroupList> getMyRemoteGroupList(final AppContext context, long lastTime) {
        final HttpParams params = new HttpParams();
        params.put("lastTime", lastTime);
        return OkGoUtils.postRequest(Urls.getInstance().getMyGroupsUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleGroupList>() {
                    @Override
                    public FriendCircleGroupList call(String response) {
                        LogUtil.logDebug("dds_net", "getMyRemoteGroupList:" + response);
                        return FriendCircleGroupList.parseResult(context, response);
                    }
                });
    }

    /**
     * Posts groupID to the group-quit URL and returns the parsed Result.
     */
    public Observable<Result> quitGroup(final AppContext context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupQuitUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "quitGroup:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Posts groupID to the space-status URL; the reply is parsed with the plain Context the caller
     * passes.
     */
    public Observable<Result> getGroupSpaceStatus(final Context context, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getGroupSpaceStatusUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupSpaceStatus:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Sends msgID and groupID to the unread-users URL and parses the reply with
     * MessageNotReadBean.fromJson; index does not reach the request.
     */
    public Observable<MessageNotReadBean> getGroupMsgUnRead(final AppContext context, long groupId, String msgId, int index) {
        final HttpParams params = new HttpParams();
        params.put("msgID", msgId);
        params.put("groupID", groupId);
        LogUtil.logError("dds_test", params.toString());
        return OkGoUtils.postRequest(Urls.getInstance().getGroupUnreadUsersUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, MessageNotReadBean>() {
                    @Override
                    public MessageNotReadBean call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupMsgUnRead:" + response);
                        return MessageNotReadBean.fromJson(context, response);
                    }
                });
    }

    /**
     * Sends title, content and groupID to the send-affiche URL and parses the reply into a Result.
     */
    public Observable<Result> sendGroupNotice(final Context context, String title, String content, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("title", title);
        params.put("content", content);
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getSendAfficheUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupSpaceStatus:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Sends lastTime taken from l plus groupID to the affiche-list URL; this map step parses
     * without logging. MessageModelImpl.getGroupAfficheList posts the same fields synchronously.
     */
    public Observable<FriendCircleAfficheList> getGroupAffiche(final AppContext context, long l, long groupId) {
        final HttpParams params = new HttpParams();
        params.put("lastTime", l);
        params.put("groupID", groupId);
        return OkGoUtils.postRequest(Urls.getInstance().getAfficheListUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, FriendCircleAfficheList>() {
                    @Override
                    public FriendCircleAfficheList call(String response) {
                        return FriendCircleAfficheList.parseResponse(context, response);
                    }
                });
    }

    /**
     * Posts only id to the delete-affiche URL and returns the parsed Result.
     */
    public Observable<Result> getGroupSpaceInfo(final Context context, long id) {
        final HttpParams params = new HttpParams();
        params.put("id", id);
        return OkGoUtils.postRequest(Urls.getInstance().getDeleteAfficheUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupSpaceStatus:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Sends id with the new title and content to the edit-affiche URL; isStick is forwarded as an
     * int flag.
     */
    public Observable<Result> updateGroupNotice(final Context context, String title, String content,
                                                long id, int isStick) {
        final HttpParams params = new HttpParams();
        params.put("id", id);
        params.put("title", title);
        params.put("content", content);
        params.put("isStick", isStick);
        return OkGoUtils.postRequest(Urls.getInstance().getEditAfficheUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getGroupSpaceStatus:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }


}
