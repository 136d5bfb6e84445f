/*
 * Screen for binding or unbinding the account's email, started for a result with the current email
 * and bind state. When bound, the email is shown read-only and the toolbar button unbinds after a
 * confirmation dialog. When unbound, the user enters an email, requests a captcha (which starts a
 * 60-second countdown that blocks resending), and then submits the captcha to bind. Each request
 * is an RxJava chain whose map step writes UserDataDB and whose main-thread subscriber updates the
 * email and bindState fields and the views. Those fields go back to the caller on back or toolbar
 * navigation, and pending requests are cancelled in onDestroy.
 */
package com.dortarex.mixin.app.user.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.StringUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class AlterEmailActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailEditText;
    private EditText captchaEditText;
    private LinearLayout captchaLayout;
    private Button sendCaptchaButton;
    /**
     * Email reported back to the caller: it comes from the intent, is replaced after a captcha
     * send succeeds and is cleared after an unbind.
     */
    private String email;
    /**
     * Drives both the layout and the toolbar button's action; stays UNBIND when the intent has no
     * "bind_state" extra.
     */
    private int bindState = EnumType.EMAILBINDRSTATUS.UNBIND.code;
    private UserDataDB userDataDb;
    /**
     * Built once and restarted after each successful captcha send; its running state is the resend
     * lock checked in sendCaptcha.
     */
    private ValueAnimator countdownAnimator;
    /**
     * Kept so onDestroy can cancel an in-flight request before its callback touches the views.
     */
    private Subscription unbindSubscription;
    private Subscription bindSubscription;
    private Subscription captchaSubscription;

    /**
     * The integer is the request code, and the caller reads the "email" and "bind_state" extras
     * back in its result.
     */
    public static void start(Activity activity, int integer, String email, int bindState) {
        Intent intent = new Intent(activity, AlterEmailActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("bind_state", bindState);
        activity.startActivityForResult(intent, integer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_email);
        // The extras must be read before hideEmpty, because updateViewState shows email and
        // branches on bindState.
        readIntentExtras();
        refresh();
        hideEmpty();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("email"))
            email = intent.getStringExtra("email");
        if (intent.hasExtra("bind_state"))
            bindState = getIntent().getIntExtra("bind_state", EnumType.EMAILBINDRSTATUS.UNBIND.code);
        // The store is created here, so any request callback that writes it runs after onCreate.
        userDataDb = new UserDataDB(this);
    }

    public void refresh() {
    }

    /**
     * Finds the views and sets up the toolbar before updateViewState writes to them. Passing this
     * as the last toolbar argument routes btn_toolbar clicks to onClick, while the navigation
     * click returns the result.
     */
    public void hideEmpty() {
        emailEditText = (EditText) findViewById(R.id.et_email);
        captchaEditText = (EditText) findViewById(R.id.et_captcha);
        captchaLayout = (LinearLayout) findViewById(R.id.ll_captcha);
        sendCaptchaButton = (Button) findViewById(R.id.btn_send_captcha);
        sendCaptchaButton.setOnClickListener(this);
        setupToolbarFull(getString(R.string.alter_email_title), -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        }, -1, -1, this);
        updateViewState();
        initCountdown();
    }

    /**
     * In BIND state, the captcha row is hidden and the email field cannot take focus, clicks or a
     * cursor. Otherwise the field is made editable and focused. This runs on create and again
     * after each successful bind or unbind.
     */
    public void updateViewState() {
        int buttonText;
        boolean isNormalState;
        if (bindState == EnumType.EMAILBINDRSTATUS.BIND.code) {
            captchaLayout.setVisibility(View.GONE);
            buttonText = R.string.alter_email_unbind_email;
            isNormalState = false;
        }else {
            captchaLayout.setVisibility(View.VISIBLE);
            buttonText = R.string.my_info_bind_email;
            isNormalState = true;
        }
        emailEditText.setText(email);
        toolbarButton.setText(buttonText);
        emailEditText.setCursorVisible(isNormalState);
        emailEditText.setPressed(isNormalState);
        emailEditText.setFocusable(isNormalState);
        emailEditText.setClickable(isNormalState);
        emailEditText.setFocusableInTouchMode(isNormalState);
        if (isNormalState)
            emailEditText.requestFocus();
    }

    /**
     * Counts from 60 to 0 over 60000 ms with a linear curve, so the button shows about one fewer
     * each second; at 30000 ms it reads 30. The text is gray while counting and returns to the
     * send label in blue at the end.
     */
    public void initCountdown() {
        countdownAnimator = ValueAnimator.ofInt(60, 0);
        countdownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                sendCaptchaButton.setText(currentValue + "");
            }
        });
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                sendCaptchaButton.setTextColor(ContextCompat.getColor(AlterEmailActivity.this, R.color.gray));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                sendCaptchaButton.setText(R.string.send);
                sendCaptchaButton.setTextColor(ContextCompat.getColor(AlterEmailActivity.this, R.color.blue_light));
            }
        });
        countdownAnimator.setDuration(60000).setInterpolator(new LinearInterpolator());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_toolbar) {
            // The action depends on bindState at click time, so the same button unbinds or binds.
            if (this.bindState == EnumType.EMAILBINDRSTATUS.BIND.code) {
               unbindEmail();
            }else{
                bindEmail();
            }
        } else if (v.getId() == R.id.btn_send_captcha) {
            sendCaptcha();
        }
    }

    //解绑邮箱
    private void unbindEmail() {
        // Nothing is sent unless the user confirms; the cancel callback is null.
        showConfirmCancelDialog(this, null, getString(R.string.alter_email_unbind_prompt), new IDialogCallBack() {
            @Override
            public void onResult(Object param) {
                showProgress(R.string.dialog_loading);
                String unbindUrl = Urls.getInstance().getUnbindEmailUrl();
                unbindSubscription = OkGoUtils
                        .postRequest(unbindUrl, null)
                        .transform(StringConvert.create(), RxAdapter.create())
                        .map(new Func1<String, Result>() {
                            @Override
                            public Result call(String body) {
                                // On a "0" reply, the stored email is cleared and the status set
                                // to UNBIND in the map step, before the main-thread subscriber
                                // runs.
                                Result result = Result.fromJsonMap(appContext, body);
                                if (result != null && result.getErrorCode().equals("0")) {
                                    userDataDb.setEmail(appContext.getUserId(),"");
                                    userDataDb.setEmailBindStatus(appContext.getUserId(), EnumType.EMAILBINDRSTATUS.UNBIND.code);
                                }
                                return result;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any network or parse failure shows the generic app error status.
                                hideProgress();
                                Logger.e("error:" + e.toString());
                                showStatus(R.string.app_exception);
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((Result) o);
                            }

                            public void handleResult(Result result) {
                                hideProgress();
                                if (result.getErrorCode().equals("0")) {
                                    // The local fields are reset to match the store, and
                                    // updateViewState then shows the editable email and the
                                    // captcha row.
                                    email = "";
                                    bindState = EnumType.EMAILBINDRSTATUS.UNBIND.code;
                                    showStatus(R.string.alter_email_unbind_success);
                                    updateViewState();
                                } else {
                                    showToast(result.getErrorMsg());
                                }
                            }
                        });
            }
        }, null);
    }

    //绑定邮箱
    private void bindEmail() {
        // Only emptiness is checked; the email text itself is not sent in this request.
        if(TextUtils.isEmpty(emailEditText.getText().toString())){
            showToast(getString(R.string.email_is_required));
            return;
        }
        String captchaNumber = captchaEditText.getText().toString().trim();
        if (TextUtils.isEmpty(captchaNumber)) {
            showStatus(R.string.captcha_null);
            return;
        }
        showProgress(R.string.dialog_loading);
        HttpParams params = new HttpParams();
        // The trimmed captcha is the only parameter of the bind request.
        params.put("code", captchaNumber, new boolean[0]);
        String bindUrl = Urls.getInstance().getBindEmailUrl();
        bindSubscription = OkGoUtils.postRequest(bindUrl, params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String body) {
                        // Unlike unbind, nothing is written in the map step; the store is updated
                        // in the subscriber after success.
                        Result result = Result.fromJsonMap(appContext, body);
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure only hides the progress and logs, so the user gets no message.
                        hideProgress();
                        Logger.e("error:" + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((Result) o);
                    }

                    public void handleResult(Result result) {
                        hideProgress();
                        if (result != null && result.getErrorCode().equals("0")) {
                            // The email stays as set by the last successful captcha send, and the
                            // captcha field is cleared for a later use.
                            bindState = EnumType.EMAILBINDRSTATUS.BIND.code;
                            userDataDb.setEmailBindStatus(appContext.getUserId(), EnumType.EMAILBINDRSTATUS.BIND.code);
                            showStatus(R.string.alter_email_bind_success);
                            updateViewState();
                            captchaEditText.setText("");
                        } else {
                            // A null parse result gives an empty toast.
                            String msg = result != null ? result.getErrorMsg() : "";
                            showToast(msg);
                        }
                    }
                });
    }

    //发送邮箱验证码
    private void sendCaptcha() {
        String inputEmail = emailEditText.getText().toString().trim();

        // Validation comes first, so a bad address shows the error even while the countdown is
        // running.
        if (!isValidEmail(inputEmail)) {
            showStatus(R.string.email_error);
            return;
        }

        // Blocks a new send for the 60 seconds after a successful one.
        if (countdownAnimator.isRunning()) {
            return;
        }

        showProgress(R.string.dialog_loading);
        String sendCaptchaUrl = Urls.getInstance().getSendEmailCaptchaUrl();
        HttpParams params = new HttpParams();
        params.put("email", inputEmail, new boolean[0]);
        // Tells the server the captcha is for binding an email, together with the target address
        // and the account name.
        params.put("type", EnumType.CaptchaType.BIND_EMAIL.code, new boolean[0]);
        params.put("username", appContext.getAccount(), new boolean[0]);
        captchaSubscription = OkGoUtils.postRequest(sendCaptchaUrl, params, false)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String body) {
                        Result result = Result.fromJsonMap(appContext, body);
                        // The address is saved to the store as soon as a code is sent, while the
                        // bind status stays unchanged until bindEmail succeeds.
                        if (result != null && result.getErrorCode().equals("0")) {
                            userDataDb.setEmail(appContext.getUserId(),inputEmail);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        Logger.e("error:" + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((Result) o);
                    }

                    public void handleResult(Result result) {
                        hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            // The field and the countdown change only on success, so a failed send
                            // can be retried at once.
                            email = inputEmail;
                            showStatus(R.string.alter_email_please_verify);
                            countdownAnimator.start();
                        } else {
                            showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    public boolean isValidEmail(String email) {
        // Null and empty input return false before StringUtils.isEmail is called.
        return email != null && !email.isEmpty() && StringUtils.isEmail(email);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK with the current email and state, even when nothing
        // changed.
        finishWithResult();
    }

    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("email", email);
        intent.putExtra("bind_state", bindState);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each request subscription is cancelled only if it exists and is still active, so a
        // screen closed mid-request gets no later callbacks.
        if (unbindSubscription != null && !unbindSubscription.isUnsubscribed()) {
            unbindSubscription.unsubscribe();
        }
        if (bindSubscription != null && !bindSubscription.isUnsubscribed()) {
            bindSubscription.unsubscribe();
        }
        if (captchaSubscription != null && !captchaSubscription.isUnsubscribed()) {
            captchaSubscription.unsubscribe();
        }
    }
}
