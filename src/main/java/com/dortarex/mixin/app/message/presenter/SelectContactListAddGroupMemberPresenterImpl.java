/*
 * Loads agreed contacts for a picker that adds people to a group, then invites the chosen ones.
 * fetchContacts passes the current members' ids to queryContactsSearch on an io thread and fills
 * each contact's alias and pinyin initial tag. On the main thread it drops contacts with ids -2
 * and -3, sorts the rest with PinyinComparator and hands them to the view. showContacts then sends
 * the selected friend ids to inviteGroupUserResult and closes the screen on success.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.PinyinUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SelectContactListAddGroupMemberPresenterImpl extends AbstractSelectContactListPresenter {
    private List<FriendCircleUser> members;
    private long groupId;
    private boolean applyMode;

    public SelectContactListAddGroupMemberPresenterImpl(
            List<FriendCircleUser> members,
            long groupId,
            boolean applyMode) {
        super();

        this.members = members;
        this.groupId = groupId;
        this.applyMode = applyMode;
    }

    @Override
    void fetchContacts() {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<List<Contact>>() {
				@Override
				public void call(Subscriber<? super List<Contact>> subscriber) {
					// members already in the group, comma separated
					StringBuilder sb = new StringBuilder();
					if (members != null) {
						for (int i=0; i<members.size(); i++) {
							sb.append(members.get(i).getUserId());
							if (i + 1 < members.size()) {
								sb.append(",");
							}
						}
					}
					subscriber.onNext(BusinessService.getInstance(appContext).queryContactsSearch(
			                appContext.getUserId(), appContext.getPasswordType(), EnumType.FriendStatus.AGREE.code, sb.toString()));
					subscriber.onCompleted();
				}
			}
		)
        .map(new Func1<List<Contact>, List<Contact>>() {
			@Override
			public List<Contact> call(List<Contact> contacts) {
			      // The alias falls back from mark to account to username, and TextUtils.isEmpty
			      // treats both null and "" as missing. sourceTag is always computed from the
			      // final alias.
			      for (Contact contact: contacts) {
		                String sourceTag;
		                String alias = contact.getMark();

		                if (TextUtils.isEmpty(alias)) {
		                    alias = contact.getAccount();
		                }

		                if (TextUtils.isEmpty(alias)) {
		                    alias = contact.getUsername();
		                }

		                contact.setAlias(alias);
		                sourceTag = PinyinUtil.getPinyinInitial(contact.getAlias());
		                contact.setSourceTag(sourceTag);
		            }
		            return contacts;
			}
		})
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<List<Contact>>() {

			@Override
			public void onCompleted() {

			}

			@Override
            public void onError(Throwable throwable) {
                view.hideProgress();
                view.showStatus(R.string.app_exception);
                Logger.e(throwable.toString());
            }

            @Override
            public void onNext(List<Contact> contacts) {
                handleContacts(contacts);
            }

            private void handleContacts(List<Contact> contacts) {
                view.hideProgress();
                // Removing through the iterator avoids the ConcurrentModificationException a
                // for-each loop would throw.
                for (Iterator<Contact> it = contacts.iterator(); it.hasNext();) {
                    Contact contact = it.next();
                    if (contact.getContactId() == -2L
                            || contact.getContactId() == -3L) {
                        it.remove();
                    }
                }
                Collections.sort(contacts, new PinyinComparator());
                view.showContacts(contacts);
            }
        });
    }

    @Override
    void showContacts(List<Contact> contacts) {
        StringBuilder sb = new StringBuilder("" + contacts.get(0).getFriendId());
        for (int i=1; i<contacts.size(); i++) {
            sb.append(",");
            sb.append(contacts.get(i).getFriendId());
        }

        view.showProgress(R.string.dialog_loading);

        // Every invite from this screen uses the WITH_APPLY type.
        int inviteType = EnumType.GroupInviteType.WITH_APPLY.code;

        groupListModel.inviteGroupUserResult(appContext, groupId, appContext.getUserId(), sb.toString(), inviteType)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Result>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                view.hideProgress();
                view.showStatus(R.string.app_error_http_time_out);
                Logger.e(throwable.toString());
            }

            @Override
            public void onNext(Result result) {
                handleResult(result);
            }

            public void handleResult(Result result) {
                view.hideProgress();
                // Comparing from the constant side also treats a null error code as failure. Only
                // "0" shows the success toast and finishes the screen; any other code leaves the
                // picker open with the server message.
                if ("0".equals(result.getErrorCode())) {
                    view.showToast(appContext.getString(R.string.invite_success));
                    view.finish();
                } else {
                    view.showToast(result.getErrorMsg());
                }
            }
        });
    }
}
