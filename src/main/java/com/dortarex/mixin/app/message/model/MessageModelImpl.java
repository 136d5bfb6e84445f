/*
 * Client calls for message endpoints, mixing blocking methods that post through the OkGoUtils sync
 * helpers and return a parsed bean with Rx methods that return an Observable mapped from the reply
 * text. Five of the six blocking methods catch the failure, report it and return null;
 * updateMsgStatus alone lets AppException reach its caller. getMsgStatus and getDownLoadCloudUrl
 * parse with AppContext.getInstance() instead of a passed context. The class keeps no fields, so
 * calls share no state.
 */
package com.dortarex.mixin.app.message.model;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.MessageBeanList;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.DateUtil;
import com.dortarex.mixin.utils.LogUtil;

import java.io.InputStream;

import rx.Observable;
import rx.functions.Func1;

public class MessageModelImpl implements MessageModel {

    /**
     * Reads the message list as a stream rather than a string and hands it to
     * MessageBeanList.fromStream, with start and end times logged around the download.
     */
    public MessageBeanList getMsgList(AppContext context, HttpParams params) {
        try {
            LogUtil.logDebug("dds_net", "------------POST--------");
            LogUtil.logDebug("dds_net", "getMsgList start time:"+DateUtil.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            InputStream inputStream = OkGoUtils.getInputStream(Urls.getInstance().getMsgListUrl(), params);
            LogUtil.logDebug("dds_net", "getMsgList end time:"+DateUtil.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            // 解析
            MessageBeanList historyBean = MessageBeanList.fromStream(context, inputStream);
            return historyBean;
        } catch (Exception e) {
            // Catches every Exception, so a network failure and a parse failure both end here and
            // yield null.
            Logger.e("getMsgList：" + e.getMessage());
            return null;
        }
    }

    /**
     * Posts caller-built params to the customer read-message URL; returns null after logging when
     * the post throws AppException.
     */
    public Result readFeedbackMsg(AppContext context, HttpParams params) {
        try {
            String responseStr = OkGoUtils.postRequestSync(Urls.getInstance().getCustomerReadMsgUrl(), params);
            LogUtil.logDebug("dds_net", "readFeedbackMsg:" + responseStr);
            return Result.fromJsonMap(context, responseStr);
        } catch (AppException e) {
            LogUtil.logError("dds_error", e.toString());
            return null;
        }
    }

    /**
     * Sends msgID with acceptType to the move-cloud-file URL; the reply becomes a Result in the
     * map step.
     */
    public Observable<Result> moveCloudFile(final AppContext context, String msgID, int acceptType) {
        final HttpParams params = new HttpParams();
        params.put("msgID", msgID);
        params.put("acceptType", acceptType);
        return OkGoUtils.postRequest(Urls.getInstance().getMoveCloudFileUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "moveCloudFile:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    /**
     * Blocking, and AppException from the post propagates to the caller. The status field carries
     * remoteAddr and toID carries role, so callers pass values by that mapping.
     */
    public Result updateMsgStatus(AppContext context, String msgID, String remoteAddr, long role) throws AppException {
        final HttpParams params = new HttpParams();
        params.put("status", remoteAddr);
        params.put("toID", role);
        params.put("msgID", msgID);
        String responseStr = OkGoUtils.postRequestSync(Urls.getInstance().getUpdateMsgStatusUrl(), params);
        LogUtil.logDebug("dds_net", "updateMsgStatus:\n" + responseStr);
        return Result.fromJsonMap(context, responseStr);
    }

    /**
     * Takes no context argument because the map step parses with the AppContext singleton.
     */
    public Observable<Result> getMsgStatus(String msgID) {
        final HttpParams params = new HttpParams();
        params.put("msgID", msgID);
        return OkGoUtils.postRequest(Urls.getInstance().getMsgStatusUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getMsgStatus:" + response);
                        return Result.fromJsonMap(AppContext.getInstance(), response);
                    }
                });
    }

    /**
     * Same shape as getMsgStatus against the cloud download URL; msgID is also logged while the
     * request is set up.
     */
    public Observable<Result> getDownLoadCloudUrl(String msgID) {
        final HttpParams params = new HttpParams();
        params.put("msgID", msgID);
        LogUtil.logDebug("dds_net", "msgID" + msgID);
        return OkGoUtils.postRequest(Urls.getInstance().getDownloadCloudFileUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "getDownLoadCloudUrl:" + response);
                        return Result.fromJsonMap(AppContext.getInstance(), response);
                    }
                });
    }

    /**
     * Posts caller-built params to the destroy-message URL; a null return means postRequestSync
     * threw AppException.
     */
    public Result postRequest(AppContext context, HttpParams params) {
        String url = Urls.getInstance().getDestroyMsgUrl();
        try {
            return Result.fromJsonMap(context, OkGoUtils.postRequestSync(url, params));
        } catch (AppException e) {
            Logger.e(e.toString());
            return null;
        }

    }

    /**
     * Sends msgID, toID and type, with isGroup filled from cmd; toID and isGroup come from int
     * arguments.
     */
    public Observable<Result> abort(final AppContext context, String msgID, int toId, int type, int cmd) {
        final HttpParams params = new HttpParams();
        params.put("msgID", msgID);
        params.put("toID", toId);
        params.put("type", type);
        params.put("isGroup", cmd);
        return OkGoUtils.postRequest(Urls.getInstance().getAbortMsgUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "abort:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }

    // groupId is not sent; only lastTime is used by the request
    public FriendCircleGroupList getGroupList(AppContext context, int groupId, long typeTag) {
        // typeTag is treated as a millisecond timestamp: it is sent as lastTime and formatted as a
        // date in the log line.
        final HttpParams params = new HttpParams();
        params.put("lastTime", typeTag);
        LogUtil.logDebug("dds_net", "getGroupList:" + typeTag + "--" + DateUtil.formatTimestamp(typeTag, "yyyy-MM-dd HH:mm:ss"));
        try {
            String url = Urls.getInstance().getMyGroupsUrl();
            // Blocking counterpart of GroupListModelImpl.getMyRemoteGroupList: same URL and field,
            // parsed by the same FriendCircleGroupList.parseResult.
            FriendCircleGroupList groupList = FriendCircleGroupList.parseResult(context, OkGoUtils.postRequestSync(url, params));
            return groupList;
        } catch (AppException e) {
            Logger.e(e.toString());
            return null;
        }
    }

    /**
     * Blocking counterpart of GroupListModelImpl.getGroupAffiche with the same lastTime and
     * groupID fields; failures are printed and mapped to null.
     */
    public FriendCircleAfficheList getGroupAfficheList(AppContext context, long updateTime, long groupID) {
        final HttpParams params = new HttpParams();
        params.put("lastTime", updateTime);
        params.put("groupID", groupID);
        try {
            String responseStr = OkGoUtils.postRequestSync(Urls.getInstance().getAfficheListUrl(), params);
            LogUtil.logDebug("dds_net", "getGroupAfficheLMsg:\n" + responseStr);
            return FriendCircleAfficheList.parseResponse(context, responseStr);
        } catch (AppException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends both a numeric id and a string noticeId to the notice-read URL and returns the parsed
     * Result.
     */
    public Observable<Result> noticeRead(final AppContext context, long id, String noticeId) {
        final HttpParams params = new HttpParams();
        params.put("id", id);
        params.put("noticeId", noticeId);
        return OkGoUtils.postRequest(Urls.getInstance().getNoticeReadUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String response) {
                        LogUtil.logDebug("dds_net", "noticeRead:" + response);
                        return Result.fromJsonMap(context, response);
                    }
                });
    }


}
