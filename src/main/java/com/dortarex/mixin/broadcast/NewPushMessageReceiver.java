/*
 * Turns messages broadcast by the push service into notifications, incoming calls and sync jobs.
 * onReceive accepts only the UIConfig push action for a logged-in user. It parses the "message"
 * extra into a ResponseMsg and hands it to dispatchMessage, which switches on the action string to
 * one handler per type. Each handler converts the ResponseMsg to its own type and returns quietly
 * when that fails. Most handlers end in NotificationUtil.notifyMessage with a random id, a target
 * id, a name, a numeric type and the activity to open. Person and group messages are checked
 * against stored messages first, and only new ones trigger an offline-message pull on a pool
 * thread.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.activity.CalendarActivity;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.app.message.activity.NewNotifyActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.longconn.response.CustomerMsg;
import com.dortarex.mixin.longconn.response.GroupAfficheNotice;
import com.dortarex.mixin.longconn.response.GroupInOutNotice;
import com.dortarex.mixin.longconn.response.GroupInviteJoin;
import com.dortarex.mixin.longconn.response.GroupMsg;
import com.dortarex.mixin.longconn.response.PersonMsg;
import com.dortarex.mixin.longconn.response.ResponseMsg;
import com.dortarex.mixin.longconn.response.SystemNotice;
import com.dortarex.mixin.longconn.response.WebrtcMsg;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NotificationUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.webrtc.WebrtcUtil;

import java.util.Random;

/**
 * 推送消息接收广播
 */
public class NewPushMessageReceiver extends BroadcastReceiver {
    /**
     * Reassigned from AppContext.getInstance() at the start of every onReceive, before any handler
     * uses it.
     */
    private AppContext appContext;
    /**
     * Source of notification ids. nextInt(100) gives a value from 0 to 99, so two notifications
     * can get the same id.
     */
    private Random random = new Random();

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = AppContext.getInstance();
        final String action = intent.getAction();
        // Both guards run before the extra is read, so broadcasts with another action, or any
        // broadcast while logged out, are dropped.
        if (!UIConfig.pushServiceAction.equals(action)) return;
        if (!SPConfig.isLoggedIn(context)) return;

        final String messageData = intent.getStringExtra("message");
        LogUtil.logDebug("dds_mina", "TPN -------------------------");

        if (TextUtils.isEmpty(messageData)) return;

        LogUtil.logDebug("dds_mina", "NewPushMessageReceiver messageReceived:\n" + messageData);

        // The anonymous TypeToken subclass gives the parser the full target type. A null result
        // means the text could not be turned into a ResponseMsg, and handling ends there.
        ResponseMsg responseMsg = ResponseMsg.jsonToObject(messageData, new TypeToken<ResponseMsg>() {
        });

        if (responseMsg == null) return;

