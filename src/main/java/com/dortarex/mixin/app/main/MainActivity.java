/*
 * Holds the six main pages in a ViewPager and ties them to the tab bar, toolbar, drawer and menu.
 * onCreate builds the views first and the pages second. Tab clicks move the pager, and every page
 * change goes through selectTab, so the selected tab, the options menu and the toolbar button
 * follow the current page. Pages report to onCallback: unread counts become tab badges, and the
 * cloud page's select mode hides the tab bar. Back closes the drawer first, then leaves cloud
 * select mode, then leaves the screen.
 */
package com.dortarex.mixin.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.activity.CalendarActivity;
import com.dortarex.mixin.app.cloud.CloudFragment;
import com.dortarex.mixin.app.daian.TaianFragment;
import com.dortarex.mixin.app.emoticon.EmojiStoreActivity;
import com.dortarex.mixin.app.integral.activity.MyVipActivity;
import com.dortarex.mixin.app.message.activity.AddSearchFriendActivity;
import com.dortarex.mixin.app.message.activity.CaptureActivity;
import com.dortarex.mixin.app.message.activity.SearchActivity;
import com.dortarex.mixin.app.message.fragment.ChatFragment;
import com.dortarex.mixin.app.message.fragment.ContactFragment;
import com.dortarex.mixin.app.more.MoreFragment;
import com.dortarex.mixin.app.safebox.fragment.SafeFragment;
import com.dortarex.mixin.app.setting.activity.SettingActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.MyInfoActivity;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.widget.MineView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.BaseFragmentCallback;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.IDialogBtnClickListener;
import com.dortarex.mixin.widget.MenuPopupWindowMain;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after login. Its pages are the chat list, contacts, cloud, safebox, Taian links and
 * "more"; the tab bar shows the unread counts the chat and contact pages report. The "me" panel
 * (drawer) opens my info, VIP, emoticons, calendar and settings; the toolbar's add button opens
 * scan, add friend and search.
 */
public class MainActivity extends BaseActivity implements BaseFragmentCallback, View.OnClickListener, MineView {

    /**
     * Page indexes. They must match the order of fragments in initPages and of tabViews in
     * initViews: chat 0, contact 1, cloud 2, safe 3, Taian 4, more 5.
     */
    private static final int TAB_CHAT = 0;
    private static final int TAB_CLOUD = 2;
    private static final int TAB_SAFE = 3;

    /** MyInfoActivity opens with this request code and answers RESULT_OK after a change. */
    private static final int REQUEST_MY_INFO = 100;

    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private View tabBar;
    /**
     * Kept in the same order as the pages, so tab i selects page i in onClick and is highlighted
     * by selectTab(i).
     */
    private TextView[] tabViews;
    private TextView chatBadge;
    private TextView contactBadge;
    private ImageView mineAvatar;
    private TextView mineNickname;
    private TextView mineAccount;
    private MenuPopupWindowMain addMenu;

    private final List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Kept apart from fragments so that forwarded results and the leaving of select mode can reach
     * it.
     */
    private CloudFragment cloudFragment;
    /**
     * Set only by onCallback and read by onBackPressed.
     */
    private boolean cloudEditMode;

    /**
     * Opens the main screen from another screen. The screens above a MainActivity already in the
     * task are closed and the main screen starts anew, so it shows the current login (a switch
     * between the base and the guest password changes what it lists).
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the main screen from a context that is not an activity, in a new task if needed.
     */
    public static void launch(AppContext appContext) {
        Intent intent = new Intent(appContext, MainActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews must come first, because initPages uses viewPager and ends in selectTab, which
        // walks tabViews.
        initViews();
        initPages();
    }

    private void initViews() {
        // The left icon opens the drawer, and the right button opens the add menu anchored to
        // itself.
        setupToolbarFull(getString(R.string.app_name), android.R.drawable.ic_menu_myplaces, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }, -1, R.string.toolbar_btn_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu(v);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_main);
        viewPager = (ViewPager) findViewById(R.id.vp_main);
        tabBar = findViewById(R.id.ll_main_tabs);
        chatBadge = (TextView) findViewById(R.id.tv_main_chat_badge);
        contactBadge = (TextView) findViewById(R.id.tv_main_contact_badge);
        tabViews = new TextView[]{
                (TextView) findViewById(R.id.tv_main_tab_chat),
                (TextView) findViewById(R.id.tv_main_tab_contact),
                (TextView) findViewById(R.id.tv_main_tab_cloud),
                (TextView) findViewById(R.id.tv_main_tab_safe),
                (TextView) findViewById(R.id.tv_main_tab_taian),
                (TextView) findViewById(R.id.tv_main_tab_more)};
        // All tabs share onClick, which finds the page by matching the view id.
        for (TextView tab : tabViews) {
            tab.setOnClickListener(this);
        }

        mineAvatar = (ImageView) findViewById(R.id.iv_main_mine_avatar);
        mineNickname = (TextView) findViewById(R.id.tv_main_mine_nickname);
        mineAccount = (TextView) findViewById(R.id.tv_main_mine_account);
        findViewById(R.id.ll_main_mine_header).setOnClickListener(this);
        findViewById(R.id.tv_main_mine_vip).setOnClickListener(this);
        findViewById(R.id.tv_main_mine_emoji).setOnClickListener(this);
        findViewById(R.id.tv_main_mine_calendar).setOnClickListener(this);
        findViewById(R.id.tv_main_mine_setting).setOnClickListener(this);
    }

