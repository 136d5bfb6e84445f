/*
 * Drives the create-group screen. loadContacts reads agreed friends from local storage, gives each
 * one an alias and a pinyin initial, drops the entries with contact id -2 or -3, sorts the list
 * and hands it to the view. createGroup chains three steps on one Observable: build the member id
 * list and a default name from the picked contacts, ask the server to create the group, then
 * invite the members into the new group id. The fields groupName, memberIds and groupId carry
 * values between those steps and into the final view callback. attachView must run first because
 * it creates the model that createGroup uses.
 */
package com.dortarex.mixin.app.message.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.GroupInviteBean;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.utils.PinyinComparator;
import com.dortarex.mixin.app.message.view.CreateGroupView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.Callback;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.PinyinUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;

import java.util.Collections;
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
 * @Description: PresenterImpl
 */
public class CreateGroupPresenterImpl
		extends BaseMvpPresenter<CreateGroupView>
		implements CreateGroupPresenter {
	/**
	 * Default group name, set by createGroup's first step and read by the create request and the
	 * final onGroupCreated callback.
	 */
	private String groupName = "";
	/**
	 * Group id parsed from a successful create response; the invite request and the prompt message
	 * both read it.
	 */
	private long groupId;
	/**
	 * Comma-joined friend ids of the picked contacts, e.g. "11,12,13", sent with the invite
	 * request.
	 */
	private String memberIds;
	private GroupListModelImpl groupListModel;

	private Subscription loadContactsSubscription;
	private Subscription createGroupSubscription;
	private Subscription inviteSubscription;

	@Override
	public void attachView(CreateGroupView view) {
		super.attachView(view);
		// The model is created here, so createGroup must not run before the view is attached.
		groupListModel = new GroupListModelImpl();
	}

	public void loadContacts() {
		// The query runs only when subscribed, and subscribeOn below puts it on the io scheduler.
		Observable<List<Contact>> contacts = Observable.create(new Observable.OnSubscribe<List<Contact>>() {
			@Override
			public void call(Subscriber<? super List<Contact>> subscriber) {
				List<Contact> contacts = BusinessService.getInstance(appContext)
						.queryContacts(appContext.getUserId(),
								appContext.getPasswordType(),
								EnumType.FriendStatus.AGREE.code);
				subscriber.onNext(contacts);
				subscriber.onCompleted();
			}
		});
		loadContactsSubscription = contacts.map(new Func1<List<Contact>, List<Contact>>() {
			@Override
			public List<Contact> call(List<Contact> contacts) {
				for (Contact contact : contacts) {
					// The alias is the mark when one is set, else the account, else the username;
					// e.g. mark "" and account "bob" give alias "bob", and sourceTag is then the
					// pinyin initial of that alias.
					if (TextUtils.isEmpty(contact.getMark())) {
						contact.setAlias(TextUtils.isEmpty(contact.getAccount()) ? contact.getUsername() : contact.getAccount());
					} else {
						contact.setAlias(contact.getMark());
					}
					contact.setSourceTag(PinyinUtil.getPinyinInitial(contact.getAlias()));
				}
				return contacts;
			}
		})
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<List<Contact>>() {
			@Override
			public void onError(Throwable e) {
				Logger.e(e.toString());
			}

			@Override
			public void onCompleted() {

			}

			@Override
			public void onNext(List<Contact> contacts) {
				handleContacts(contacts);
			}

			public void handleContacts(List<Contact> contacts) {
				// Filtering and sorting run on the main thread after observeOn; removing through
				// the Iterator lets entries be dropped while the list is walked.
				Iterator iterator = contacts.iterator();
				while (iterator.hasNext()) {
	                Contact contact = (Contact) iterator.next();
					long contactId = contact.getContactId();
					if (contactId == -2L ||
							contactId == -3L) {
						iterator.remove();
					}
	            }
				// Sorting comes after filtering, so the view gets the pruned list in
				// PinyinComparator order.
				Collections.sort(contacts, new PinyinComparator());
				getView().showSelectedContacts(contacts);
			}
		});
	}

	public void createGroup(final Context context, final List<Contact> contacts) {
		// Progress is shown before any work, and the subscriber hides it again when a view is
		// still attached.
		getView().showProgress(R.string.dialog_loading);
		// No subscribeOn is applied, so this first step, including the local user lookup, runs on
		// the thread that calls createGroup.
		createGroupSubscription = Observable.create(new Observable.OnSubscribe<GroupInviteBean>() {
			@Override
			public void call(Subscriber<? super GroupInviteBean> subscriber) {
				UserBean user = PersonalService.getInstance(appContext)
						.getUser(appContext.getUserId());
				StringBuilder sb = new StringBuilder();
				StringBuilder nameSb = new StringBuilder();
				// For picked accounts "amy" and "bob" with friend ids 11 and 12 and a nickname
				// "me", this loop and the lines after it give memberIds "11,12" and groupName
				// "amy、bob、me".
				int size = contacts.size();
				for (int i = 0; i < size; i++) {
					sb.append(contacts.get(i).getFriendId());
					sb.append(",");
					nameSb.append(contacts.get(i).getAccount());
					nameSb.append("、");
				}
				nameSb.append(user.getNickname());
				groupName = nameSb.toString();
				// A name at or over GROUP_NAME_MAX_LENGTH, as StringUtils.getLength measures it,
				// is cut with StringUtils.subString from 0 to 40.
				if (StringUtils.getLength((CharSequence) nameSb.toString()) >= UserConfig.GROUP_NAME_MAX_LENGTH) {
					groupName = StringUtils.subString(nameSb.toString(), 0, 40);
				}
				// This drops the trailing comma. The list must be non-empty: with no contacts,
				// deleteCharAt(-1) throws and the chain ends in onError.
				String couns = sb.deleteCharAt(sb.length() - 1).toString();
				memberIds = couns;

				GroupInviteBean bean = new GroupInviteBean();
				bean.setGroupId(groupId);
				bean.setGroupName(memberIds);
				bean.setInviteCode(groupName);
				subscriber.onNext(bean);
				subscriber.onCompleted();
			}
		})
		.flatMap(new Func1<GroupInviteBean, Observable<Result>>() {
			@Override
			public Observable<Result> call(GroupInviteBean groupInviteBean) {
				// The create request uses the groupName field set in the step above, not the bean
				// passed in.
				return groupListModel.createGroup(context, "", groupName);
			}
		})
		.map(new Func1<Result, Result>() {
			@Override
			public Result call(Result result) {
				// On code "0" the response value is turned back into JSON and read as a map. The
				// cast expects json2Map to return groupID as a Double, which is narrowed to long
				// and stored for the invite and the prompt.
				if ("0".equals(result.getErrorCode())) {
					String json = JsonUtil.object2Json(result.getValue());
					if (!json.isEmpty()) {
						Map map = JsonUtil.json2Map(json);
						double d = (Double) map.get("groupID");
						groupId = (long) d;
					}
					// Once the friend-circle list is fetched, the callback joins the aliases of
					// the picked contacts with commas and adds a local prompt message to the new
					// group.
					BusinessService.getInstance(appContext).fetchFriendCircleList(
							new Callback() {
								@Override
								public void onCallback() {
									StringBuilder sb = new StringBuilder();
									for (Contact contact : contacts) {
										sb.append(contact.getAlias());
										sb.append(",");
									}
									String msg = appContext.getResources().getString(R.string.message_prompt_create_discuss_success, sb.toString());
									UIHelper.addGroupPromptMessage(appContext,
											groupId,
											"",
											null,
											appContext.getUserId(),
											msg);
								}
							});
				}
				return result;
			}
		})
		.flatMap(new Func1<Result, Observable<FriendCircleGroupList>>() {
			@Override
			public Observable<FriendCircleGroupList> call(Result result) {
				// Only a successful create leads to the invite, which uses groupId and memberIds
				// from the earlier steps. A failure is wrapped in a FriendCircleGroupList with the
				// same error code and message, so one subscriber handles both paths.
				if (result.getErrorCode().equals("0")) {
					int inviteType = EnumType.GroupInviteType.WITH_APPLY.code;
					return groupListModel.inviteGroupUser(appContext,
							groupId,
							appContext.getUserId(),
							memberIds,
							inviteType);
				} else {
					FriendCircleGroupList friendCircleGroupList = new FriendCircleGroupList();
					friendCircleGroupList.setErrorCode(result.getErrorCode());
					friendCircleGroupList.setErrorMsg(result.getErrorMsg());
					return Observable.just(friendCircleGroupList);
				}
			}
		})
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<FriendCircleGroupList>() {
			@Override
			public void onError(Throwable e) {
				// The view may have been detached while the requests ran, so it is checked before
				// use.
				if (getView() == null) {
					return;
				}
				getView().hideProgress();
				Logger.e(e.toString());
			}

			@Override
			public void onCompleted() {

			}

			@Override
			public void onNext(FriendCircleGroupList friendCircleGroupList) {
				handleCreateResult(friendCircleGroupList);
			}

			public void handleCreateResult(FriendCircleGroupList friendCircleGroupList) {
				if (getView() == null) {
					return;
				}
				getView().hideProgress();
				// Code "0" here means the invite succeeded; a create failure arrives with its
				// copied code and message.
				if ("0".equals(friendCircleGroupList.getErrorCode())) {
					getView().onGroupCreated(groupId, groupName);
				} else {
					getView().showToast(friendCircleGroupList.getErrorMsg());
				}
			}
		});
	}

	@Override
	public void detachView() {
		// Each kept subscription that is still active is cancelled before the base class drops the
		// view.
		if (loadContactsSubscription != null && !loadContactsSubscription.isUnsubscribed()) {
			loadContactsSubscription.unsubscribe();
		}
		if (createGroupSubscription != null && !createGroupSubscription.isUnsubscribed()) {
			createGroupSubscription.unsubscribe();
		}
		if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
			inviteSubscription.unsubscribe();
		}
		super.detachView();
	}
}
