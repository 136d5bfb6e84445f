/*
 * Lets the user pick group members to mention in a group message. The list shows every member
 * except the current user, sorted by pinyin initial, under a header row that mentions everyone.
 * Members are read from the local database first. They are then fetched from the server, saved,
 * and read back from the database, so both displays go through the same filtering. Tapping the
 * header returns result code 100 with no extras; the toolbar action returns the checked members
 * under "data" with RESULT_OK.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.utils.PinyinComparatorGroupMember;
import com.dortarex.mixin.app.message.widget.ItemDecorationMy;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.adapter.wrapper.HeaderAndFooterWrapper;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.PinyinUtil;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GroupAtActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Wrapped by headerWrapper, which shifts every position the RecyclerView reports by the header
     * count.
     */
    private CommonAdapter<FriendCircleUser> adapter;
    private RecyclerView recyclerView;

    private long groupId;
    private String avatar;
    private HeaderAndFooterWrapper headerWrapper;
    private RelativeLayout allMembersHeaderView;

    /**
     * Shared by the adapter and ItemDecorationMy, so it is refilled in place rather than replaced.
     */
    private List<FriendCircleUser> members = new ArrayList<>();
    /**
     * Members checked so far. Both the checkbox state and the final result come from this list.
     */
    private List<FriendCircleUser> selectedMembers = new ArrayList<>();

    /**
     * The caller gets result code 100 for everyone, or RESULT_OK with the chosen members.
     */
    public static void startForResult(Activity activity, long groupId, String avatar, int requestCode) {
        Intent intent = new Intent(activity, GroupAtActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("avatar", avatar);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_at);

        // initAdapter reads groupId from the intent, so it must run before loadMembers. The click
        // listener needs the adapter that initAdapter creates.
        initViews();
        initAdapter();
        loadMembers();
        setItemClickListener();
    }

    private void initViews() {
        // The activity is passed as the toolbar listener, so onClick below handles the toolbar
        // action.
        setupToolbarFull(getString(R.string.message_at_title), -1, null, -1, -1, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        allMembersHeaderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.recycler_view_item_select_contact, null);
        ImageView icon = (ImageView) allMembersHeaderView.findViewById(R.id.iv_avatar);
        ImageLoader.getInstance().loadResource(appContext, icon, R.drawable.app_avatar_group);

        TextView contactName = (TextView) allMembersHeaderView.findViewById(R.id.tv_name);
        contactName.setText(getString(R.string.message_at_all_person));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(this, 60));
        allMembersHeaderView.setLayoutParams(params);
        allMembersHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //@全体
                Intent intent = new Intent();
                // Result code 100, not RESULT_OK, tells the caller everyone is mentioned; the
                // intent carries no extras.
                setResult(100, intent);
                finish();
            }
        });
    }

    private void initAdapter() {
        Intent intent = getIntent();
        if (intent.hasExtra("groupId")) {
            // groupId stays 0 when the extra is absent, and both loads then ask for group 0.
            groupId = intent.getLongExtra("groupId", 0);
        }
        if (intent.hasExtra("avatar")) {
            avatar = intent.getStringExtra("avatar");
        }
        adapter = new CommonAdapter<FriendCircleUser>(this, R.layout.recycler_view_item_select_contact, members) {
            @Override
            protected void convert(ViewHolder holder, FriendCircleUser user, int position) {
                ImageView icon = (ImageView) holder.getView(R.id.iv_avatar);
                //加载头像
                String avatar = user.getMobile();
                ImageLoader.getInstance().loadAvatar(GroupAtActivity.this, icon, avatar);
                holder.setText2(R.id.tv_name, user.getRemarkName());
                holder.setVisible(R.id.cb_select, true);
                // The checked state comes from List.contains, so it depends on FriendCircleUser's
                // equals.
                holder.setChecked(R.id.cb_select, selectedMembers.contains(user));
            }
        };
        headerWrapper = new HeaderAndFooterWrapper(adapter);
        headerWrapper.addHeaderView(allMembersHeaderView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Given the header count so that its row offsets match the wrapper's positions.
        recyclerView.addItemDecoration(new ItemDecorationMy(this, (List) members, headerWrapper.getHeadersCount()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        // With no item animator, notifyItemChanged after a tap redraws the checkbox without a
        // change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(headerWrapper);

        // Replaces the default group image that initViews loaded, now that the avatar extra has
        // been read.
        ImageView icon = (ImageView) allMembersHeaderView.findViewById(R.id.iv_avatar);
        ImageLoader.getInstance().loadGroupAvatar(appContext, icon, avatar);

    }


    private void loadMembers() {
        // Shows cached members at once; refresh later replaces them after the server reply has
        // been stored.
        loadLocalMembers();
        refresh();
    }

    /**
     * Holds only the network request, so that onDestroy can cancel it.
     */
    Subscription subscription;

    public void refresh() {
        // The map step writes the server list into the database before the main-thread subscriber
        // reads it back.
        subscription = new GroupListModelImpl().getGroupNumList(appContext, groupId, 0)
                .map(new Func1<FriendCircleUserList, FriendCircleUserList>() {
                    @Override
                    public FriendCircleUserList call(FriendCircleUserList result) {
                        GroupService.getInstance(appContext).saveGroupMembers(result, appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, groupId);
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FriendCircleUserList>() {
                    @Override
                    public void onError(Throwable e) {
                        // On failure, the cached list already shown stays as it is.
                        hideProgress();
                    }

                    @Override
                    public void onNext(FriendCircleUserList result) {
                        onMembersLoaded(result);
                    }

                    public void onMembersLoaded(FriendCircleUserList result) {
                        hideProgress();
                        // Re-reads from the database rather than using result, so the same
                        // self-removal and naming rules apply.
                        loadLocalMembers();
                    }

                    @Override
                    public void onCompleted() {
                    }

                });
    }

    private void loadLocalMembers() {
        Observable
                .create(new Observable.OnSubscribe<List<FriendCircleUser>>() {
                    @Override
                    public void call(Subscriber<? super List<FriendCircleUser>> subscriber) {
                        // Runs on the io scheduler set below and reads this group's members marked
                        // UNDELETE.
                        FriendCircleUserList users = GroupService.getInstance(appContext).getGroupMembers(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, groupId);
                        subscriber.onNext(users.getUsers());
                        subscriber.onCompleted();
                    }
                })
                .map(new Func1<List<FriendCircleUser>, List<FriendCircleUser>>() {
                    @Override
                    public List<FriendCircleUser> call(List<FriendCircleUser> users) {
                        Iterator<FriendCircleUser> it = users.iterator();
                        while (it.hasNext()) {
                            FriendCircleUser friendCircle = it.next();
                            // The current user can't mention themselves, so that entry is removed.
                            if (friendCircle.getUserId() == appContext.getUserId()) {
                                it.remove();
                                continue;
                            }
                            // The display name falls back from remark to group nickname to
                            // nickname to account name. For example, with no remark and group
                            // nickname "Li", remarkName becomes "Li" and the sort letter is its
                            // pinyin initial.
                            String mark = friendCircle.getRemarkName();
                            if (TextUtils.isEmpty(mark)) {
                                mark = friendCircle.getGroupNickname();
                            }
                            if (TextUtils.isEmpty(mark)) {
                                mark = friendCircle.getNickname();
                            }
                            if (TextUtils.isEmpty(mark)) {
                                mark = friendCircle.getAccountName();
                            }
                            friendCircle.setRemarkName(mark);
                            friendCircle.setSortLetter(PinyinUtil.getPinyinInitial(mark));
                        }
                        return users;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FriendCircleUser>>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<FriendCircleUser> users) {
                        onLocalMembersLoaded(users);
                    }

                    public void onLocalMembersLoaded(List<FriendCircleUser> users) {
                        if (users != null && users.size() > 0) {
                            // An empty list skips sorting but still clears whatever was shown.
                            Collections.sort(users, new PinyinComparatorGroupMember());
                        }
                        // Cleared and refilled in place because the adapter and the decoration
                        // hold this same list.
                        members.clear();
                        members.addAll(users);
                        headerWrapper.notifyDataSetChanged();
                    }

                    @Override
                    public void onCompleted() {
                    }

                });

    }

    private void setItemClickListener() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position counts the header row. With one header, position 3 maps to members
                // index 2.
                FriendCircleUser user = members.get(position - headerWrapper.getHeadersCount());
                if (selectedMembers.contains(user)) {
                    selectedMembers.remove(user);
                } else {
                    selectedMembers.add(user);
                }
                // Uses the wrapper position, because the wrapper is the adapter the RecyclerView
                // holds.
                headerWrapper.notifyItemChanged(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // At least one member must be checked; otherwise a message is shown and the page stays
        // open.
        if (selectedMembers.size() <= 0) {
            showStatus(R.string.group_member_is_required);
            return;
        }
        Intent intent = new Intent();
        // selectedMembers is an ArrayList, so the Serializable cast holds.
        intent.putExtra("data", (Serializable) selectedMembers);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending server request so its callbacks don't run after the activity is
        // destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

}