    private void initPages() {
        cloudFragment = new CloudFragment();
        fragments.add(new ChatFragment());
        fragments.add(new ContactFragment());
        fragments.add(cloudFragment);
        fragments.add(new SafeFragment());
        fragments.add(new TaianFragment());
        fragments.add(new MoreFragment());

        // A limit of size - 1 (5) keeps all six pages alive however far the user moves.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the instances held in fragments; FragmentPagerAdapter calls this only
                // for a position that has no fragment yet.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A guest cannot swipe to the cloud page either; its tab is hidden (getHiddenViewIds).
                if (position == TAB_CLOUD && shouldHideCloud()) {
                    // Moves back to the contact page without animation. That change fires
                    // onPageSelected again with 1, which then runs selectTab.
                    viewPager.setCurrentItem(TAB_CLOUD - 1, false);
                    return;
                }
                selectTab(position);
            }
        });
        // The pager starts on page 0 without calling onPageSelected, so the first tab is selected
        // here.
        selectTab(TAB_CHAT);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
        // The safebox page's "new folder" item shows only while that page is current, in place of "Add".
        supportInvalidateOptionsMenu();
        // The Add button is hidden on the safebox page and shown on every other page.
        findViewById(R.id.btn_toolbar).setVisibility(position == TAB_SAFE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made on other screens show when the user comes back.
        showMine();
    }

    /**
     * Fills the "me" panel from the stored record of the logged-in user.
     */
    private void showMine() {
        UserBean user = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
        if (user == null) {
            // With no stored user, the panel keeps whatever it showed before.
            return;
        }
        // An empty nickname falls back to the username.
        mineNickname.setText(TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
        mineAccount.setText(getString(R.string.mine_account_label, user.getUsername()));
        ImageLoader.getInstance().loadAvatar(this, mineAvatar, user.getAvatar());
    }

    /**
     * Cloud is left out of "more" while the guest (disguise) password is in use, so the
     * owner's files are not shown to a guest.
     */
    public boolean shouldHideCloud() {
        // The stored password type is read on each call, so the answer follows a change of
        // password without a restart.
        return appContext.getPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.code;
    }

    @Override
    public int[] getHiddenViewIds() {
        return new int[]{R.id.tv_main_tab_cloud};
    }

    /**
     * An input dialog for the cloud page: hint in the field, title above, confirm and cancel.
     */
    public void showInputDialog(Context context, String hint, String title, IDialogBtnClickListener listener) {
        showEditTextDialog(context, title, null, hint, false, getString(R.string.confirm),
                getString(R.string.cancel), listener, true, null);
    }

    private void showAddMenu(View anchor) {
        // The menu is built on first use and reused afterwards.
        if (addMenu == null) {
            addMenu = new MenuPopupWindowMain(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the chosen screen starts.
                    addMenu.dismiss();
                    switch (v.getId()) {
                        case R.id.tv_menu_1:
                            CaptureActivity.start(MainActivity.this);
                            break;
                        case R.id.tv_menu_2:
                            startActivity(new Intent(MainActivity.this, AddSearchFriendActivity.class));
                            break;
                        case R.id.tv_menu_3:
                            SearchActivity.start(MainActivity.this);
                            break;
                    }
                }
            }, 3);
            // The labels are set once, right after the menu is built.
            View content = addMenu.getContentView();
            ((TextView) content.findViewById(R.id.tv_menu_1)).setText(R.string.scanner);
            ((TextView) content.findViewById(R.id.tv_menu_2)).setText(R.string.add_friend_title);
            ((TextView) content.findViewById(R.id.tv_menu_3)).setText(R.string.search);
        }
        addMenu.show(anchor, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i].getId() == id) {
                // No animation is used; if the page changes, onPageSelected then updates the tabs
                // and toolbar.
                viewPager.setCurrentItem(i, false);
                return;
            }
        }
        switch (id) {
            case R.id.ll_main_mine_header:
                MyInfoActivity.start(this);
                break;
            case R.id.tv_main_mine_vip:
                MyVipActivity.start(this);
                break;
            case R.id.tv_main_mine_emoji:
                EmojiStoreActivity.start(this);
                break;
            case R.id.tv_main_mine_calendar:
                CalendarActivity.start(this);
                break;
            case R.id.tv_main_mine_setting:
                SettingActivity.start(this);
                break;
            default:
                // Any other view returns here and leaves the drawer as it is.
                return;
        }
        // Reached only after one of the drawer entries has started its screen.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem newFolder = menu.findItem(R.id.action_new);
        // The item is shown only while the safebox page is current; a menu without the item is
        // left alone.
        if (newFolder != null) {
            newFolder.setVisible(viewPager != null && viewPager.getCurrentItem() == TAB_SAFE);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unread counts and the cloud page's select mode, reported by the pages.
     */
    @Override
    public void onCallback(String className, int methodName, Object obj) {
        switch (methodName) {
            case R.id.message_not_count:
                // obj must be a non-null Integer, since null would fail on unboxing.
                showBadge(chatBadge, (Integer) obj);
                break;
            case R.id.notify_not_count:
                showBadge(contactBadge, (Integer) obj);
                break;
            case R.id.cloud_edit_mode:
                // The cloud page's own action bar takes the place of the tabs while selecting.
                cloudEditMode = (Boolean) obj;
                // GONE also frees the tab bar's space while selecting.
                tabBar.setVisibility(cloudEditMode ? View.GONE : View.VISIBLE);
                break;
        }
    }

    private void showBadge(TextView badge, int count) {
        // Counts of 0 or less hide the badge. A count of 5 shows "5", and 150 shows "99+".
        if (count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MY_INFO && resultCode == RESULT_OK) {
            showMine();
        } else if ((requestCode >> 16) == 0) {
            // The cloud page starts its pickers (folder to move to, album) from this activity.
            cloudFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handles the drawer first, then cloud select mode, and only then leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (cloudEditMode && viewPager.getCurrentItem() == TAB_CLOUD) {
            cloudFragment.setEditMode3(false);
        } else {
            super.onBackPressed();
        }
    }
}
