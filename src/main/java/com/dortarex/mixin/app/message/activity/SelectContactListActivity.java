/*
 * Lets the user pick contacts from a list whose loading and confirm handling come from a presenter
 * supplied in the launching intent. start stores the title, the confirm text resource and the
 * presenter as extras and launches for a result; refresh reads them back, attaches this view and
 * asks the presenter to load contacts. The presenter answers through showContacts and can close
 * the screen through clearSelection. The toolbar button needs at least one selected contact and,
 * after the user confirms, hands the selection to presenter.onContactsLoaded.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.SelectContactAdapter;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.presenter.AbstractSelectContactListPresenter;
import com.dortarex.mixin.app.message.view.ISelectContactListView;
import com.dortarex.mixin.app.message.widget.ItemDecorationContact;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectContactListActivity extends BaseMvpActivity<AbstractSelectContactListPresenter, ISelectContactListView>
		implements View.OnClickListener, ISelectContactListView {

	private RecyclerView contactList;
	private SelectContactAdapter adapter;
	private String title;
	private int confirmTextRes;
	private List<Contact> contacts = new ArrayList<>();
	private SideBar sideBar;
	private TextView floatLetter;


	/**
	 * The presenter travels as a Serializable extra and is read back with getSerializableExtra.
	 */
	public static void start(Activity context, String title, int confirmTextRes, int requestCode, AbstractSelectContactListPresenter presenter) {
		Intent intent = new Intent();
		intent.setClass(context, SelectContactListActivity.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("PRESENTER", presenter);
		intent.putExtra("CONFIRM", confirmTextRes);
		context.startActivityForResult(intent,requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact_list);
		// hideEmpty finds the views refresh wires up, and refresh sets the title the toolbar then
		// shows.
		hideEmpty();
		refresh();
		setupToolbarFull(title, -1, null,-1,-1,this);
	}

	@Override
	@NonNull
	public Loader<AbstractSelectContactListPresenter> onCreateLoader(int id, Bundle args) {
		// The loader's factory reads the presenter from the same intent extra.
		return new PresenterLoader<AbstractSelectContactListPresenter>(this, () -> (AbstractSelectContactListPresenter) getIntent().getSerializableExtra("PRESENTER"));
	}

	public void refresh() {
		// CONFIRM falls back to 0 when absent.
		presenter = (AbstractSelectContactListPresenter) getIntent().getSerializableExtra("PRESENTER");
		title = getIntent().getStringExtra("TITLE");
		confirmTextRes = getIntent().getIntExtra("CONFIRM",0);
		((AbstractSelectContactListPresenter) presenter).attachView(this);
		((AbstractSelectContactListPresenter) presenter).loadContacts();
		// The side bar is linked to the list before the adapter is set.
		sideBar.setRecyclerView(contactList);
		adapter = new SelectContactAdapter(this,R.layout.recycler_view_item_select_contact,contacts);

		contactList.setAdapter(adapter);
		contactList.setLayoutManager(new LinearLayoutManager(this));
		// The contact decoration gets the same contacts list, so it sees every update made in
		// showContacts.
		contactList.addItemDecoration(new ItemDecorationContact(this,contacts));
		contactList.addItemDecoration(new DividerItemDecoration(this, 1));
	}

	/**
	 * Only finds the views and links the floating letter to the side bar.
	 */
	public void hideEmpty() {
		sideBar = (SideBar) findViewById(R.id.sb_num_list);
		contactList = (RecyclerView) findViewById(R.id.rv_contactList);
		floatLetter = (TextView) findViewById(R.id.tv_float_letter);
		sideBar.setTextView(floatLetter);
	}

	/**
	 * Replaces the contents in place so the adapter and decoration keep seeing the same list.
	 */
	@Override public void showContacts(List<Contact> contactFilteredList) {
		contacts.clear();
		contacts.addAll(contactFilteredList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The presenter ends the screen through this call.
	 */
	@Override public void clearSelection() {
		finish();
	}

	@Override public void onClick(View v) {
		// An empty selection only shows a status message and keeps the screen open.
		if (adapter.getSelectedContacts().size() <= 0) {
			showStatus(R.string.contact_is_required);
		} else {
			showConfirmCancelDialog(this, null, getString(confirmTextRes), new
					IDialogCallBack() {
						@Override
						public void onResult(Object result) {

							// The selection is read again when the dialog is confirmed, not when
							// it was opened.
							final List<Contact> selectedContacts = adapter.getSelectedContacts();
							presenter.onContactsLoaded(selectedContacts);
						}

					}, null);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();

	}
}
