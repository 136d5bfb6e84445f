/*
 * Lists the user's agreed friends so one can be picked, and returns the chosen Contact as the
 * "CONTACT" extra with RESULT_OK. onCreate adds a floating letter overlay to the window, then
 * refresh binds the side bar to it. hideEmpty then wires the adapter and decorations and starts
 * loadContacts. loadContacts queries contacts on an io thread, gives each an alias and pinyin
 * initial, and on the main thread sorts them into the shared contacts list. onDestroy removes the
 * overlay and stops any load still running.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.adapter.ContactAdapter1;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.app.message.widget.ItemDecorationContact;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.PinyinUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 选择联系人的activity
 * Select contacts activity.
 */

public class SelectContactActivity extends BaseActivity implements OnItemClickListener {

    /**
     * The same list instance is handed to the adapter and ItemDecorationContact, so it is cleared
     * and refilled in place and never reassigned.
     */
    private List<Contact> contacts = new ArrayList<>();
    private ContactAdapter1 adapter;

    private RecyclerView contactList;
    private Subscription loadSubscription;
    private SideBar sideBar;
    private TextView letterOverlay;
    /**
     * Kept so onDestroy can remove the overlay it added.
     */
    private WindowManager windowManager;

    /**
     * 开始act
     *
     * @param act   activity
     * @param reqCode reqCode
     */
    public static void start(Activity act, int reqCode) {
        // The caller receives the picked contact in onActivityResult under this request code.
        act.startActivityForResult(new Intent(act, SelectContactActivity.class), reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_list);

        setupToolbar(getString(R.string.group_detail_select_contact));
        // The overlay must exist before refresh, which hands it to the side bar.
        addLetterOverlay();

        refresh();
        hideEmpty();
    }

    private void addLetterOverlay() {
        letterOverlay = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.contact_list_selection, null);
        letterOverlay.setVisibility(View.INVISIBLE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Wrap-content window that is neither focusable nor touchable, so it only displays the
        // letter while touches pass through to the list beneath.
        int h = WindowManager.LayoutParams.WRAP_CONTENT,
                w = WindowManager.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w, h, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(letterOverlay, lp);
    }

    public void refresh() {
        // Views are looked up here rather than in onCreate, so hideEmpty depends on refresh having
        // run first.
        sideBar = (SideBar) findViewById(R.id.sb_num_list);
        contactList = (RecyclerView) findViewById(R.id.rv_contactList);
        sideBar.setTextView(letterOverlay);
    }


    public void hideEmpty() {
        adapter = new ContactAdapter1(this, R.layout.recycler_view_item_contact, contacts);
        adapter.setOnItemClickListener(this);
        // The side bar gets the list so letter taps can scroll it.
        sideBar.setRecyclerView(contactList);
        contactList.setAdapter(adapter);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        // This decoration receives the contacts list itself and so always sees the current, sorted
        // contents.
        contactList.addItemDecoration(new ItemDecorationContact(this, contacts));
        contactList.addItemDecoration(new DividerItemDecoration(this, 1));
        loadContacts();
    }

    public void loadContacts() {
        // Progress is hidden in onError or showContacts; onCompleted does nothing with it.
        showProgress(R.string.dialog_loading);
        loadSubscription = Observable
                .create(new Observable.OnSubscribe<List<Contact>>() {
                    @Override
                    public void call(Subscriber<? super List<Contact>> subscriber) {
                        // Queries contacts for the current user and password type with the AGREE
                        // friend status and the filter "-2,-3".
                        subscriber.onNext(BusinessService.getInstance(appContext).queryContactsSearch(
                                appContext.getUserId(), appContext.getPasswordType(),
                                EnumType.FriendStatus.AGREE.code, "-2,-3"
                        ));
                        subscriber.onCompleted();
                    }
                })
                .map(new Func1<List<Contact>, List<Contact>>() {
                    @Override
                    public List<Contact> call(List<Contact> contacts) {
                        // Alias falls back from mark to account to username; for example, mark ""
                        // and account "amy" give alias "amy", and the source tag is the pinyin
                        // initial of that alias.
                        for (Contact contact : contacts) {
                            String name = contact.getMark();
                            if (TextUtils.isEmpty(name)) {
                                name = contact.getAccount();
                            }
                            if (TextUtils.isEmpty(name)) {
                                name = contact.getUsername();
                            }
                            contact.setAlias(name);
                            contact.setSourceTag(PinyinUtil.getPinyinInitial(contact.getAlias()));
                        }

                        return contacts;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<List<Contact>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                    }

                    @Override
                    public void onNext(List<Contact> dataList) {
                        showContacts(dataList);
                    }

                    public void showContacts(List<Contact> dataList) {
                        hideProgress();
                        // Sorts with PinyinComparator before copying into contacts, so adapter and
                        // decoration see the same order.
                        Collections.sort(dataList, new PinyinComparator());
                        contacts.clear();
                        contacts.addAll(dataList);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onItemClick(View parentView, RecyclerView.ViewHolder holder, int position) {
        // Position indexes contacts directly, so it matches the adapter only because both share
        // this list.
        Contact contact = contacts.get(position);
        Intent intent = new Intent();
        intent.putExtra("CONTACT", contact);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onItemLongClick(View parent, RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The overlay belongs to the window, not the layout, so it must be removed explicitly;
        // unsubscribing keeps a late result from updating views of a destroyed activity.
        windowManager.removeViewImmediate(letterOverlay);
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
    }

}
