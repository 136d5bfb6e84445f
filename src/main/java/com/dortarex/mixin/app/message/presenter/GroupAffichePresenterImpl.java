/*
 * Loads a group's affiche list for the list screen. The latest update time stored locally for the
 * group goes into the server request. Each affiche returned is saved to AfficheDb and sent through
 * GroupService as an affiche message for that group. The view then gets the full list read back
 * from the database, not only the fetched entries, so a response with no affiches still shows
 * whatever is stored.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.GroupAfficheListView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.AfficheDb;
import com.dortarex.mixin.dbhelper.FriendGroupDB;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * @Description: ListPresenterImpl
 */
public class GroupAffichePresenterImpl
		extends BaseMvpPresenter<GroupAfficheListView>
		implements GroupAffichePresenter {
	private GroupAfficheListView listView;
	private AfficheDb afficheDb;
	private FriendGroupDB friendGroupDb;
	private GroupListModelImpl groupListModel;
	private AppContext context;

	public GroupAffichePresenterImpl(GroupAfficheListView view) {
		attachView(view);
		this.listView = view;
		groupListModel = new GroupListModelImpl();
		context = AppContext.getInstance();
		afficheDb = new AfficheDb(context);
		friendGroupDb = new FriendGroupDB(context);
	}

	public void loadAffiches(final long groupId) {
		getView().showProgress(R.string.dialog_loading);
		// This is read synchronously on the calling thread, before subscribeOn takes effect.
		long latestUpdateTime = afficheDb.getLatestUpdateTime(groupId);
		Observable<FriendCircleAfficheList> afficheObservable =
				groupListModel.getGroupAffiche(context, latestUpdateTime, groupId);
		afficheObservable.map(new Func1<FriendCircleAfficheList, FriendCircleAfficheList>() {
			@Override
			public FriendCircleAfficheList call(FriendCircleAfficheList friendCircleAfficheList) {
				List<FriendCircleAffiche> affiches = friendCircleAfficheList.getAffiches();
				// The group is looked up again for each affiche inside the loop, and each affiche
				// is saved before its message is sent.
				if (affiches.size() > 0) {
					for (int j = 0; j < affiches.size(); j++) {
						FriendCircleAffiche friendCircleAffiche = affiches.get(j);
						afficheDb.saveAffiche(friendCircleAffiche);
						FriendCircleGroup friendCircleGroup = friendGroupDb.getGroupById(context.getUserId(), groupId);
						GroupService.getInstance(context).sendAfficheMessage(context,
								friendCircleAffiche,
								friendCircleGroup);
					}
				}
				// The fetched list is replaced by all affiches stored for the signed-in user and
				// this group.
				friendCircleAfficheList.setAffiches(afficheDb.getAffiches(context.getUserId(), groupId));
				return friendCircleAfficheList;
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<FriendCircleAfficheList>() {
					@Override
					public void onError(Throwable e) {
						// On failure the progress is hidden and the view is asked to refresh,
						// without a new list.
						getView().hideProgress();
						getView().refresh();
					}

					@Override
					public void onCompleted() {

					}

					@Override
					public void onNext(FriendCircleAfficheList friendCircleAfficheList) {
						handleAfficheList(friendCircleAfficheList);
					}

					public void handleAfficheList(FriendCircleAfficheList friendCircleAfficheList) {
						getView().hideProgress();
						listView.showAfficheList(friendCircleAfficheList);
					}
			});
	}
}
