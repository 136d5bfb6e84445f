/*
 * Lets the user send a friend request by account id, with an optional remark and a password-type
 * choice. onCreate binds the views in refresh, then hideEmpty fills the account field from the
 * "accountId" extra. The toolbar confirm button calls submit, which checks the input and passes it
 * to presenter.addFriend. The presenter answers through showAddResult, which refreshes the contact
 * list and new-friend notice, and closes the screen only on a success message. The password-type
 * switch is hidden while the app is in disguise-password mode.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.presenter.AddFriendPresenterImpl;
import com.dortarex.mixin.app.message.view.AddFriendView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;

public class AddFriendActivity extends BaseMvpActivity<AddFriendPresenterImpl, AddFriendView> implements View.OnClickListener, AddFriendView {

    /**
     * Toolbar right-hand button; its clicks go to onClick, which calls submit.
     */
    private TextView confirm_txt;

    private EditText accountIdInput; // 账号
    private EditText remarksInput; // 备注

    private SwitchCompat disCanSeeSwitch; // 开关

    private FrameLayout switchLayout; // 开关

    /**
     * Recomputed from the switch on every submit, so it always matches the switch at the moment of
     * sending.
     */
    private int passwordType; // 密码类型

    /**
     * Starts as "" so hideEmpty shows an empty field when no "accountId" extra was passed.
     */
    private String accountId = ""; // 账号
    private String remarks = ""; // 备注

    public static void start(Activity context) {
        Intent intent = new Intent(context, AddFriendActivity.class);
        context.startActivity(intent);
    }

    /**
     * Used by the search screen so the chosen user's name is already typed in.
     */
    public static void startWithAccount(Activity context, String AccountId) {
        Intent intent = new Intent(context, AddFriendActivity.class);
        intent.putExtra("accountId", AccountId);
        context.startActivity(intent);
    }

    /**
     * The presenter is supplied through a PresenterLoader, built with this activity as its view.
     */
    @Override
    public Loader<AddFriendPresenterImpl> onCreateLoader(int id, Bundle args) {
        return new PresenterLoader<>(this, new PresenterFactory<AddFriendPresenterImpl>() {
            @Override
            public AddFriendPresenterImpl createPresenter() {
                return createAddFriendPresenter();
            }

            public AddFriendPresenterImpl createAddFriendPresenter() {
                return new AddFriendPresenterImpl(AddFriendActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        setupToolbarFull(getString(R.string.add_friend_title), -1, null, -1, R.string.confirm, this);
        // Must run before hideEmpty, which writes into accountIdInput and reads switchLayout; both
        // are null until refresh looks them up.
        refresh();
        hideEmpty();
    }

    private void refresh() {

        confirm_txt = (TextView) findViewById(R.id.btn_toolbar);

        accountIdInput = (EditText) findViewById(R.id.et_add_friend_account_no);
        remarksInput = (EditText) findViewById(R.id.et_add_friend_remarks);

        disCanSeeSwitch = (SwitchCompat) findViewById(R.id.sb_add_friend_dis_can_see);
        switchLayout = (FrameLayout) findViewById(R.id.fl_add_friend_switch);
        // In disguise-password mode the whole switch row is hidden, so the user cannot choose a
        // type.
        switchLayout.setVisibility(appContext.isDisguisePassword()? View.GONE:View.VISIBLE);
        confirm_txt.setOnClickListener(this);
    }

    private void hideEmpty() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("accountId")) {
            accountId = getIntent().getStringExtra("accountId");
        }
        accountIdInput.setText(accountId);
        // Puts the cursor after the prefilled text, e.g. "abc" gives selection 3.
        accountIdInput.setSelection(accountIdInput.getText().length());
        switchLayout.setVisibility(appContext.isDisguisePassword()? View.GONE:View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar:
                submit();
                break;
        }
    }

    private void submit() {
        accountId = accountIdInput.getText().toString().trim();
        remarks = remarksInput.getText().toString().trim();
        // A checked switch sends the BASE_PASSWORD code and an unchecked one sends the
        // DISGUISE_PASSWORD code.
        passwordType = disCanSeeSwitch.isChecked() ? EnumType.PasswordType.BASE_PASSWORD.code
                : EnumType.PasswordType.DISGUISE_PASSWORD.code;
		
        // Both fields are trimmed first, so an id of only spaces counts as empty and no request is
        // sent.
        if (TextUtils.isEmpty(accountId)) {
            showToast(getString(R.string.account_not_null_tips));
            return;
        }
        // 判断备注长度不能超过上限
        if (StringUtils.getLength((CharSequence) remarks) > UserConfig.maxTagCount) {
            // Reached only when the remark is longer than UserConfig.maxTagCount; a remark of
            // exactly that length passes.
            showToast(getString(R.string.add_friend_max_mark));
            return;
        }
        // The outcome comes back asynchronously through showAddResult.
        presenter.addFriend(passwordType, accountId, remarks);
    }

    @Override
    public void showAddResult(String result) {
        // Contacts and the new-friend notice are refreshed whatever the result text is.
        UIHelper.refreshContactList(appContext);
        UIHelper.refreshNewFriendNotice(appContext);
        showToast(result);
        // The screen closes only when the text equals one of the two success strings; any other
        // message leaves the form open so the user can correct it.
        if (result.equals(appContext.getString(R.string.add_friend_success))
                || appContext.getString(R.string.add_friend_success_wait_confirm).equals(result)) {
            finish();
        }
    }
}
