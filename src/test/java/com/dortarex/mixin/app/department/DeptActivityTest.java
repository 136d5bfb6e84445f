/*
 * Tests the department screens from one fixture: alice01 is logged in with two friends placed in
 * "Head Office" and its "Research" sub-department, and the department sync has finished. Setup
 * registers four accounts on standIn.server and writes mutual contact records straight into its
 * ServerStore. It then assigns department paths, logs in through LoginActivity, and waits in sync
 * until the local DeptService tree holds both friends. The tests browse DeptActivity, search with
 * DeptSearchActivity, pick a member for forwarding, and call syncDepartments directly to see how a
 * new reply or an error reply changes the stored tree.
 */
package com.dortarex.mixin.app.department;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.service.ContractService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The department directory synced from the server stand-in (contact/getDepartList,
 * getRoleList and the contacts' departments), browsed, searched and picked from for forwarding.
 */
@RunWith(RobolectricTestRunner.class)
public class DeptActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void organisation() throws Exception {
        // Resetting these classes first gives each test fresh instances instead of ones kept from
        // an earlier test in this process; it has to come before launched().
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class,
                BusinessService.class, DeptService.class);
        app = StandIn.launched();
        for (String name : new String[]{"alice01", "brenda01", "bella01", "carl01"}) {
            StandIn.register(standIn.server, name, "secret123");
        }
        befriend("alice01", "brenda01");
        befriend("alice01", "bella01");
        standIn.server.setDepartment("alice01", "Head Office");
        standIn.server.setDepartment("brenda01", "Head Office");
        // bella01's path has spaces around the slash, yet sync waits on "Head Office/Research"
        // holding one member, so the test relies on the app storing both spellings under one
        // department.
        standIn.server.setDepartment("bella01", "Head Office / Research");
        // not alice's friend: the directory lists contacts only
        standIn.server.setDepartment("carl01", "Head Office/Research");

        LoginActivity login = StandIn.tapLogin("alice01", "secret123");
        waitFor(login::isFinishing);
        sync();
    }

    /**
     * Writes two records, one per direction, and adds each side to the other's friends set.
     * contactID is the list size plus one, which stays unique only while records are appended: on
     * an empty list the first call gives ids 1 and 2, the second 3 and 4.
     */
    private void befriend(String a, String b) {
        ServerStore store = standIn.server.store();
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            ServerStore.ContactRecord record = new ServerStore.ContactRecord();
            record.contactID = store.contacts().size() + 1;
            record.userID = store.byName(pair[0]).userID;
            record.friendID = store.byName(pair[1]).userID;
            record.updateTime = System.currentTimeMillis();
            store.contacts().add(record);
            store.byName(pair[0]).friends.add(record.friendID);
        }
    }

    /**
     * The department sync as a change of department starts it, waited for until both friends are placed
     * and the syncs the login started (the settings' department starts one more) are done.
     */
    private void sync() throws Exception {
        ContractService.startDepartmentSync(app);
        DeptService service = DeptService.getInstance(app);
        // Member counts alone could be met while the login's own syncs are still running and about
        // to rewrite the tree; the depart-code and backgroundDone checks make the wait cover them
        // too.
        waitFor(() -> service.getMembers("Head Office").size() == 1 && service.getMembers("Head Office/Research").size() == 1
                && !TextUtils.isEmpty(PersonalService.getInstance(app).getUser(app.getUserId()).getDepartCode())
                && StandIn.backgroundDone());
    }

    /**
     * Reads by child index, so it sees only rows that are currently laid out; row 0 is the first
     * visible child, not necessarily adapter position 0.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void ownDepartmentFirstThenSubDepartmentInPlaceAndAMembersPage() throws Exception {
        // The screen opens at alice's own department, Head Office. alice is not her own contact,
        // so its member list holds brenda01 only, and its single sub-department row is Research.
        DeptActivity dept = Robolectric.buildActivity(DeptActivity.class).setup().get();
        RecyclerView departments = dept.findViewById(R.id.rv_dept_list);
        RecyclerView members = dept.findViewById(R.id.rv_dept_members);
        waitFor(() -> members.getChildCount() == 1);
        assertEquals("Head Office", ((TextView) dept.findViewById(R.id.tv_dept_path)).getText().toString());
        assertEquals(1, departments.getAdapter().getItemCount());
        assertEquals("Research", text(departments, 0, R.id.tv_dept_name));
        assertEquals("brenda01", text(members, 0, R.id.tv_first_name));

        // Tapping Research replaces the content in place: the path shows "Research", there are no
        // sub-departments, and bella01 is the only member.
        departments.getChildAt(0).performClick();
        waitFor(() -> "bella01".equals(text(members, 0, R.id.tv_first_name)));
        assertEquals("Research", ((TextView) dept.findViewById(R.id.tv_dept_path)).getText().toString());
        assertEquals(0, departments.getAdapter().getItemCount());
        assertEquals(1, members.getAdapter().getItemCount());

        members.getChildAt(0).performClick();
        Intent opened = shadowOf(dept).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the member page is
        // built by hand from the recorded intent.
        DeptMemberActivity member = Robolectric.buildActivity(DeptMemberActivity.class, opened).setup().get();
        waitFor(() -> ((TextView) member.findViewById(R.id.tv_dept_member_name)).length() > 0);
        assertEquals("bella01", ((TextView) member.findViewById(R.id.tv_dept_member_name)).getText().toString());
        assertEquals(app.getString(R.string.dept_member_department, "Research"),
                ((TextView) member.findViewById(R.id.tv_dept_member_department)).getText().toString());

        // The first back climbs to the parent level instead of finishing; only the second back,
        // taken at the top level, finishes the activity.
        dept.onBackPressed();
        waitFor(() -> "brenda01".equals(text(members, 0, R.id.tv_first_name)));
        assertEquals("Head Office", ((TextView) dept.findViewById(R.id.tv_dept_path)).getText().toString());
        dept.onBackPressed();
        assertTrue(dept.isFinishing());
    }

    @Test
    public void searchByNameFindsTheTwoMatchingContacts() throws Exception {
        // "b" matches brenda01 and bella01 but not alice01. "carl" matches nothing, because carl01
        // is not alice's contact even though his department is set.
        DeptSearchActivity search = Robolectric.buildActivity(DeptSearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        ((EditText) search.findViewById(R.id.et_dept_search)).setText("b");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) search.findViewById(R.id.et_dept_search)).setText("carl");
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aMemberPickedForForwardingIsHandedBack() throws Exception {
        // A plain Activity acts as the caller so that the start-for-result made by startForForward
        // can be captured from its shadow.
        Activity forward = Robolectric.buildActivity(Activity.class).setup().get();
        DeptActivity.startForForward(forward, true);
        ShadowActivity.IntentForResult started = shadowOf(forward).getNextStartedActivityForResult();
        DeptActivity dept = Robolectric.buildActivity(DeptActivity.class, started.intent).setup().get();
        RecyclerView members = dept.findViewById(R.id.rv_dept_members);
        waitFor(() -> members.getChildCount() == 1);
        members.getChildAt(0).performClick();

        // In forward mode, tapping a member starts DeptMemberActivity for a result rather than
        // with a plain start.
        ShadowActivity.IntentForResult opened = shadowOf(dept).getNextStartedActivityForResult();
        DeptMemberActivity member = Robolectric.buildActivity(DeptMemberActivity.class, opened.intent).setup().get();
        waitFor(() -> ((TextView) member.findViewById(R.id.tv_dept_member_name)).length() > 0);
        // Confirming from the toolbar sets RESULT_OK and records brenda01's user id in
        // DeptActivity.selectedContacts, which is static and so is read here without either
        // activity.
        member.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        long brenda = standIn.server.store().byName("brenda01").userID;
        assertEquals(1, DeptActivity.selectedContacts.size());
        assertEquals(brenda, DeptActivity.selectedContacts.keyAt(0));

        // Feeding the member page's OK result back makes DeptActivity finish with OK as well; 1001
        // is the request code that startForForward used.
        shadowOf(dept).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(dept.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dept).getResultCode());
        assertEquals(1001, started.requestCode);
    }

    @Test
    public void aNewSyncReplacesTheTreeAndAnErrorReplyKeepsIt() throws Exception {
        DeptService service = DeptService.getInstance(app);
        // syncDepartments is called directly, so its effects can be asserted on the next line.
        // Moving bella01 to Sales empties Research, and the count of 2 for getChildDepartments(0)
        // matches the two top-level names, Head Office and Sales.
        standIn.server.setDepartment("bella01", "Sales");
        service.syncDepartments();
        assertEquals(0, service.getMembers("Head Office/Research").size());
        assertEquals("bella01", service.getMembers("Sales").get(0).getUsername());
        assertEquals(2, service.getChildDepartments(0).size());

        // a stale session: the server answers 1003 with an empty list, and what is stored stays
        SPConfig.setMixinSessionId(app, "stale");
        // Because the session is stale, the reply is an error and bella01's empty department is
        // never applied: the two children and the Sales member are unchanged.
        standIn.server.setDepartment("bella01", "");
        service.syncDepartments();
        assertEquals(2, service.getChildDepartments(0).size());
        assertEquals(1, service.getMembers("Sales").size());
    }
}
