/*
 * Runs the sign-in screen. It fills in the account held by appContext and keeps each field's clear
 * icon and divider color in step with its text and focus. The login button hides the keyboard and
 * calls the presenter, and the LoginView getters return the trimmed account and password. On start
 * it requests storage and phone-state permissions; once they are granted it creates a random
 * session key if none is stored. A global layout listener measures the soft keyboard, scrolls the
 * root layout so the forget-password link stays visible, and records the keyboard height in the
 * preferences opened in initData.
 */
package com.dortarex.mixin.app.user.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.LoginPreActivity;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.user.presenter.LoginPresenterImpl;
import com.dortarex.mixin.app.user.view.LoginView;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.WindowUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import rx.Subscriber;

public class LoginActivity extends BaseMvpActivity<LoginPresenterImpl, LoginView> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, LoginView {

    private TextView tvCountryName;

    private EditText etAccount, etPassword;

    private ImageView ivAccountClear, ivPasswordClear, ivAccountDivider, ivPasswordDivider;

    private Button btnLogin;

    private TextView tvForgetPassword;

    /**
     * Country code from UIHelper; only the exact value "CN" picks the account-login hint, and
     * every other value, null included, gets the generic account hint.
     */
    private String countryCode;

    private View rootLayout;

    /**
     * Opened in initData and written in onGlobalLayout; this order holds because onCreate binds
     * the layout listener only after initData has run.
     */
    private SharedPreferences preferences;

