/*
 * Exercises contact flows end to end under Robolectric, checking each outcome both in the server's
 * store and in the app's local contacts. Each test registers two fresh accounts and switches
 * between them through the login screen. applyAndOpenRequests sends one account's request to the
 * other and opens the new-friends list; accept turns that request into a local contact, which most
 * tests build on. Screens are built from the intent the previous screen started, and background
 * work is awaited with waitFor on a visible or stored result.
 */
package com.dortarex.mixin.app.message.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.presenter.NewNotifyPresenterImpl;
import com.dortarex.mixin.app.user.activity.InputActivity;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.FriendApply;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts against the server stand-in: search and apply, accept or refuse, the synced
 * contact list, the visitor switch, remark and delete on the friend detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void accounts() throws Exception {
        // services and the database of an earlier test would keep its application
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class, BusinessService.class);
        // Both accounts share one password, so logIn needs only the name.
        app = StandIn.launched();
        StandIn.register(standIn.server, "alice01", "secret123");
        StandIn.register(standIn.server, "brenda01", "secret123");
    }

    private void logIn(String account) throws Exception {
        // The login screen finishes when the login ends; the id check confirms the app switched to
        // this account.
        LoginActivity login = StandIn.tapLogin(account, "secret123");
        waitFor(login::isFinishing);
        assertEquals(account(account).userID, app.getUserId());
    }

    private Account account(String name) {
        return standIn.server.store().byName(name);
    }

    /** The logged-in user's agreed local contact for the given account, or null. */
    private Contact localFriend(String name) {
        // Only agreed contacts under the current password type are searched, so a pending request
        // or a contact under another type reads as null.
        for (Contact each : BusinessService.getInstance(app).queryContacts(app.getUserId(), app.getPasswordType(),
                EnumType.FriendStatus.AGREE.code)) {
            if (each.getFriendId() == account(name).userID) return each;
        }
        return null;
    }

    /** brenda searches alice and applies; alice opens her new friends and accepts. */
    private NewNotifyActivity applyAndOpenRequests() throws Exception {
        logIn("brenda01");
        AddSearchFriendActivity search = Robolectric.buildActivity(AddSearchFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("alice");
        // The toolbar button runs the search; results load in the background, so the wait is on
        // the list getting a row.
        search.findViewById(R.id.btn_toolbar).performClick();
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitFor(() -> found.getChildCount() > 0);
        found.getChildAt(0).performClick();
        // The add screen is built from the intent the tapped result started.
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_add_friend_remarks)).setText("Hi, Alice");
        add.findViewById(R.id.btn_toolbar).performClick();
        // The apply must be on the server before the other account logs in.
        waitFor(() -> !standIn.server.store().applies().isEmpty());

        logIn("alice01");
        NewNotifyActivity requests = Robolectric.buildActivity(NewNotifyActivity.class).setup().get();
        RecyclerView list = requests.findViewById(R.id.new_friend_list);
        waitFor(() -> list.getChildCount() > 0);
        // The applicant's name must be the first request shown to the account applied to.
        assertEquals("brenda01", ((TextView) requests.findViewById(R.id.tv_new_friend_list_item_friend_name)).getText().toString());
        return requests;
    }

    /** Accepts the request on the new friends screen; returns alice's local contact for brenda. */
    private Contact accept(NewNotifyActivity requests) throws Exception {
        // Accepting saves the contact in the background; its appearing in the local list ends the
        // wait.
        requests.findViewById(R.id.btn_accept).performClick();
        waitFor(() -> localFriend("brenda01") != null);
        return localFriend("brenda01");
    }

    @Test
    public void applyThenAcceptMakesBothFriendsAndBothListThem() throws Exception {
        NewNotifyActivity requests = applyAndOpenRequests();
        // the request keeps the time it came, in milliseconds
        long came = BusinessService.getInstance(app).getNewFriends(app.getUserId(), false).get(0).getCreateTime();
        // A time kept in seconds would be about a thousandth of the current milliseconds, far
        // outside the 60000 allowed.
        assertTrue(Math.abs(System.currentTimeMillis() - came) < 60_000);
        Contact contact = accept(requests);

        // Acceptance must add each account to the other's friend set on the server.
        assertTrue(account("alice01").friends.contains(account("brenda01").userID));
        assertTrue(account("brenda01").friends.contains(account("alice01").userID));
        assertEquals(account("brenda01").userID, contact.getFriendId());
        // shown normally, as the request came (identity 1), not lost on the way to contact/deal
        assertEquals(1, contact.getIdentity());
        logIn("brenda01");
        // The applicant's own sync must bring the new friend into its local list.
        BusinessService.getInstance(app).syncContacts(app.getUserId(), true);
        assertTrue(localFriend("alice01") != null);
    }

    @Test
    public void aSearchWithNoMatchSaysNoUserFound() throws Exception {
        logIn("brenda01");
        AddSearchFriendActivity search = Robolectric.buildActivity(AddSearchFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("nobody");
        search.findViewById(R.id.btn_toolbar).performClick();
        // tv_data_null turns visible when the search finds nobody; its text is then compared.
        waitFor(() -> search.findViewById(R.id.tv_data_null).getVisibility() == android.view.View.VISIBLE);
        assertEquals(app.getString(R.string.search_no_user), ((TextView) search.findViewById(R.id.tv_data_null)).getText().toString());
    }

    @Test
    public void refuseLeavesNoFriendsAndARequestIsAnsweredOnce() throws Exception {
        applyAndOpenRequests();
        FriendApply apply = standIn.server.store().applies().get(0);
        ContactModelImpl model = new ContactModelImpl();
        // The base password type is the identity the model call is made under.
        int identity = EnumType.PasswordType.BASE_PASSWORD.code;
        // "0" is the success code for the refusal.
        assertEquals("0", model.editContact(app, EnumType.EditContactType.REFUSE.code, apply.id, identity)
                .toBlocking().single().getErrorCode());

        // A refused request is kept with status "2".
        assertEquals("2", apply.status);
        assertTrue(account("alice01").friends.isEmpty());
        assertTrue(account("brenda01").friends.isEmpty());
        // Answering the same request again is turned down with 1002.
        assertEquals("1002", model.editContact(app, EnumType.EditContactType.AGREE.code, apply.id, identity)
                .toBlocking().single().getErrorCode());
    }

    @Test
    public void aFriendWithAPhoneNumberShowsItWithTheCallButton() throws Exception {
        Contact contact = accept(applyAndOpenRequests());
        // The number is set on the server after acceptance and before the detail opens, so it
        // reaches the page only through the detail's own fetch.
        account("brenda01").mobile = "13800000122";
        FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class,
                new Intent(app, FriendDetailActivity.class).putExtra("friendId", contact.getFriendId())).setup().get();
        TextView phone = detail.findViewById(R.id.tv_friend_phone);
        waitFor(() -> phone.getText().toString().contains("13800000122"));
        assertTrue(phone.isShown() && detail.findViewById(R.id.iv_friend_call).isShown());
    }

    @Test
    public void closingNewFriendsReleasesEveryLoadStillRunning() throws Exception {
        logIn("alice01");
        NewNotifyActivity requests = Robolectric.buildActivity(NewNotifyActivity.class).setup().get();
        // A presenter built by the test and attached to the real screen, so the loads can be
        // started and released directly.
        NewNotifyPresenterImpl presenter = new NewNotifyPresenterImpl(requests);
        presenter.attachView(requests);
        // two refreshes overlap (as the two broadcasts of a notification tap's sync do), then the screen closes
        presenter.loadNotifies(false);
        presenter.loadNotifies(false);
        // Detaching while both loads may still be running is the case under test.
        presenter.detachView();
        // The pause gives both loads time to finish and post their results to the main looper.
        Thread.sleep(1000);
        // a load that reached the closed screen would fail on the main thread, which hands it to its handler
        java.util.List<Throwable> failed = new java.util.ArrayList<>();
        // Whatever fails while the main looper runs the posted work is collected instead of ending
        // the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> failed.add(e));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Comparing with "[]" makes a failure print the collected exceptions.
        assertEquals("[]", failed.toString());
    }

    @Test
    public void theVisitorSwitchRemarkAndDeleteReachTheServerAndTheLocalList() throws Exception {
        Contact contact = accept(applyAndOpenRequests());
        Intent detailIntent = new Intent(app, FriendDetailActivity.class).putExtra("friendId", contact.getFriendId())
                .putExtra("identify", contact.getIdentity()).putExtra("contactId", contact.getContactId());
        FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, detailIntent).setup().get();
        TextView name = detail.findViewById(R.id.tv_first_name);
        // The name filling in shows the detail's load ended.
        waitFor(() -> name.getText().length() > 0);
        // brenda gave no phone number: her page offers no call
        assertFalse(detail.findViewById(R.id.iv_friend_call).isShown());
        // "Hide from visitor mode" shows the stored setting (identity 1), and turned off it is off on the page opened again
        SwitchCompat hide = detail.findViewById(R.id.sc_visitor_invisible);
        assertTrue(hide.isChecked());
        hide.performClick();
        // Turning the switch off stores the disguise password type as the local identity.
        waitFor(() -> localFriend("brenda01").getIdentity() == EnumType.PasswordType.DISGUISE_PASSWORD.code);
        // The page is opened again with the identity now stored, so its switch must show off.
        FriendDetailActivity.startDetailForResult(detail, contact.getFriendId(), localFriend("brenda01").getIdentity(), contact.getContactId());
        FriendDetailActivity again = Robolectric.buildActivity(FriendDetailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView againName = again.findViewById(R.id.tv_first_name);
        waitFor(() -> againName.getText().length() > 0);
        assertFalse(((SwitchCompat) again.findViewById(R.id.sc_visitor_invisible)).isChecked());
        detail.findViewById(R.id.rl_mark_contact).performClick();
        // The remark screen is built from the detail's started intent and takes the presenter the
        // detail handed over.
        InputActivity input = Robolectric.buildActivity(InputActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) input.findViewById(R.id.et_input)).setText("Bee");
        // The toolbar button is the save; the screen finishes only after the server took the
        // value.
        input.findViewById(R.id.btn_toolbar).performClick();
        waitFor(input::isFinishing);
        // The record found here is the server's own object, and it is read again after the delete
        // below.
        ServerStore.ContactRecord record = standIn.server.store().contacts().stream()
                .filter(c -> c.contactID == contact.getContactId()).findFirst().get();
        assertEquals("Bee", record.mark);

        detail.findViewById(R.id.rl_friend_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> localFriend("brenda01") == null);
        assertEquals(null, localFriend("brenda01"));
        // The deleted contact's record turns to status "2" and the friend set on the server
        // empties.
        assertEquals("2", record.status);
        assertTrue(account("brenda01").friends.isEmpty());
    }
}
