/*
 * Shows the emoticon store: a collapsing-toolbar screen with a swipe-to-refresh list of face
 * packages the user can download. The presenter loads the packages and calls showFacesPackages to
 * replace the shared list, or showFacesPackage to redraw single rows. Loading happens in onResume
 * and on each swipe. Tapping a package asks the presenter to download it, with a confirmation on
 * mobile data unless the lock setting is on. The toolbar button opens MyEmojiActivity.
 */
package com.dortarex.mixin.app.emoticon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.adapter.EmojiStoreAdapter;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.presenter.EmojiStorePresenterImpl;
import com.dortarex.mixin.app.emoticon.utils.OnFacePackageOperateListener;
import com.dortarex.mixin.app.emoticon.view.IEmojiStoreView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class EmojiStoreActivity extends BaseActivity implements View.OnClickListener,
        OnFacePackageOperateListener, IEmojiStoreView {

    private EmojiStorePresenterImpl presenter;
    private RecyclerView recyclerView;
    private EmojiStoreAdapter adapter;
    private List<FacesPackageBean> facesPackages = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;

    public static void start(Context context) {
        Intent intent = new Intent(context, EmojiStoreActivity.class);
        // A Context that is not an Activity, such as the application context, cannot start an
        // activity without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoji_store);

        // Must run before initRecyclerView and setListeners, which use the recyclerView and
        // refreshLayout found here. The presenter exists only after initRecyclerView.
        refresh();

        initRecyclerView();
        setListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the package list on every resume, including the first one right after onCreate,
        // so returning from MyEmojiActivity shows a freshly loaded list.
        hideEmpty();
    }

    public void refresh() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarButton = (Button) findViewById(R.id.btn_toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        setSupportActionBar(toolbar);
        toolbarButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(this);
        collapsingToolbarLayout.setTitle(getString(R.string.emoji_store_title));
        toolbarButton.setText(R.string.emoji_toolbar_btn_manage);

        // Above API 19 the status bar is made translucent. The toolbar is pushed down by the
        // status bar height so it does not sit under the bar.
        if (Build.VERSION.SDK_INT > 19) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            layoutParams.topMargin = WindowUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(layoutParams);
            WindowUtils.setTranslucentStatus(this, true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.rv_emoji);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
    }

    private void initRecyclerView() {
        presenter = new EmojiStorePresenterImpl(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        // With no item animator, notifyItemChanged redraws a row without the default change
        // animation.
        recyclerView.setItemAnimator(null);

        // The adapter holds this same list instance, so showFacesPackages edits it in place
        // instead of assigning a new list.
        adapter = new EmojiStoreAdapter(this, R.layout.recycler_view_item_emoji_store, facesPackages);
        recyclerView.setAdapter(adapter);
    }

    public void hideEmpty() {
        presenter.loadPackages();
    }

    private void setListeners() {
        adapter.setOperateListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.loadPackages();
            }
        });
    }

    @Override
    public void showFacesPackages(List<FacesPackageBean> facesPackages) {
        this.facesPackages.clear();
        this.facesPackages.addAll(facesPackages);
        adapter.notifyDataSetChanged();

        // Ends the spinner a swipe started. The download listeners are then bound to the list the
        // adapter now shows.
        refreshLayout.setRefreshing(false);
        presenter.bindDownloadListeners(this.facesPackages);
    }

    @Override
    public void showFacesPackage(FacesPackageBean facesPackage) {

        // Every row whose id matches is redrawn, not just the first; no match means no update.
        for (int i = 0; i < facesPackages.size(); i ++) {
            if (facesPackages.get(i).getId() == facesPackage.getId()) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onPackageOperate(final FacesPackageBean facesPackage, int position) {
        // A confirm dialog appears only when lock is not enabled and the device is on mobile data.
        // The download then starts only on confirm, and cancelling does nothing because no cancel
        // callback is given.
        if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(this)) {
            showConfirmCancelDialog(this, null, getString(R.string.dialog_content_allow_cellular_data),
                    new IDialogCallBack() {
                        @Override
                        public void onResult(Object response) {
                            presenter.downloadPackage(facesPackage);
                        }
                    }, null);
        } else {
            presenter.downloadPackage(facesPackage);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // the toolbar navigation button has no id
        if (id == -1) {
            finish();
        } else if (id == R.id.btn_toolbar) {
            MyEmojiActivity.start(this);
        }
    }
}
