/*
 * Runs every text message pushed by the long connection through a single background service:
 * enqueueMessage packs the raw JSON into an Intent, onHandleIntent parses it into a ResponseMsg,
 * and dispatchResponse picks a branch by the message's action string. Most branches parse the
 * payload into their own notice type, then update local storage through the message, business,
 * group and personal services, and ask UIHelper to refresh the matching screens. Work that must
 * not run inline is posted as a numbered Message to a Handler on the main looper. That Handler
 * mostly hands the job on to ThreadPoolManager, so one notice can cross three threads: the service
 * worker, the main thread and a pool thread.
 */
package com.dortarex.mixin.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.service.CalendarService;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleInfo;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.NewFriend;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.longconn.bean.PersonMsgStatus;
import com.dortarex.mixin.longconn.response.ContactNotice;
import com.dortarex.mixin.longconn.response.CustomerMsg;
import com.dortarex.mixin.longconn.response.DeviceMsg;
import com.dortarex.mixin.longconn.response.GroupAfficheNotice;
import com.dortarex.mixin.longconn.response.GroupInOutNotice;
import com.dortarex.mixin.longconn.response.GroupInviteJoin;
import com.dortarex.mixin.longconn.response.GroupMsg;
import com.dortarex.mixin.longconn.response.JoinGroupNotice;
import com.dortarex.mixin.longconn.response.MsgAbort;
import com.dortarex.mixin.longconn.response.MsgStatus;
import com.dortarex.mixin.longconn.response.NewFriendNotice;
import com.dortarex.mixin.longconn.response.PcMsg;
import com.dortarex.mixin.longconn.response.PersonMsg;
import com.dortarex.mixin.longconn.response.ResponseMsg;
import com.dortarex.mixin.longconn.response.SystemNotice;
import com.dortarex.mixin.longconn.response.WebrtcMsg;
import com.dortarex.mixin.utils.Callback;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.webrtc.WebrtcUtil;

import rx.Subscriber;

/**
 * 响应的事件处理类
 */
public class HandleMsgService extends IntentService {
    /**
     * Filled in onCreate, which the service runs before any intent reaches onHandleIntent; the
     * Handler's jobs read it too, so those jobs always see the same instance.
     */
    private AppContext appContext;
    /**
     * The nine codes below are the Message.what values shared by the send helpers and the Handler
     * switch. They are final ints with constant initializers, so they count as compile-time
     * constants and can serve as case labels. Each must stay unique and must stay constant.
     */
    private final int refreshAllMsgCode = 1;
    private final int groupMemberChangedCode = 2;
    private final int groupOwnerChangedCode = 3;
    private final int joinGroupDoneCode = 4;
    private final int msgAckCode = 5;
    private final int joinGroupSelfCode = 6;
    private final int groupInfoUpdatedCode = 7;
    private final int calendarRefreshCode = 8;
    private final int friendDeletedCode = 9;

    /**
     * IntentService uses this name for its worker thread, and it handles the queued intents one at
     * a time on that thread.
     */
    public HandleMsgService() {
        super("HandleMsgService");
    }

    /**
     * A null or empty payload is dropped here, so onHandleIntent never gets an intent without
     * text. Every other payload becomes its own startService call, which puts one more intent on
     * the worker's queue.
     */
    public static void enqueueMessage(AppContext context, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Intent intent = new Intent(context, HandleMsgService.class);
            intent.putExtra("msg", msg);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field so the dispatch branches and the Handler's Runnables don't each fetch
        // the singleton.
        appContext = AppContext.getInstance();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents without the "msg" extra are ignored. That is the only key enqueueMessage writes.
        if (intent != null && intent.hasExtra("msg")) {
            String msg = intent.getStringExtra("msg");
            // A payload that fails to parse comes back as null and is dropped with nothing logged.
            ResponseMsg message = ResponseMsg.jsonToObject(msg, new TypeToken<ResponseMsg>(){});
            if (message != null) dispatchResponse(message);
        }
    }

