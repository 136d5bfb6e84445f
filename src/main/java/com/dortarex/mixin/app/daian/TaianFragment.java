/*
 * Shows a list of five police-liaison entries and opens each entry's web page in WebViewActivity
 * when it is tapped. createView inflates the layout and finds the RecyclerView, and initData
 * builds an adapter over the shared items list. loadData then fills that list and attaches the
 * click listener. Each row is an Object[] of {drawable id, label}, and the clicked position
 * selects a path under ServerConfig.getTaianUrl().
 */
package com.dortarex.mixin.app.daian;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseLazyFragment;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 公安联动页面
 */
public class TaianFragment extends BaseLazyFragment {

    private RecyclerView recyclerView;
    /**
     * Shared by reference with the adapter, so changes here show after notifyDataSetChanged; each
     * entry holds an Integer drawable id at index 0 and a String label at index 1.
     */
    private List<Object[]> items = new ArrayList<>();
    private CommonAdapter<Object[]> adapter;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_taian, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        recyclerView = root.findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        adapter = new CommonAdapter<Object[]>(getActivity(),
                R.layout.item_daian_list, items) {

            @Override
            protected void convert(ViewHolder holder, Object[] o, int position) {
                // These casts depend on that row layout; a row built any other way throws
                // ClassCastException here.
                holder.setText2(R.id.tv_taian_item_name, (String) o[1]);
                holder.setImageResource2(R.id.iv_taian_item_icon, (Integer) o[0]);
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Both calls use adapter, so initData must have run before loadData or they throw
        // NullPointerException.
        loadItems();
        setItemClickListener();
    }

    private void setItemClickListener() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                String name = (String) items.get(position)[1];
                String url = null;
                // Positions follow the order in which loadItems adds rows; for example, tapping
                // the third row (position 2) opens the unitregist/reason page. A position above 4
                // leaves url null.
                switch (position) {
                    case 0:
                        url = ServerConfig.getTaianUrl() + "police/unitregist/index";
                        break;
                    case 1:
                        url = ServerConfig.getTaianUrl() + "police/unitregist/people";
                        break;
                    case 2:
                        url = ServerConfig.getTaianUrl() + "police/unitregist/reason";
                        break;
                    case 3:
                        url = ServerConfig.getTaianUrl() + "police/unitregist/work";
                        break;
                    case 4:
                        url = ServerConfig.getTaianUrl() + "police/unitregist/lore";
                        break;
                }
                // The row's label is passed along with the URL.
                WebViewActivity.startWebView(getActivity(),url,name);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
    }

    private void loadItems() {
        // Clearing first keeps the list at exactly five rows when loadData runs again, instead of
        // appending duplicates.
        items.clear();
        items.add(new Object[]{R.drawable.ic_setting, "单位管理"});
        items.add(new Object[]{R.drawable.ic_setting, "人员管理"});
        items.add(new Object[]{R.drawable.ic_setting, "线索管理"});
        items.add(new Object[]{R.drawable.ic_setting, "重点工作"});
        items.add(new Object[]{R.drawable.ic_setting, "知识库"});
        adapter.notifyDataSetChanged();

    }
}
