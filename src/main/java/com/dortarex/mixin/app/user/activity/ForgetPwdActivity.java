/*
 * The radio group picks the way and swaps captchaLayout and guessLayout. The buttons route to
 * ForgetPwdPresenterImpl, which calls back through the ForgetPwdView methods: showCodeSent starts
 * a resend countdown, showGuesses rebuilds the checkbox list, and showResetSuccess closes the
 * screen. guesses is shared state: it is filled from the presenter's reply, the checkboxes change
 * its flags, and submit reads it to build the id lists. The presenter is attached in onCreate and
 * detached in onDestroy.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.Guess;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.presenter.ForgetPwdPresenterImpl;
import com.dortarex.mixin.app.user.view.ForgetPwdView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.UserConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Forgotten password. Two ways to set a new one for an account: a code sent to the bound mobile
 * number or e-mail address, or picking out which of the listed users are the account's own
 * contacts ("guess your contacts").
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener, ForgetPwdView {

    private RadioGroup wayGroup;
    private EditText accountInput;
    private LinearLayout captchaLayout;
    private EditText targetInput;
    private EditText captchaInput;
    private Button sendCaptchaButton;
    private LinearLayout guessLayout;
    private LinearLayout guessListLayout;
    private EditText passwordInput;
    private EditText confirmInput;

    private ForgetPwdPresenterImpl presenter;
    /**
     * Final and only refilled in place, so the checkbox listeners and submit always see the same
     * Guess objects.
     */
    private final List<Guess> guesses = new ArrayList<>();
    /**
     * At most one countdown runs; a newly sent code cancels the old countdown before starting its
     * own.
     */
    private CountDownTimer timer;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ForgetPwdActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        setupToolbar(getString(R.string.forget_pwd_title));

        // Attached before any click listener is set, so every button finds a presenter with a
        // view.
        presenter = new ForgetPwdPresenterImpl(new UserModelImpl());
        presenter.attachView(this);

        wayGroup = (RadioGroup) findViewById(R.id.rg_forget_way);
        accountInput = (EditText) findViewById(R.id.et_forget_account);
        captchaLayout = (LinearLayout) findViewById(R.id.ll_forget_captcha);
        targetInput = (EditText) findViewById(R.id.et_forget_target);
        captchaInput = (EditText) findViewById(R.id.et_forget_captcha);
        sendCaptchaButton = (Button) findViewById(R.id.btn_forget_send_captcha);
        guessLayout = (LinearLayout) findViewById(R.id.ll_forget_guess);
        guessListLayout = (LinearLayout) findViewById(R.id.ll_forget_guess_list);
        passwordInput = (EditText) findViewById(R.id.et_forget_password);
        confirmInput = (EditText) findViewById(R.id.et_forget_password_confirm);

        // Prefilled with the stored account, which the user can still edit.
        accountInput.setText(appContext.getAccount());
        sendCaptchaButton.setOnClickListener(this);
        findViewById(R.id.btn_forget_load_guess).setOnClickListener(this);
        findViewById(R.id.btn_forget_submit).setOnClickListener(this);
        wayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean byCaptcha = checkedId == R.id.rb_forget_captcha;
                captchaLayout.setVisibility(byCaptcha ? View.VISIBLE : View.GONE);
                guessLayout.setVisibility(byCaptcha ? View.GONE : View.VISIBLE);
            }
        });
        // Makes the code way the default; the listener above shows and hides the layouts to match
        // it.
        wayGroup.check(R.id.rb_forget_captcha);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget_send_captcha:
                // Only the target is required here; an empty account is passed on as it is.
                if (TextUtils.isEmpty(getTarget())) {
                    showStatus(R.string.tel_is_required);
                    return;
                }
                presenter.sendCaptcha(getAccount(), getTarget());
                break;
            case R.id.btn_forget_load_guess:
                if (TextUtils.isEmpty(getAccount())) {
                    showStatus(R.string.account_not_null_tips);
                    return;
                }
                // The account alone decides whose contacts are listed.
                presenter.loadGuesses(getAccount());
                break;
            case R.id.btn_forget_submit:
                submit();
                break;
        }
    }

    private void submit() {
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showStatus(R.string.password_not_null_tips);
            return;
        }
        // The bounds are inclusive: with 6 and 16, a password of 5 or 17 characters is refused.
        int minLength = UserConfig.minPasswordLength;
        int maxLength = UserConfig.maxPasswordLength;
        if (password.length() < minLength || password.length() > maxLength) {
            showToast(getString(R.string.register_password_length_error, minLength, maxLength));
            return;
        }
        // The confirmation is trimmed the same way, so only the inner text has to match.
        if (!password.equals(confirmInput.getText().toString().trim())) {
            showStatus(R.string.register_password_not_match);
            return;
        }
        // The checks run in order and stop at the first failure: empty, length, mismatch, then the
        // chosen way's own input.
        if (wayGroup.getCheckedRadioButtonId() == R.id.rb_forget_captcha) {
            String captcha = captchaInput.getText().toString().trim();
            if (TextUtils.isEmpty(captcha)) {
                showStatus(R.string.captcha_null);
                return;
            }
            // The account is not sent on this path; the target and the code identify it.
            presenter.resetPassword(getTarget(), captcha, password);
        } else {
            if (TextUtils.isEmpty(getAccount())) {
                showStatus(R.string.account_not_null_tips);
                return;
            }
            // The ids picked as own contacts and the ids left unpicked, each comma separated.
            StringBuilder selected = new StringBuilder();
            StringBuilder notSelected = new StringBuilder();
            // Example: guesses 11 (checked), 12 and 13 (checked) give "11,13" and "12"; with none
            // checked, the selected list is empty.
            for (Guess guess : guesses) {
                StringBuilder target = guess.isChecked() ? selected : notSelected;
                // A comma goes before every id except the first in each list.
                if (target.length() > 0) {
                    target.append(',');
                }
                target.append(guess.getFriendId());
            }
            presenter.resetPasswordWithCaptcha(getAccount(), selected.toString(), notSelected.toString(), password);
        }
    }

    private String getAccount() {
        return accountInput.getText().toString().trim();
    }

    /** The mobile number or e-mail address the code goes to. */
    private String getTarget() {
        return targetInput.getText().toString().trim();
    }

    @Override
    public void showCodeSent() {
        // Disabled at once, so no new code can be requested during the countdown.
        sendCaptchaButton.setEnabled(false);
        if (timer != null) {
            timer.cancel();
        }
        // Two minutes: 120000 ms in ticks of 1000 ms, so the text counts down from roughly 120 to
        // 1.
        timer = new CountDownTimer(2 * 60L * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, truncated, so 59500 ms left shows 59.
                sendCaptchaButton.setText(getString(R.string.register_captcha_timer, (int) (millisUntilFinished / 1000L)));
            }

            @Override
            public void onFinish() {
                // This is the only place the button is enabled again.
                sendCaptchaButton.setText(getString(R.string.register_captcha_get_again));
                sendCaptchaButton.setEnabled(true);
            }
        };
        timer.start();
    }

    @Override
    public void showGuesses(List<Guess> list) {
        // Old entries and checkboxes are cleared first, so a second load replaces the list rather
        // than adding to it; a null list leaves it empty.
        guesses.clear();
        guessListLayout.removeAllViews();
        if (list == null) {
            return;
        }
        guesses.addAll(list);
        for (final Guess guess : guesses) {
            CheckBox box = new CheckBox(this);
            box.setText(guess.getUsername());
            box.setChecked(guess.isChecked());
            // Each box writes straight to its own Guess, which submit reads later.
            box.setOnCheckedChangeListener((buttonView, isChecked) -> guess.setChecked(isChecked));
            guessListLayout.addView(box);
        }
    }

    @Override
    public void showResetSuccess() {
        // Nothing is returned to the caller; the screen simply closes.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Otherwise a running countdown would keep ticking and set the button text after the
        // screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        // Pairs with attachView in onCreate and runs after the timer is cancelled.
        presenter.detachView();
        super.onDestroy();
    }
}
