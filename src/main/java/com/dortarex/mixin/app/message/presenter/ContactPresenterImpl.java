/*
 * Loads the current user's contacts with the AGREE friend status, plus two notification counts,
 * and passes them to a ContactView. Both loads query BusinessService on an io thread and deliver
 * on the main thread. loadContacts tags each contact with a pinyin initial and can drop a leading
 * entry whose contactId is -2, while loadNotificationCounts delivers both counts in one call.
 * attachView has to run before any result arrives, because both handlers call the view directly.
 */
package com.dortarex.mixin.app.message.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.fragment.ContactFragment;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.ContactView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.PinyinUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds the view itself instead of extending BaseMvpPresenter, so view stays null until
 * attachView runs.
 */
public class ContactPresenterImpl implements ContactPresenter, Presenter<ContactView> {

    /**
     * Holds only the latest contact load, which is the one detachView cancels.
     */
    private Subscription subscription;

    private ContactView view;

    private ContactModelImpl contactModel = new ContactModelImpl();
    private GroupListModelImpl groupListModel = new GroupListModelImpl();

    public void loadContacts(final AppContext context, final boolean showAll) {
        subscription = Observable.create(new Observable.OnSubscribe<List<Contact>>() {
            @Override
            public void call(Subscriber<? super List<Contact>> subscriber) {
                // Only contacts whose friend status equals the AGREE code are read, for the
                // current user and password type.
                List<Contact> contactList = BusinessService.getInstance(context).queryContacts(context.getUserId(), context.getPasswordType(), EnumType.FriendStatus.AGREE.code);
                ((Subscriber)subscriber).onNext(contactList);
                subscriber.onCompleted();

            }
        }).map(new Func1<List<Contact>, List<Contact>>() {

            @Override
            public List<Contact> call(List<Contact> list) {
                for (Contact c : list) {
                    // The head of buildLabelQueue, reduced to its pinyin initial, is stored as
                    // sourceTag on each contact in place.
                    String pinyinInitial = (String) c.buildLabelQueue(context, false).poll();
                    pinyinInitial = PinyinUtil.getPinyinInitial(pinyinInitial);
                    c.setSourceTag(pinyinInitial);
                }
                return list;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failure is only logged, and the view is not told.
                Logger.e("getContractList error:" + e.toString());
            }

            @Override
            public void onNext(Object o) {
                handleContacts((List<Contact>) o);
            }

            public void handleContacts(List<Contact> contactList) {
                if (showAll) {
                    view.showContacts(contactList);
                } else {
                    //第一个联系人 id 为 -2 时将其隐藏
                    Iterator<Contact> iterator = contactList.iterator();
                    // Only the first element is checked: with showAll false, contactIds [-2, 5,
                    // -2] become [5, -2], and an empty list is shown as is.
                    if(iterator.hasNext()){
                        Contact contact = iterator.next();
                        if (contact.getContactId() == -2)
                            iterator.remove();
                    }

                    view.showContacts(contactList);

                }

            }
        });

    }

    /**
     * Same as passing showAll true, so no entry is hidden.
     */
    public void loadContacts(final AppContext context) {
        loadContacts(context, true);
    }

    public void loadNotificationCounts(final AppContext context, final int type, final ContactFragment.NotyType notyType) {
        Observable.create(new Observable.OnSubscribe<Map<String,Integer>>(){
            @Override
            public void call(Subscriber<? super Map<String,Integer>> subscriber) {
                // countNewFriends is called with status "0"; both counts are read on the io thread
                // and sent in one map, so the view updates once.
                int personNotify = BusinessService.getInstance(context).countNewFriends(context.getUserId(), "0");
                int groupNotify = BusinessService.getInstance(context).countFriendCircleNotifies(context.getUserId());
                Map map = new HashMap();
                map.put("person",personNotify);
                map.put("group",groupNotify);
                ((Subscriber)subscriber).onNext(map);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                handleCounts((Map)o);
            }

            public void handleCounts(Map<String,Integer> counts) {
                // The values are unboxed to int under the same keys used when the map was filled.
                int c1 = counts.get("person");
                int c2 = counts.get("group");
                // type and notyType come from the caller and are passed through unchanged.
                view.showNotify(c1, c2, type, notyType);
            }
        });

    }

    @Override
    public void attachView(ContactView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Only the contact load is cancelled; the view field keeps its reference.
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
    }


}
