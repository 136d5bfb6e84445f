/*
 * Lists the user's circles (FriendCircleGroup) that GroupListPresenterImpl loads, and opens a
 * group's message screen when one is tapped. onCreate sets the toolbar and a presenter, finds the
 * RecyclerView, attaches an adapter over groupList, asks the presenter for the groups and their
 * count, and then sets the click listener. The presenter calls back showGroups, which refills
 * groupList in place and puts the count in the title, while removeGroup passes a group id on to
 * the presenter's sync. The add menu item opens group creation only when large cache is enabled,
 * and a group list refresh is sent on destroy.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.GroupListAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.presenter.GroupListPresenterImpl;
import com.dortarex.mixin.app.message.view.GroupListView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子界面
 *
 */
public class GroupListActivity extends BaseMvpActivity<GroupListPresenterImpl, GroupListView> implements GroupListView {

    private RecyclerView recyclerView;
    private List<FriendCircleGroup> groupList = new ArrayList<>();
    private GroupListAdapter adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, GroupListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        setupToolbar(getString(R.string.group_list_title));
        // Created directly here, while onCreateLoader can build another one through
        // PresenterLoader.
        presenter = new GroupListPresenterImpl(this);
        // refresh must come before hideEmpty, which uses recyclerView, and the adapter must exist
        // before setItemListener.
        refresh();
        hideEmpty();
        loadGroups();
        setItemListener();
    }

    @Override
    public Loader<GroupListPresenterImpl> onCreateLoader(int id, Bundle args) {

        return new PresenterLoader<GroupListPresenterImpl>(this, new PresenterFactory<GroupListPresenterImpl>() {
            @Override
            public GroupListPresenterImpl createPresenter() {
                return newPresenter();
            }

            public GroupListPresenterImpl newPresenter() {
                return new GroupListPresenterImpl(GroupListActivity.this);
            }
        });
    }

    private void refresh() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_groupList);
    }

    private void hideEmpty() {
        adapter = new GroupListAdapter(this, R.layout.recycler_view_item_contact, groupList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * presenter is held as the base type, so it is cast to reach the group methods.
     */
    private void loadGroups() {
        ((GroupListPresenterImpl) presenter).loadGroups(appContext);
        ((GroupListPresenterImpl) presenter).loadGroupCount(appContext);
    }

    @Override
    public void removeGroup(long groupId) {
        // 同步圈子
        ((GroupListPresenterImpl) presenter).syncGroups(appContext, groupId);
    }

    /**
     * 显示群
     */
    @Override
    public void showGroups(List<FriendCircleGroup> list) {

        groupList.clear();
        groupList.addAll(list);
        // The title uses list.size(), so 3 groups put 3 into group_list_title_num.
        adapter.notifyDataSetChanged();
        // 设置title
        setTitle(getString(R.string.group_list_title_num, list.size()));
    }

    /**
     * 设置item监听
     */
    private void setItemListener() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                FriendCircleGroup group = groupList.get(position);
                long groupId = group.getGroupId();
                String groupName = group.getGroupName();
                // Opens the group's message screen by id and name with the DEFAULT entry type.
                MessageGroupDetail.startWithGroupId(GroupListActivity.this,groupId,groupName,EnumType.EntryMessageType.DEFAULT.code);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单文件
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // 设置菜单
        MenuItem action_search = menu.findItem(R.id.action_search);
        // Search is hidden each time the menu is prepared.
        action_search.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add) {
            // Without large cache enabled, showCount shows the vip_tips_burn message instead of
            // opening group creation.
            if (appContext.isLargeCacheEnabled()) {
                GroupCreateActivity.start(this);
            } else {
                showCount(R.string.vip_tips_burn);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and uses appContext rather than the activity.
        UIHelper.refreshGroupList(appContext);
    }
}
