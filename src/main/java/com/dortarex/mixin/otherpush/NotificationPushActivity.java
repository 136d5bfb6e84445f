/*
 * Screen that a push notification opens. On each resume it checks the saved login state and sends
 * logged-out users to the login screen. For logged-in users it sets up the per-user HTTP client,
 * starts the message and business syncs, and reads the JSON payload from the intent's "data"
 * extra. The payload is parsed into a ResponseMsg, and dispatchMessage picks a destination from
 * its action, parsing the typed body where it needs ids or names. openTarget builds the launch
 * intent and finishes this screen; the loggedIn field links hideEmpty, which sets it, to
 * checkLoginAndRoute, which reads it.
 */
package com.dortarex.mixin.otherpush;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.activity.CalendarActivity;
import com.dortarex.mixin.app.main.LoginPreActivity;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.main.presenter.UpdateServerHost;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.app.message.activity.NewNotifyActivity;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.longconn.response.CustomerMsg;
import com.dortarex.mixin.longconn.response.GroupAfficheNotice;
import com.dortarex.mixin.longconn.response.GroupInOutNotice;
import com.dortarex.mixin.longconn.response.GroupInviteJoin;
import com.dortarex.mixin.longconn.response.GroupMsg;
import com.dortarex.mixin.longconn.response.PersonMsg;
import com.dortarex.mixin.longconn.response.ResponseMsg;
import com.dortarex.mixin.longconn.response.SystemNotice;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.WindowUtils;


