/*
 * Serves a detail screen for one affiche of a group. loadAffiche reads the affiche from the local
 * AfficheDb on the io scheduler and passes it to the view. deleteAffiche sends a request through
 * GroupListModelImpl and asks the view to refresh when the error code is "0". The constructor
 * attaches the view and sets up the database and the model, so both methods can be called right
 * after construction.
 */
package com.dortarex.mixin.app.message.presenter;

import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.GroupAfficheDetailView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.AfficheDb;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * @ClassName: GroupAfficheDetailPresenterImpl
 * @Description: DetailPresenterImpl
 */
public class GroupAfficheDetailPresenterImpl
		extends BaseMvpPresenter<GroupAfficheDetailView>
		implements GroupAfficheDetailPresenter {
	private AfficheDb afficheDb;
	/**
	 * This is the same object as the attached view, held directly so the callbacks can call
	 * showAffiche and refresh.
	 */
	public GroupAfficheDetailView detailView;
	public GroupListModelImpl groupListModel;

	public GroupAfficheDetailPresenterImpl(GroupAfficheDetailView view) {
		attachView(view);
		detailView = view;
		groupListModel = new GroupListModelImpl();
		// appContext is assigned the application singleton before AfficheDb is built, because the
		// database is constructed from it.
		appContext = AppContext.getInstance();
		afficheDb = new AfficheDb(appContext);
	}

	public void loadAffiche(final long groupId,
							final long afficheId) {
		Observable<FriendCircleAffiche> friendCircleAfficheObservable =
				Observable.create(new Observable.OnSubscribe<FriendCircleAffiche>() {
					@Override
					public void call(Subscriber<? super FriendCircleAffiche> subscriber) {
						// The lookup is keyed by the signed-in user, the group id and the affiche
						// id.
						FriendCircleAffiche affiche = afficheDb.getAffiche(appContext.getUserId(),
								groupId,
								afficheId);
						subscriber.onNext(affiche);
						subscriber.onCompleted();
					}
				});
		friendCircleAfficheObservable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<FriendCircleAffiche>() {
					@Override
					public void onError(Throwable e) {
						getView().hideProgress();
						getView().showToast(e.getMessage());
					}

					@Override
					public void onCompleted() {

					}

					@Override
					public void onNext(FriendCircleAffiche friendCircleAffiche) {
						handleAffiche(friendCircleAffiche);
					}

					public void handleAffiche(FriendCircleAffiche friendCircleAffiche) {
						detailView.showAffiche(friendCircleAffiche);
					}
				});
	}

	public void deleteAffiche(long afficheId) {
		getView().showProgress(R.string.dialog_loading);
		// The request is built by getGroupSpaceInfo with afficheId, and the map step passes its
		// result through unchanged.
		groupListModel.getGroupSpaceInfo((Context) appContext, afficheId)
				.map(new Func1<Result, Result>() {
					@Override
					public Result call(Result result) {
						return result;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onError(Throwable e) {
						getView().hideProgress();
					}

					@Override
					public void onCompleted() {
					}

					@Override
					public void onNext(Result result) {
						handleDeleteResult(result);
					}

					public void handleDeleteResult(Result result) {
						getView().hideProgress();
						// Code "0" makes the view reload; any other code shows the server's
						// message.
						if (result.getErrorCode().equals("0")) {
							detailView.refresh();
						} else {
							getView().hideProgress();
							getView().showToast(result.getErrorMsg());
						}
					}
				});
	}
}
