/*
 * Shows a search screen over the signed-in user's contacts. Each change to the text box queries
 * DeptService.searchUsers with the whole text and redraws the list with the result. onCreate binds
 * the views, then builds the adapter over the users list, then attaches the listeners. That order
 * matters because setListeners uses both the views and the adapter. Tapping a row opens
 * DeptMemberActivity for that user, and the cancel text closes the screen.
 */
package com.dortarex.mixin.app.department;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.StatusBarUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DeptSearchActivity extends BaseActivity {
    private EditText searchEditText;
    private TextView cancelView;
    private RecyclerView recyclerView;

    /**
     * This is the list the adapter is built with and the list item clicks read, so its reference
     * is set once in setupRecyclerView and then refilled in place.
     */
    private List<UserBean> users;
    private CommonAdapter<UserBean> adapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DeptSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor2(this, R.color.gray_dark);
        setContentView(R.layout.activity_dept_search);

        refresh();
        setupRecyclerView();
        setListeners();
    }

    /**
     * Only finds the three views. It must run before setupRecyclerView and setListeners, which
     * dereference them.
     */
    private void refresh() {
        searchEditText = (EditText) findViewById(R.id.et_dept_search);
        cancelView = (TextView) findViewById(R.id.tv_dept_cancel);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    private void setupRecyclerView() {
        users = new ArrayList<>();
        adapter = new CommonAdapter<UserBean>(this, R.layout.item_dept_search, users) {
            @Override
            protected void convert(ViewHolder holder, UserBean userBean, int position) {
                ImageLoader.getInstance().loadAvatar(context, (ImageView) holder.getView(R.id.iv_avatar), userBean.getAvatar());
                holder.setText2(R.id.tv_first_name, userBean.getNickname());
                // The second line formats the username into the mine_account_label string
                // resource.
                holder.setText2(R.id.tv_second_name, getString(R.string.mine_account_label, userBean.getUsername()));
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full current text, not just the changed part, is searched on every change,
                // so deleting a character also re-runs the query.
                String content = s.toString();
                search(content);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes users directly; this stays correct because showUsers refills
                // users just before it redraws the rows.
                UserBean userBean = users.get(position);
                DeptMemberActivity.start(DeptSearchActivity.this, userBean.getUserId(), false);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    /**
     * Called from the text watcher. The query runs synchronously and its result goes straight to
     * showUsers.
     */
    private void search(String username) {
        List<UserBean> userInfoList = DeptService.getInstance(appContext).searchUsers(username);
        showUsers(userInfoList);
    }

    private void showUsers(List<UserBean> userInfoList) {
        // The list is cleared and refilled rather than replaced, so the click listener keeps
        // reading the list the adapter was given. notifyDataSetChanged then redraws every row.
        users.clear();
        users.addAll(userInfoList);
        adapter.notifyDataSetChanged();
    }
}
