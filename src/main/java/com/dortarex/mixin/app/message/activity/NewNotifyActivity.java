/*
 * Shows the friend and group notifications and lets the user accept, reject or delete each one.
 * onCreate finds the views, builds the presenter and an adapter over the shared notifyList, asks
 * the presenter for notifications, then wires the item listeners and a broadcast receiver that
 * reloads the list. The presenter answers through the NewFriendView methods, which replace, patch
 * or remove entries in notifyList and then tell the adapter, so list and adapter stay in step.
 * Leaving the screen opens MainActivity when it was entered from a notification; otherwise it
 * refreshes the stored notify count.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.adapter.NewNotifyAdapter;
import com.dortarex.mixin.app.message.bean.NewNotify;
import com.dortarex.mixin.app.message.listener.AgreeLister;
import com.dortarex.mixin.app.message.presenter.NewNotifyPresenterImpl;
import com.dortarex.mixin.app.message.view.NewFriendView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.widget.DividerItemDecoration;
import com.dortarex.mixin.widget.ListPicker;

import java.util.ArrayList;
import java.util.List;

public class NewNotifyActivity extends BaseMvpActivity<NewNotifyPresenterImpl, NewFriendView>
		implements View.OnClickListener, NewFriendView {

	private RecyclerView recyclerView;
	private TextView emptyView;
	/**
	 * The adapter holds this same list instance, so every change here must be followed by an
	 * adapter notify call or positions drift apart.
	 */
	private List<NewNotify> notifyList = new ArrayList<>();
	private NewNotifyAdapter adapter;
	private ListPicker listPicker;
	/**
	 * Stays 0 when the launching intent carries no entryType extra.
	 */
	private int entryType;

	/**
	 * The entry code is read back in setupRecycler and decides where back navigation goes.
	 */
	public static void start(Activity activity, int entryType) {
		Intent intent = new Intent(activity, NewNotifyActivity.class);
		intent.putExtra("entryType", entryType);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_notify);
		// This activity is the click listener here, and onClick treats a view id of -1 as a back
		// press.
		setupToolbarFull(getString(R.string.contact_notify_list), -1, this, -1, -1, null);
		// Order matters: hideEmpty finds the views setupRecycler configures, setupRecycler creates
		// the presenter loadNotifies uses, and setupListeners needs the adapter it builds.
		hideEmpty();
		setupRecycler();
		loadNotifies();
		setupListeners();
		registerRefreshReceiver();
	}



	/**
	 * The loader builds its presenter through this factory, and setupRecycler also assigns one
	 * directly.
	 */
	@Override
	public Loader<NewNotifyPresenterImpl> onCreateLoader(int id, Bundle args) {
		return new PresenterLoader<NewNotifyPresenterImpl>(this, new PresenterFactory() {
			@Override public NewNotifyPresenterImpl createPresenter() {
				return new NewNotifyPresenterImpl(NewNotifyActivity.this);
			}
		});
	}

	/**
	 * Only looks up the empty-state text and the list; it changes no visibility.
	 */
	private void hideEmpty() {
		emptyView = (TextView) findViewById(R.id.tv_no_new_invate);
		recyclerView = (RecyclerView) findViewById(R.id.new_friend_list);
	}

	private void setupRecycler() {
		// Created here so the presenter exists before loadNotifies and the listeners use it.
		presenter = new NewNotifyPresenterImpl(this);
		Intent intent = getIntent();
		if (intent.hasExtra("entryType")) {
			entryType = intent.getIntExtra("entryType", EnumType.EntryMessageType.DEFAULT.code);
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The adapter renders notifyList itself, so the clear, addAll and remove calls below show
		// up only after a notify.
		adapter = new NewNotifyAdapter(this, notifyList);
		recyclerView.setAdapter(adapter);
	}

	private void setupListeners() {
		adapter.setAgreeListener(new AgreeLister() {
			@Override public void onAgree(int position) {
				// The adapter position indexes notifyList directly, which holds only while both
				// change together.
				NewNotify notify = notifyList.get(position);
				presenter.agreeFriendRequest(notify, position);
			}

			@Override public void onRefuse(int position) {
				NewNotify notify = notifyList.get(position);
				presenter.agreeGroupApply(notify, position);
			}
		});
		adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
			}

			// A long press opens a one-entry picker whose entry 0 is delete; returning true
			// consumes the press.
			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, final int position) {

				final ArrayList<String> stringList = new ArrayList<String>();
				stringList.add(getString(R.string.message_delete));

				listPicker = new ListPicker(NewNotifyActivity.this, stringList, new ListPicker.OnPicker() {
					@Override public void onPick(int pick) {
						// The picker is dismissed before acting, so it is closed even when the
						// pick is not 0.
						listPicker.dismiss();
						if (pick == 0) {
							handleItemAction(position);
						}
					}
				});
				listPicker.show(view);
				return true;
			}
		});
	}

	/**
	 * Passes true for the first load; broadcast-driven reloads pass false.
	 */
	private void loadNotifies() {
		((NewNotifyPresenterImpl) presenter).loadNotifies(true);
	}

	@Override
	public void showNotifies(List<NewNotify> notifies) {
		notifyList.clear();
		notifyList.addAll(notifies);
		adapter.notifyDataSetChanged();
		recyclerView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		// Showing the list resets both stored unread counters to 0.
		SPConfig.setNotifyCount(appContext, "friend_notify_count", 0);
		SPConfig.setNotifyCount(appContext, "group_notify_count", 0);
	}

	/**
	 * Hides the list and shows the empty-state text.
	 */
	@Override public void refresh() {
		recyclerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * The state selects the branch: 0 is a friend entry, 1 a group entry, 2 a group invitation.
	 * For example, state 0 with code AGREE is removed at once and deleted, while any other code
	 * goes to refuseFriendRequest and the list changes later through a presenter callback. Any
	 * other state does nothing.
	 */
	private void handleItemAction(int position) {

		NewNotify newNotify = notifyList.get(position);
		int type = newNotify.getState();
		switch (type) {
		case 0://新的朋友操作
			if (newNotify.getCode().equals(EnumType.FriendStatus.AGREE.code)) {
				// Removal is announced first, then the following rows are rebound so their
				// positions are current.
				adapter.notifyItemRemoved(position);
				notifyList.remove(position);
				adapter.notifyItemRangeChanged(position, notifyList.size());
				// delete item
				presenter.deleteNotify(newNotify);
			} else {
				presenter.refuseFriendRequest(newNotify, position);
			}
			break;
		case 1://群操作
			if (newNotify.getFlag() == EnumType.GroupApplyType.APPLIED.code) {
				adapter.notifyItemRemoved(position);
				notifyList.remove(position);
				adapter.notifyItemRangeChanged(position, notifyList.size());
				// delete item
				presenter.deleteGroupNotify(newNotify);
			} else {
				presenter.rejectGroupApply(newNotify, position);
			}
			break;
		case 2://群操作被邀请人
			adapter.notifyItemRemoved(position);
			notifyList.remove(position);
			adapter.notifyItemRangeChanged(position, notifyList.size());
			// delete item
			presenter.deleteGroupNotify(newNotify);
			break;
		}
	}

	/**
	 * 刷新Item
	 *
	 * @param notify
	 */
	@Override
	public void updateNotify(NewNotify notify, int position) {
		// Copies only the new code into the existing entry and redraws that one row.
		notifyList.get(position).setCode(notify.getCode());
		adapter.notifyItemChanged(position);
	}

	/**
	 * id is a list position. With 5 items and id 2, the entry is removed, size becomes 4, and rows
	 * 2 to 3 (4 - 2 = 2 rows) are rebound.
	 */
	@Override public void setPendingCount(int id) {
		adapter.notifyItemRemoved(id);
		notifyList.remove(id);
		adapter.notifyItemRangeChanged(id, notifyList.size() - id);
	}

	/**
	 * Copies only the flag into the existing entry and redraws that row.
	 */
	@Override public void showAcceptResult(NewNotify newNotify, int position) {
		notifyList.get(position).setFlag(newNotify.getFlag());
		adapter.notifyItemChanged(position);
	}

	/**
	 * Same removal as setPendingCount: drop the entry at id and rebind the rows after it.
	 */
	@Override public void setAcceptedCount(int id) {
		adapter.notifyItemRemoved(id);
		notifyList.remove(id);
		adapter.notifyItemRangeChanged(id, notifyList.size() - id);
	}

	/**
	 * Same removal as setPendingCount for a rejected entry.
	 */
	@Override public void setRejectedCount(int id) {
		adapter.notifyItemRemoved(id);
		notifyList.remove(id);
		adapter.notifyItemRangeChanged(id, notifyList.size() - id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Both branches finish, but one opened from a notification starts MainActivity first;
			// the call still falls through to super.
			if (EnumType.EntryMessageType.FROM_NOTIFICATION.code == entryType) {
				MainActivity.start(this);
				finish();
			} else {
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private RefreshListReceiver refreshReceiver;

	/**
	 * Listens for both refresh actions; the receiver is unregistered in onDestroy.
	 */
	private void registerRefreshReceiver() {
		refreshReceiver = new RefreshListReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UIConfig.resetContactNewInviteAction);
		filter.addAction(UIConfig.groupNoticeCountRefreshAction);
		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * Either action reloads the list with false; the two checks are independent, so one action
	 * triggers one reload.
	 */
	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UIConfig.resetContactNewInviteAction.equals(action)) {
				// 好友请求通知
				presenter.loadNotifies(false);
			}
			if (UIConfig.groupNoticeCountRefreshAction.equals(action)) {
				presenter.loadNotifies(false);
			}
		}
	}

	@Override public void onClick(View v) {
		final int id = v.getId();
		// Only the back view id is handled; other clicks are ignored.
		if (id == -1) {
			onBackPressed();
		}
	}

	@Override public void onBackPressed() {

		// Mirrors the home button: from a notification go to MainActivity, otherwise refresh the
		// count before the default back.
		if (EnumType.EntryMessageType.FROM_NOTIFICATION.code == entryType) {
			MainActivity.start(this);
			finish();
		} else {
			UIHelper.refreshNotifyCount(appContext);
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The count is refreshed on every destroy, and the receiver registered in onCreate is
		// released before super.
		UIHelper.refreshNotifyCount(appContext);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
