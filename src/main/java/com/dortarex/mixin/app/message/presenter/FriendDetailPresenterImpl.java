/*
 * Handles the actions on a friend's detail screen: showing the stored profile, refreshing it after
 * a block, switching the contact's password type and deleting the friend. Server calls go through
 * ContactModelImpl, and their result is checked for error code "0" before local storage is changed
 * through BusinessService or PersonalService. The contact and chat lists are then refreshed
 * through UIHelper. Every chain delivers on the main thread, where the view is updated, and
 * detachView cancels the chains kept in fields. The constructor attaches the view, so calls may
 * follow right away.
 */
package com.dortarex.mixin.app.message.presenter;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.view.FriendDetailView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * @ClassName: FriendDetailPresenterImpl
 * @Description: DetailPresenterImpl
 */
public class FriendDetailPresenterImpl
		extends BaseMvpPresenter<FriendDetailView>
		implements FriendDetailPresenter {
	private ContactModelImpl contactModel;

	private Subscription deleteFriendSubscription;
	private Subscription blockSubscription;
	private Subscription passwordSubscription;
	private Subscription deleteSubscription;

	public FriendDetailPresenterImpl(FriendDetailView view) {
		attachView(view);
		contactModel = new ContactModelImpl();
	}

	/**
	 * Reads the user with PersonalService.getUserBySource on the io scheduler and shows it. The
	 * subscription is kept in deleteFriendSubscription, so detachView cancels it.
	 */
	public void loadUser(final long userId, final long source) {
		Observable<UserBean> beanObservable = Observable.create(new Observable.OnSubscribe<UserBean>() {
			@Override
			public void call(Subscriber<? super UserBean> subscriber) {
				UserBean user = PersonalService.getInstance(appContext)
						.getUserBySource(userId, source);
				subscriber.onNext(user);
				subscriber.onCompleted();
			}
		});
		deleteFriendSubscription = beanObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<UserBean>() {
					@Override
					public void onError(Throwable e) {
						Logger.e(e.toString());
					}
					@Override
					public void onCompleted() {

					}
					@Override
					public void onNext(UserBean user) {
						handleUser(user);
					}
					public void handleUser(UserBean user) {
						getView().showUser(user);
					}
			});
	}

	/**
	 * Only block == true does anything. The user is then fetched from the server, saved locally
	 * when its error code is "0", and the screen refreshed.
	 */
	public void blockFriend(final long userId, final boolean block) {
		if (!block) {
			return;
		}
		blockSubscription = contactModel.getUser(appContext, userId)
			.map(new Func1<UserBean, UserBean>() {
				@Override
				public UserBean call(UserBean user) {
					String errorCode = user.getErrorCode();
					if ("0".equals(errorCode)) {
						// The stored user is replaced only on a successful response and is left
						// unchanged on any other code.
						PersonalService.getInstance(appContext).updateUser(user);
					}
					return user;
				}
			})
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<UserBean>() {
				@Override
				public void onError(Throwable e) {
					Logger.e(e.toString());
				}

				@Override
				public void onCompleted() {

				}

				@Override
				public void onNext(UserBean userBean) {
					handleBlockResult(userBean);
				}

				public void handleBlockResult(UserBean userBean) {
					if ("0".equals(userBean.getErrorCode())) {
						UIHelper.refreshContactList(appContext);
						UIHelper.refreshChatList(appContext);
						// loadUser takes (userId, source), so the signed-in user's id goes in as
						// userId and the friend's id as source.
						loadUser(appContext.getUserId(), userId);
					}
				}
			});
	}

	public void switchPasswordType(final int passwordType,
								   final long userId,
								   boolean isRecoveryPassword,
								   boolean recoveryGesture,
								   final long contactId) {
		// With either recovery flag set, only the local contact flag changes and no server request
		// is made. Otherwise the server is asked first, and the local flag follows only on
		// success.
		if (isRecoveryPassword || recoveryGesture) {
			// There is no subscribeOn, so updateContactFlag runs on the thread that calls this
			// method, at the subscribe below.
			Observable<String> stringObservable = Observable.create(new Observable.OnSubscribe<String>() {
				@Override
				public void call(Subscriber<? super String> subscriber) {
					BusinessService.getInstance(appContext)
							.updateContactFlag(appContext.getUserId(),
									userId,
									passwordType);
				}
			});
			stringObservable.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<String>() {
				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onCompleted() {

				}

				@Override
				public void onNext(String s) {
					handleResult(s);
				}

				public void handleResult(String s) {

				}
			});
		} else {
			getView().showProgress(R.string.dialog_loading);
			Observable<Result> observable = contactModel.editView(appContext,
					passwordType,
					contactId);
			observable
					.map(new Func1<Result, Result>() {
						@Override
						public Result call(Result result) {
							// The local flag is written only when the server returns "0"; in both
							// cases the result passes on unchanged.
							if (result.getErrorCode().equals("0")) {
								BusinessService.getInstance(appContext)
										.updateContactFlag(appContext.getUserId(),
												userId,
												passwordType);
								return result;
							}
							return result;
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber() {
						@Override
						public void onError(Throwable e) {
							if (getView() == null) {
								return;
							}
							// On failure the view's status goes back to the other of the two
							// types: a request for BASE_PASSWORD shows DISGUISE_PASSWORD, and a
							// request for any other type shows BASE_PASSWORD.
							getView().showToast(e.toString());
							getView().hideProgress();
							getView().showFriendStatus(
									(EnumType.PasswordType.BASE_PASSWORD.code == passwordType
											? EnumType.PasswordType.DISGUISE_PASSWORD
											: EnumType.PasswordType.BASE_PASSWORD).code);
						}

						@Override
						public void onCompleted() {

						}

						@Override
						public void onNext(Object t) {
							handleSwitchResult((Result) t);
						}

						public void handleSwitchResult(Result result) {
							if (getView() == null) {
								return;
							}
							getView().hideProgress();
							// A code other than "0" reverts the shown status the same way onError
							// does and shows the server message. The "" + prefix makes a null
							// message appear as "null".
							if (!result.getErrorCode().equals("0")) {
								getView().showFriendStatus(
										(EnumType.PasswordType.BASE_PASSWORD.code == passwordType
												? EnumType.PasswordType.DISGUISE_PASSWORD
												: EnumType.PasswordType.BASE_PASSWORD).code);
								getView().showToast("" + result.getErrorMsg());
							}
						}
					});
		}
	}

	/**
	 * Deletes the friend on the server. On code "0", map removes the local contact and its chat,
	 * marks the new-friend entry read and refreshes both lists before the hop to the main thread,
	 * where the view then shows the success status.
	 */
	public void deleteFriend(final long friendId, final long contactId) {
		getView().showProgress(R.string.dialog_loading);
		Observable<Result> resultObservable = contactModel.deleteFriend((Context) appContext, friendId);
		deleteSubscription = resultObservable
				.map(new Func1<Result, Result>() {
					@Override
					public Result call(Result result) {
						if ("0".equals(result.getErrorCode())) {
							BusinessService.getInstance(appContext)
									.deleteContactAndChat(appContext.getUserId(),
											contactId);
							BusinessService.getInstance(appContext)
									.setNewFriendRead(appContext.getUserId(),
											contactId);
							UIHelper.refreshContactList(appContext);
							UIHelper.refreshChatList(appContext);
						}
						return result;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber() {
					@Override
					public void onError(Throwable e) {
						getView().hideProgress();
						Logger.e(e.toString());
					}

					@Override
					public void onCompleted() {
					}

					@Override
					public void onNext(Object o) {
						handleDeleteResult((Result) o);
					}

					public void handleDeleteResult(Result result) {
						getView().hideProgress();
						if ("0".equals(result.getErrorCode())) {
							getView().showStatus(R.string.friend_detail_delete_success);
							getView().hideEmpty();
						} else {
							getView().showToast(result.getErrorMsg());
						}
					}
				});
	}

	@Override
	public void detachView() {
		// Each kept subscription that is still active is cancelled, then the base class drops the
		// view.
		if (deleteFriendSubscription != null && !deleteFriendSubscription.isUnsubscribed()) {
			deleteFriendSubscription.unsubscribe();
		}
		if (blockSubscription != null && !blockSubscription.isUnsubscribed()) {
			blockSubscription.unsubscribe();
		}
		if (passwordSubscription != null && !passwordSubscription.isUnsubscribed()) {
			passwordSubscription.unsubscribe();
		}
		if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
			deleteSubscription.unsubscribe();
		}
		super.detachView();
	}
}
