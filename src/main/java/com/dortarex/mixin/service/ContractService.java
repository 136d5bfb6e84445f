/*
 * Runs the sync jobs that bring local data up to date with the server. The start methods do any
 * login check and then hand a job to ThreadPoolManager, so they return at once, while
 * pullOfflineMessages and fetchTpnData run on the calling thread. The volatile flags are set when
 * a job begins and cleared in finally, so they drop even when a step throws. Most steps catch and
 * log their own errors, so one failed sync does not stop the steps after it.
 */
package com.dortarex.mixin.service;

import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.department.DeptService;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the local data up to date with the server: offline messages, contacts, friend requests,
 * groups and the user's own data. The start methods queue the work on the thread pool; the flags
 * tell whether a message pull is already running.
 */
public class ContractService {

    /** True while offline messages are being pulled. */
    public static volatile boolean messageSyncing = false;
    /** True while a pull started by a TPN push is running. */
    public static volatile boolean tpnFetching = false;

    private ContractService() {
    }

    /**
     * Pulls the messages that arrived while offline (message/getMsgList) and stores them. Runs on
     * the calling thread.
     */
    public static void pullOfflineMessages(AppContext appContext) {
        // Set before the work so that startOfflineMessageSync skips queuing another pull while
        // this one runs; finally clears it again even after an error.
        messageSyncing = true;
        try {
            // The returned array must have at least seven entries or the index access throws, and
            // the catch below only logs that.
            int[] counts = MessageService.getInstance(appContext).syncMessages();
            // Index 6 holds the total of person, group and system messages.
            if (counts[6] > 0) {
                // The refresh and the alert happen only when the total is positive, so an empty
                // pull stays silent.
                UIHelper.refreshChatList(appContext);
                UIHelper.notifyNewMessage(appContext, counts[6]);
            }
        } catch (Exception e) {
            LogUtil.logError("dds_error", "pullOfflineMessages:" + e.toString());
        } finally {
            messageSyncing = false;
        }
    }

