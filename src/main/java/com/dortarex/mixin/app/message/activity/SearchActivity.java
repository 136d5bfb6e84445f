/*
 * Searches the user's contacts and groups while the user types and lists the matches; tapping one
 * opens its chat. Each edit calls performSearch, which cancels the previous subscription, runs
 * both queries on the io scheduler, merges contacts and then groups into one list of SeachBean
 * rows, and hands it to showResults on the main thread. An empty keyword hides the list and shows
 * the search label instead. The results list is what the adapter renders, so it is only replaced
 * in showResults, followed by a data-set notify.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.SeachBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchActivity extends BaseActivity {
	/**
	 * Trimmed input of the latest search, read by the background query when it runs.
	 */
	private String keyword;
	/**
	 * The running search, unsubscribed before each new one starts.
	 */
	private Subscription searchSubscription;

	private RecyclerView resultList;
	private RelativeLayout searchLabel;
	private EditText searchInput;

	private CommonAdapter<SeachBean> resultAdapter;
	private List<SeachBean> results = new ArrayList<>();

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		// refresh looks up the views that hideEmpty and addTextWatcher then configure, so this
		// order is needed.
		refresh();
		hideEmpty();
		addTextWatcher();
	}

	/**
	 * Only looks up the list, the search label and the input field.
	 */
	private void refresh() {
		resultList = (RecyclerView) findViewById(R.id.recyc_contact_list);
		searchLabel = (RelativeLayout) findViewById(R.id.rl_search_label);
		searchInput = (EditText) findViewById(R.id.et_search);
	}

	/**
	 * Each row loads its avatar from getNickname, which the search fills with the contact or group
	 * avatar, and shows getKeyword as the name.
	 */
	private void hideEmpty() {
		resultAdapter = new CommonAdapter<SeachBean>(this, R.layout.recycler_view_item_contact, results) {
			@Override
			protected void convert(ViewHolder holder, SeachBean bean, int position) {
				holder.loadImageDefault(R.id.iv_avatar, bean.getNickname());
				holder.setText2(R.id.tv_name, bean.getKeyword());
			}
		};
		resultList.setLayoutManager(new LinearLayoutManager(this));
		resultList.setAdapter(resultAdapter);
		resultAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
				// Group rows open the group screen by group id; all other rows open a person chat
				// keyed by the user's own id and the peer id.
				SeachBean bean = results.get(position);
				if (bean.getChatType() == EnumType.CHATTYPE.GROUP.code) {
					MessageGroupDetail.startWithGroupId(SearchActivity.this, bean.getUserId(), bean.getKeyword(),
							EnumType.EntryMessageType.DEFAULT.code);
				} else {
					MessageDetail.openChatNamed(SearchActivity.this, bean.getUserId(),
							Chat.buildKey(appContext.getUserId(), bean.getUserId()), bean.getKeyword(),
							EnumType.EntryMessageType.DEFAULT.code);
				}
			}

			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
				// Long presses are not consumed.
				return false;
			}
		});
	}

	private void addTextWatcher() {
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Every edit starts a new query. Earlier queries are cancelled, so only the
				// latest result is shown.
				performSearch();
			}
		});
	}

	/**
	 * Cancelling first means a slow earlier query cannot overwrite the results of a newer keyword.
	 */
	private void performSearch() {
		keyword = searchInput.getText().toString().trim();
		if (searchSubscription != null) {
			searchSubscription.unsubscribe();
		}
		// Whitespace-only input trims to empty and takes the else branch.
		if (keyword.length() > 0) {

			searchSubscription = Observable.create(new Observable.OnSubscribe<List<SeachBean>>() {
				// Runs on the io thread: contacts with AGREE status that match the keyword are
				// read first, then undeleted groups.
				@Override public void call(Subscriber<? super List<SeachBean>> subscriber) {
					List<SeachBean> finalList = new ArrayList<>();
					final List<Contact> friendList = BusinessService.getInstance(appContext)
							.queryContactsFiltered(appContext.getUserId(), appContext.getPasswordType(),
									EnumType.FriendStatus.AGREE.code, keyword); // 模糊查询联系人
					Logger.d("查到联系人" + friendList.size());
					Contact contact = null;

					SeachBean bean = null;
					for (int i = 0; i < friendList.size(); i++) {
						contact = friendList.get(i);
						// Contacts whose friend id is -1 get no row.
						if (contact.getFriendId() == -1) {
							continue;
						}
						bean = new SeachBean();
						bean.setChatType(EnumType.CHATTYPE.PERSON.code);
						bean.setUserId(contact.getFriendId());
						bean.setNickname(contact.getAvatar());
						// Label rule: with an empty remark, use the account, or the username if
						// the account is empty; otherwise use the remark.
						bean.setKeyword(
								TextUtils.isEmpty(contact.getMark()) ? !TextUtils.isEmpty(contact.getAccount())
										? contact.getAccount() : contact.getUsername() : contact.getMark());
						finalList.add(bean);
					}

					final List<FriendCircleGroup> groupList = GroupService.getInstance(appContext)
							.searchGroups(appContext.getUserId(),
									EnumType.GroupDeleteType.UNDELETE.code, appContext.getPasswordType(),keyword)
							.getGroups(); // 模糊查询群
					Logger.d("查到群" + groupList.size());
					// Groups are appended after all contacts, so contacts always list first.
					for (FriendCircleGroup group : groupList) {
						bean = new SeachBean();
						bean.setChatType(EnumType.CHATTYPE.GROUP.code);
						bean.setUserId(group.getGroupId());
						bean.setKeyword(group.getGroupName());
						bean.setNickname(group.getGroupAvatar());
						finalList.add(bean);
					}
					// Emits one list and never completes; an exception thrown while querying goes
					// to onError, which does nothing, so the earlier results stay on screen.
					subscriber.onNext(finalList);
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
				@Override public void onCompleted() {
				}

				@Override public void onError(Throwable e) {
				}

				@Override public void onNext(Object o) {
					// The raw Subscriber receives Object, so the list is cast back here.
					handleResults((List<SeachBean>) o);
				}

				public void handleResults(List<SeachBean> list) {
					showResults(list);
				}

			});
		} else {
			// With no keyword the old results stay in the adapter but are hidden behind the search
			// label.
			resultList.setVisibility(View.GONE);
			searchLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the whole result set in place, keeping the list instance the adapter holds.
	 */
	private void showResults(List<SeachBean> finalList) {
		resultList.setVisibility(View.VISIBLE);
		searchLabel.setVisibility(View.GONE);
		results.clear();
		results.addAll(finalList);
		resultAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
