/*
 * Screen for giving points to a contact. The user picks a contact through SelectContactActivity,
 * enters an amount and submits, and DonateIntegralPresenterImpl carries out the donation. On
 * success the new credit goes back to the caller as the INTEGRAL extra and the screen closes. In
 * onCreate, refresh binds the views before hideEmpty creates the presenter, and onDestroy detaches
 * that presenter.
 */
package com.dortarex.mixin.app.integral.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.presenter.DonateIntegralPresenterImpl;
import com.dortarex.mixin.app.integral.view.IDonateIntegralView;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.activity.SelectContactActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.UIHelper;

/**
 * 赠送积分
 *
 */
public class DonateIntegralActivity extends BaseActivity implements View.OnClickListener, IDonateIntegralView {
    //选择联系人请求码
    private static int selectRequestCode = 1;

    private TextView nameView;
    private EditText integralInput;

    //选择的联系人
    private Contact contact;

    private DonateIntegralPresenterImpl presenter;

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DonateIntegralActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_integral);

        setupToolbarWithListener(getString(R.string.integral_donate_integral), this);

        refresh();
        hideEmpty();
    }

    public void refresh() {
        nameView = (TextView) findViewById(R.id.tv_name);
        nameView.setOnClickListener(this);

        integralInput = (EditText) findViewById(R.id.et_integral);
    }

    public void hideEmpty() {
        presenter = new DonateIntegralPresenterImpl(this);
    }

    /**
     * A click on the name view opens the contact picker. Every other click routed here, such as
     * from the toolbar listener registered in onCreate, counts as a submit. A submit is checked
     * first for a chosen contact and then for a non-empty amount.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_name) {
            SelectContactActivity.start(this, selectRequestCode);
            return;
        }

        if (contact == null) {
            showStatus(R.string.group_detail_select_contact);
            return;
        }

        String integralStr = integralInput.getText().toString();
        if (TextUtils.isEmpty(integralStr)) {
            showToast(getString(R.string.integral_donate_points_is_required));
            return;
        }
        long integral = Long.valueOf(integralStr);

        presenter.donate(contact.getFriendId(), integral);
    }

    /**
     * The presenter calls this on success. IntegralManagementActivity reads the INTEGRAL extra set
     * here to update the total it shows.
     */
    @Override
    public void showCredit(long credit) {
        UIHelper.notifyIntegralChanged(appContext);
        showToast(getString(R.string.integral_donate_success));
        Intent intent = new Intent();
        intent.putExtra("INTEGRAL", credit);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // The picked contact is kept in a field so a later submit can use its friend id. The label
        // shown is the head of its label queue.
        if (null != data && requestCode == selectRequestCode) {
            contact = (Contact) data.getSerializableExtra("CONTACT");
            if (null != contact) {
                nameView.setText((CharSequence) contact.buildLabelQueue(this, false).peek());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenter.detachView();
    }
}
