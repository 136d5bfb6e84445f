/*
 * Loads a user's credit transaction history in two stages. requestDetails fetches one page from
 * the server through UserModelImpl and, when the error code is "0", saves it into the
 * BusinessService store for the current user. Whether the request succeeds, returns another code
 * or fails, it then calls queryDetails. queryDetails reads the stored records on the io scheduler,
 * either all of them or by one change type, and hands the list to showDetails on the main thread.
 * The loading dialog opened by requestDetails is closed only when the local query completes or
 * fails.
 */
package com.dortarex.mixin.app.integral.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.view.IIntegralTransactionView;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 积分转增交易记录
 */
public class IntegralTransactionPresenterImpl extends
        BaseMvpPresenter<IIntegralTransactionView> implements IIntegralTransactionPresenter {
    private IIntegralTransactionView view;
    private UserModelImpl userModel;

    private AppContext appContext;
    /**
     * One subscription per stage, both cancelled in detachView.
     */
    private Subscription detailSubscription, observableSubscription;

    public IntegralTransactionPresenterImpl(IIntegralTransactionView view) {
        this.view = view;
        appContext = AppContext.getInstance();
        userModel = new UserModelImpl();
    }

    /**
     * page only selects the server page; type is only used for the local read.
     */
    public void requestDetails(final int page,final int type) {
        view.showProgress(R.string.dialog_loading);
        detailSubscription = userModel.getIntegralDetail(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<IntegralDetailList>() {
                    @Override
                    public void onNext(IntegralDetailList list) {
                        handleList(list);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(throwable.toString());
                       // A failed request falls back to whatever is already stored locally.
                       queryDetails(type);
                    }

                    public void handleList(IntegralDetailList list) {
                        // Other error codes skip the save but still show the stored records.
                        if (list.getErrorCode().equals("0")) {
                            BusinessService.getInstance(appContext).saveIntegralDetails(list, appContext.getUserId());
                        }
                        queryDetails(type);
                    }
                });
    }

    public void queryDetails(final int type) {
        observableSubscription = Observable.create(new Observable.OnSubscribe<IntegralDetailList>() {
            @Override
            public void call(Subscriber<? super IntegralDetailList> subscriber) {
                IntegralDetailList list;
                // DEFAULT reads every stored record for the user; any other code is passed on to
                // getIntegralDetailsPage.
                if (type == EnumType.InviteChangeType.DEFAULT.code) {
                    list = BusinessService.getInstance(appContext).getIntegralDetails(appContext.getUserId());
                } else {
                    list = BusinessService.getInstance(appContext).getIntegralDetailsPage(appContext.getUserId(), type);
                }
                // Emits one list and then completes, so the dialog closes after showDetails has
                // run.
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<IntegralDetailList>() {
                    @Override
                    public void onNext(IntegralDetailList list) {
                        handleList(list);
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        view.hideProgress();
                        Logger.e(throwable.toString());
                        view.showStatus(R.string.app_exception);
                    }

                    public void handleList(IntegralDetailList integralDetailList) {
                        view.showDetails(integralDetailList);
                    }
                });
    }

    @Override
    public void detachView() {
        super.detachView();
        // Unsubscribing both stops a late callback from touching the view after detach.
        if(detailSubscription != null && !detailSubscription.isUnsubscribed()) detailSubscription.unsubscribe();
        if(observableSubscription != null && !observableSubscription.isUnsubscribed()) observableSubscription.unsubscribe();
    }
}