        dispatchMessage(responseMsg);
    }

    /**
     * 消息分发器
     *
     * @param responseMsg responseMsg
     */
    private void dispatchMessage(ResponseMsg responseMsg) {
        String action = responseMsg.getAction();

        // A switch on a null String throws NullPointerException, so null and empty actions return
        // first.
        if (TextUtils.isEmpty(action)) return;

        // An action that matches no case falls through the switch and has no effect.
        switch (action) {
            case "voip":
                handleVoip(responseMsg);
                break;
            case "voip_meeting":
                handleVoipMeeting(responseMsg);
                break;
            //用户消息
            case "person_message":
                handlePersonMessage(responseMsg);
                break;
            //群消息
            case "group_message":
                handleGroupMessage(responseMsg);
                break;
            case "customer_message":
                LogUtil.logDebug("dds_test", "小秘书消息" + responseMsg);
                handleCustomerMessage(responseMsg);
                break;
            //系统通知
            case "system_notice":
                handleSystemNotice(responseMsg);
                break;
            //通讯录好友申请
            case "friend_apply": {
                String appName = appContext.getString(R.string.app_name);
                String friendRequest = appContext.getString(R.string.friend_requests);
                // A friend request has no parsed payload. The notification shows the app name and
                // a fixed text, with target id 0 and type 3, and opens NewNotifyActivity.
                NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, friendRequest, 0, null, 3, NewNotifyActivity.class);
            }
            break;
            //通讯录同步
            case "contact": {
                // A contact change only starts a business sync; no notification is shown.
                ContractService.startBusinessSync(appContext);
            }
            break;
            //更新用户信息
            case "update_user_info": {
                // Syncs the current user's own profile again.
                ContractService.startPersonalSync(appContext, appContext.getUserId());
            }
            break;
            //通知群公告
            case "group_affiche": {
                handleGroupAffiche(responseMsg);
            }
            break;
            //邀请加群通知
            case "invite_join_group": {
                handleInviteJoinGroup(responseMsg);
            }
            break;
            //解散群消息
            case "delete_group": {
                handleDeleteGroup(responseMsg);
            }
            break;
            //踢出群消息
            case "kick_group": {
                handleKickGroup(responseMsg);
            }
            break;
            //日程
            case "schedule_notice": {
                // A schedule notice uses an empty title and name, type 5, and opens
                // CalendarActivity.
                NotificationUtil.notifyMessage(appContext, random.nextInt(100), "", appContext.getString(R.string.notify_schedule_tips), 0, "", 5, CalendarActivity.class);
            }
            break;
        }
    }

    /**
     * 踢出群通知
     *
     * @param responseMsg responseMsg
     */
    private void handleKickGroup(ResponseMsg responseMsg) {
        GroupInOutNotice groupInOutNotify = GroupInOutNotice.responseMsgToObject(responseMsg, new TypeToken<GroupInOutNotice>() {
        });
        if (groupInOutNotify == null) return;
        long userId = appContext.getUserId();
        //本人
        if (userId == groupInOutNotify.getUserID()) {
            String appName = appContext.getString(R.string.app_name);
            String message = appContext.getString(R.string.kick_group_message);
            NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, message, 0, null, 3, NewNotifyActivity.class);
        }
    }

    /**
     * 群解散通知
     *
     * @param responseMsg responseMsg
     */
    private void handleDeleteGroup(ResponseMsg responseMsg) {
        GroupInOutNotice groupInOutNotify = GroupInOutNotice.responseMsgToObject(responseMsg, new TypeToken<GroupInOutNotice>() {
        });
        if (groupInOutNotify == null) return;
        String appName = appContext.getString(R.string.app_name);
        FriendGroupDB fg = new FriendGroupDB(appContext);
        // The group name comes from the local FriendGroupDB for the current user, not from the
        // notice itself.
        String groupName = fg.getGroupName(appContext.getUserId(), groupInOutNotify.getGroupID());
        String message = appContext.getString(R.string.group_dismiss, groupName);
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, message, 0, null, 3, NewNotifyActivity.class);

    }

    /**
     * 受邀请加群通知
     *
     * @param responseMsg responseMsg
     */
    private void handleInviteJoinGroup(ResponseMsg responseMsg) {
        GroupInviteJoin groupInviteJoin = GroupInviteJoin.responseMsgToObject(responseMsg, new TypeToken<GroupInviteJoin>() {
        });
        if (groupInviteJoin == null) return;
        String appName = appContext.getString(R.string.app_name);

        // The inviter's name and the group name from the notice fill the two placeholders of
        // group_join_message.
        String message = appContext.getString(R.string.group_join_message,
                groupInviteJoin.getInviteUsername(),groupInviteJoin.getGroupName());
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName,
                message, 0, null, 3, NewNotifyActivity.class);
    }

    /**
     * 群公告通知
     *
     * @param responseMsg responseMsg
     */
    private void handleGroupAffiche(ResponseMsg responseMsg) {
        GroupAfficheNotice groupAffiche = GroupAfficheNotice.responseMsgToObject(responseMsg,
                new TypeToken<GroupAfficheNotice>() {
                });
        if (groupAffiche == null) return;
        long groupID = groupAffiche.getGroupID();
        MessageService ms = MessageService.getInstance(appContext);
        // The group name is looked up through MessageService by current user and group id.
        String groupName = ms.getGroupInfo(appContext.getUserId(), groupID).getGroupName();
        String appName = appContext.getString(R.string.app_name);
        String content = appContext.getString(R.string.affiche_notice);
        // Type 2 with the group id opens MessageGroupDetail for that group.
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, content, groupID, groupName, 2, MessageGroupDetail.class);
    }

    /**
     * 系统通知
     *
     * @param responseMsgToObject responseMsg
     */
    private void handleSystemNotice(ResponseMsg responseMsgToObject) {
        SystemNotice systemNotice = SystemNotice.responseMsgToObject(responseMsgToObject, new TypeToken<SystemNotice>() {
        });
        if (systemNotice == null) return;
        String nickname = appContext.getString(R.string.contact_notice_nickname);
        String appName = appContext.getString(R.string.app_name);
        String content = appContext.getString(R.string.affiche_notice);
        // The parsed notice only decides whether a notification appears; none of its fields are
        // used. The text is the same affiche_notice string as for group announcements, with target
        // id -1, and MainActivity opens.
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName,  content, -1, nickname, 1, MainActivity.class);
    }

    /**
     * 通知小秘书消息
     *
     * @param responseMsg responseMsg
     */
    private void handleCustomerMessage(ResponseMsg responseMsg) {
        CustomerMsg customerMsg = CustomerMsg.responseMsgToObject(responseMsg, new TypeToken<CustomerMsg>() {
        });
        if (customerMsg == null) return;
        String from_nickname = customerMsg.getFromNickname();
        // Falls back to the username when the sender's nickname is null or empty. For example, a
        // nickname of "" gives the username.
        String nickname = TextUtils.isEmpty(from_nickname) ? customerMsg.getFromUsername() : from_nickname;
        long fromID = customerMsg.getFromID();
        String content = appContext.getString(R.string.new_message);
        String appName = appContext.getString(R.string.app_name);
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, content, fromID, nickname, 1, MessageDetail.class);
    }

    /**
     * 通知用户消息
     *
     * @param responseMsg responseMsg
     */
    private void handlePersonMessage(ResponseMsg responseMsg) {
        PersonMsg personMsg = PersonMsg.responseMsgToObject(responseMsg, new TypeToken<PersonMsg>() {
        });
        if (personMsg == null) return;
        String msgID = personMsg.getMsgID();
        // A message with no id, or one already stored locally, produces neither a notification nor
        // a sync, so a repeated push does not notify twice.
        if (TextUtils.isEmpty(msgID) || MessageService.getInstance(appContext).messageExists(msgID)) return;
        String content = appContext.getString(R.string.new_message);
        String appName = appContext.getString(R.string.app_name);
        long fromID = personMsg.getFromID();
        // The display name is the remark the current user set for the sender, or else the sender's
        // username.
        UserBean userBySource = PersonalService.getInstance(appContext).getUserBySource(appContext.getUserId(), fromID);
        String nickName = userBySource.getRemark();
        if (TextUtils.isEmpty(nickName)) {
            nickName = userBySource.getUsername();
        }

        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, content, fromID, nickName, 1, MessageDetail.class);
        syncContacts();
    }

    /**
     * 通知群消息
     *
     * @param responseMsg responseMsg
     */
    private void handleGroupMessage(ResponseMsg responseMsg) {
        GroupMsg groupMessage = GroupMsg.responseMsgToObject(responseMsg, new TypeToken<GroupMsg>() {
        });
        if (groupMessage == null) return;
        String msgID = groupMessage.getMsgID();
        if (TextUtils.isEmpty(msgID) || MessageService.getInstance(appContext).groupMessageExists(msgID)) return;
        String content = appContext.getString(R.string.new_message);
        String groupMark = groupMessage.getGroupMark();
        // For group messages the target id is the group id, not the sender, and the label is the
        // group mark.
        long fromID = groupMessage.getGroupID();
        String appName = appContext.getString(R.string.app_name);
        NotificationUtil.notifyMessage(appContext, random.nextInt(100), appName, content, fromID, groupMark, 2, MessageGroupDetail.class);
        syncContacts();
    }

    /**
     * 音视频通话消息
     *
     * @param responseMsg responseMsg
     */
    private void handleVoip(ResponseMsg responseMsg) {
        WebrtcMsg webRtcMsg = WebrtcMsg.responseMsgToObject(responseMsg, new TypeToken<WebrtcMsg>() {
        });
        if (webRtcMsg == null) return;
        // Incoming calls are started from here only while the app is not resumed.
        if (AbstractActivityLifecycleCallback.isAppResumed()) return;
        WebrtcUtil.startIncomingCall(appContext, webRtcMsg);
    }

    /**
     * 音视频会议消息
     *
     * @param responseMsg responseMsg
     */
    private void handleVoipMeeting(ResponseMsg responseMsg) {
        WebrtcMsg webRtcMsg = WebrtcMsg.responseMsgToObject(responseMsg, new TypeToken<WebrtcMsg>() {
        });
        if (webRtcMsg == null) return;
        if (AbstractActivityLifecycleCallback.isAppResumed()) return;
        WebrtcUtil.startIncomingMeeting(appContext, webRtcMsg);
    }

    /**
     * Synchronized keeps checks within this receiver instance from overlapping. messageSyncing is
     * only read here, so a pull that is already running stops a new one from being queued.
     */
    private synchronized void syncContacts() {
        if (!ContractService.messageSyncing) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a ThreadPoolManager thread rather than on the main thread, where
                    // onReceive runs.
                    ContractService.pullOfflineMessages(appContext);
                }
            });
        }
    }
}
