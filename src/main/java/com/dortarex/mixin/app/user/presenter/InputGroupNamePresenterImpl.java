/*
 * Renames a group. validate requires a non-empty name within UserConfig.maxRemarkLength as
 * measured by StringUtils.calculateLength, and submitRequest sends the new name via editGroupName.
 * On success, the map step writes the name into local GroupService storage and refreshes the group
 * info page before delivery switches to the main thread. The view then shows the name as its hint.
 */
package com.dortarex.mixin.app.user.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class InputGroupNamePresenterImpl extends AbstractInputPresenter {
    /**
     * The group being renamed, fixed at construction.
     */
    private long groupId;

    public InputGroupNamePresenterImpl(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void submitRequest() {
        view.showProgress(R.string.dialog_loading);
        subscription = userModel.editGroupName(groupId, inputValue)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        // Runs on the thread that delivers the response, not the main thread, so
                        // local storage is updated before the view callback.
                        if ("0".equals(result.getErrorCode())) {
                            GroupService.getInstance(appContext)
                                    .setGroupName(appContext.getUserId(), groupId, inputValue);
                            UIHelper.refreshGroupInfoPage(appContext, false);
                        }
                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    public void handleResult(Result result) {
                        // Returns quietly if the view field has been cleared.
                        if (view == null) {
                            return;
                        }
                        view.hideProgress();
                        if ("0".equals(result.getErrorCode())) {
                            view.showHint(inputValue);
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure only logs and hides progress; the user gets no message.
                        Logger.e(e.toString());
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    boolean validate() {
        if (inputValue == null || inputValue.isEmpty()) {
            view.showToast(appContext.getString(R.string.group_name_is_required));
            return false;
        }
        if (StringUtils.calculateLength(inputValue) > UserConfig.maxRemarkLength) {
            // The toast reports twice the configured limit, so a maxRemarkLength of 10 would read
            // as 20.
            view.showToast(appContext.getString(R.string.friend_circle_not_space_max, UserConfig.maxRemarkLength * 2));
            return false;
        }
        return true;
    }
}
