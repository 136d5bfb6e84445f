/*
 * Feeds push payloads into the app's push receivers as the vendors' services would, and follows
 * where a tap leads. push builds each payload as JSON with "action" and "data". A receiver either
 * posts a notification whose content intent targets AppStartActivity, which is then run to reach
 * the final screen, or, for a tapped vendor notification, starts NotificationPushActivity, which
 * routes on. tapNotification and opened wait for what was posted or started and consume it, so
 * each check sees only the newest one. The last test checks that a permission prompt whose
 * permissions are already granted finishes at once.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.PermissionActivity;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.calendar.activity.CalendarActivity;
import com.dortarex.mixin.app.main.AppStartActivity;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.app.message.activity.NewNotifyActivity;
import com.dortarex.mixin.broadcast.HuaWeiPushReceiver;
import com.dortarex.mixin.broadcast.XiaomiPushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as the vendors' services hand them to the app, and where a tap on what they show
 * leads (MainActivity's launch targets through AppStartActivity, or NotificationPushActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    /** Taps the notification shown (it goes, as it cancels itself) and follows the launch screen to the screen it opens. */
    private Intent tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver may post off the main thread, so this polls until some notification exists.
        StandIn.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // Clearing the list makes the next call wait for a new notification instead of reading
        // this one again.
        manager.cancelAll();
        // The PendingIntent's saved intent is what a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppStartActivity.class.getName(), tap.getComponent().getClassName());
        // Running the launch screen makes it start the real target, which opened then takes.
        Robolectric.buildActivity(AppStartActivity.class, tap).setup();
        return opened();
    }

    private static Intent opened() throws Exception {
        // peek leaves the queue alone while waiting; getNextStartedActivity then removes the
        // intent, so later calls see only newer starts.
        StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String push(String action, JSONObject data) throws Exception {
        // For example, push("schedule_notice", {}) gives {"action":"schedule_notice","data":{}}.
        return new JSONObject().put("action", action).put("data", data).toString();
    }

    private static void is(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aTappedPushOpensTheChatTheCalendarOrTheGroupItNames() throws Exception {
        app = StandIn.launchedAfresh();
        // Bruno is made a friend so the chat intent can carry his name as well as his id.
        standIn.friends("alice01", "bruno01");
        standIn.logIn("alice01");
        StandIn.home();
        long brunoId = standIn.account("bruno01").userID;

        // HuaWeiPushReceiver takes the UTF-8 bytes of a JSON object whose "content" holds the push
        // string; fromID names the chat partner.
        byte[] message = new JSONObject().put("content", push("person_message",
                new JSONObject().put("msgID", "m-1").put("fromID", brunoId))).toString().getBytes("UTF-8");
        new HuaWeiPushReceiver().onPushMsg(app, message, "");
        Intent chat = tapNotification();
        is(MessageDetail.class, chat);
        assertEquals(brunoId, chat.getLongExtra("friendId", 0));
        assertEquals("bruno01", chat.getStringExtra("friendName"));

        // a notification comes at most once in 1.5 s
        Thread.sleep(1600);
        new XiaomiPushReceiver().onReceivePassThroughMessage(app, new MiPushMessage(push("schedule_notice", new JSONObject()), null, null));
        is(CalendarActivity.class, tapNotification());

        // the vendor's own notification, tapped
        Intent group = vendorTap(push("group_message", new JSONObject().put("msgID", "g-1").put("groupID", 77).put("groupMark", "Team")));
        is(MessageGroupDetail.class, group);
        // The payload's groupID 77 arrives as the long extra "groupId".
        assertEquals(77, group.getLongExtra("groupId", 0));
        is(NewNotifyActivity.class, vendorTap(push("friend_apply", new JSONObject())));
        // a group invitation is answered where the notices are
        is(NewNotifyActivity.class, vendorTap(push("invite_join_group", new JSONObject().put("groupID", 77).put("groupName", "Team"))));
        is(CalendarActivity.class, vendorTap(push("schedule_notice", new JSONObject())));
    }

    /** The user taps the vendor's own notification of the payload: NotificationPushActivity opens, then what it routes to. */
    private Intent vendorTap(String payload) throws Exception {
        // A click on the vendor's notification starts NotificationPushActivity with the payload
        // rather than posting a notification of the app's own.
        new XiaomiPushReceiver().onNotificationMessageClicked(app, new MiPushMessage(payload, null, null));
        Intent route = opened();
        is(NotificationPushActivity.class, route);
        // Running the router makes it start the target screen, which the second opened call
        // returns.
        Robolectric.buildActivity(NotificationPushActivity.class, route).setup();
        return opened();
    }

    @Test
    public void aPermissionPromptWithNothingToAskClosesAtOnce() throws Exception {
        app = StandIn.launchedAfresh();
        // With READ_PHONE_STATE granted beforehand the prompt has nothing to request, so it must
        // already be finishing after setup.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        new XiaomiPushReceiver().onRequirePermissions(app, new String[]{android.Manifest.permission.READ_PHONE_STATE});
        Intent prompt = opened();
        is(PermissionActivity.class, prompt);
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get().isFinishing());
    }
}
