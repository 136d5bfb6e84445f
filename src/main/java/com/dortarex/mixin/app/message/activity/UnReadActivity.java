package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.adapter.GroupNnReadAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.MessageNotReadBean;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.UnReadView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 群消息未读成员：asks the server which members have not read the message and lists those found in
 * the local member list.
 */
public class UnReadActivity extends BaseActivity implements UnReadView {

    private TextView tipView;
    private GroupNnReadAdapter adapter;
    private List<FriendCircleUser> unreadUsers = new ArrayList<>();
    private long groupId;

    public static void start(Activity activity, long groupId, String messageId) {
        Intent intent = new Intent(activity, UnReadActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("messageId", messageId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_member_list);
        setupToolbarFull(getString(R.string.message_long_more_not_read), -1, null, -1, -1, null);
        tipView = (TextView) findViewById(R.id.tv_member_list_tip);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new GroupNnReadAdapter(this, R.layout.recycler_view_item_contact, unreadUsers);
        recyclerView.setAdapter(adapter);

        groupId = getIntent().getLongExtra("groupId", 0);
        loadUnreadUsers(getIntent().getStringExtra("messageId"));
    }

    private void loadUnreadUsers(String messageId) {
        showProgress(R.string.dialog_loading);
        new GroupListModelImpl().getGroupMsgUnRead(appContext, groupId, messageId, 0)
                .map(bean -> toMembers(bean))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FriendCircleUser>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onNext(List<FriendCircleUser> users) {
                        hideProgress();
                        showUnreadUsers(users);
                    }
                });
    }

    /**
     * The members behind the returned user ids; ids not in the local member list are left out.
     */
    private List<FriendCircleUser> toMembers(MessageNotReadBean bean) {
        List<FriendCircleUser> users = new ArrayList<>();
        if (!"0".equals(bean.getErrorCode())) {
            return users;
        }
        for (Long userId : bean.getUserIds()) {
            FriendCircleUser user = GroupService.getInstance(appContext).getGroupMember(appContext.getUserId(),
                    EnumType.GroupDeleteType.UNDELETE.code, groupId, userId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public void showUnreadUsers(List<FriendCircleUser> users) {
        unreadUsers.clear();
        unreadUsers.addAll(users);
        adapter.notifyDataSetChanged();
        showUnreadTip(getString(R.string.message_local_not_read) + " (" + users.size() + ")");
    }

    @Override
    public void showUnreadTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }
}
