/*
 * Builds a two-member group through the app's screens, then checks group chat, member rights, the
 * owner's settings, group notices and system notices against the server's data. groupAccepted is
 * the shared setup: it makes alice VIP, creates the group with her first listed contact, confirms,
 * reads the id from the local group list, then logs in as bruno and accepts the invitation, which
 * leaves bruno logged in. Tests that need the owner log in as alice again. opened builds a group
 * screen with the id under both spellings of the extra, and serverData and serverAvatar read
 * groups.json from the server root directly.
 */
package com.dortarex.mixin.app.message.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.user.activity.InputActivity;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.service.ContractService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups and group chat against the server stand-in: alice01 (made VIP by the test) makes a group with
 * her friend bruno01 through the app's own screens; one app, logging in as each in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void friends() throws Exception {
        app = MessagesTest.friends(standIn);
    }

    @After
    public void noPullHeldBack() {
        // The static flag would otherwise carry over into the next test, so it is reset after each
        // one.
        ContractService.messageSyncing = false;
    }

    /** alice makes the group with bruno in GroupCreateActivity; bruno accepts in NewNotifyActivity. Returns the group's id. */
    private long groupAccepted() throws Exception {
        // VIP is set on the server before the login, so that the settings loaded at login allow
        // creating a group.
        standIn.server.makeVip("alice01");
        standIn.logIn("alice01");
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        RecyclerView contacts = create.findViewById(R.id.rv_create_group);
        StandIn.waitFor(() -> contacts.getChildCount() > 0);
        // Selects the first listed contact before the toolbar button creates the group.
        contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
        create.findViewById(R.id.btn_toolbar).performClick();
        confirm();
        long groupId = groupShown();
        standIn.logIn("bruno01");
        NewNotifyActivity notify = Robolectric.buildActivity(NewNotifyActivity.class).setup().get();
        RecyclerView rows = notify.findViewById(R.id.new_friend_list);
        StandIn.waitFor(() -> rows.getChildCount() > 0);
        // Accepts the first notification row; groupShown must then give the same id from bruno's
        // own list.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_new_notify_accept).performClick();
        assertEquals(groupId, groupShown());
        return groupId;
    }

    /** Presses OK in the dialog the screen shows. */
    private static void confirm() throws Exception {
        // Waits until a dialog is showing and has its positive button, button1, before clicking
        // it.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** Waits for the group in the user's list (the app saves the list again as it syncs), and gives its id. */
    private long groupShown() throws Exception {
        // The one-element array lets the lambda keep the id it found; 0 means none has been found
        // yet.
        long[] id = {0};
        StandIn.waitFor(() -> {
            List<FriendCircleGroup> groups = GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups();
            if (!groups.isEmpty()) id[0] = groups.get(0).getGroupId();
            return id[0] != 0;
        });
        return id[0];
    }

    private <T extends android.app.Activity> T opened(Class<T> type, long groupId, boolean owner) {
        // The id goes in under both "groupId" and "groupID", with isCreator, so each screen opened
        // here finds it under the spelling it reads.
        return StandIn.open(Robolectric.buildActivity(type, new Intent(app, type).putExtra("groupId", groupId)
                .putExtra("groupID", groupId).putExtra("isCreator", owner)));
    }

    @Test
    public void anUnpaidUserIsSentToVipInsteadOfCreatingAGroup() throws Exception {
        // Without VIP, the add item leads to a dialog and then to a screen start instead of the
        // create screen.
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_add);
        confirm();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(list).getNextStartedActivity()) != null && next.getComponent().getClassName().endsWith("MainActivity")) ;
        assertEquals(com.dortarex.mixin.app.integral.activity.MyVipActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aGroupIsMadeAndTheInvitedFriendJoins() throws Exception {
        long groupId = groupAccepted();
        // groupAccepted ends logged in as bruno, and this checks it.
        assertEquals(standIn.account("bruno01").userID, app.getUserId());
        assertTrue(groupId > 0);
    }

    @Test
    public void aGroupTextReachesTheOtherMember() throws Exception {
        long groupId = groupAccepted();
        MessageGroupDetail chat = opened(MessageGroupDetail.class, groupId, false);
        // bruno mentions alice: a typed "@" opens the member list, which answers with her
        EditText input = chat.findViewById(R.id.et_message_input);
        // A typed "@" makes the chat start the member list; its answer is given here with alice as
        // the picked member.
        input.setText("@");
        FriendCircleUser alice = new FriendCircleUser();
        alice.setUserId(standIn.account("alice01").userID);
        alice.setRemarkName("alice01");
        // List.of is copied into an ArrayList because the extra needs a serializable list.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(List.of(alice))));
        input.append("Hi all, Bruno here");
        chat.findViewById(R.id.btn_message_input_send).performClick();
        File groups = new File(standIn.getRoot(), "groups.json");
        // The messages array in groups.json grows once the server stores the group text;
        // serverData gives empty arrays while the file cannot be read.
        StandIn.waitFor(() -> serverData(groups).getAsJsonArray("messages").size() > 0);
        // picking Everyone puts its mention in once, and the list does not open again
        input.setText("@");
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), 100, new Intent());
        // Empties every started intent and fails if the member list was opened again.
        for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; ) {
            assertNotEquals(GroupAtActivity.class.getName(), next.getComponent().getClassName());
        }
        // The input holds exactly one mention followed by a space; a second insertion would show
        // up here.
        assertEquals("@" + app.getString(R.string.message_at_all_person) + " ", input.getText().toString());
        standIn.logIn("alice01");
        // her chat list's row of the group says she was mentioned
        StandIn.waitFor(() -> MessageService.getInstance(app).getChatListWithDetails(app.getUserId(), app.getPasswordType())
                .stream().anyMatch(each -> each.getAtCount() > 0));
        assertTrue(MessageService.getInstance(app).getChatListWithDetails(app.getUserId(), app.getPasswordType())
                .stream().anyMatch(each -> each.getAtCount() > 0));
        // alice opens the chat as owner, and the row must show the mention followed by the text.
        MessageGroupDetail theirs = opened(MessageGroupDetail.class, groupId, true);
        RecyclerView rows = theirs.findViewById(R.id.recyc_msglist);
        StandIn.waitFor(() -> shows(rows, "@alice01 Hi all, Bruno here"));
        assertTrue(shows(rows, "@alice01 Hi all, Bruno here"));
    }

    @Test
    public void aMemberMayLeaveButNotRemoveOthers() throws Exception {
        long groupId = groupAccepted();
        GroupDetailActivity detail = opened(GroupDetailActivity.class, groupId, false);
        // The exit button is labelled only after the details load; for a member it carries the
        // exit string rather than dissolve.
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.btn_message_group_exit)).getText().length() > 0);
        assertEquals(app.getString(R.string.message_group_btn_exit), ((TextView) detail.findViewById(R.id.btn_message_group_exit)).getText().toString());
        // The model call bypasses the screen, and bruno removing alice must get a non-zero code.
        Result kick = new UserModelImpl().deleteGroupMember(groupId, String.valueOf(standIn.account("alice01").userID)).toBlocking().first();
        assertNotEquals("0", kick.getErrorCode());
    }

    /** The owner's settings, which no start script shows (creating a group is for VIP members): rename, avatar, kick, dissolve. */
    @Test
    public void theOwnerRenamesRemovesAMemberAndDissolves() throws Exception {
        long groupId = groupAccepted();
        standIn.logIn("alice01");
        GroupDetailActivity detail = opened(GroupDetailActivity.class, groupId, true);
        String dissolve = app.getString(R.string.message_group_btn_dissolve);
        RecyclerView members = detail.findViewById(R.id.recyc_num_list);
        // the screen takes taps once its members show (showMembers binds the listeners), as a user sees
        StandIn.waitFor(() -> members.getChildCount() > 0
                && dissolve.equals(((TextView) detail.findViewById(R.id.btn_message_group_exit)).getText().toString()));
        assertEquals(dissolve, ((TextView) detail.findViewById(R.id.btn_message_group_exit)).getText().toString());
        // the owner, alone, may choose whether members invite others
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_set_invite_visible).getVisibility());
        detail.findViewById(R.id.rl_message_group_name).performClick();
        InputActivity input = StandIn.open(Robolectric.buildActivity(InputActivity.class, shadowOf(detail).getNextStartedActivity()));
        ((EditText) input.findViewById(R.id.et_input)).setText("");
        // An empty name is refused with a toast and the screen stays open; the valid name below
        // then finishes it.
        input.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(app.getString(R.string.group_name_is_required), ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText("Design crew");
        input.findViewById(R.id.btn_toolbar).performClick();
        StandIn.waitFor(input::isFinishing);
        assertEquals("Design crew", GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups().get(0).getGroupName());
        // As owner, the removal call that a member cannot make returns "0".
        Result kick = new UserModelImpl().deleteGroupMember(groupId, String.valueOf(standIn.account("bruno01").userID)).toBlocking().first();
        assertEquals("0", kick.getErrorCode());
        // a new avatar, picked in the album (the camera and storage allowed) and uploaded
        File picture = standIn.newFile("team.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 8×8 PNG is written so the upload carries image bytes that can be decoded.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        detail.findViewById(R.id.iv_group_avatar).performClick();
        // The avatar tap's started intent is answered with outputList directly, so the album
        // screen never runs.
        Intent album = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity2.class.getName(), album.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("outputList", picked));
        File groups = new File(standIn.getRoot(), "groups.json");
        // Waits until both the server's record and the local list hold an uploaded file URL, and
        // the two must then be equal.
        StandIn.waitFor(() -> serverAvatar(groups, groupId).contains("file?id=")
                && GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups().get(0).getGroupAvatar().contains("file?id="));
        String avatar = serverAvatar(groups, groupId);
        assertTrue(avatar, avatar.contains("file?id="));
        assertEquals(avatar, GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups().get(0).getGroupAvatar());
        // For the owner this button dissolves the group; once it is confirmed, the local group
        // list empties.
        detail.findViewById(R.id.btn_message_group_exit).performClick();
        confirm();
        StandIn.waitFor(() -> GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups().isEmpty());
        assertTrue(GroupService.getInstance(app).getGroups(app.getUserId(), 0, 0).getGroups().isEmpty());
    }

    @Test
    public void theOwnerPublishesANoticeThatIsListedEditsAndDeletesIt() throws Exception {
        long groupId = groupAccepted();
        standIn.logIn("alice01");
        SendAfficheActivity send = Robolectric.buildActivity(SendAfficheActivity.class, new Intent(app, SendAfficheActivity.class)
                .putExtra("groupID", groupId)).setup().get();
        // An empty title is rejected with the length toast before anything is sent.
        send.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(app.getString(R.string.affiche_title_length_err), ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.send_affiche_title)).setText("Friday review");
        ((EditText) send.findViewById(R.id.send_affiche_content)).setText("Bring the sketches at ten");
        send.findViewById(R.id.btn_toolbar).performClick();
        StandIn.waitFor(send::isFinishing);
        ActivityController<AfficheListActivity> listed = Robolectric.buildActivity(AfficheListActivity.class,
                new Intent(app, AfficheListActivity.class).putExtra("groupID", groupId).putExtra("isCreator", true));
        AfficheListActivity list = StandIn.open(listed);
        RecyclerView rows = list.findViewById(R.id.rv_group_affiche);
        StandIn.waitFor(() -> shows(rows, "Friday review"));
        assertTrue(shows(rows, "Friday review"));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AfficheDetailActivity opened = Robolectric.buildActivity(AfficheDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> shows(opened.findViewById(R.id.ad_affiche_title), "Friday review"));
        opened.findViewById(R.id.ad_affiche_modify).performClick();
        SendAfficheActivity edit = Robolectric.buildActivity(SendAfficheActivity.class, shadowOf(opened).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.send_affiche_title)).setText("Friday review moved");
        edit.findViewById(R.id.btn_toolbar).performClick();
        StandIn.waitFor(edit::isFinishing);
        // Pausing and resuming the list screen brings in the edited title, which the poll then
        // waits for.
        listed.pause().resume();
        StandIn.waitFor(() -> shows(rows, "Friday review moved"));
        assertTrue(shows(rows, "Friday review moved"));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AfficheDetailActivity detail = Robolectric.buildActivity(AfficheDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // On the detail screen the toolbar button deletes the notice, and the confirmed dialog
        // finishes the screen.
        detail.findViewById(R.id.btn_toolbar).performClick();
        confirm();
        StandIn.waitFor(detail::isFinishing);
        assertTrue(detail.isFinishing());
    }

    /** A system notice reaches the online user's chat list; its row opens the notices, and the announcement its own screen. */
    @Test
    public void aSystemNoticeOpensFromTheChatList() throws Exception {
        MainActivity main = standIn.logIn("bruno01");
        // The notice holds a title and content separated by " | "; the chat row shows the title,
        // and the announcement screen shows the content.
        standIn.server.systemNotice("Office move | The office is closed on Friday afternoon");
        RecyclerView chats = main.findViewById(R.id.recyc_chatlist);
        String name = app.getString(R.string.contact_notice_nickname);
        StandIn.waitFor(() -> shows(chats, name));
        // Every row showing the notice name is clicked, so the row's position does not matter.
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (shows(chats.getChildAt(i), name)) chats.getChildAt(i).performClick();
        }
        MessageDetail notices = StandIn.open(Robolectric.buildActivity(MessageDetail.class, shadowOf(main).getNextStartedActivity()));
        RecyclerView rows = notices.findViewById(R.id.recyc_msglist);
        StandIn.waitFor(() -> shows(rows, "Office move"));
        // findViewById on the list returns the first matching view, which is the notice's bubble.
        rows.findViewById(R.id.rl_message_left_bg).performClick();
        AffichePersonDetailActivity detail = StandIn.open(Robolectric.buildActivity(AffichePersonDetailActivity.class,
                shadowOf(notices).getNextStartedActivity()));
        assertTrue(shows(detail.findViewById(R.id.ad_affiche_context), "The office is closed on Friday afternoon"));
    }

    /** The stand-in's group store (groups.json), empty lists while it is being written. */
    private static JsonObject serverData(File groups) {
        try {
            // Any read or parse failure, such as a half-written file, gives empty groups and
            // messages arrays so polling callers keep waiting.
            return JsonParser.parseString(new String(Files.readAllBytes(groups.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // still being written
            JsonObject none = new JsonObject();
            none.add("groups", new JsonArray());
            none.add("messages", new JsonArray());
            return none;
        }
    }

    /** The avatar of the group in the stand-in's store, "" while it has none. */
    private static String serverAvatar(File groups, long groupId) {
        for (JsonElement group : serverData(groups).getAsJsonArray("groups")) {
            // Compares groupID as a long and returns the stored avatar string; a group not yet
            // stored gives "".
            if (group.getAsJsonObject().get("groupID").getAsLong() == groupId) return group.getAsJsonObject().get("groupAvatar").getAsString();
        }
        return "";
    }

    private static boolean shows(View view, String text) {
        // Depth-first search: a TextView whose whole text equals the given text matches, other
        // view groups recurse into their children, and a partial match never counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
