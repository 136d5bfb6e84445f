/*
 * Sends a credit donation for a user through UserModelImpl on the io scheduler and reports the
 * outcome to the view on the main thread. donate shows a loading dialog first, and onCompleted or
 * onError hides it. A "0" error code means success, and the new credit is read from the JSON
 * payload of the result; other codes pass the server message to showError. detachView drops the
 * pending subscription so no callback reaches a detached view.
 */
package com.dortarex.mixin.app.integral.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.view.IDonateIntegralView;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.utils.JsonUtil;

import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DonateIntegralPresenterImpl extends BaseMvpPresenter<IDonateIntegralView> implements IDonateIntegralPresenter {
    private IDonateIntegralView view;
    private UserModelImpl model;
    private Subscription subscription;

    public DonateIntegralPresenterImpl(IDonateIntegralView view) {
        this.view = view;
        model = new UserModelImpl();
    }

    public void donate(long userId, long credit) {
        view.showProgress(R.string.dialog_loading);
        // Only the latest call is kept here, so detachView cancels just that one.
        subscription = model.donateIntegral(userId, credit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        view.hideProgress();
                        // Failures of the request, or exceptions thrown while handling the result,
                        // show a generic status; the detail goes only to the log.
                        view.showStatus(R.string.app_exception);
                        Logger.e(throwable.toString());
                    }

                    public void handleResult(Result result) {
                        if ("0".equals(result.getErrorCode())) {
                            Map map = JsonUtil.json2Map(result.getValue().toString());
                            // The credit is parsed as a float and then cut to an int, so "12.7"
                            // shows as 12.
                            float value = Float.valueOf(map.get("credit").toString());
                            view.showCredit((long) (int) value);
                        } else {
                            view.showError(result.getErrorMsg());
                        }
                    }
                });
    }

    @Override
    public void detachView() {
        super.detachView();
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
    }
}
