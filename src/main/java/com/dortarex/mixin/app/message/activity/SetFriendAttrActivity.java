/*
 * Edits one attribute of a contact (remark, call number or email) in a single text field. The
 * label and prefilled value come from the static contact and attrType, using either the contact
 * itself or the user record loaded from the personal database. The static contact, attrType and
 * titleResId are read during onCreate, so they must hold values before the activity starts. On
 * confirm, only the REMARK type triggers a presenter request. The JSON reply reaches
 * showAttrResult, which on errCode 0 stores the remark in the business database and closes the
 * screen.
 */
package com.dortarex.mixin.app.message.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.presenter.SetFriendAttrPresenterImpl;
import com.dortarex.mixin.app.message.view.SetFriendAttrView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.dbhelper.BusinessDb;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.utils.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFriendAttrActivity extends BaseActivity implements View.OnClickListener,SetFriendAttrView {

    public enum AttrType {
        REMARK,
        CALLNUMBER,
        EMAIL
    }
    /**
     * These static fields are shared by every instance of the activity rather than held per
     * screen.
     */
    private static Contact contact;
    private static PersonalDb personalDb;
    private static BusinessDb businessDb;
    private static Enum attrType;
    private static int titleResId;
    private static UserBean userBean;
    private TextView label;
    private EditText input;
    private Button confirmButton;
    private String value;

    /**
     * The presenter is created at field initialization with this activity as its view, which is
     * how replies reach showAttrResult.
     */
    private SetFriendAttrPresenterImpl presenter = new SetFriendAttrPresenterImpl(this);


    /**
     * Returns the trimmed field text. It is read again when the reply arrives, so the stored
     * remark is whatever the field holds at that moment.
     */
    public String refresh() {
        return input.getText().toString().trim();
    }

    /**
     * The contact id serves both as the request key and as the key for the local remark update.
     */
    public Long hideEmpty(){
        return contact.getContactId();
    }

    @Override
    public void showAttrResult(String response) {
        // The progress indicator is hidden before parsing, so it closes even when the response is
        // not valid JSON.
        hideProgress();
        try {
            JSONObject jsonResult = new JSONObject(response);
            int errCode = jsonResult.getInt("errCode");
            if(errCode == 0) {
                // The remark is saved locally only after the server reports errCode 0, keyed by
                // the contact's user id and contact id.
                businessDb.setMarkNameByContactId(contact.getUserId(), hideEmpty(), refresh());
                showStatus(R.string.friend_detail_modify_toast);
                finish();
            } else {
                showStatus(R.string.feedback_commit_fail);
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_remark);
        initToolbar();
        initViews();
        initData();
        bindListeners();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_toolbar) {
            submit();
        }
    }

    private void submit() {
        // Trimming makes whitespace-only input empty, so for example "   " is rejected by the
        // emptiness check below.
        value = input.getText().toString().trim();

        // The network check comes first, so an offline user sees the network message even when the
        // field is empty.
        if (!NetworkHelper.isNetworkAvailable(appContext)) {
            showStatus(R.string.app_error_network_not_connected);
            return;
        }
        if (TextUtils.isEmpty(value)) {
            showToast(getString(R.string.set_friend_attr_group_name_is_required));
            return;
        }
        showProgress(R.string.feedback_commiting);
        if (attrType.equals(AttrType.REMARK)) {
            presenter.setFriendAttr(refresh(),hideEmpty(),AttrType.REMARK);
        } else if (attrType.equals(AttrType.CALLNUMBER)) {

        } else if (attrType.equals(AttrType.EMAIL)) {

        }
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void initData() {
        personalDb = new PersonalDb(this);
        businessDb = new BusinessDb(this);
        // The user record is looked up by the contact's user id and friend id; it supplies the
        // prefilled mobile for CALLNUMBER and the tagline for EMAIL.
        userBean = personalDb.getUserWithContact(contact.getUserId(), contact.getFriendId());
        if (attrType.equals(AttrType.REMARK)) {
            label.setText(R.string.remark_set);
            input.setText(contact.getAlias());
        } else if (attrType.equals(AttrType.CALLNUMBER)) {
            label.setText(R.string.friend_detail_set_call_number);
            input.setText(userBean.getMobile());
        } else if (attrType.equals(AttrType.EMAIL)) {
            label.setText(R.string.friend_detail_set_email);
            input.setText(userBean.getTagline());
        }
    }

    private void initViews() {
        confirmButton = (Button) findViewById(R.id.btn_toolbar);
        label = (TextView) findViewById(R.id.tv_friend_attr);
        input = (EditText) findViewById(R.id.et_friend_attr);
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The title comes from the static titleResId rather than from the Intent.
        setTitle(titleResId);
    }


}
