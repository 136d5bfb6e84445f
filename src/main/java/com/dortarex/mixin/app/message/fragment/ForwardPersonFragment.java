package com.dortarex.mixin.app.message.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.message.adapter.ForwardPersonAdapter;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.PinyinUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 转发给联系人：ticks contacts (the starred flag holds the tick) and forwards to each of them on
 * the toolbar button. The search box filters by name as the user types.
 */
public class ForwardPersonFragment extends BaseFragment implements View.OnClickListener {

    private ForwardActivity activity;
    private ForwardPersonAdapter adapter;
    private List<Contact> allContacts = new ArrayList<>();
    private List<Contact> contacts = new ArrayList<>();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (ForwardActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_forward_person, container, false);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.rv_forward_person);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        adapter = new ForwardPersonAdapter(getActivity(), R.layout.recycler_view_item_contact, contacts);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                Contact contact = contacts.get(position);
                contact.setStarred(!contact.isStarred());
                adapter.notifyItemChanged(position);
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        ((EditText) view.findViewById(R.id.et_forward_person_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString().trim());
            }
        });
        loadContacts();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyActivity(R.id.current_fragment, this);
    }

    /**
     * Agreed contacts of the current identity, named by mark, account or username and sorted by
     * that name's pinyin initial.
     */
    private void loadContacts() {
        Observable.create((Observable.OnSubscribe<List<Contact>>) subscriber -> {
            List<Contact> list = BusinessService.getInstance(appContext).queryContacts(appContext.getUserId(),
                    appContext.getPasswordType(), EnumType.FriendStatus.AGREE.code);
            for (Contact contact : list) {
                String alias = contact.getMark();
                if (TextUtils.isEmpty(alias)) {
                    alias = contact.getAccount();
                }
                if (TextUtils.isEmpty(alias)) {
                    alias = contact.getUsername();
                }
                contact.setAlias(alias);
                contact.setSourceTag(PinyinUtil.getPinyinInitial(alias));
            }
            Collections.sort(list, new PinyinComparator());
            subscriber.onNext(list);
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            allContacts.clear();
            allContacts.addAll(list);
            filter("");
        }, throwable -> showToast(throwable.getMessage()));
    }

    private void filter(String keyword) {
        contacts.clear();
        for (Contact contact : allContacts) {
            if (TextUtils.isEmpty(keyword) || contact.getAlias().contains(keyword)) {
                contacts.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case Toolbar.NO_ID:
                // Navigation goes back to the chat list this fragment was stacked on.
                activity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.btn_toolbar:
                final List<Contact> selected = new ArrayList<>();
                for (Contact contact : allContacts) {
                    if (contact.isStarred()) {
                        selected.add(contact);
                    }
                }
                if (selected.isEmpty()) {
                    showToast(getString(R.string.forward_no_select));
                    return;
                }
                activity.showConfirmCancelDialog(getContext(), null, getString(R.string.message_forward_tips), new IDialogCallBack() {
                    @Override
                    public void onResult(Object result) {
                        for (Contact contact : selected) {
                            activity.forwardToPerson(contact.getFriendId(), null);
                        }
                        if (activity.forwardSucceeded) {
                            showStatus(R.string.forward_success);
                            activity.finish();
                        }
                    }
                }, null);
                break;
            default:
                break;
        }
    }
}