public class NotificationPushActivity extends BaseActivity {
    /**
     * Login flag that hideEmpty reads from SPConfig on each onResume; checkLoginAndRoute branches
     * on it, so it only holds a current value after hideEmpty has run.
     */
    private boolean loggedIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_notificationpush);
        // The status bar is made translucent only above API level KITKAT; older versions keep just
        // the transparent-bar call above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            WindowUtils.setTranslucentStatus(this, true);
        }
    }

    @Override
    protected void onResume() {
        LogUtil.logDebug("dds_test", "NotificationPushActivity onResume");
        ServerConfig.init(this);
        appContext.syncLockState();
        // Routing runs on every resume, not only in onCreate. hideEmpty must run before
        // checkLoginAndRoute because it sets the loggedIn flag that method reads.
        hideEmpty();
        checkLoginAndRoute();
        super.onResume();
    }

    /**
     * Only caches SPConfig.isLoggedIn into loggedIn for checkLoginAndRoute.
     */
    private void hideEmpty() {
        loggedIn = SPConfig.isLoggedIn(this);
    }

    /**
     * Both branches start UpdateServerHost in the background. Only the logged-out branch
     * initializes the generic OkGo client; the logged-in path instead calls OkGoUtils.initForUser
     * later, in initSessionAndHandleIntent, after the host update has started.
     */
    private void checkLoginAndRoute() {
        if (loggedIn) {
            // 已登录用户：更新 ServerHost + 同步会话 + 处理通知跳转
            UpdateServerHost.updateInBackground(appContext);
            initSessionAndHandleIntent();
        } else {
            // 未登录用户：更新 ServerHost → 跳转登录页
            OkGoUtils.initHttpClient(appContext);
            UpdateServerHost.updateInBackground(appContext);
            goToLogin();
        }
    }

    private void initSessionAndHandleIntent() {
        // If initForUser reports failure for the current user id, services are shut down and state
        // is reset before going to login, so the session is not left partly set up.
        if (!OkGoUtils.initForUser(appContext, String.valueOf(appContext.getUserId()))) {
            appContext.shutdownServices();
            appContext.resetState();
            goToLogin();
            return;
        }
        // Both syncs start before dispatch, so they run even when the intent carries no payload
        // and the user just lands on MainActivity.
        ContractService.startOfflineMessageSync(this);
        ContractService.startFullBusinessSync(this);
        handleIntent(getIntent());
    }

    /**
     * Each early exit here (null intent, no data URI, empty payload) falls back to MainActivity
     * and finishes. The payload itself comes from the "data" string extra; the data URI only has
     * to be non-null.
     */
    private void handleIntent(Intent intent) {
        String message = null;
        if (intent == null) {
            MainActivity.launch(appContext);
            finish();
            return;
        }
        try {
            if (intent.getData() == null) {
                Log.e("NotificationPushLog", "getData null");
                MainActivity.launch(appContext);
                finish();
                return;
            }
            message = intent.getStringExtra("data");
        } catch (NullPointerException e) {
            // A caught exception leaves message null, so the empty check below routes to
            // MainActivity. The finally block logs the message value in every case, including
            // null.
            Log.e("NotificationPushLog", "NullPointer," + e);
        } catch (NumberFormatException e) {
            Log.e("NotificationPushLog", "NumberFormatException," + e);
        } catch (UnsupportedOperationException e) {
            Log.e("NotificationPushLog", "UnsupportedOperationException," + e);
        } finally {
            Log.i("NotificationPushLog", "message " + message);
        }
        if (TextUtils.isEmpty(message)) {
            MainActivity.launch(appContext);
            finish();
            return;
        }
        LogUtil.logInfo("NotificationPushLog", "NotificationPushActivity :\n" + message);
        if (!TextUtils.isEmpty(message)) {
            LogUtil.logInfo("dds", "NotificationPushActivity messageReceived:\n" + message);
            // The anonymous TypeToken subclass carries the ResponseMsg type to jsonToObject. If
            // that returns null, the method ends without navigating or finishing this activity.
            TypeToken<ResponseMsg> typeToken = new TypeToken<ResponseMsg>() {};
            ResponseMsg responseMsg = ResponseMsg.jsonToObject(message, typeToken);
            if (responseMsg != null) {
                dispatchMessage(responseMsg);
            }
        }
    }

    /**
     * Picks a destination from the action string. An empty or unrecognized action, the contact and
     * update_user_info syncs, a null typed body, and a kick_group for another user all return
     * without calling openTarget, so this activity is not finished on those paths.
     */
    private void dispatchMessage(ResponseMsg responseMsg) {
        final String action = responseMsg.getAction();
        if (TextUtils.isEmpty(action)) return;
        switch (action) {

            // 通话相关：直接跳转首页
            case "end_call_notice":
            case "voip":
            case "voip_meeting":
                openTarget(1, 0, null);
                break;

            case "person_message": {
                // 私聊：消息不在本地时查好友名并跳转聊天页；否则跳首页
                PersonMsg pmsg = PersonMsg.responseMsgToObject(responseMsg, new TypeToken<PersonMsg>() {});
                if (pmsg != null) {
                    String msgId = pmsg.getMsgID();
                    if (!TextUtils.isEmpty(msgId) && !MessageService.getInstance(appContext).messageExists(msgId)) {
                        String title = appContext.getString(R.string.new_message);
                        String body = appContext.getString(R.string.app_name);
                        // fromID is looked up among the current user's contacts, and the mark name
                        // wins over the nickname: markName "" with nickName "Ann" gives "Ann".
                        long userId = pmsg.getFromID();
                        UserBean user = PersonalService.getInstance(appContext)
                                .getUserBySource(appContext.getUserId(), userId);
                        String markName = user.getMarkName();
                        String displayName = TextUtils.isEmpty(markName) ? user.getNickName() : markName;
                        openTarget(2, userId, displayName);
                        // openTarget has already called finish(), which only schedules the
                        // activity's end, so this pull of offline messages still runs.
                        syncContacts();
                    } else {
                        openTarget(1, 0, null);
                    }
                }
                break;
            }

            case "group_message": {
                // 群聊：消息不在本地时取群名并跳转群聊页；否则跳首页
                GroupMsg gmsg = GroupMsg.responseMsgToObject(responseMsg, new TypeToken<GroupMsg>() {});
                if (gmsg != null) {
                    String msgId = gmsg.getMsgID();
                    if (!TextUtils.isEmpty(msgId) && !MessageService.getInstance(appContext).groupMessageExists(msgId)) {
                        String title = appContext.getString(R.string.new_message);
                        // The display name comes from the message's group mark, not from a local
                        // group lookup as in group_affiche.
                        String groupName = gmsg.getGroupMark();
                        long groupId = gmsg.getGroupID();
                        String body = appContext.getString(R.string.app_name);
                        openTarget(3, groupId, groupName);
                        syncContacts();
                    } else {
                        openTarget(1, 0, null);
                    }
                }
                break;
            }

            case "customer_message": {
                LogUtil.logInfo("dds_test", "小秘书消息" + responseMsg);
                CustomerMsg cmsg = CustomerMsg.responseMsgToObject(responseMsg, new TypeToken<CustomerMsg>() {});
                if (cmsg != null) {
                    String nickname = cmsg.getFromNickname();
                    if (TextUtils.isEmpty(nickname)) nickname = cmsg.getFromUsername();
                    long userId = cmsg.getFromID();
                    String title = appContext.getString(R.string.new_message);
                    String body = appContext.getString(R.string.app_name);
                    // Type 1 puts neither id nor name into the intent, so the userId and nickname
                    // computed here do not reach MainActivity; the home screen simply opens.
                    openTarget(1, userId, nickname);
                }
                break;
            }

            case "system_notice": {
                SystemNotice snotice = SystemNotice.responseMsgToObject(responseMsg, new TypeToken<SystemNotice>() {});
                if (snotice != null) {
                    String nickname = appContext.getString(R.string.contact_notice_nickname);
                    String tuckerName = appContext.getString(R.string.app_name);
                    String message = appContext.getString(R.string.affiche_notice);
                    // As with customer_message, only the home screen opens; openTarget type 1 does
                    // not pass on the -1 id or the nickname.
                    openTarget(1, -1L, nickname);
                }
                break;
            }

            case "friend_apply": {
                // Friend requests open NewNotifyActivity; type 4 uses neither id nor name.
                openTarget(4, 0, null);
                break;
            }

            case "contact": {
                // Only refreshes contacts in the background; no screen is opened, and this
                // activity stays open.
                ContractService.startBusinessSync(appContext);
                break;
            }

            case "update_user_info": {
                // Starts a background sync of the current user's personal data; as with contact,
                // nothing is opened or finished.
                ContractService.startPersonalSync(appContext, appContext.getUserId());
                break;
            }

            case "group_affiche": {
                GroupAfficheNotice anotice = GroupAfficheNotice.responseMsgToObject(responseMsg, new TypeToken<GroupAfficheNotice>() {});
                if (anotice != null) {
                    long groupID = anotice.getGroupID();
                    // The group name is read from MessageService using the current user id and the
                    // group id, then that group chat is opened.
                    String name = MessageService.getInstance(appContext).getGroupInfo(appContext.getUserId(), groupID).getGroupName();
                    String tuckerName = appContext.getString(R.string.app_name);
                    String userName = appContext.getString(R.string.affiche_notice);
                    openTarget(3, groupID, name);
                }
                break;
            }

            case "invite_join_group": {
                GroupInviteJoin gjoin = GroupInviteJoin.responseMsgToObject(responseMsg, new TypeToken<GroupInviteJoin>() {});
                if (gjoin != null) {
                    String tuckerName = appContext.getString(R.string.app_name);
                    String userName = appContext.getString(R.string.group_join_message, gjoin.getInviteUsername(), gjoin.getGroupName());
                    // The invitation waits for an answer on the new notices screen, as the app's own
                    // push of it opens (NewPushMessageReceiver). Dismiss and kick open
                    // MessageGroupDetail with group id 0 and no name.
                    openTarget(4, 0l, null);
                }
                break;
            }

            case "delete_group": {
                GroupInOutNotice goutnotice = GroupInOutNotice.responseMsgToObject(responseMsg, new TypeToken<GroupInOutNotice>() {});
                if (goutnotice != null) {
                    String tuckerName = appContext.getString(R.string.app_name);
                    // The group's name is read from FriendGroupDB, but openTarget receives id 0
                    // and a null name, so the group screen gets groupId 0.
                    String name = new FriendGroupDB(appContext).getGroupName(appContext.getUserId(),
                            goutnotice.getGroupID());
                    String userName = appContext.getString(R.string.group_dismiss, name);
                    openTarget(3, 0l, null);
                }
                break;
            }

            case "kick_group": {
                GroupInOutNotice goutnotice = GroupInOutNotice.responseMsgToObject(responseMsg, new TypeToken<GroupInOutNotice>() {});
                if (goutnotice != null) {
                    // Acts only when the kicked user is the current user; a kick of anyone else
                    // opens nothing.
                    if (appContext.getUserId() == goutnotice.getUserID()) {
                        String tuckerName = appContext.getString(R.string.app_name);
                        String userName = appContext.getString(R.string.kick_group_message);
                        openTarget(3, 0l, null);
                    }
                }
                break;
            }

            case "schedule_notice":
                // Schedule notices open CalendarActivity through type 5.
                openTarget(5, 0, null);
                break;
        }
    }

    /**
     * @param type      1:HOME 2:messageDetail 3:GroupMessageDetail 4:NEW_NOTIFY_ACTIVITY  5:schedule
     * @param id        好友或群组 ID
     * @param markName  显示名称
     */
    private void openTarget(int type, long id, String markName) {
        // Type 0 starts a plain MainActivity intent with no flags or extras, and no caller here
        // passes 0. For types 1 to 5 the switch sets target and flags. Both paths finish this
        // activity after starting the next one.
        if (type != 0) {
            Intent intent = new Intent();
            switch (type) {
                case 1:
                    intent.setClass(this, MainActivity.class);
                    // Home uses only CLEAR_TOP, so if MainActivity is already in the task, the
                    // activities above it are cleared instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    break;
                case 2:
                    intent.setClass(this, MessageDetail.class);
                    // NEW_TASK with CLEAR_TASK clears the task that the chat screen starts in, so
                    // it becomes that task's root and Back does not return to earlier screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    intent.putExtra("friendId", id);
                    intent.putExtra("friendName", markName);
                    // chatId is built from the current user id and the friend id through
                    // Chat.buildKey.
                    intent.putExtra("chatId", Chat.buildKey(appContext.getUserId(), id));
                    break;
                case 3:
                    intent.setClass(this, MessageGroupDetail.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    intent.putExtra("groupId", id);
                    intent.putExtra("groupName", markName);
                    break;
                case 4:
                    intent.setClass(this, NewNotifyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                    break;
                // Type 5 sets no entryType extra, unlike the other targets.
                case 5:
                    intent.setClass(this, CalendarActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
            }
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Skips the pull when ContractService.messageSyncing already reports a sync in progress.
     * Otherwise it submits pullOfflineMessages to the shared thread pool, off the main thread.
     */
    private synchronized void syncContacts() {
        if (!ContractService.messageSyncing) {
            ThreadPoolManager.execute(() -> ContractService.pullOfflineMessages(appContext));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the pre-login screen and finishes, so this screen is not left behind it.
     */
    private void goToLogin() {
        LoginPreActivity.launch(this);
        finish();
    }
}
