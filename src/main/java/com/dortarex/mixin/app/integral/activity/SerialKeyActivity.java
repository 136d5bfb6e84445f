/*
 * Screen for redeeming a serial key for points. The key is length-checked and sent through
 * UserModelImpl.serialKey. On success UIHelper.notifyIntegralChanged is called and a dialog
 * reports the credit earned, and closing that dialog closes the screen. The request's subscription
 * is kept so onDestroy can cancel it.
 */
package com.dortarex.mixin.app.integral.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.widget.SerialKeyEditText;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.UIHelper;

import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 *  序列号输入
 *
 */
public class SerialKeyActivity extends BaseActivity implements View.OnClickListener{
    private SerialKeyEditText keyInput;
    private Button submitButton;

    private Subscription subscription;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SerialKeyActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_key);
        refresh();//find view
        hideEmpty();
        setupExtras();
        bindListeners();// button/input listener register
    }

    private void refresh() {
        setupToolbar(getString(R.string.serial_key_title));
        keyInput = (SerialKeyEditText) findViewById(R.id.serial_et_input_key);
        submitButton = (Button) findViewById(R.id.serial_btn_submit);

    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.serial_btn_submit){
            submitKey();
        }
    }

    //提交序列号
    private void submitKey() {
        String key = keyInput.getText().toString();
        if (TextUtils.isEmpty(key)) {
            showToast(getString(R.string.input_null_tips));
            return;
        }
        // The length check uses the text as entered, which must be exactly 19 characters, while
        // the value submitted comes from getTextWithoutSpace.
        if (key.length() != 19) {
            showToast(getString(R.string.input_error_tips));
            return;
        }
        showProgress(R.string.loading);
        UserModelImpl userModel = new UserModelImpl();
        // Results are delivered on the main thread. Progress is hidden in onNext and onError,
        // since onCompleted does nothing.
        subscription = userModel.serialKey(keyInput.getTextWithoutSpace()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
            @Override
            public void onNext(Result result) {
                hideProgress();
                // Error code "0" means success. Otherwise the server message is shown.
                if (result.getErrorCode().equals("0")) {
                    UIHelper.notifyIntegralChanged(appContext);
                    Map<String,Object> map = (Map<String,Object>) result.getValue();
                    // Without a credit entry nothing more happens, so no dialog appears and the
                    // screen stays open. The value is turned into a string and parsed as a double
                    // before being truncated to int. A numeric 120.0 or a string "120" both become
                    // 120, and 12.9 becomes 12.
                    if (map.containsKey("credit")) {
                        //返回积分
                        int integral = (int) Double.parseDouble(String.valueOf(map.get("credit")));
                        showSuccessDialog(integral);
                    }
                } else {
                    showToast(result.getErrorMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                // Every error is reported with the same timeout status message.
                showStatus(R.string.app_error_http_time_out);
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    //返回 获得积分数量
    private void showSuccessDialog(int count) {
        // Returns without a dialog if the activity is already finishing. Dismissing the dialog
        // finishes the screen.
        if (isFinishing()) return;
        showDialog(this, "", getString(R.string.serial_key_submit_succ_tips, count), dialog -> finish());
    }

    private void hideEmpty() {

    }

    private void setupExtras() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a submit still in flight so its callbacks do not touch the closed screen.
        if (null != subscription && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
