/*
 * Lists a group's announcements and opens the detail screen for a tapped item. onCreate runs
 * initViews, which reads the extras and sets up the toolbar, then initAdapter, which ties the
 * adapter to affiches and creates the presenter, then hideEmpty, which sets the item click. The
 * list is reloaded in every onResume, so changes made on the detail or send screens show when the
 * user comes back. The presenter answers with showAfficheList, or with refresh when loading fails.
 * Only the group creator gets the toolbar button for publishing.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.AfficheAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.app.message.presenter.GroupAffichePresenterImpl;
import com.dortarex.mixin.app.message.view.GroupAfficheListView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AfficheListActivity extends BaseMvpActivity<GroupAffichePresenterImpl, GroupAfficheListView>
        implements View.OnClickListener, GroupAfficheListView {


    private long groupId; //群聊ID
    private boolean isCreator = false; //是否为创建者

    private RecyclerView recyclerView;
    private AfficheAdapter adapter;
    private TextView emptyView;

    /**
     * Shared with the adapter, which draws its rows from this same list.
     */
    private List<FriendCircleAffiche> affiches = new ArrayList<>();

    public static void start(Activity activity, long groupId, boolean isCreator) {
        Intent intent = new Intent(activity, AfficheListActivity.class);
        intent.putExtra("groupID", groupId);
        intent.putExtra("isCreator", isCreator);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affiche_list);
        initViews();
        initAdapter();
        hideEmpty();
    }

    @Override
    public Loader<GroupAffichePresenterImpl> onCreateLoader(int id, final Bundle args) {
        return new PresenterLoader<>(this, new PresenterFactory<GroupAffichePresenterImpl>() {
            @Override
            public GroupAffichePresenterImpl createPresenter() {
                return createGroupAffichePresenter();
            }

            public GroupAffichePresenterImpl createGroupAffichePresenter() {
                return new GroupAffichePresenterImpl(AfficheListActivity.this);
            }
        });
    }

    private void hideEmpty() {
        // Needs adapter, so it must run after initAdapter.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                //进入群公告详情
                FriendCircleAffiche affiche = affiches.get(position);
                // isCreator is passed on so the detail screen shows the edit and delete controls
                // only to the creator.
                AfficheDetailActivity.start(AfficheListActivity.this, groupId, isCreator, affiche.getId());
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Long presses are not consumed.
                return false;
            }
        });

    }

    private void initViews() {
        Intent intent = getIntent();
        // A missing extra leaves groupId at 0 and isCreator false.
        if (intent.hasExtra("groupID")) {
            groupId = intent.getLongExtra("groupID", 0L);
        }
        if (intent.hasExtra("isCreator")) {
            isCreator = intent.getBooleanExtra("isCreator", false);
        }
        //初始化Toolbar
        if (isCreator) {
            // The creator's toolbar gets a publish button, handled in onClick.
            setupToolbarFull(getString(R.string.affiche), -1, null, -1, R.string.release_affiche, this);
        } else {
            setupToolbar(getString(R.string.affiche));
        }
        recyclerView = (RecyclerView) findViewById(R.id.rv_group_affiche);
        emptyView = (TextView) findViewById(R.id.affiche_null);
    }


    /**
     * 初始化adapter
     */
    private void initAdapter() {
        adapter = new AfficheAdapter(this, R.layout.recycler_view_item_affiche, affiches);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Item animations are turned off.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // Created here because onResume, which runs after onCreate, uses it straight away.
        presenter = new GroupAffichePresenterImpl(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from another screen, so the list is always
        // fetched again.
        presenter.loadAffiches(groupId);
    }

    @Override
    public void showAfficheList(FriendCircleAfficheList afficheList) {
        affiches.clear();
        affiches.addAll(afficheList.getAffiches());
        // The order comes from FriendCircleAffiche's own comparison.
        Collections.sort(affiches);
        adapter.notifyDataSetChanged();
        // An empty result shows the no-announcement text in place of the list.
        if (affiches.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.affiche_null);
        }
    }

    @Override
    public void refresh() {
        // On failure the error text is shown, but the rows already loaded are left in the list.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.affiche_fail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar://发布群公告
                // Opens the publish screen; the reload in onResume picks up the new announcement
                // on return.
                SendAfficheActivity.start(AfficheListActivity.this, groupId);
                break;
            default:
                break;
        }
    }
}
