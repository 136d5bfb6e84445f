/*
 * Collects profile details for a registration request: name, account, email, password,
 * confirmation and a remark. onCreate finds the views, assigns and attaches a
 * RegisterPresenterImpl2, then wires the listeners, so the presenter exists before the submit
 * button can be clicked. A tap on submit calls presenter.register, which reads the field values
 * through the RegisterView2 getters. onRegisterSuccess shows a dialog and closes the screen once
 * the dialog reports back. Each input switches its divider to blue while focused and back to gray
 * when focus leaves.
 */
package com.dortarex.mixin.app.user.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.presenter.RegisterPresenterImpl2;
import com.dortarex.mixin.app.user.view.RegisterView2;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.utils.IDialogCallBack;

/**
 * 资料完善
 * Register2.
 */
public class Register2Activity extends BaseMvpActivity<RegisterPresenterImpl2, RegisterView2> implements View.OnClickListener, RegisterView2 {
    private EditText nameInput;
    private EditText accountInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText markInput;
    private Button submitButton;
    /**
     * One divider under each input; each focus listener swaps the image of its own divider only.
     */
    private ImageView nameDivider, accountDivider, emailDivider, passwordDivider, confirmPasswordDivider;

    @Override
    @NonNull
    public Loader<RegisterPresenterImpl2> onCreateLoader(int id, Bundle args) {
        // The loader builds a RegisterPresenterImpl2 through this factory, separate from the
        // instance initPresenter assigns in onCreate.
        return new PresenterLoader<>(this,
                new PresenterFactory<RegisterPresenterImpl2>() {
                    @Override
                    public RegisterPresenterImpl2 createPresenter() {
                        return newPresenter();
                    }

                    public RegisterPresenterImpl2 newPresenter() {
                        return new RegisterPresenterImpl2();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);

        // findViews must come first, because initPresenter attaches a view whose getters read the
        // inputs, and setListeners dereferences them.
        findViews();
        initPresenter();
        setListeners();
    }

    /**
     * 设置虚线颜色；监听事件
     */
    private void setListeners() {
        submitButton.setOnClickListener(this);

        // Blue while focused, gray once focus leaves; no validation runs on focus change here.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    nameDivider.setImageResource(R.drawable.divider_gray);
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
                }
            }
        });
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    emailDivider.setImageResource(R.drawable.divider_gray);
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
        confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirmPasswordDivider.setImageResource(R.drawable.divider_blue);
                } else {
                    confirmPasswordDivider.setImageResource(R.drawable.divider_gray);
                }
            }
        });
    }

    private void findViews() {
        // The toolbar is set up here with an empty title, before the views are looked up.
        setupToolbar("");// 标题留空
        nameInput = (EditText) findViewById(R.id.et_register_name);
        nameDivider = (ImageView) findViewById(R.id.divider_name);
        accountInput = (EditText) findViewById(R.id.et_register_account);
        accountDivider = (ImageView) findViewById(R.id.divider_account);
        emailInput = (EditText) findViewById(R.id.et_register_email);
        emailDivider = (ImageView) findViewById(R.id.divider_email);
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        passwordDivider = (ImageView) findViewById(R.id.divider_password);
        confirmPasswordInput = (EditText) findViewById(R.id.et_register_password2);
        confirmPasswordDivider = (ImageView) findViewById(R.id.divider_password2);
        markInput = (EditText) findViewById(R.id.et_register_mark);
        submitButton = (Button) findViewById(R.id.btn_register_submit);
    }

    private void initPresenter() {
        // Assigns presenter directly and attaches this activity as its view, so presenter is
        // non-null before setListeners runs.
        presenter = new RegisterPresenterImpl2();
        presenter.attachView(this);
    }

    @Override
    public void onRegisterSuccess() {
        // The dialog callback finishes the activity whatever value it receives, so after a
        // successful request the user always leaves this screen.
        showDialog(Register2Activity.this, "", getString(R.string.register_apply_succ_tips), new IDialogCallBack() {
            @Override
            public void onResult(Object var) {
                finish();
            }
        });
    }

    @Override
    public void onRegisterFailed() {
    }

    @Override
    public String getAccount() {
        // Each getter returns its field trimmed of leading and trailing whitespace; an untouched
        // field gives "".
        return accountInput.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return passwordInput.getText().toString().trim();
    }

    @Override
    public String getConfirmPassword() {
        return confirmPasswordInput.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return emailInput.getText().toString().trim();
    }

    @Override
    public String getRemark() {
        return markInput.getText().toString().trim();
    }

    @Override
    public String getName() {
        return nameInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_submit:
                // The presenter reads all fields through the getters above when register runs.
                presenter.register();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the screen, then the event still goes to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