    /**消息事件处理器*/
    private void dispatchResponse(ResponseMsg message) {
        /*IP电话*/
        if("voip".equals(message.getAction())){
            // The action strings in the branches below are all different, so one action matches
            // only one branch body, even though the checks are separate ifs rather than else-ifs.
            // The branches run on the service worker thread, so blocking storage or network calls
            // inside them do not stall the UI.
            handleWebrtcCall(message);
        }
        /*视频会议*/
        if ("voip_meeting".equals(message.getAction())) {
            handleWebrtcMeeting(message);
        }
        /*接受私聊消息*/
        if ("person_message".equals(message.getAction())) {
            PersonMsg pMsg = PersonMsg.responseMsgToObject(message, new TypeToken<PersonMsg>(){});
            if (pMsg != null) {
                handlePersonMsg(pMsg);
            }
        }
        /*接受群聊消息*/
        if("group_message".equals(message.getAction())){
            GroupMsg gMsg = GroupMsg.responseMsgToObject(message, new TypeToken<GroupMsg>(){});
            if (gMsg != null) {
                handleGroupMsg(gMsg, appContext.getString(R.string.new_message));
            }
        }
        /*接收私聊消息状态*/
        if("person_message_status".equals(message.getAction())){
            MsgStatus msgStatus = MsgStatus.responseMsgToObject(message, new TypeToken<MsgStatus>(){});
            if (msgStatus != null) {
                handlePersonMsgStatus(msgStatus);
            }
        }
        /*接收私聊消息中止*/
        if("message_abort".equals(message.getAction())){
            MsgAbort msgAbort = MsgAbort.responseMsgToObject(message, new TypeToken<MsgAbort>(){});
            if (msgAbort != null) {
                handleMsgAbort(msgAbort);
            }
        }
        /*请求添加好友*/
        if ("friend_apply".equals(message.getAction())) {
            NewFriendNotice newFriendNotice = NewFriendNotice.responseMsgToObject(message, new TypeToken<NewFriendNotice>(){});
            if (newFriendNotice != null) {
                handleNewFriend(newFriendNotice);
            }
        }
        /*公钥更新*/
        if ("update_ecert_pubkey".equals(message.getAction())) {
            // A public-key update starts the same contact sync as a contact-list change, which is
            // the next branch.
            ContractService.startBusinessSync(appContext);
        }
        /*接收通讯录更新*/
        if ("contact".equals(message.getAction())) {
            ContractService.startBusinessSync(appContext);
        }
        /*接收个人信息更新*/
        if ("update_user_info".equals(message.getAction())) {
            // Only the signed-in user's own profile is re-synced, whatever ID the payload carries.
            ContractService.startPersonalSync(appContext,appContext.getUserId());
        }
        /*拒绝好友请求*/
        if("refuse_friend_apply".equals(message.getAction())){
            // This parse call takes no TypeToken, unlike most branches.
            PcMsg pcMsg = PcMsg.responseMsgToObject(message);
            if (null != pcMsg) {
                long userId = appContext.getUserId();
                // The pending friend request is removed by its contact ID, which must be a decimal
                // number string for Long.parseLong. The notice list is then refreshed so the
                // refused request disappears.
                BusinessService.getInstance(appContext).deleteNewFriend(userId,Long.parseLong(pcMsg.getContactID()));
                UIHelper.refreshNotices(appContext);
            }
        }
        /*更新好友备注信息*/
       if ("update_friend_mark".equals(message.getAction())) {
            PcMsg pcMsg = PcMsg.responseMsgToObject(message);
            if (null != pcMsg) {
                // The alias is written only when a friend ID is present. The contact list is
                // refreshed either way.
                if (pcMsg.getFriendID()!=null){
                    BusinessService.getInstance(appContext).updateContactAlias(appContext.getUserId(),Long.parseLong(pcMsg.getFriendID()),pcMsg.getMark());
                }
                UIHelper.refreshContactList(appContext);
            }
        }
        /*拒绝加入群*/
        if("refuse_join_group".equals(message.getAction())){
            // The group notifications are re-synced inline on the worker thread, and only then is
            // the notify page refreshed, so the page reads the synced data.
            BusinessService.getInstance(appContext).syncFriendCircleNotifies(appContext.getUserId());
            UIHelper.refreshGroupNotifies(appContext, 0);
        }
        /*同意加好友请求*/
        if("pass_friend_apply".equals(message.getAction())){
            ContactNotice contactNotice = ContactNotice.responseMsgToObject(message, new TypeToken<ContactNotice>(){});
            if (contactNotice != null) {
                BusinessService.getInstance(appContext).handleContactNotice(contactNotice);
            }
        }
        /*同意邀请加入群*/
        if("add_group".equals(message.getAction())){
            GroupAfficheNotice groupAfficheNotice = GroupAfficheNotice.responseMsgToObject(message, new TypeToken<GroupAfficheNotice>() {});
            if (null != groupAfficheNotice) {
                // Only the group ID goes to the main thread. The joinGroupDoneCode case reloads
                // the group list and then inserts the "you joined" prompt.
                sendGroupIdMessage(joinGroupDoneCode, groupAfficheNotice.getGroupID());
            }
        }
        /*接收邀请加入群事件*/
        if ("invite_join_group".equals(message.getAction())) {
            GroupInviteJoin groupInviteJoin = GroupInviteJoin.responseMsgToObject(message, new TypeToken<GroupInviteJoin>(){});
            if (groupInviteJoin != null) {
                // The invitation is turned into a notify record and saved for the current user,
                // and the notice badge is then refreshed.
                FriendCircleInfo group = groupInviteJoin.dataToGroupNotice();
                BusinessService.getInstance(appContext).saveFriendCircleNotify(group, appContext.getUserId());
                UIHelper.refreshNotices(appContext);
            }
        }
        /*接受删除群事件*/
        if ("delete_group".equals(message.getAction())) {
            GroupInOutNotice groupInOutNotice = GroupInOutNotice.responseMsgToObject(message, new TypeToken<GroupInOutNotice>() {});
            // The full refresh is posted before the null check, so it still happens when the
            // payload can't be parsed. The deleted-group UI hook needs the parsed group ID.
            sendWhatMessage(refreshAllMsgCode);
            if (null != groupInOutNotice) {
                UIHelper.onGroupDeleted(appContext, groupInOutNotice.getGroupID());
            }
        }
        /*接受踢出群事件*/
        if ("kick_group".equals(message.getAction())) {
            GroupInOutNotice groupInOutNotice = GroupInOutNotice.responseMsgToObject(message, new TypeToken<GroupInOutNotice>(){});
            if (null != groupInOutNotice) {
                long userId = appContext.getUserId();
                // If the kicked user is this account, the whole group and chat state is reloaded
                // and the UI leaves the group. Otherwise only the member list changes. It is
                // refreshed off the main thread through groupMemberChangedCode, which passes the
                // member's name and the "kick_group" action.
                if (groupInOutNotice.getUserID() == userId) {
                    sendWhatMessage(refreshAllMsgCode);
                    UIHelper.onKickedFromGroup(appContext, groupInOutNotice.getGroupID());
                } else{
                    sendGroupActionMessage(groupMemberChangedCode, groupInOutNotice.getGroupID(), groupInOutNotice.getUsername(), "kick_group");
                }
            }
        }
        /*接受群聊消息中止*/
        if ("group_message_abort".equals(message.getAction())) {
            MsgAbort msgAbort = MsgAbort.responseMsgToObject(message, new TypeToken<MsgAbort>(){});
            if (null != msgAbort) {
                handleGroupMsgAbort(msgAbort);
            }
        }
        /*接收群公告通知*/
        if ("group_affiche".equals(message.getAction())) {
            GroupAfficheNotice groupInOutNotice = GroupAfficheNotice.responseMsgToObject(message, new TypeToken<GroupAfficheNotice>() {});
            if (null != groupInOutNotice) {
                // A notice about a new announcement triggers a reload of that group's
                // announcements by group ID. No payload text is stored here.
                GroupService.getInstance(appContext).updateAffiches(groupInOutNotice.getGroupID());
            }
        }
        /*用户退群通知*/
        if ("quit_group".equals(message.getAction())) {
            GroupInOutNotice groupInOutNotice = GroupInOutNotice.responseMsgToObject(message, new TypeToken<GroupInOutNotice>() {});
            if (null != groupInOutNotice) {
                long userId = appContext.getUserId();
                if (groupInOutNotice.getUserID() == userId) {
                    sendWhatMessage(refreshAllMsgCode);
                    UIHelper.onQuitGroup(appContext, groupInOutNotice.getGroupID());
                } else{
                    sendGroupActionMessage(groupMemberChangedCode, groupInOutNotice.getGroupID(), groupInOutNotice.getUsername(), "quit_group");
                }
            }
        }
        /*用户进群通知*/
        if ("join_group".equals(message.getAction())) {
            JoinGroupNotice notice = JoinGroupNotice.responseMsgToObject(message, new TypeToken<JoinGroupNotice>() {});
            if (notice != null) {
                FriendCircleGroup group = notice.dataToGroupInfo();
                // The group record is saved before the user ID is parsed. If the parse fails, the
                // group stays saved, but the catch block skips the prompt line and the page
                // refreshes.
                BusinessService.getInstance(appContext).saveFriendGroup(group,appContext.getUserId());
                try {
                    // If the joining user is this account, a notify re-sync is also queued through
                    // joinGroupSelfCode. The prompt text differs: the own-join string, or the join
                    // string formatted with the member's name.
                    long userID = Long.parseLong(notice.getUserID());
                    if(userID == appContext.getUserId()){
                        sendWhatMessage(joinGroupSelfCode);
                        UIHelper.addGroupPromptMessage(appContext, notice.getGroupID(),"",null,userID, appContext.getString(R.string.you_join_group));
                    }else{
                        UIHelper.addGroupPromptMessage(appContext,
                                notice.getGroupID(),"",null,userID,
                                appContext.getString(R.string.join_group_message,notice.getUsername()));
                    }
                    UIHelper.refreshGroupChatPage(appContext, true);
                    UIHelper.refreshGroupInfoPage(appContext, true);
                }catch (Exception e){
                    LogUtil.logError("dds_test","join_group","dds_test");
                }
            }
        }
        /*群主变更*/
        if ("group_owner".equals(message.getAction())) {
            GroupInOutNotice groupInOutNotice = GroupInOutNotice.responseMsgToObject(message, new TypeToken<GroupInOutNotice>(){});
            if (null != groupInOutNotice) {
                // The new owner's user ID is passed on as "accountId", and the group admin record
                // is updated on a pool thread.
                sendGroupAccountMessage(groupOwnerChangedCode, groupInOutNotice.getGroupID(), groupInOutNotice.getUserID());
            }
        }
        /*群信息更新*/
        if ("update_group_info".equals(message.getAction())) {
            // The message has no payload. The handler re-fetches the whole group list and then
            // refreshes the chat list.
            sendWhatMessage(groupInfoUpdatedCode);
        }
        /*请求加入群*/
        if ("apply_join_group".equals(message.getAction())) {
            // A join request carries no data that is used here. It only triggers the same full
            // reload as leaving or deleting a group.
            sendWhatMessage(refreshAllMsgCode);
        }
        /*系统消息*/
        if ("system_notice".equals(message.getAction())) {
            SystemNotice sysNotice = SystemNotice.responseMsgToObject(message, new TypeToken<SystemNotice>(){});
            if (sysNotice != null) {
                handleSystemNotice(sysNotice, appContext.getString(R.string.new_message));
            }
        }
        /*小秘书消息*/
        if ("customer_message".equals(message.getAction())) {
            CustomerMsg cMsg = CustomerMsg.responseMsgToObject(message, new TypeToken<CustomerMsg>(){});
            if (cMsg != null) {
                // The description is looked up here but is not read inside handleCustomerMsg.
                String description = appContext.getString(R.string.new_message);
                LogUtil.logDebug("dds_test", "小秘书消息description" + description);
                handleCustomerMsg(cMsg, description);
            }
        }
        /*小秘书提醒*/
        if ("customer_notice".equals(message.getAction())) {
            PcMsg pcMsg = PcMsg.responseMsgToObject(message, new TypeToken<PcMsg>(){});
            if (pcMsg != null) {
                // A value of 1 means the assistant was switched on elsewhere, so the local
                // assistant contact is removed. Any other value restores the contact and first
                // resets the assistant chats for the current user.
                if (pcMsg.isCustomer()==1) {//打开
                    BusinessService.getInstance(appContext).deleteAssistantContact();//删除电脑小秘书信息
                    UIHelper.showTipsDialog(appContext, getString(R.string.set_assistant_tips));
                } else {
                    MessageService.getInstance(appContext).resetAssistantChats(appContext.getUserId());
                    BusinessService.getInstance(appContext).addAssistantContact();//增加电脑小秘书信息
                    UIHelper.showTipsDialog(appContext, getString(R.string.cancel_assistant_tips));
                }
            }
        }
        /*电脑小秘书消息*/
        if ("device_message".equals(message.getAction())) {
            DeviceMsg dMsg = DeviceMsg.responseMsgToObject(message, new TypeToken<DeviceMsg>(){});
            if (dMsg != null) {
                handleDeviceMsg(dMsg);
            }
        }
        /*////////////验证用户密码确认提示//////////////*/
        if ("update_ecert".equals(message.getAction())) {
            PcMsg pcMsg = PcMsg.responseMsgToObject(message, new TypeToken<PcMsg>(){});
            if (null != pcMsg) {
                // The check hashes the user's stored department value with MD5 and compares it
                // with the ecert in the payload. An empty payload value returns at once; a
                // mismatch shows the password-changed tip.
                String userDepartment = PersonalService.getInstance(appContext).getUserDepartment(appContext.getUserId());
                String ecert = EncDecUtil.md5Digest(userDepartment);
                if (TextUtils.isEmpty(pcMsg.getEcert())) return;
                if (!ecert.equals(pcMsg.getEcert())) {
                    UIHelper.showTipsDialog(AppContext.getInstance(), appContext.getString(R.string.receiver_alter_pwd_tips));
                }
            }
        }
        /*帐号退出*/
        if ("logout".equals(message.getAction())) {
            // The logout runs straight from the worker thread, and UIHelper gets the application
            // context.
            UIHelper.logout(AppContext.getInstance());
        }

        /*EUM push*/
        if ("upload_eum".equals(message.getAction())) {
            // The user's nickname is read from local storage and uploaded, and the Rx result is
            // received by the anonymous Subscriber below.
            UserModelImpl userModel = new UserModelImpl();
            userModel.uploadEum(PersonalService.getInstance(appContext).getUserNickname(appContext.getUserId()))
                    .subscribe(new Subscriber(){
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            // A failed upload is only logged. Nothing retries it.
                            Logger.e(e.toString());
                        }

                        @Override
                        public void onNext(Object o) {
                            // The raw Subscriber is not generic, so each emitted item is cast to
                            // Result. This assumes uploadEum emits Result objects.
                            handleResult((Result) o);
                        }

                        private void handleResult(Result result) {
                        }
                    });
        }
        /*好友被删除*/
        if ("delete_friend".equals(message.getAction())) {
            handleDeleteFriend();
        }
        /*管理后台重置密码*/
        if ("reset_pwd".equals(message.getAction())) {
            UIHelper.showTipsDialog(appContext, getString(R.string.receiver_alter_pwd_tips));
        }
        /*管理后台删除用户*/
        if ("delete_user".equals(message.getAction())) {
            UIHelper.showTipsDialog(appContext, getString(R.string.delete_user));
        }
        //接受长连接服务器时间差
        if("long_link_bind".equals(message.getAction())){
            // The data field is read as a Gson LinkedTreeMap holding a "serverTime" entry, and the
            // cast fails if the data has any other shape.
            LinkedTreeMap serverTimeMap = (LinkedTreeMap) message.getData();
            //本地与服务器的时间差
            long serverTime =Long.parseLong(String.valueOf(serverTimeMap.get("serverTime")))-System.currentTimeMillis();
            LogUtil.logDebug("dds_info","服务器时间差："+serverTime);
            // The offset is saved in preferences, so code that reads SPConfig can turn local times
            // into server times.
            SPConfig.setServerTime(appContext,serverTime);
        }