    /**
     * Queues an offline message pull for the logged-in user, unless one is already running.
     */
    public static void startOfflineMessageSync(Context context) {
        // The context argument is ignored and the app-wide AppContext is used instead, so any
        // Context may be passed.
        final AppContext appContext = AppContext.getInstance();
        // Returns without queuing when no user is logged in or when messageSyncing shows that a
        // pull is already running.
        if (!SPConfig.isLoggedIn(appContext) || messageSyncing) {
            return;
        }
        // The flag is raised inside the queued job, not here, so it goes up only when the pool
        // starts the task.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                pullOfflineMessages(appContext);
            }
        });
    }

    /**
     * A TPN push told that messages wait on the server: the ones the app has not yet are fetched
     * (message/getMsgList) and each goes to the push receiver as a push brings it
     * (NewPushMessageReceiver: the notification, then the offline pull that stores them); system
     * notices are stored by the offline pull.
     */
    public static void fetchTpnData() {
        // tpnFetching is written only by this method and stays true until finally, including
        // during the nested pullOfflineMessages.
        tpnFetching = true;
        try {
            AppContext appContext = AppContext.getInstance();
            UserDataDB userData = new UserDataDB(appContext);
            HttpParams params = new HttpParams();
            // Three separate last times, one for each kind of row, are read from UserDataDB for
            // the current user id.
            params.put("lastMsgTime", userData.getMsgLastTime(appContext.getUserId()));
            params.put("lastGroupMsgTime", userData.getGroupMsgLastTime(appContext.getUserId()));
            params.put("lastNoticeTime", userData.getMaxNoticeMsgTime(appContext.getUserId()));
            // The response body is parsed right away; an answer that is not JSON or has no data
            // object throws JSONException, which is logged below, and then nothing is dispatched.
            JSONObject data = new JSONObject(OkGoUtils.postRequestSync(Urls.getInstance().getMsgListUrl(), params)).getJSONObject("data");
            // optJSONArray gives null when the key is absent or not an array, and dispatchPushes
            // treats null as zero rows.
            dispatchPushes(appContext, data.optJSONArray("other"), "person_message");
            dispatchPushes(appContext, data.optJSONArray("groupMessage"), "group_message");
            JSONArray notices = data.optJSONArray("systemNotice");
            // Notices are not dispatched one by one; any notice at all starts a full offline pull,
            // which stores them and also sets messageSyncing.
            if (notices != null && notices.length() > 0) pullOfflineMessages(appContext);
        } catch (Exception e) {
            LogUtil.logError("dds_error", "fetchTpnData:" + e.toString());
        } finally {
            tpnFetching = false;
        }
    }

    /**
     * Wraps each row in the action and data envelope of a live push, so the receiver handles
     * fetched rows exactly like pushes; for example, a groupMessage row becomes
     * {"action":"group_message","data":row}. The null test sits in the loop condition, so a null
     * array runs zero times.
     */
    private static void dispatchPushes(AppContext appContext, JSONArray rows, String action) throws JSONException {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject push = new JSONObject().put("action", action).put("data", rows.get(i));
            UIHelper.dispatchMessage(appContext, push.toString(), SPConfig.getScreenStatus(appContext));
        }
    }

    /**
     * Contacts changed on the server (a new public key, a contact change or a deleted friend): the
     * contact list is synced again.
     */
    public static void startBusinessSync(final AppContext appContext) {
        // Unlike startFullBusinessSync, this method does no login check and queues the contact
        // sync as it is.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                syncContacts(appContext);
            }
        });
    }

    /**
     * Everything the main screen shows besides messages: contacts, departments, friend requests,
     * group invitations, groups and the user's settings (VIP, points, cloud space).
     */
    public static void startFullBusinessSync(Context context) {
        // The context argument is ignored; when no user is logged in, nothing is queued.
        final AppContext appContext = AppContext.getInstance();
        if (!SPConfig.isLoggedIn(appContext)) {
            return;
        }
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // The user id is read when the job runs, not when it is queued.
                long userId = appContext.getUserId();
                BusinessService businessService = BusinessService.getInstance(appContext);
                // One try covers every step, so the first one that throws skips the rest,
                // including the UI refreshes. syncContacts and syncDepartments catch their own
                // errors and let the later steps run.
                try {
                    syncContacts(appContext);
                    syncDepartments(appContext);
                    businessService.syncNewFriends(userId);
                    businessService.syncFriendCircleNotifies(userId);
                    businessService.fetchFriendCircleList(null);
                    UIHelper.refreshNotices(appContext);
                    UIHelper.refreshChatList(appContext);
                } catch (Exception e) {
                    LogUtil.logError("dds_error", "startFullBusinessSync:" + e.toString());
                }
                // Outside the try, so settings are synced even when a step above failed; an
                // exception from here is not caught inside this job.
                PersonalService.getInstance(appContext).syncSettingInfo();
            }
        });
    }

    /**
     * After a login: the full business sync and the offline messages.
     */
    public static void startRefreshAll(AppContext appContext) {
        // Both methods only queue work, and neither waits for the other; the order in which the
        // two run is up to ThreadPoolManager.
        startFullBusinessSync(appContext);
        startOfflineMessageSync(appContext);
    }

    /**
     * A user's profile changed: it is loaded again from the server.
     */
    public static void startPersonalSync(final AppContext appContext, final long userId) {
        // No login check is made; the profile loaded is the one for the given userId, which need
        // not be the current user.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                PersonalService.getInstance(appContext).loadUserFromServer(userId);
            }
        });
    }

    /**
     * The user's department changed: the departments and their members are synced again, then the
     * contacts, whose rows carry each friend's department.
     */
    public static void startDepartmentSync(final AppContext appContext) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Both steps run in one task so their order is kept; two separate start calls
                // would give no such order.
                syncDepartments(appContext);
                syncContacts(appContext);
            }
        });
    }

    private static void syncDepartments(AppContext appContext) {
        try {
            // Errors are logged and swallowed, so a caller's next step still runs.
            DeptService.getInstance(appContext).syncDepartments();
        } catch (Exception e) {
            LogUtil.logError("dds_error", "syncDepartments:" + e.toString());
        }
    }

    private static void syncContacts(AppContext appContext) {
        try {
            BusinessService.getInstance(appContext).syncContacts(appContext.getUserId(), false);
            // The contact list UI is refreshed only when the sync did not throw.
            UIHelper.refreshContactList(appContext);
        } catch (Exception e) {
            LogUtil.logError("dds_error", "syncContacts:" + e.toString());
        }
    }
}
