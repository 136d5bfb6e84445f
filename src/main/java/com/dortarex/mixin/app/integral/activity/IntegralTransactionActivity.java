/*
 * Lists the user's points transactions under a header that shows the total the caller passed as
 * the Integral extra. IntegralTransactionPresenterImpl loads the details and calls showDetails,
 * which replaces the list contents, and the options menu re-queries with a filter. hideEmpty must
 * run before refresh in onCreate, because refresh configures the RecyclerView that hideEmpty looks
 * up.
 */
package com.dortarex.mixin.app.integral.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.adapter.IntegralTransactionAdapter;
import com.dortarex.mixin.app.integral.presenter.IntegralTransactionPresenterImpl;
import com.dortarex.mixin.app.integral.view.IIntegralTransactionView;
import com.dortarex.mixin.app.user.bean.IntegralDetail;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分交易明细
 *
 */
public class IntegralTransactionActivity extends BaseActivity implements IIntegralTransactionView {
    private RecyclerView recyclerView;
    private List<IntegralDetail> details = new ArrayList<>();
    //RecyclerView头部
    private View headerView;
    private TextView integralView;// 积分
    private TextView descriptionView;// 描述
    private long integral;// 积分总数
    private IntegralTransactionAdapter adapter;
    private IntegralTransactionPresenterImpl presenter;

    public static void start(Context context, long integral) {
        Intent intent = new Intent(context, IntegralTransactionActivity.class);
        intent.putExtra("Integral", integral);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_transaction);

        setupToolbar(getString(R.string.integral_management_integral_transaction));

        hideEmpty();
        refresh();
    }

    public void refresh() {
        // Defaults to 0 when the caller supplied no Integral extra.
        this.integral = getIntent().getLongExtra("Integral", 0);
        presenter = new IntegralTransactionPresenterImpl(this);

        adapter = new IntegralTransactionAdapter(this, details, R.layout.recycler_view_item_integral_detail);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        //设置Header
        headerView = getLayoutInflater().inflate(R.layout.recycler_view_header_integral_transaction, recyclerView, false);
        integralView = (TextView) headerView.findViewById(R.id.tv_integral);
        descriptionView = (TextView) headerView.findViewById(R.id.tv_description);
        integralView.setText(String.valueOf(this.integral));
        // The header is inflated against the RecyclerView without attaching, so it takes that
        // parent's layout params, and it enters the list only through the adapter here.
        adapter.addHeaderView(headerView);

        //默认查询0所有的流水
        presenter.requestDetails(0, EnumType.InviteChangeType.DEFAULT.code);
    }

    public void hideEmpty() {
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
    }

    @Override
    public void showDetails(IntegralDetailList list) {
        // Clears and refills the same list instance given to the adapter, so each result fully
        // replaces the previous one.
        details.clear();
        details.addAll(list.getDetails());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items map to DEFAULT for all, ASC for points gained and DESC for points spent.
        // Unknown items keep DEFAULT, still query, and consume the event by returning true.
        int filterType = EnumType.InviteChangeType.DEFAULT.code;
        switch (item.getItemId()) {
            case R.id.menu_item_all:
                filterType = EnumType.InviteChangeType.DEFAULT.code;
                break;
            case R.id.menu_item_get_integral:
                filterType = EnumType.InviteChangeType.ASC.code;
                break;
            case R.id.menu_item_cost_integral:
                filterType = EnumType.InviteChangeType.DESC.code;
                break;
            default:
                break;
        }

        // Unlike the first requestDetails call, a filter change goes through queryDetails with
        // only the filter type.
        this.presenter.queryDetails(filterType);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose item ids onOptionsItemSelected maps to filters.
        getMenuInflater().inflate(R.menu.menu_integral_transaction, menu);
        return true;
    }
}