        if ("schedule_notice".equals(message.getAction())) {//日程提醒
            // A schedule reminder reloads the calendar schedules on a pool thread. The payload is
            // not read.
            sendWhatMessage(calendarRefreshCode);
        }
    }

    /**
     * A "voip" payload is parsed as a WebrtcMsg, and if parsing works the incoming-call flow
     * starts with this service as its context.
     */
    private void handleWebrtcCall(ResponseMsg message) {
        WebrtcMsg whMsg = WebrtcMsg.responseMsgToObject(message, new TypeToken<WebrtcMsg>(){});
        if (whMsg != null) {
            WebrtcUtil.startIncomingCall(this, whMsg);
        }
    }

    /**
     * Same as handleWebrtcCall, but it starts the meeting flow instead of a one-to-one call.
     */
    private void handleWebrtcMeeting(ResponseMsg message) {
        WebrtcMsg whMsg = WebrtcMsg.responseMsgToObject(message, new TypeToken<WebrtcMsg>(){});
        if (whMsg != null) {
            WebrtcUtil.startIncomingMeeting(this, whMsg);
        }
    }

    /**
     * Prompt-type messages are dropped. Messages this account sent from another device are stored
     * as sent. Messages from others are stored as received and acknowledged.
     */
    private void handlePersonMsg(PersonMsg pMsg) {
        MessageBean msg = pMsg.dataToMessage();
        if (EnumType.MessageType.PROMPT.code.equals(msg.getMessageType())) {
            return;
        }
        // The echo of the user's own message refreshes the chat page with the true flag and posts
        // no new-message notification.
        if (pMsg.getFromID() == appContext.getUserId()) {
            LogUtil.logDebug("dds", MessageService.getInstance(appContext).saveSentPersonMessage(msg));
            UIHelper.refreshChatList(appContext);
            UIHelper.refreshPersonChatPage(appContext, true);
        } else {
            long userId = appContext.getUserId();
            UserBean friend = PersonalService.getInstance(appContext).getUserBySource(userId, pMsg.getFromID());
            // A sender ID of 0 from the local lookup means the sender is not a known contact. The
            // sender's profile is then fetched from the server on a pool thread through
            // friendDeletedCode, and the message is still stored.
            if (friend.getUserId() == 0) sendFriendIdMessage(friendDeletedCode, pMsg.getFromID());
            // Only when the store call returns true is a served status sent back over the long
            // connection. That status carries the message UUID and the sender ID as a string.
            // After that, the UI is refreshed and one new message is announced.
            if(MessageService.getInstance(appContext).receivePersonMessage(msg)) {
                PersonMsgStatus personMsgStatus = new PersonMsgStatus(msg.getUuid(), EnumType.SendStatus.HAS_BEEN_SERVED.code, String.valueOf(msg.getFromId()));
                LongConnManager.getInstance().sendPersonStatus(personMsgStatus);
                UIHelper.refreshChatList(appContext);
                UIHelper.refreshPersonChatPage(appContext);
                UIHelper.notifyNewMessage(appContext, 1);
            }
        }
    }

    private void handlePersonMsgStatus(MsgStatus msgStatus) {
        String status = msgStatus.getStatus();
        String msgID = msgStatus.getMsgID();
        // The string "false" is only logged. "24" leaves the expiry as it is. Any other status is
        // read as a number and truncated to an int: "12.0" gives 12. A parse failure is logged and
        // the message is not updated.
        if (status.equals("false")) {
            LogUtil.logError("dds", "handlePersonMsgStatus:" + status, "handlePersonMsgStatus");
        } else {
            try{
                if (!status.equals("24")) {
                    MessageService.getInstance(appContext).updateMessageExpiry(msgID, (int) Double.parseDouble(status));
                }
            }catch (Exception e){
                LogUtil.logError("dds",status,"handlePersonMsgStatus");
            }
        }
    }

    private void handleMsgAbort(MsgAbort msgAbort) {
        String msgID = msgAbort.getMsgID();
        String type = msgAbort.getType();
        // The abort type arrives as a string and must parse as an int. The stored message is then
        // changed according to that type.
        MessageService.getInstance(appContext).handleAbortMessage(msgID, Integer.parseInt(type));
    }

    private void handleNewFriend(NewFriendNotice newFriendNotice) {
        // The payload gives two objects: the friend request and the requester's user record. Both
        // are saved together for the current user, and the notice list is then refreshed.
        NewFriend newfriend = newFriendNotice.dataToNewFriend();
        UserBean user = newFriendNotice.dataToUser();
        long userId = appContext.getUserId();
        BusinessService.getInstance(appContext).saveNewFriendWithUser(userId,newfriend, user);
        UIHelper.refreshNotices(appContext);
    }

    private void handleGroupMsg(GroupMsg gMsg, String description) {
        MessageBean msg = gMsg.dataToMessage();
        // Like the private-message case: an echo of the user's own message is stored as sent with
        // no notification. A message from someone else is stored as received and raises one
        // new-message notice. Both paths refresh the UI only when the store call returns true.
        if(msg.getFromId() == appContext.getUserId()){
            if(MessageService.getInstance(appContext).saveSentGroupMessage(msg)){
                UIHelper.refreshChatList(appContext);
                UIHelper.refreshGroupChatPage(appContext, true);
            }
        }else{
            if(MessageService.getInstance(appContext).receiveGroupMessage(msg)){
                UIHelper.refreshChatList(appContext);
                UIHelper.refreshGroupChatPage(appContext);
                UIHelper.notifyNewMessage(appContext, 1);
            }
        }
    }

    /**
     * This is handleMsgAbort for group messages. The type string must parse as an int.
     */
    private void handleGroupMsgAbort(MsgAbort msgAbort) {
        String msgID = msgAbort.getMsgID();
        String type = msgAbort.getType();
        MessageService.getInstance(appContext).handleGroupAbortMessage(msgID, Integer.parseInt(type));
    }

    private void handleCustomerMsg(CustomerMsg cMsg, String description) {
        MessageBean msg = cMsg.dataToMessage();
        /*检查小秘书状态*/
        boolean isVip = PersonalService.getInstance(appContext).isVip(appContext.getUserId());
        // A sync copy is recognized differently depending on the VIP flag. For VIP users it is a
        // message from ID -2. For others it is a message whose sender is the current user. Either
        // way it is stored as a sent assistant message, and the method returns before the notice
        // path.
        if (isVip) {
            if (msg.getFromId() == -2) {//其他设备小秘书
                LogUtil.logDebug("dds_test","我是小秘书，收到同步消息");
                if (MessageService.getInstance(appContext).sendAssistantMessage(msg,isVip)) {
                    UIHelper.refreshPersonChatPage(appContext, true);
                }
                return;
            }
        } else {
            if (msg.getFromId() == appContext.getUserId()) {
                LogUtil.logDebug("dds_test","我不是小秘书，收到同步消息");
                if (MessageService.getInstance(appContext).sendAssistantMessage(msg,isVip)) {
                    UIHelper.refreshPersonChatPage(appContext, true);
                }
                return;
            }
        }
        // Everything else is stored as an assistant notice. If storing succeeds, a read receipt is
        // sent by HTTP through msgAckCode, using the message UUID.
        if (MessageService.getInstance(appContext).receiveAssistantNotice(msg)) {
            sendMsgIdMessage(msgAckCode, msg.getUuid());
            UIHelper.refreshChatList(appContext);
            UIHelper.refreshPersonChatPage(appContext);
        }
    }

    private void handleDeviceMsg(DeviceMsg dMsg) {
        MessageBean msg = dMsg.dataToMessage();
        // Only this handler checks the converted MessageBean for null. A null bean is logged and
        // skipped.
        if(msg != null) {
            if(MessageService.getInstance(appContext).receiveAssistantMessage(msg)){
                UIHelper.refreshChatList(appContext);
                UIHelper.refreshPersonChatPage(appContext);
            }
        } else {
            Logger.e("device msg is null");
        }
    }

    /**
     * The system notice is stored without checking a return value, so the chat list, the
     * notification and the system-notice page refresh for every parsed notice.
     */
    private void handleSystemNotice(SystemNotice sysNotice, String description) {
        SystemNoticeBean notice = sysNotice.dataToSystem();
        MessageService.getInstance(appContext).receiveSystemNotice(notice);
        UIHelper.refreshChatList(appContext);
        UIHelper.notifyNewMessage(appContext, 1);
        UIHelper.refreshSystemNotice(appContext);
    }

    /**
     * No friend ID is used. A full contact sync removes the deleted friend, and the chat list is
     * refreshed after the sync is started.
     */
    private void handleDeleteFriend() {
        ContractService.startBusinessSync(appContext);
        UIHelper.refreshChatList(appContext);
    }

    /**
     * The helpers below all take a pooled Message from the handler, set the code, and put their
     * arguments in a Bundle. The Bundle keys must match the ones handleMessage reads: "friendId"
     * for friendDeletedCode here.
     */
    private void sendFriendIdMessage(int code, long friendId) {
        Message message = handler.obtainMessage();
        message.what = code;
        Bundle bundle = new Bundle();
        bundle.putLong("friendId", friendId);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * This is for codes whose handler case reads no Bundle.
     */
    private void sendWhatMessage(int code) {
        handler.sendEmptyMessage(code);
    }

    /**
     * The "msgId" key is read by the msgAckCode case.
     */
    private void sendMsgIdMessage(int code, String msgID) {
        Message message = handler.obtainMessage();
        message.what = code;
        Bundle bundle = new Bundle();
        bundle.putString("msgId", msgID);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The "groupId", "userName" and "action" keys are read by the groupMemberChangedCode case. The
     * action string is passed on to updateGroupMembers.
     */
    private void sendGroupActionMessage(int code, long groupId, String userName, String action) {
        Message message = handler.obtainMessage();
        message.what = code;
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupId);
        bundle.putString("userName", userName);
        bundle.putString("action", action);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The user ID goes under the key "accountId", which is the name the groupOwnerChangedCode case
     * reads.
     */
    private void sendGroupAccountMessage(int code, long groupId, long userID) {
        Message message = handler.obtainMessage();
        message.what = code;
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupId);
        bundle.putLong("accountId", userID);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The "groupId" key is read by the joinGroupDoneCode case.
     */
    private void sendGroupIdMessage(int code, long groupId) {
        Message message = handler.obtainMessage();
        message.what = code;
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupId);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * This is created when the service object is built and is bound to the main looper, so
     * handleMessage runs on the UI thread even though every send comes from the worker thread. A
     * code that is not listed in the switch is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case refreshAllMsgCode:{
                    // First the group notifications are re-synced, then the group list is fetched
                    // with no callback, and after that the notice and chat lists are refreshed.
                    // All of this runs in one pool task.
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            BusinessService.getInstance(appContext).syncFriendCircleNotifies(appContext.getUserId());
                            BusinessService.getInstance(appContext).fetchFriendCircleList(null);
                            UIHelper.refreshNotices(appContext);
                            UIHelper.refreshChatList(appContext);
                        }
                    });
                }break;
                // The message ID is read on the main thread, and the HTTP read receipt is sent
                // from a pool thread.
                case msgAckCode:{
                    Bundle bundle = msg.getData();
                    final String msgID = bundle.getString("msgId");
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            // errorCode starts as "" so the loop runs at least once. The msgList
                            // parameter holds only this one message ID.
                            int resendCount = 0;
                            String errorCode = "";
                            HttpParams params = new HttpParams();
                            params.put("msgList",msgID, new boolean[0]);
                            MessageModelImpl messageModel = new MessageModelImpl();
                            // The receipt is sent up to three times and stops at the first "0"
                            // error code. For example, results "1" then "0" stop after two calls.
                            // A null result leaves errorCode as it was, so that try counts and the
                            // loop goes on.
                            while (resendCount < 3&&!"0".equals(errorCode)) {
                                resendCount++;
                                Result result = messageModel.readFeedbackMsg(appContext, params);
                                if (result != null) {
                                    errorCode = result.getErrorCode();
                                }
                            }
                        }
                    });
                }break;
                // The member list is updated and the group info page is refreshed on a pool
                // thread, with false passed to the refresh.
                case groupMemberChangedCode:{
                    Bundle bundle = msg.getData();
                    final long groupId = bundle.getLong("groupId");
                    final String userName = bundle.getString("userName");
                    final String action = bundle.getString("action");
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            BusinessService.getInstance(appContext).updateGroupMembers(appContext.getUserId(),groupId,userName, action);
                            UIHelper.refreshGroupInfoPage(appContext, false);//刷新群信息页
                        }
                    });
                }break;
                // The admin record is updated with the group and account IDs from the Bundle. No
                // UI refresh follows.
                case groupOwnerChangedCode:{
                    Bundle bundle = msg.getData();
                    final long groupId = bundle.getLong("groupId");
                    final long accountId = bundle.getLong("accountId");
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            BusinessService.getInstance(appContext).updateGroupAdmin(groupId, accountId);
                        }
                    });
                }break;
                case joinGroupDoneCode:{
                    Bundle bundle = msg.getData();
                    final long groupId = bundle.getLong("groupId");
                    // The group list fetch starts right here on the main thread, not through the
                    // pool. The callback inserts the "you joined" prompt for the current user only
                    // after the list has loaded, so the new group exists first.
                    BusinessService.getInstance(appContext).fetchFriendCircleList(new com.dortarex.mixin.utils.Callback() {
                        @Override
                        public void onCallback() {
                            String action = getString(R.string.you_join_group);
                            //在群列表中插入一条数据
                            UIHelper.addGroupPromptMessage(appContext, groupId,"",null,appContext.getUserId(), action);
                            //刷新群聊和会话列表
                            UIHelper.refreshGroupChatPage(appContext);
                            UIHelper.refreshChatList(appContext);
                        }
                    });
                }break;
                // This re-syncs the group notifications and refreshes the notify page. The
                // join_group branch posts it when the user who joined is this account.
                case joinGroupSelfCode:{
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            BusinessService.getInstance(appContext).syncFriendCircleNotifies(appContext.getUserId());
                            UIHelper.refreshGroupNotifies(appContext, 0);
                        }
                    });
                }break;
                case groupInfoUpdatedCode:{
                    // The chat list is refreshed in the fetch callback, after the group list has
                    // reloaded.
                    ThreadPoolManager.execute(() -> BusinessService.getInstance(appContext).fetchFriendCircleList(()->UIHelper.refreshChatList(appContext)));
                }break;
                case calendarRefreshCode: {//日程提醒
                    // CalendarService reloads its schedules. UI updates after that are left to
                    // that service.
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.logDebug("dds_test","新的日程");
                            CalendarService.getInstance(appContext).loadSchedules(appContext);
                        }
                    });
                }break;
                // The sender's profile is reloaded by ID on a pool thread, because handlePersonMsg
                // found no local contact for that sender.
                case friendDeletedCode:{
                    Bundle bundle = msg.getData();
                    final long friendId = bundle.getLong("friendId");
                    ThreadPoolManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            PersonalService.getInstance(appContext).loadUserFromServer(friendId);
                        }
                    });
                }break;
            }
        }
    };
}