    /**
     * From an Activity, CLEAR_TOP reuses an existing login screen in the task by closing
     * everything above it; from any other context Android requires NEW_TASK to start an activity,
     * so both flags are set.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Views must be looked up before initData fills them and before bindListeners attaches to
        // them; the permission request comes last.
        initViews();
        initData();
        bindListeners();
        requestPermissions();
    }

    @NonNull
    @Override
    public Loader<LoginPresenterImpl> onCreateLoader(int id, Bundle args) {
        // The base class gets its presenter through this loader; createPresenter only delegates to
        // newPresenter, which builds a LoginPresenterImpl with no arguments.
        return new PresenterLoader<>(this, new PresenterFactory() {
            @Override
            public Presenter createPresenter() {
                return newPresenter();
            }

            public LoginPresenterImpl newPresenter() {
                return new LoginPresenterImpl();
            }
        });
    }

    private void initViews() {
        setupToolbarFull("",-1,this,-1,-1,null);

        rootLayout = findViewById(R.id.root_layout);
        tvCountryName = (TextView) findViewById(R.id.tv_login_contry_name);
        etAccount = (EditText) findViewById(R.id.et_login_account);
        ivAccountClear = (ImageView) findViewById(R.id.login_tel_clear);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        ivPasswordClear = (ImageView) findViewById(R.id.login_password_clear);
        btnLogin = (Button) findViewById(R.id.bt_user_login_confim);
        tvForgetPassword = (TextView) findViewById(R.id.tv_login_forget_password);
        ivAccountDivider = (ImageView) findViewById(R.id.divider_account);
        ivPasswordDivider = (ImageView) findViewById(R.id.divider_password);
    }

    private void initData() {
        // Preference file named "EmotionKeyboard"; onGlobalLayout stores the measured keyboard
        // height in it under "soft_input_height".
        preferences = getSharedPreferences("EmotionKeyboard", Context.MODE_PRIVATE);
        countryCode = UIHelper.getCountryCode(this);
        if (!"CN".equals(countryCode)) {
            etAccount.setHint(getString(R.string.account));
        } else {
            etAccount.setHint(getString(R.string.account_login_hint));
        }
        tvCountryName.setText(UIHelper.getCountryName(this));
        // The cursor is placed after the last character. The clear icon is set here by hand
        // because the text watcher added later in bindListeners never sees this initial text.
        etAccount.setText(appContext.getAccount());
        etAccount.setSelection(etAccount.getText().length());
        if (etAccount.getText().length() == 0) {
            ivAccountClear.setVisibility(View.INVISIBLE);
        } else {
            ivAccountClear.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        // Keyboard opening and closing reach onGlobalLayout through this registration, which
        // onDestroy undoes.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        btnLogin.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);

        // A focused field shows a blue divider and an unfocused one a gray divider; the password
        // field below follows the same rule.
        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivAccountDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    ivAccountDivider.setImageResource(R.drawable.divider_gray);
                }
            }
        });

        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is made INVISIBLE, not GONE, when the field is empty, so it keeps
                // its space and the field does not shift when the icon appears.
                if (etAccount.getText().length() == 0) {
                    ivAccountClear.setVisibility(View.INVISIBLE);
                } else {
                    ivAccountClear.setVisibility(View.VISIBLE);
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivPasswordDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    ivPasswordDivider.setImageResource(R.drawable.divider_gray);
                }
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etPassword.getText().length() == 0) {
                    ivPasswordClear.setVisibility(View.INVISIBLE);
                } else {
                    ivPasswordClear.setVisibility(View.VISIBLE);
                }
            }
        });

        // Setting empty text fires the watcher above, which then hides this icon; the password
        // clear icon works the same way.
        ivAccountClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccount.setText("");
            }
        });

        ivPasswordClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setText("");
            }
        });

        // Views accept scroll change listeners only from API 23, so older devices skip the link's
        // scale animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The scale follows the previous offset: scrolling from 0 to 350 reports
                    // oldScrollY 0 and shrinks the link to 0.8 over 300 ms, while scrolling from
                    // 350 back to 0 reports 350 and restores full size.
                    if (oldScrollY > 0) {
                        ViewCompat.animate(tvForgetPassword).setDuration(300).scaleX(1).scaleY(1).withLayer().start();
                    } else {
                        ViewCompat.animate(tvForgetPassword).setDuration(300).scaleX(0.8f).scaleY(0.8f).withLayer().start();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click from a view whose id is -1 is treated as back navigation.
            case -1:
                onBackPressed();
                break;
            case R.id.bt_user_login_confim:
                // Hiding the keyboard first also lets onGlobalLayout measure a small keyboard
                // height and scroll the root back to 0.
                WindowUtils.hideSoftKeyboard(this);
                presenter.login();
                break;
            case R.id.tv_login_forget_password:
                ForgetPwdActivity.start(this);
                break;
        }

    }

    @Override
    public String getAccount() {
        // Both getters trim surrounding whitespace, so "  abc " comes back as "abc"; an empty
        // field gives an empty string.
        return etAccount.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return etPassword.getText().toString().trim();
    }


    @Override
    public void onLoginSuccess(String result) {
        // The main screen is started before this one finishes, and AppManager is asked to finish
        // LoginPreActivity as well.
        MainActivity.start(this);
        this.finish();
        AppManager.getInstance().finishActivity(LoginPreActivity.class);

    }

    @Override
    public void showProgress(int msgId) {
        // A dialog that is already showing is kept, so repeated calls do not stack dialogs.
        // Otherwise a new spinner dialog, which neither back nor an outside tap can dismiss,
        // replaces the field.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(msgId));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void requestPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);

        // RxPermissions emits one Boolean, which is true only when both permissions are granted;
        // an error from the request is ignored.
        rxPermissions.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        )
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Boolean granted) {
                        if (granted) {
                            // 已经获取权限
                            if (TextUtils.isEmpty(appContext.getSessionKey())) {
                                // A key is created only when appContext has none, so an existing
                                // session key survives later launches. 64 random bits are printed
                                // as exactly 16 lowercase hex digits, zero-padded: the value 0xabc
                                // becomes "0000000000000abc".
                                String emobPwd = String.format(Locale.US, "%016x", new BigInteger(64, new SecureRandom()));
                                appContext.setSessionKey(emobPwd);
                            }
                        } else {
                            // On denial only a message is shown, and no session key is created.
                            showStatus(R.string.permission_tips);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        //获取屏幕的高度
        int screenHeight = rootLayout.getRootView().getHeight();
        // The visible frame ends where the keyboard begins, so the root view height minus r.bottom
        // is the keyboard height; a 1920 px root with r.bottom at 1000 gives 920.
        int keyboardHeight = screenHeight - r.bottom;
        // With 920 and a 126 px bar, the keyboard height becomes 794.
        if (Build.VERSION.SDK_INT >= 20) {
            // Exclude the navigation bar from the keyboard height
            keyboardHeight = keyboardHeight - getNavigationBarHeight();
        }
        // A height of 90 px or less counts as no keyboard, and the form scrolls back to the top.
        if (keyboardHeight > 90) {

            int[] location = new int[2];
            tvForgetPassword.getLocationInWindow(location);
            // Distance by which the bottom of the forget-password link, plus a 10 px margin, sits
            // below the visible frame: top 1100, height 50 and r.bottom 1000 give 160.
            int scrollHeight = location[1] + tvForgetPassword.getHeight() - r.bottom + 10;
            // Only an overlap over 200 px scrolls the form and saves the keyboard height; with 160
            // nothing moves and the current scroll position stays.
            if (scrollHeight > 200) {
                rootLayout.scrollTo(0, scrollHeight);
                preferences.edit().putInt("soft_input_height", keyboardHeight).apply();
            }
        } else {
            rootLayout.scrollTo(0, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getNavigationBarHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayHeight = dm.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int realHeight = dm.heightPixels;
        if (realHeight > displayHeight) {
            return realHeight - displayHeight;
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // removeOnGlobalLayoutListener exists from API 16; the listener is detached before
        // super.onDestroy runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        super.onDestroy();
    }
}
