/*
 * Shows the points exchange catalog. hideEmpty loads it through UserModelImpl, caches successful
 * responses with BusinessService for the current user, and fills a vertical RecyclerView. Tapping
 * an item opens its link in WebViewActivity for a result. An OK result calls
 * UIHelper.notifyIntegralChanged and resyncs the user's settings. Both Rx subscriptions are kept
 * in fields so onDestroy can cancel whichever are still active.
 */
package com.dortarex.mixin.app.integral.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.adapter.IntegralExchangeAdapter;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.app.user.bean.IntegralExchange;
import com.dortarex.mixin.app.user.bean.IntegralExchangeList;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 积分兑换列表
 *
 */
public class IntegralExchangeListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place rather than
     * replaced, so the click handler indexes the same instance.
     */
    private List<IntegralExchange> exchanges = new ArrayList<>();
    private IntegralExchangeAdapter adapter = null;

    private Subscription loadSubscription;
    private Subscription personalSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_exchange_list);

        setupToolbar(getString(R.string.integral_exchange_title));

        refresh();
        hideEmpty();
    }

    //启动
    public static void start(Context context) {
        // Fails fast with NullPointerException instead of building an Intent from a null context.
        if (null == context) {
            throw new NullPointerException(
                "Can not start activity with null context");
        }
        Intent intent = new Intent(context, IntegralExchangeListActivity.class);
        context.startActivity(intent);
    }

    public void refresh() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_exchange);
        adapter = new IntegralExchangeAdapter(this, R.layout.recycler_view_item_integral_exchange, exchanges);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        //设置布局方向为竖向
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                IntegralExchange exchange = exchanges.get(position);

                // 请求码 2 在 onActivityResult 中处理
                WebViewActivity.startWebViewForResult(IntegralExchangeListActivity.this, 2, exchange.getLink(), exchange.getName(), exchange.getId());
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
    }

    public void hideEmpty() {
        // The progress dialog is hidden in onNext or onError, because onCompleted does nothing.
        showProgress(R.string.dialog_loading);
        final AppContext appContext1 = AppContext.getInstance();
        final BusinessService businessService = BusinessService.getInstance(appContext1);
        UserModelImpl userModel = new UserModelImpl();
        loadSubscription = userModel.getIntegralShop(appContext1)
            .observeOn(AndroidSchedulers.mainThread())
            .map(integralExchangeList -> {
                // This runs on the main thread because map follows observeOn. The list is cached
                // only when the error code is "0", but it is passed downstream either way, so
                // onNext also receives responses with other codes.
                if (integralExchangeList.getErrorCode().equals("0")) {
                    businessService.saveIntegralExchanges(integralExchangeList, appContext1.getUserId());
                }

                return integralExchangeList;
            })
            .subscribe(new Subscriber<IntegralExchangeList>() {
                @Override
                public void onNext(IntegralExchangeList result) {
                    hideProgress();
                    List<IntegralExchange> exchangeList = result.getExchanges();
                    // Clears and refills the same list instance before notifying the adapter, so
                    // an earlier result is fully replaced.
                    IntegralExchangeListActivity.this.exchanges.clear();
                    IntegralExchangeListActivity.this.exchanges.addAll(exchangeList);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    hideProgress();
                    Logger.e("error:" + e.toString());
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // Only request code 2, the one used by the web view opened from an item tap, triggers the
        // points refresh.
        if (2 == requestCode) {
            UIHelper.notifyIntegralChanged(appContext);
            // The returned subscription is stored so onDestroy can cancel a sync still running
            // when the screen closes.
            personalSubscription = PersonalService.getInstance(AppContext.getInstance()).syncSettingInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, then unsubscribes each of the two Rx
        // subscriptions that exists and is still active.
        OkGo.getInstance().cancelTag(this);

        if (null != loadSubscription && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }

        if (null != personalSubscription && !personalSubscription.isUnsubscribed()) {
            personalSubscription.unsubscribe();
        }
    }
}
