/*
 * Sends the entered text as a group setting via editGroupSetting, after the same non-empty and
 * maxRemarkLength checks used for a group rename. A successful response is stored locally with
 * GroupService.updateGroupRemark, and the group info page is refreshed before delivery moves to
 * the main thread. The view then shows the new value as its hint.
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

public class InputGroupNickNamePresenterImpl extends AbstractInputPresenter {

    /**
     * The group whose setting is edited; set once in the constructor.
     */
    private long groupId;

    public InputGroupNickNamePresenterImpl(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void submitRequest() {
        view.showProgress(R.string.dialog_loading);
        // Only the text is changed here; the two other setting arguments are passed as -1.
        subscription = userModel.editGroupSetting(groupId, inputValue, -1, -1)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        // Local state changes only for error code "0"; the unchanged result is
                        // passed on either way.
                        if ("0".equals(result.getErrorCode())) {
                            GroupService.getInstance(appContext)
                                    .updateGroupRemark(appContext.getUserId(), groupId, inputValue);
                            UIHelper.refreshGroupInfoPage(appContext, false);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        // Unlike the group-name presenter, a failure here also shows an HTTP
                        // time-out status, whatever the actual error was.
                        if (view == null) {
                            return;
                        }
                        view.hideProgress();
                        view.showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleResult(Result result) {
                        // Skips all UI work when the view field is null.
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
                });

    }

    @Override
    boolean validate() {
        if (inputValue == null || inputValue.isEmpty()) {
            view.showToast(appContext.getString(R.string.group_nick_name_is_required));
            return false;
        }
        if (StringUtils.calculateLength(inputValue) > UserConfig.maxRemarkLength) {
            // The limit shown to the user is maxRemarkLength doubled, for example 20 for a limit
            // of 10.
            view.showToast(appContext.getString(R.string.friend_circle_nicheng_name_not_space_max, UserConfig.maxRemarkLength * 2));
            return false;
        }
        return true;
    }

}
