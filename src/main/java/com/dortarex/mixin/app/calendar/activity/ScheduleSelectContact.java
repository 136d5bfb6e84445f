/*
 * The screen loads the user's agreed friends on an io thread. Each friend gets a display name, a
 * side bar letter and a tick taken from the ids passed in, and the list is sorted before it goes
 * to the main thread. There the shared contacts list is refilled in place, and the ticked contacts
 * are added to the adapter's selected collection. The toolbar button later reads that collection
 * to build the answer. The subscription is kept so that onDestroy can stop a load that is still
 * running.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.adapter.SelectContactAdapter;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.app.message.widget.ItemDecorationContact;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.PinyinUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Picks the contacts a new schedule is sent to. It opens with the ids chosen before ticked and
 * answers, under "data", the friend ids of the ticked contacts joined by commas ("" for none).
 */
public class ScheduleSelectContact extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which start passes the comma-joined ids of the contacts ticked before.
     */
    private static final String EXTRA_SELECTED = "selected";

    private List<Contact> contacts = new ArrayList<>();
    private SelectContactAdapter adapter;
    /**
     * Held only so that onDestroy can unsubscribe.
     */
    private Subscription loadSubscription;

    public static void start(Activity activity, String selectedContacts, int requestCode) {
        Intent intent = new Intent(activity, ScheduleSelectContact.class);
        intent.putExtra(EXTRA_SELECTED, selectedContacts);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_list);
        setupToolbarFull(getString(R.string.group_detail_select_contact), -1, null, -1, R.string.confirm, this);

        RecyclerView contactList = (RecyclerView) findViewById(R.id.rv_contactList);
        SideBar sideBar = (SideBar) findViewById(R.id.sb_num_list);
        sideBar.setTextView((TextView) findViewById(R.id.tv_float_letter));
        sideBar.setRecyclerView(contactList);
        adapter = new SelectContactAdapter(this, R.layout.recycler_view_item_select_contact, contacts);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(adapter);
        // The decoration shares the adapter's list, so showContacts refills it in place.
        contactList.addItemDecoration(new ItemDecorationContact(this, contacts));
        contactList.addItemDecoration(new DividerItemDecoration(this, 1));
        loadContacts(getIntent().getStringExtra(EXTRA_SELECTED));
    }

    private void loadContacts(String selected) {
        // Null or empty gives an empty list, so nothing is ticked; otherwise the string is split
        // on commas, e.g. "12,34" gives ["12", "34"].
        final List<String> selectedIds = TextUtils.isEmpty(selected)
                ? new ArrayList<String>() : Arrays.asList(selected.split(","));
        showProgress(R.string.dialog_loading);
        loadSubscription = Observable.create(new Observable.OnSubscribe<List<Contact>>() {
            @Override
            public void call(Subscriber<? super List<Contact>> subscriber) {
                // Runs on an io thread; the returned list is changed in place below and then
                // handed over whole.
                List<Contact> friends = BusinessService.getInstance(appContext).queryContactsSearch(
                        appContext.getUserId(), appContext.getPasswordType(), EnumType.FriendStatus.AGREE.code, "-2,-3");
                // Display name falls back from mark to account to username, as in the other
                // contact pickers; the side bar letter comes from it.
                for (Contact contact : friends) {
                    String name = contact.getMark();
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getAccount();
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getUsername();
                    }
                    contact.setAlias(name);
                    contact.setSourceTag(PinyinUtil.getPinyinInitial(contact.getAlias()));
                    // The match is on text, so the ids must be written the way String.valueOf
                    // writes them: with "12,34" friend 34 is ticked, but with "12, 34" the entry "
                    // 34" matches nothing.
                    contact.setStarred(selectedIds.contains(String.valueOf(contact.getFriendId())));
                }
                // Sorting happens before the list leaves the io thread, so the main thread only
                // copies it.
                Collections.sort(friends, new PinyinComparator());
                subscriber.onNext(friends);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Contact>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner goes away and the list stays empty; nothing is
                        // retried or reported.
                        hideProgress();
                    }

                    @Override
                    public void onNext(List<Contact> friends) {
                        hideProgress();
                        // clear and addAll keep the same object the adapter was built with, so it
                        // sees the new rows without being handed a new list.
                        contacts.clear();
                        contacts.addAll(friends);
                        // Contacts chosen before start ticked and count as selected.
                        for (Contact contact : friends) {
                            if (contact.isStarred()) {
                                // Seeding the adapter's selection here lets onClick answer with
                                // the earlier choices even if the user changes nothing.
                                adapter.getSelectedContacts().add(contact);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_toolbar) {
            // Ids are joined in the order of the adapter's selected collection, with commas only
            // between them: 12 and 34 give "12,34", and a single 12 gives "12".
            StringBuilder ids = new StringBuilder();
            for (Contact contact : adapter.getSelectedContacts()) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(contact.getFriendId());
            }
            Intent data = new Intent();
            data.putExtra("data", ids.toString());
            // Confirming always answers RESULT_OK, even with the empty string, so the caller can
            // tell an emptied selection from the user backing out.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps the result of a load that is still running from being delivered to a
        // finished screen.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
    }
}
