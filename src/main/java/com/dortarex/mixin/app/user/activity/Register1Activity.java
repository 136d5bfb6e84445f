/*
 * Runs a two-pane registration screen inside one layout: a form pane (contentScroll) and a captcha
 * pane (captchaLayout), with only one visible at a time. A RegisterPresenterImpl built by the
 * loader reads the fields through the RegisterView1 getters and answers through the view
 * callbacks. setPhone and jumpToLogin toggle the account error icon and enable the submit button.
 * startCountdown switches to the captcha pane and starts a 120 second resend timer, and
 * showCheckError moves on to the login screen. Back on the captcha pane returns to the form
 * instead of closing the activity.
 */
package com.dortarex.mixin.app.user.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.presenter.RegisterPresenterImpl;
import com.dortarex.mixin.app.user.view.RegisterView1;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.utils.CountyUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * 注册 页1
 * Register.
 */
public class Register1Activity extends BaseMvpActivity<RegisterPresenterImpl, RegisterView1>
        implements View.OnClickListener, RegisterView1 {
    /**
     * Form pane; startCountdown and onBackPressed always flip its visibility opposite to
     * captchaLayout.
     */
    private ScrollView contentScroll;
    private RelativeLayout phoneNumberLayout;
    private EditText accountInput;
    private EditText telInput;
    private EditText passwordInput;
    private EditText emailInput;
    private ImageView accountErrorIcon;
    private ImageView photoImage;
    private TextView countryNameText;
    private ImageView telClearIcon;
    private Button submitButton;
    private TextView agreementText;
    private TextView captchaLabel;
    private TextView captchaPhone;
    private EditText captchaCodeInput;
    private Button captchaTimerButton;
    private Button captchaSubmitButton;

    /**
     * Set once in setupCountryView; it decides which input rows are shown and which local
     * agreement page openAgreement falls back to.
     */
    private String countryCode;
    /**
     * Stays "" until the avatar picker returns a path; the presenter reads it through
     * getInviteCode.
     */
    private String photoPath = "";

    // 页2
    private LinearLayout captchaLayout;
    private ImageView accountDivider, phoneDivider, passwordDivider;
    private RelativeLayout emailLayout;
    private ImageView emailDivider;
    private ImageView emailClearIcon;

    /**
     * Written only by hideEmpty and read by startCountdown, so it is null until the presenter has
     * called hideEmpty at least once.
     */
    private String telephone;
    /**
     * Null until the first startCountdown; each later call replaces it with a new timer.
     */
    private TimerCount timer;

    /**
     * 从传入的activity跳转到注册第一页
     *
     * @param activity act
     */
    public static void start(Activity activity) {
        // Plain start with no extras; the screen fills everything from the device locale and user
        // input.
        activity.startActivity(new Intent(activity, Register1Activity.class));
    }


    @Override
    @NonNull
    public Loader<RegisterPresenterImpl> onCreateLoader(int id, Bundle args) {
        // The loader builds the presenter through this factory, giving it a fresh UserModelImpl
        // each time createPresenter runs.
        return new PresenterLoader<>(this, new PresenterFactory<RegisterPresenterImpl>() {
            @Override
            public RegisterPresenterImpl createPresenter() {
                return newPresenter();
            }

            public RegisterPresenterImpl newPresenter() {
                return new RegisterPresenterImpl(new UserModelImpl());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setupToolbar("");// 标题留空

        // findViews must run before setupCountryView and setListeners, because both dereference
        // the fields it assigns and would throw NullPointerException otherwise.
        findViews();
        setupCountryView();

        setListeners();
    }

    /**
     * 查找页内控件
     */
    private void findViews() {
        contentScroll = (ScrollView) findViewById(R.id.content_register1);
        accountInput = (EditText) findViewById(R.id.et_register_account);
        accountErrorIcon = (ImageView) findViewById(R.id.iv_register_account_error);
        photoImage = (ImageView) findViewById(R.id.iv_register_photo);
        countryNameText = (TextView) findViewById(R.id.tv_register_country_name);
        phoneNumberLayout = (RelativeLayout) findViewById(R.id.ll_phone_number);
        telInput = (EditText) findViewById(R.id.et_register_tel);
        telClearIcon = (ImageView) findViewById(R.id.iv_register_tel_clear);
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        submitButton = (Button) findViewById(R.id.btn_register_submit);
        agreementText = (TextView) findViewById(R.id.register_agreement);
        accountDivider = (ImageView) findViewById(R.id.divider_account);
        phoneDivider = (ImageView) findViewById(R.id.divider_phone);
        passwordDivider = (ImageView) findViewById(R.id.divider_password);
        emailDivider = (ImageView) findViewById(R.id.divider_email);

        emailInput = (EditText) findViewById(R.id.et_register_email);
        emailClearIcon = (ImageView) findViewById(R.id.iv_register_email_clear);
        emailLayout = (RelativeLayout) findViewById(R.id.ll_register_email);

        captchaLayout = (LinearLayout) findViewById(R.id.content_register2);
        captchaLabel = (TextView) findViewById(R.id.tv_captcha_label);
        captchaPhone = (TextView) findViewById(R.id.tv_captcha_phone);
        captchaCodeInput = (EditText) findViewById(R.id.et_captcha_code);
        captchaTimerButton = (Button) findViewById(R.id.btn_captcha_timer);
        captchaSubmitButton = (Button) findViewById(R.id.btn_captcha_submit);

        // Submit starts disabled; only setPhone or jumpToLogin turn it on, so the user cannot
        // request a captcha before one of those callbacks.
        submitButton.setEnabled(false);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * 设置监听：点击/编辑/焦点，清除按钮（电话/email）/提交验证码
     */
    private void setListeners() {
        photoImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        telClearIcon.setOnClickListener(this);
        emailClearIcon.setOnClickListener(this);
        captchaSubmitButton.setOnClickListener(this);
        captchaTimerButton.setOnClickListener(this);

        telInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears only while the phone field has text; INVISIBLE, not GONE,
                // keeps the row's layout from shifting.
                if (telInput.getText().length() == 0) {
                    telClearIcon.setVisibility(View.INVISIBLE);
                } else {
                    telClearIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    accountDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    accountDivider.setImageResource(R.drawable.divider_gray);
                    // Leaving the account field asks the presenter to check it; the field's value
                    // reaches the presenter through the view getters.
                    presenter.checkAccount();
                }
            }
        });

        telInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    phoneDivider.setImageResource(R.drawable.divider_gray);
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    passwordDivider.setImageResource(R.drawable.divider_gray);
                }
            }
        });
    }

    /**
     * Shows the country name and caches the code. For mainland China the phone row and its divider
     * are shown; otherwise both are hidden. The email row stays hidden in both branches.
     */
    private void setupCountryView() {
        // 获取地区名称
        countryNameText.setText(UIHelper.getCountryName(this));
        countryCode = UIHelper.getCountryCode(this);
        // 如果是中国大陆
        if (CountyUtil.isChina(countryCode)) {
            phoneNumberLayout.setVisibility(View.VISIBLE);
            phoneDivider.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
        } else {
            // 如果不是中国大陆
            phoneNumberLayout.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
        }
        // Agreement text is built after countryCode is set, although the link only reads
        // countryCode when it is tapped.
        refresh();
    }

    /**
     * Builds the agreement line as a plain prefix followed by a suffix that has the app name
     * formatted in and opens the agreement when tapped.
     */
    public void refresh() {
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(getString(R.string.register_agreement));
        String options1Items = getString(R.string.register_agreement1, getString(R.string.app_name));
        SpannableString spannableString1 = new SpannableString(options1Items);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAgreement();
            }
        };
        // The span covers the whole suffix, from 0 to its length, so only the suffix reacts to
        // taps and the prefix stays plain text.
        spannableString1.setSpan(clickableSpan, 0, spannableString1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        str.append(spannableString1);
        // Without LinkMovementMethod the TextView never delivers taps to the ClickableSpan; the
        // highlight colour shows while the link is pressed.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(ContextCompat.getColor(this, R.color.blue));
        agreementText.setText(str);
    }

    @Override
    public void onClick(View v) {
        // Both the form submit and the timer button call presenter.sendCaptcha; only the form
        // submit hides the keyboard first.
        switch (v.getId()) {
            case R.id.iv_register_email_clear:
                emailInput.setText("");
                break;
            case R.id.iv_register_tel_clear:
                telInput.setText("");
                break;
            case R.id.iv_register_photo:
                pickPhoto();
                break;
            case R.id.btn_register_submit://发送验证码
                WindowUtils.hideSoftKeyboard(Register1Activity.this);
                presenter.sendCaptcha();
                break;
            case R.id.btn_captcha_timer://发送验证短信
                // Resend from the captcha pane; the button is enabled again only by
                // TimerCount.onFinish.
                presenter.sendCaptcha();
                break;
            case R.id.btn_captcha_submit://提交验证码注册
                WindowUtils.hideSoftKeyboard(Register1Activity.this);
                presenter.submitRegister();
                break;
            default:
                break;
        }
    }

    /**
     * 打开服务协议：有网络时加载在线版本，否则按地区加载本地中文或英文版本。
     */
    private void openAgreement() {
        // With a network the online page at base URL plus "/index/agreement" is opened; offline,
        // China gets agreement_zh.htm and every other code gets agreement_en.htm.
        String url;
        if (CountyUtil.isChina(countryCode)) {
            url = "file:///android_asset/agreement_zh.htm";
        } else {
            url = "file:///android_asset/agreement_en.htm";
        }

        WebViewActivity.startWebView(this,
                NetworkHelper.isNetworkAvailable(this) ?
                        Urls.getInstance().getBaseUrl(false) + "/index/agreement" : url,
                getString(R.string.register_web_view_title_protocol)
        );
    }

    @Override
    public String hideEmpty() {
        // Caches the trimmed phone number in telephone for startCountdown, then returns the same
        // trimmed text.
        telephone = telInput.getText().toString().trim();
        return telInput.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Returns the trimmed text of the account field.
        return accountInput.getText().toString().trim();
    }

    @Override
    public String getCode() {
        // Returns the trimmed text of the password field.
        return passwordInput.getText().toString().trim();
    }

    @Override
    public String getConfirmPassword() {
        // Returns the trimmed text of the captcha code field on the second pane.
        return captchaCodeInput.getText().toString().trim();
    }

    @Override
    public String getInviteCode() {
        // Returns the picked avatar path, or "" when no photo was chosen.
        return photoPath;
    }

    @Override
    public void setPhone(String msg) {
        // Shows the error icon beside the account field, enables submit and toasts the presenter's
        // message.
        accountErrorIcon.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
        showToast(msg);
    }

    @Override
    public void jumpToLogin() {
        // Hides the account error icon and enables submit.
        accountErrorIcon.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
    }

    /**
     * 切换页面并启动倒计时
     */
    @Override
    public void startCountdown() {
        // Switches panes; the form's contents stay in their views, so back navigation can restore
        // them.
        contentScroll.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.VISIBLE);

        String text = getString(R.string.register_captcha_having_send);
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        // Colours characters 5 to 7 of the resource text blue; the string must be at least 8
        // characters long, or setSpan throws IndexOutOfBoundsException.
        str.setSpan(new ForegroundColorSpan(Color.BLUE), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        captchaLabel.setText(str);
        // Prints the cached telephone after the label; if hideEmpty never ran, String.format
        // renders it as "null".
        captchaPhone.setText(String.format("%s%s", getString(R.string.tel_label), telephone));

        captchaTimerButton.setEnabled(false);
        // Total time is 2 × 60 × 1000 = 120000 ms with a tick every 1000 ms; the button stays
        // disabled until onFinish.
        timer = new TimerCount(2 * 60L * 1000, 1000);
        timer.start();
    }

    /**
     * 跳转到登录页并关闭当前页
     */
    @Override
    public void showCheckError() {
        // Opens login and finishes this screen, so back from login does not return here.
        LoginActivity.start(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选择头像返回
        if (resultCode == Activity.RESULT_OK && requestCode == 0x42) {
            // Expects the "outputList" extra to hold at least one path and keeps only the first; a
            // null intent or an empty list would throw here.
            ArrayList<String> photos = (ArrayList<String>) data.getSerializableExtra("outputList");
            photoPath = photos.get(0);
            // Decodes the file at full size into the avatar view; decodeFile returns null for an
            // unreadable file, which clears the image.
            Bitmap bm = BitmapFactory.decodeFile(photoPath);
            photoImage.setImageBitmap(bm);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the screen even when the captcha pane is showing, unlike the back
                // key.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the captcha pane, back returns to the form, clears the password field and cancels the
        // countdown, then returns without closing the activity.
        if (captchaLayout.getVisibility() == View.VISIBLE) {
            captchaLayout.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            passwordInput.setText("");
            if (timer != null) {
                timer.cancel();
            }
            // 从验证码页返回填写页，不关闭当前页
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaching the view and cancelling the timer keeps later presenter callbacks and ticks
        // from touching views of a destroyed activity.
        presenter.detachView();
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


    /**
     * 请求相机权限后选择头像图片
     * pick photo for register.
     */
    public void pickPhoto() {
        // Requests CAMERA first. A grant opens ImageSelectActivity2, whose result comes back
        // through onActivityResult; a denial shows a toast; onError does nothing.
        new RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        onPermissionResult(aBoolean);
                    }

                    public void onPermissionResult(Boolean aBoolean) {
                        if (aBoolean) {
                            ImageSelectActivity2.launchVideo(Register1Activity.this, true);
                        } else {
                            showStatus(R.string.permission_take_photo);
                        }
                    }
                });
    }

    @Override
    public void showStatus(int resId) {
        // Short toast centred on screen for a string resource; showToast does the same for a ready
        // string.
        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 倒计时类
     * count down time of captcha.
     */
    class TimerCount extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时长，单位ms
         * @param countDownInterval 间隔,单位ms
         */
        public TimerCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts the remaining time to whole seconds by integer division, for example 119500
            // ms gives 119.
            String text = getString(R.string.register_captcha_timer, (int) (millisUntilFinished / 1000L));
            captchaTimerButton.setText(text);
        }

        @Override
        public void onFinish() {
            // Sets the "get again" text and re-enables the button so the user can request another
            // captcha.
            timer.cancel();
            captchaTimerButton.setText(getString(R.string.register_captcha_get_again));
            captchaTimerButton.setEnabled(true);
        }
    }

}
