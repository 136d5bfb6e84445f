/*
 * Checks SearchActivity's local filtering over a contact synced from the server and a group saved
 * straight into FriendGroupDB. Setup resets the listed singletons, registers two accounts, writes
 * a contact record with a remark on the server, logs in through the login screen, syncs contacts
 * and saves the group; only then is the activity built, so its searches read filled tables. Each
 * test types into et_search, waits on recyc_contact_list and then reads the adapter count, the
 * first row's name and the activity a tap starts.
 */
package com.dortarex.mixin.app.message.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.server.ServerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The "+" menu's local search over synced contacts and saved groups. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private SearchActivity search;
    private RecyclerView list;

    @Before
    public void friendAndGroup() throws Exception {
        // Reset before launch so none of these carries a database or user from an earlier test in
        // the same JVM.
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class,
                BusinessService.class, GroupService.class);
        AppContext app = StandIn.launched();
        StandIn.register(standIn.server, "alice01", "secret123");
        StandIn.register(standIn.server, "brenda01", "secret123");
        ServerStore store = standIn.server.store();
        // Written straight into the server store: alice's friend is brenda, with the remark "Bee"
        // that the result row should show.
        ServerStore.ContactRecord record = new ServerStore.ContactRecord();
        record.contactID = 77;
        record.userID = store.byName("alice01").userID;
        record.friendID = store.byName("brenda01").userID;
        record.mark = "Bee";
        record.updateTime = System.currentTimeMillis();
        store.contacts().add(record);

        LoginActivity login = StandIn.tapLogin("alice01", "secret123");
        // The login screen finishing is taken as login done; app.getUserId is read only after it.
        waitFor(login::isFinishing);
        // Synced explicitly so the contact and its remark are in the local table before the search
        // opens.
        BusinessService.getInstance(app).syncContacts(app.getUserId(), true);
        // Saved locally only and marked UNDELETE.
        FriendCircleGroup group = new FriendCircleGroup();
        group.setGroupId(501);
        group.setGroupName("Tea club");
        group.setDeleteFlag(EnumType.GroupDeleteType.UNDELETE.code);
        new FriendGroupDB(app).saveGroup(group, app.getUserId());

        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = search.findViewById(R.id.recyc_contact_list);
    }

    private void type(String text) throws Exception {
        ((EditText) search.findViewById(R.id.et_search)).setText(text);
        // setText alone does not wait for results; the list must be visible and hold a row before
        // the tests read it.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
    }

    @Test
    public void contactByNameShowsItsRemarkAndOpensTheChat() throws Exception {
        // The query matches the account name brenda01, yet the row shows the remark.
        type("bren");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bee", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(MessageDetail.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupByNamePrefixOpensTheGroupChat() throws Exception {
        // A prefix of the group name is enough to list the group.
        type("Tea");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tea club", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(MessageGroupDetail.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noMatchShowsAnEmptyListAndClearingShowsTheLabel() throws Exception {
        type("bren");
        ((EditText) search.findViewById(R.id.et_search)).setText("zzz");
        // With no match the list empties, and the search label stays hidden.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, search.findViewById(R.id.rl_search_label).getVisibility());
        ((EditText) search.findViewById(R.id.et_search)).setText("   ");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.rl_search_label).getVisibility());
    }
}
