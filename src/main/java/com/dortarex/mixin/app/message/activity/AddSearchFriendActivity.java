/*
 * Searches users by the typed text, shows matches in a paged list, and opens AddFriendActivity
 * prefilled with the tapped user's name. The IME search action and the toolbar button both call
 * presenter.searchUsers(true) for a fresh search, and reaching the list end calls
 * searchUsers(false) for the next page. The presenter reads the query through refresh() and
 * reports back through four callbacks: showSearchResult replaces the list, appendSearchResult adds
 * a page, hideEmpty shows the no-user message, and hideProgress2 hides the footer. All of these
 * work on the single users list that the adapter draws from.
 */
package com.dortarex.mixin.app.message.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.presenter.AddFriendSearchPresenter;
import com.dortarex.mixin.app.message.presenter.AddFriendSearchPresenterImpl;
import com.dortarex.mixin.app.message.view.AddSearchFriendView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.adapter.wrapper.LoadMoreWrapper;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AddSearchFriendActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,AddSearchFriendView {

    private RecyclerView recyclerView;
    /**
     * Draws rows straight from users, so changes to that list appear after the wrapper is
     * notified.
     */
    private CommonAdapter<UserBean> userAdapter;
    /**
     * Wraps userAdapter and adds the load-more footer; the RecyclerView is given this wrapper, not
     * userAdapter.
     */
    private LoadMoreWrapper loadMoreWrapper;
    private TextView emptyView;

    private EditText searchInput;

    private AddFriendSearchPresenter presenter;

    // 查询到的用户列表
    private List<UserBean> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_search_friend);
        initViews();
        initAdapter();
        reserved();
        bindListeners();
    }

    private void initViews() {

        setupToolbarFull(getString(R.string.add_friend_title), -1, null, -1, R.string.search, this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchInput = (EditText) findViewById(R.id.et_search);
        emptyView = (TextView) findViewById(R.id.tv_data_null);
    }

    private void initAdapter() {
        // The presenter is created here, before bindListeners installs the listeners that call it.
        presenter = new AddFriendSearchPresenterImpl(this);
        userAdapter = new CommonAdapter<UserBean>(this, R.layout.item_add_friend_list, users) {
            @Override
            protected void convert(ViewHolder holder, UserBean user, int position) {
                ImageView avatarView = holder.getView(R.id.iv_avatar);
                ImageLoader.getInstance().loadAvatar(context, avatarView, user.getAvatar());

                // A nickname that is empty or the literal text "null" is shown as "*".
                if ("null".equals(user.getNickname()) || TextUtils.isEmpty(user.getNickname())) {
                    holder.setText2(R.id.tv_nick_name, "*");
                } else {
                    holder.setText2(R.id.tv_nick_name, user.getNickname());
                }
                // The username is shown through the R.string.bracket format.
                holder.setText2(R.id.tv_user_name, context.getString(R.string.bracket, user.getUsername()));
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        loadMoreWrapper = new LoadMoreWrapper<>(userAdapter);
        recyclerView.setAdapter(loadMoreWrapper);
        // 隐藏掉上拉加载视图
        loadMoreWrapper.setLoadMoreView(0);
    }

    private void reserved() {
    }

    private void bindListeners() {
        userAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes users directly, and the username is used as the account id
                // on the add screen.
                startAddFriend(users.get(position).getUsername());
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returns true, so long presses are consumed and do nothing.
                return true;
            }
        });

        searchInput.setOnEditorActionListener(this);
        // recyclerview上拉加载
        loadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // false asks for the next page of the current query, which the presenter receives
                // through appendSearchResult.
                presenter.searchUsers(false);
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled; returning false for other actions leaves them to the
        // default behaviour.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            WindowUtils.hideSoftKeyboard(this);
            presenter.searchUsers(true);
            return true;
        }
        return false;
    }

    @Override
    public String refresh() {
        // The presenter reads the query from here; surrounding spaces are dropped.
        return searchInput.getText().toString().trim();
    }

    @Override
    public void showSearchResult(List<UserBean> userBeans) {
        // A new search replaces the whole list, and the footer, hidden at start or by
        // hideProgress2, is switched back on.
        users.clear();
        users.addAll(userBeans);
        // 加载更多的时候显示加载更多的textview
        loadMoreWrapper.setLoadMoreView(R.layout.widget_load_more);
        loadMoreWrapper.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        // No users found: the message replaces the list, and the footer switches to the no-data
        // layout.
        emptyView.setText(R.string.search_no_user);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadMoreWrapper.setLoadMoreView(R.layout.widget_load_more_no_data_buttom);
    }

    @Override
    public void appendSearchResult(List<UserBean> userBeans) {
        // 加载更多的时候显示加载更多的textview
        int prevSize = users.size();
        users.addAll(userBeans);
        loadMoreWrapper.setLoadMoreView(R.layout.widget_load_more);
        // Only the new rows are announced: with 20 rows and a page of 10, positions 20 to 29 are
        // inserted.
        loadMoreWrapper.notifyItemRangeInserted(prevSize, userBeans.size());
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress2() {
        // Layout 0 hides the footer; position users.size() is the row just past the last user,
        // which is where the footer was.
        loadMoreWrapper.setLoadMoreView(0);
        loadMoreWrapper.notifyItemChanged(users.size());
    }

    public void startAddFriend(String accountId) {
        AddFriendActivity.startWithAccount(this, accountId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar:
                WindowUtils.hideSoftKeyboard(this);
                // Does the same as the IME search action, so both ways of searching behave alike.
                presenter.searchUsers(true);
                break;
            default:
                break;
        }
    }
}
