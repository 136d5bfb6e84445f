/*
 * Shows the sticker packages the user has downloaded and lets each one be removed. onCreate binds
 * the views, builds the adapter over the packages list, creates a MyEmojiPresenterImpl and asks it
 * to load downloaded packages. showMyFaces and showEmpty are the view callbacks that swap between
 * the content and empty layouts. A delete from the adapter goes to the presenter, and removeItem
 * drops the row and shows the empty layout once none are left.
 */
package com.dortarex.mixin.app.emoticon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.adapter.EmojiStoreAdapter;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.presenter.MyEmojiPresenter;
import com.dortarex.mixin.app.emoticon.presenter.MyEmojiPresenterImpl;
import com.dortarex.mixin.app.emoticon.utils.OnFacePackageOperateListener;
import com.dortarex.mixin.app.emoticon.view.MyEmojiView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的表情页面
 */

public class MyEmojiActivity extends BaseMvpActivity<MyEmojiPresenter, MyEmojiView> implements View.OnClickListener, OnFacePackageOperateListener, MyEmojiView {

    private RecyclerView recyclerView;
    /**
     * The adapter is given this same list instance, so the list is changed in place and never
     * reassigned.
     */
    private List<FacesPackageBean> packages = new ArrayList<>();
    private EmojiStoreAdapter adapter;
    private RelativeLayout emptyLayout;
    private LinearLayout contentLayout;


    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyEmojiActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_emoji);
        // refresh must run first because initRecyclerView uses recyclerView, and hideEmpty uses
        // the presenter that initRecyclerView assigns.
        refresh();
        initRecyclerView();
        hideEmpty();
    }

    @Override
    public Loader<MyEmojiPresenter> onCreateLoader(int id, Bundle args) {
        // Supplies a presenter through the loader; initRecyclerView also assigns one directly.
        return new PresenterLoader<>(this, new PresenterFactory() {
            @Override
            public Presenter createPresenter() {
                return newPresenter();
            }

            public MyEmojiPresenter newPresenter() {
                return new MyEmojiPresenterImpl(MyEmojiActivity.this);
            }
        });
    }

    public void refresh() {
        setupToolbarFull(getString(R.string.emoji_title), -1, this, -1, -1, null);
        recyclerView = (RecyclerView) findViewById(R.id.rv_emoji);
        emptyLayout = (RelativeLayout) findViewById(R.id.my_emoji_null);
        contentLayout = (LinearLayout) findViewById(R.id.my_emoji_content);
    }

    private void initRecyclerView() {
        presenter = new MyEmojiPresenterImpl(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setItemAnimator(null);
        adapter = new EmojiStoreAdapter(this, R.layout.recycler_view_item_emoji_store, packages, true);
        recyclerView.setAdapter(adapter);
        // Registering this activity routes each package action from the adapter to
        // onPackageOperate.
        adapter.setOperateListener(this);
    }

    public void hideEmpty() {
        presenter.loadDownloadedPackages();
    }

    @Override
    public void showMyFaces(List<FacesPackageBean> list) {
        // The contents are replaced and both layouts are toggled, so the list appears even if the
        // empty view was showing.
        packages.clear();
        packages.addAll(list);
        adapter.notifyDataSetChanged();
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        contentLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPackageOperate(FacesPackageBean facesPkgId, int pos) {
        // Forwards the package together with its adapter position.
        presenter.deletePackage(facesPkgId, pos);
    }


    @Override
    public void removeItem(int position) {
        // size is read before removal so the range covers the old tail; for example, with 5 items
        // and position 2, notifyItemRangeChanged(2, 3) refreshes the shifted rows.
        int size = packages.size();
        adapter.notifyItemRemoved(position);
        packages.remove(position);
        adapter.notifyItemRangeChanged(position, size - position);
        showToast(getString(R.string.toast_remove_emoji_success));
        //空布局
        if (packages.isEmpty()) {
            // After the last package is removed, the same layout swap as showEmpty is applied.
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Only a view whose id is -1 closes the screen; other clicks do nothing.
        if (v.getId() == -1) {
            finish();
        }
    }

}
