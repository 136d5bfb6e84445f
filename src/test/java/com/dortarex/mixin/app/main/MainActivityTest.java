/*
 * Tests MainActivity for a user logged in through UnlockActivityTest.loggedIn. Each bottom tab
 * moves the ViewPager and shows its fragment, and the counts reported by the page fragments drive
 * the tab badges. The cloud page's select mode hides the tab bar until back is pressed. The
 * toolbar's add menu opens the scan, add-friend and search screens. page finds a fragment by type
 * in the support fragment manager, so tests can call the same methods that the fragments
 * themselves call.
 */
package com.dortarex.mixin.app.main;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudFragment;
import com.dortarex.mixin.app.daian.TaianFragment;
import com.dortarex.mixin.app.message.activity.AddSearchFriendActivity;
import com.dortarex.mixin.app.message.activity.CaptureActivity;
import com.dortarex.mixin.app.message.activity.SearchActivity;
import com.dortarex.mixin.app.message.fragment.ChatFragment;
import com.dortarex.mixin.app.message.fragment.ContactFragment;
import com.dortarex.mixin.app.more.MoreFragment;
import com.dortarex.mixin.app.safebox.fragment.SafeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // The nickname checked at the end of eachTabShowsItsPage is the one this login leaves.
        app = loggedIn("secret1");
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_main);
        // tabs and pages are parallel arrays: entry i of each must match ViewPager position i.
        int[] tabs = {R.id.tv_main_tab_chat, R.id.tv_main_tab_contact, R.id.tv_main_tab_cloud,
                R.id.tv_main_tab_safe, R.id.tv_main_tab_taian, R.id.tv_main_tab_more};
        Class<?>[] pages = {ChatFragment.class, ContactFragment.class, CloudFragment.class,
                SafeFragment.class, TaianFragment.class, MoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Runs the main looper for 100 ms of posted work, such as the page switch, before
            // asserting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(i, pager.getCurrentItem());
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // A non-null view shows that the fragment for this tab was created and has inflated
            // its layout.
            assertNotNull(pages[i].getSimpleName() + " view", page(main, pages[i].asSubclass(Fragment.class)).getView());
        }
        assertEquals("Alice", ((TextView) main.findViewById(R.id.tv_main_mine_nickname)).getText().toString());
    }

    @Test
    public void badgesShowTheCountsThePagesReport() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView chatBadge = main.findViewById(R.id.tv_main_chat_badge);
        TextView contactBadge = main.findViewById(R.id.tv_main_contact_badge);
        // Counts above 99 are capped: 120 shows as "99+".
        page(main, ChatFragment.class).showUnreadCount(120);
        assertEquals(View.VISIBLE, chatBadge.getVisibility());
        assertEquals("99+", chatBadge.getText().toString());
        // The contact badge shows the sum of the three counts, 2 + 1 + 3 = 6; all zeros hide it.
        page(main, ContactFragment.class).showNotify(2, 1, 3, ContactFragment.NotyType.DEFAULT);
        assertEquals("6", contactBadge.getText().toString());
        page(main, ContactFragment.class).showNotify(0, 0, 0, ContactFragment.NotyType.DEFAULT);
        assertEquals(View.GONE, contactBadge.getVisibility());

        // the cloud page's select mode takes the place of the tabs; back leaves it
        main.findViewById(R.id.tv_main_tab_cloud).performClick();
        // Select mode hides the tab bar, and back leaves that mode instead of finishing the
        // activity.
        page(main, CloudFragment.class).setEditMode3(true);
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_tabs).getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_tabs).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void addMenuOpensScanAddFriendAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] items = {R.id.tv_menu_1, R.id.tv_menu_2, R.id.tv_menu_3};
        Class<?>[] screens = {CaptureActivity.class, AddSearchFriendActivity.class, SearchActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.btn_toolbar).performClick();
            // The menu is opened afresh each round. Clearing the recorded starts first means the
            // next started activity is the one that this item opened.
            PopupWindow menu = shadowOf(app).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            shadowOf(app).clearNextStartedActivities();
            menu.getContentView().findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Returns the first fragment of the given type; if none is attached it throws an
     * AssertionError that names the type, failing the test at that point.
     */
    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
