/*
 * Runs a paged user search by nickname for an AddSearchFriendView. searchUsers reads the query
 * from the view and asks ContactModel for the next page, or, once paging has ended, only clears
 * the loading state after a short delay. page and hasMore persist across calls: a refresh resets
 * them, and each handled result moves them on, so load-more calls follow the pages in order.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.model.ContactModel;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.view.AddSearchFriendView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.bean.UserBeanList;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.utils.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AddFriendSearchPresenterImpl extends BaseMvpPresenter<AddSearchFriendView> implements AddFriendSearchPresenter {


    private ContactModel contactModel;
    /**
     * 1-based; reset by a refresh and advanced only inside handleSearchResult.
     */
    private int page = 1;
    /**
     * A page shorter than this ends paging: 18 rows keep hasMore true, 17 clear it.
     */
    private int pageSize = 18;
    private int totalCount;
    private boolean hasMore =true ;


    public AddFriendSearchPresenterImpl(AddSearchFriendView view){

        attachView(view);
        contactModel = new ContactModelImpl();

    }

    @Override
    public void searchUsers(boolean refresh) {
        String nickName  =  getView().refresh();//从view中取
        // An empty query returns before any state change, so page, hasMore and the view stay as
        // they were.
        if(TextUtils.isEmpty(nickName)) {
            return;
        }

        if(refresh) {
            getView().showProgress(R.string.dialog_loading);
            page = 1;
            hasMore = true;
        }

        if(!hasMore) {//没有更多数据时，稍等后结束加载状态
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {
                        // A refresh never reaches this branch, since it has just set hasMore; the
                        // 500 ms sleep runs on an io thread, and hideProgress2 then runs on the
                        // main thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    subscriber.onNext("dds");
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String obj) {
                    // The view may be gone by the time the delayed signal arrives.
                    if (getView() == null) {
                        return;
                    }
                    getView().hideProgress2();
                }
            });
            return;
        }

        contactModel.searchUser(appContext, nickName, page, pageSize)
                .map(new Func1<UserBeanList, List<UserBean>>() {

                    @Override
                    public List<UserBean> call(UserBeanList List) {
                        totalCount = List.getTotalCount();
                        return List.getUserList();
                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request leaves page and hasMore unchanged, so the next
                        // load-more asks for the same page again.
                        if (getView() == null) {
                            return;
                        }
                       getView().hideProgress();
                        getView().showStatus(R.string.app_error_network_not_connected);

                    }

                    @Override
                    public void onNext(Object o) {
                        handleSearchResult((List<UserBean>) o);
                    }





            public void handleSearchResult(List<UserBean> userBeanList) {
                if (getView() == null) {
                    return;
                }
                LogUtil.logDebug("dds_net", "search userBeanList size = " + userBeanList.size());
                // refresh is the argument of the call that sent this request, and it alone decides
                // between showing and appending.
                if (refresh) {
                    getView().hideProgress();
                    // With pageSize 18, a first page of 18 rows is shown and page becomes 2; a
                    // page of 5 rows is shown, page becomes 2 and paging ends; 0 rows call
                    // hideEmpty and end paging without moving page.
                    if (userBeanList.size() > 0) {
                        if (userBeanList.size() < pageSize)
                            hasMore = false;
                        page++;
                        getView().showSearchResult(userBeanList);
                    } else {//展示无结果

                        getView().hideEmpty();
                        hasMore = false;
                    }
                } else {
                    // A load-more result is appended even when empty, and page still advances.
                    if (userBeanList.size() < pageSize)
                        hasMore = false;
                    page++;
                    getView().appendSearchResult(userBeanList);
                }

          }

        });
    }
}
