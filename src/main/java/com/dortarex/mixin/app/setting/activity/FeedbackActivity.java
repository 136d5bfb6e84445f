/*
 * A toolbar text button triggers onClick. It trims the input, rejects blank text and sends the
 * rest through UserModelImpl.feedback. Results come back on the main thread. The subscription is
 * kept so onDestroy can cut off callbacks meant for a closed screen.
 */
package com.dortarex.mixin.app.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Feedback from the settings screen: the text typed here is sent to the server's feedback address.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentInput;
    /**
     * Holds only the latest send; each click replaces it.
     */
    private Subscription subscription;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupToolbarFull(getString(R.string.feedback_title), -1, null, -1, R.string.send, this);
        contentInput = (EditText) findViewById(R.id.et_feedback_content);
    }

    @Override
    public void onClick(View v) {
        // Leading and trailing spaces are dropped, so text made only of spaces counts as empty.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showStatus(R.string.input_null_tips);
            return;
        }
        showProgress(R.string.feedback_commiting);
        // Only observeOn is applied; the thread the request runs on is left to feedback.
        subscription = new UserModelImpl().feedback(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures end here with the generic failure text.
                        hideProgress();
                        showStatus(R.string.feedback_commit_fail);
                    }

                    @Override
                    public void onNext(Result result) {
                        hideProgress();
                        // An error code of "0" is taken as success, and the screen closes right
                        // after the status is shown.
                        if ("0".equals(result.getErrorCode())) {
                            showStatus(R.string.feedback_sent);
                            finish();
                        } else if (!TextUtils.isEmpty(result.getErrorMsg())) {
                            // When the server sends its own message it is shown as it stands;
                            // otherwise the generic failure text is used.
                            showToast(result.getErrorMsg());
                        } else {
                            showStatus(R.string.feedback_commit_fail);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps onNext from calling finish or showing a status on a destroyed
        // screen.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
