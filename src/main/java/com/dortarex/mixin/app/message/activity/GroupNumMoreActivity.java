package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.adapter.GroupNnReadAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 全部群成员：every undeleted member of the group; a tap opens the member's card.
 */
public class GroupNumMoreActivity extends BaseActivity {

    private GroupNnReadAdapter adapter;
    private List<FriendCircleUser> members = new ArrayList<>();
    private long groupId;

    public static void start(Activity activity, long groupId) {
        Intent intent = new Intent(activity, GroupNumMoreActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_member_list);
        setupToolbarFull(getString(R.string.message_group_detail_null), -1, null, -1, -1, null);
        groupId = getIntent().getLongExtra("groupId", 0);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new GroupNnReadAdapter(this, R.layout.recycler_view_item_contact, members);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                GroupNumInfoActivity.start(GroupNumMoreActivity.this, members.get(position).getUserId(), groupId);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        Observable.create((Observable.OnSubscribe<List<FriendCircleUser>>) subscriber -> {
            subscriber.onNext(GroupService.getInstance(appContext).getGroupMembers(appContext.getUserId(),
                    EnumType.GroupDeleteType.UNDELETE.code, groupId).getUsers());
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(users -> {
            members.clear();
            members.addAll(users);
            adapter.notifyDataSetChanged();
            setTitle(getString(R.string.message_group_detail, users.size()));
        }, throwable -> showToast(throwable.getMessage()));
    }
}
