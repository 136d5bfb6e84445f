/*
 * Shows the signed-in user's contacts as a sorted RecyclerView wrapped with one header row of
 * shortcuts and a count footer, plus badges for pending invite counts. It works with a presenter:
 * loadContacts and loadNotificationCounts are requested from it, and it calls back into
 * showContacts and showNotify. The contacts list is shared by reference with the adapter, the
 * header wrapper and the item decoration, so it is refilled in place. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, turns app-wide refresh actions into
 * presenter calls. The first load happens once in loadData, and later view recreations reload from
 * initData.
 */
package com.dortarex.mixin.app.message.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.department.DeptActivity;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.activity.FriendDetailActivity;
import com.dortarex.mixin.app.message.activity.GroupListActivity;
import com.dortarex.mixin.app.message.activity.NewNotifyActivity;
import com.dortarex.mixin.app.message.adapter.ContactAdapter1;
import com.dortarex.mixin.app.message.adapter.ContactHeader;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.presenter.ContactPresenterImpl;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.app.message.view.ContactView;
import com.dortarex.mixin.app.message.widget.ItemDecorationMy;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.base.BaseLazyFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.widget.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactFragment
    extends BaseLazyFragment
    implements View.OnClickListener, ContactView {
    /**
     * Filled only through clear and addAll in showContacts, because the adapter, the header
     * wrapper and the item decoration all keep this same list instance.
     */
    private List<Contact> contacts = new ArrayList<>();
    private ContactAdapter1 adapter;//联系人
    private ContactHeader headerAdapter;//头布局
    private RecyclerView contactListView;//rv_contactList
    private SideBar sideBar;//字母排序view
    private TextView floatLetterView;//头部字母
    private View headerView;
    private View footerView;
    private FrameLayout newInviteLayout;//新朋友
    private FrameLayout friendCircleLayout;//微圈
    private RelativeLayout sendSmsLayout;//邀请朋友
    private RelativeLayout departLayout;//mixin地址本
    private TextView footerCountView;
    private BadgeView newInviteBadge;
    private BadgeView friendCircleBadge;
    private ContactPresenterImpl presenter;
    private RelativeLayout contentLayout;//root
    private ProgressBar loadingBar;
    /**
     * True until loadData has run once; initData uses it to tell a recreated view from the first
     * one.
     */
    private boolean firstLoad = true;
    private RefreshListReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter and the receiver are created here rather than with the view, so they
        // outlive view recreation and are released only in onDestroy.
        presenter = new ContactPresenterImpl();
        presenter.attachView(this);

        registerRefreshReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the addIgnoredClass call made before the SMS app is opened from onClick, so
        // MainActivity is tracked again once the user is back.
        AbstractActivityLifecycleCallback.removeIgnoredClass(MainActivity.class);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // bindViews must run first: initBadges attaches the badges to the header layouts that
        // bindViews looks up.
        bindViews(rootView);
        initBadges();
        return rootView;
    }

    private void initBadges() {

        // Badge instances are kept across view recreation, and only their target views are
        // replaced with the newly inflated header layouts.
        if (newInviteBadge == null) {
            newInviteBadge = new BadgeView(AppContext.getInstance());
        }
        if (friendCircleBadge == null) {
            friendCircleBadge = new BadgeView(AppContext.getInstance());
        }
        newInviteBadge.setTargetView(newInviteLayout);
        friendCircleBadge.setTargetView(friendCircleLayout);

        // Both badges sit vertically centred at the right edge of their row, 30 units in from it.
        newInviteBadge.setBadgeMargin(0, 0, 30, 0);
        newInviteBadge.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        friendCircleBadge.setBadgeMargin(0, 0, 30, 0);
        friendCircleBadge.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    }

    private void bindViews(View rootView) {
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_friendly);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_friendly_loading);
        floatLetterView = (TextView) rootView.findViewById(R.id.tv_float_letter);
        // The list area starts hidden behind the progress bar, and showContacts swaps the two once
        // data arrives.
        floatLetterView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        contactListView = (RecyclerView) rootView.findViewById(R.id.rv_contactList);
        sideBar = (SideBar) rootView.findViewById(R.id.sb_contact);
        sideBar.setTextView(floatLetterView);
        // The header and footer are inflated without a parent, so they get explicit full-width,
        // wrap-content layout params. One params object serves both.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_header_contact, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_footer_contact, null);
        footerCountView = (TextView) footerView.findViewById(R.id.tv_footer);
        footerView.setLayoutParams(layoutParams);

        newInviteLayout = (FrameLayout) headerView.findViewById(R.id.fl_header_new_invite);
        friendCircleLayout = (FrameLayout) headerView.findViewById(R.id.fl_header_friend_circle);
        sendSmsLayout = (RelativeLayout) headerView.findViewById(R.id.fl_header_send_sms);
        departLayout = (RelativeLayout) headerView.findViewById(R.id.fl_header_depart);

        newInviteLayout.setOnClickListener(this);
        friendCircleLayout.setOnClickListener(this);
        sendSmsLayout.setOnClickListener(this);
        departLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // A new adapter is built for each created view, which is why the item click listener has
        // to be set again for views after the first.
        adapter = new ContactAdapter1(getContext(), R.layout.recycler_view_item_contact, contacts);
        sideBar.setRecyclerView(contactListView);
        headerAdapter = new ContactHeader(adapter, contacts);
        headerAdapter.addHeaderView(headerView);
        headerAdapter.addFooterView(footerView);
        // The decoration gets the header count so it can offset adapter positions when it maps
        // rows to contacts for the letter sections.
        contactListView.addItemDecoration(new ItemDecorationMy(getActivity(), contacts, headerAdapter.getHeadersCount()));
        contactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        contactListView.setAdapter(headerAdapter);
        if (!firstLoad) {
            // The view was recreated after the first load, so the new adapter needs its listener
            // and the list is reloaded to leave the loading state.
            setItemClickListener();
            presenter.loadContacts(appContext);
        }

        // Runs on every view creation, so the invite badge is recalculated with the DEFAULT type
        // even when contacts are not reloaded.
        presenter.loadNotificationCounts(appContext, 0, NotyType.DEFAULT);
    }


    @Override
    protected void loadData() {
        // The guard makes this block run once per fragment instance. The new-friend sync runs on
        // the thread pool, while loadContacts returns through the presenter callback.
        if (firstLoad) {
            // 同步新朋友通知列表
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    BusinessService.getInstance(appContext).syncNewFriends(appContext.getUserId());
                    UIHelper.refreshNewFriendNotice(appContext);
                }
            });
            presenter.loadContacts(appContext);
            // The listener is set here for the first adapter, and initData sets it on later ones.
            setItemClickListener();
            firstLoad = false;
        }
    }

    private void setItemClickListener() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Adapter positions include the single header view added in initData, so position
                // 1 maps to contacts index 0.
                Contact contact = contacts.get(position - 1);
                long contactId = contact.getFriendId();
                int viewType = contact.getIdentity();
                FriendDetailActivity.startDetailForResult(getActivity(), contactId, viewType,
                        contact.getContactId());
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning true consumes long presses, so they do nothing and are not treated as
                // clicks.
                return true;
            }
        });
    }

    @Override
    public void showContacts(List<Contact> list) {
        // Sorts the caller's list in place before copying it, so the shared list is already in the
        // order the side bar and decoration expect.
        Collections.sort(list, new PinyinComparator());
        contacts.clear();
        contacts.addAll(list);
        headerAdapter.notifyDataSetChanged();
        // The footer shows the size of the list just delivered, which equals the shared list after
        // the copy.
        footerCountView.setText(getString(R.string.contact_count, list.size()));

        contentLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void showNotify(int countPerson, int countGroup, int countAll, NotyType notyType) {
        // The count depends on the type: PERSONINVATE adds person and all, GROUPINVATE adds group
        // and all, and anything else adds all three. For example, person 2, group 5 and all 1 give
        // 3, 6 or 8.
        int count;
        if (notyType.equals(NotyType.PERSONINVATE)) {
            count = countPerson + countAll;
            newInviteBadge.setBadgeCount(count);
        } else if (notyType.equals(NotyType.GROUPINVATE)) {
            count = countGroup + countAll;
            newInviteBadge.setBadgeCount(count);
        } else {
            count = countPerson + countGroup + countAll;
            newInviteBadge.setBadgeCount(count);
        }
        /**首页 新朋友通知提示数量*/
        notifyActivity(R.id.notify_not_count, count);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_header_new_invite:
                NewNotifyActivity.start(getActivity(), EnumType.EntryMessageType.DEFAULT.code);
                break;
            case R.id.fl_header_friend_circle:
                GroupListActivity.start(getActivity());
                break;
            case R.id.fl_header_send_sms:
                // The SMS text is a formatted string containing the user's account. The empty
                // check and the activity check guard the intent launch.
                String content = getString(R.string.contact_send_sms_content, appContext.getAccount());
                if (!TextUtils.isEmpty(content) && getActivity() != null) {
                    // MainActivity is ignored by the lifecycle callback while the SMS app is in
                    // front, and onResume removes it again.
                    AbstractActivityLifecycleCallback.addIgnoredClass(MainActivity.class);
                    UIHelper.sendSms(getActivity(), content);
                }
                break;
            case R.id.fl_header_depart:
                DeptActivity.start(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Detaching first stops the presenter from calling back into a fragment whose views are
        // being torn down.
        presenter.detachView();
        // Unregistering is skipped when the fragment has already lost its activity. The receiver
        // was registered on that same activity.
        if (refreshReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private void registerRefreshReceiver() {

        refreshReceiver = new RefreshListReceiver();
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(UIConfig.resetContactListAction);
        messageFilter.addAction(UIConfig.resetContactNewInviteAction);
        messageFilter.addAction(UIConfig.groupNoticeCountRefreshAction);
        messageFilter.addAction(UIConfig.resetContactAction);
        messageFilter.addAction(UIConfig.allNoticeRefreshAction);
        // Registration uses getActivity() from onCreate, so the fragment must already be attached
        // to an activity at that point.
        getActivity().registerReceiver(refreshReceiver, messageFilter);

    }

    /**
     * Maps each of the five registered actions to a reload. Only resetContactListAction reloads
     * the contact list, and the others refresh the invite counts.
     */
    private class RefreshListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UIConfig.resetContactListAction.equals(action)) {
                // 刷新联系人列表
                presenter.loadContacts(appContext);


            } else if (UIConfig.resetContactNewInviteAction.equals(action)) {
                // 群邀请通知
                int count = intent.getIntExtra("count", 0);
                // The broadcast's count extra, defaulting to 0, is passed along with GROUPINVATE,
                // which selects the group-plus-all sum in showNotify.
                presenter.loadNotificationCounts(appContext, count, NotyType.GROUPINVATE);

            } else if (UIConfig.groupNoticeCountRefreshAction.equals(action)) {
                // 个人邀请
                int countGroupNoticeCount = intent.getIntExtra("groupNoticeCnt", 0);
                // The groupNoticeCnt extra, defaulting to 0, is passed with PERSONINVATE, which
                // selects the person-plus-all sum in showNotify.
                presenter.loadNotificationCounts(appContext, countGroupNoticeCount, NotyType.PERSONINVATE);
            } else if (UIConfig.allNoticeRefreshAction.equals(action)) {
                // all
                presenter.loadNotificationCounts(appContext, 0, NotyType.DEFAULT);
            } else if (UIConfig.resetContactAction.equals(action)) {
                ThreadPoolManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        BusinessService.getInstance(appContext).syncContacts(appContext.getUserId(), false);
                    }
                });
                // Called right after the sync is queued, without waiting for it to finish, so the
                // counts may come from data that predates the sync.
                presenter.loadNotificationCounts(appContext, 0, NotyType.DEFAULT);
            }
        }
    }


    /**
     * Selects which counts showNotify adds for the new-invite badge.
     */
    public enum NotyType {
        PERSONINVATE, GROUPINVATE, DEFAULT
    }

}
