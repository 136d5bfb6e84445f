/*
 * Dialog-styled screen with one button whose action depends on the "type" extra. Type 1 closes all
 * activities and opens the login pre-screen, and type 3 logs out first and then does the same.
 * Type 2 forces an app update, asking for confirmation first when not on Wi-Fi. onCreate binds the
 * views, reads the extras and then fills the texts; this order matters because fillViews uses the
 * fields that hideEmpty sets.
 */
package com.dortarex.mixin.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UpdateManager;

public class DialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays 0 when the intent has no "type" extra. For 0 or any value other than 1 to 3, the
     * button does nothing.
     */
    private int dialogType;
    private TextView titleView;
    private TextView contentView;
    private String title;
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        refresh();
        hideEmpty();
        fillViews();
    }

    private void refresh() {
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        contentView = (TextView) findViewById(R.id.tv_dialog_content);
        Button btn_submit = (Button) findViewById(R.id.btn_dialog_submit);
        btn_submit.setOnClickListener(this);
    }

    private void hideEmpty() {
        Intent intent = getIntent();
        if (intent.hasExtra("type"))
            dialogType = intent.getIntExtra("type", 0);
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title");
        if (intent.hasExtra("content"))
            content = intent.getStringExtra("content");
    }

    private void fillViews() {
        titleView.setText(title);
        contentView.setText(content);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dialog_submit:
                if (1 == dialogType) {
                    // Every tracked activity is closed before the login pre-screen opens, so back
                    // does not lead into the old session.
                    AppManager.getInstance().finishAllActivities();
                    LoginPreActivity.launch(this);
                } else if (2 == dialogType) {
                    // On Wi-Fi the update starts at once. Otherwise the confirm choice still
                    // forces the update, while cancel records the exit login state and closes all
                    // activities.
                    if (NetworkHelper.isWifi(this)) {
                        UpdateManager.getInstance().forceUpdate();
                    } else {
                        showConfirmCancelDialog(this, getString(R.string.app_upgrade_warn),
                                getString(R.string.app_upgrade_3g_network_warn),
                                new IDialogCallBack() {
                                    @Override
                                    public void onResult(Object data) {
                                        UpdateManager.getInstance().forceUpdate();
                                    }
                                },
                                new IDialogCallBack() {
                                    @Override
                                    public void onResult(Object data) {
                                        SPConfig.setLoginState(DialogActivity.this, EnumType.IsExit.EXIT.code);
                                        AppManager.getInstance().finishAllActivities();
                                    }
                                });
                    }
                } else if (3 == dialogType) {
                    // The network layer is logged out before the screens are cleared and login is
                    // shown.
                    OkGo.getInstance().logout();
                    AppManager.getInstance().finishAllActivities();
                    LoginPreActivity.launch(this);
                }
                break;
            default:
                // Any other view id runs the same update flow as type 2.
                if (NetworkHelper.isWifi(this)) {
                    UpdateManager.getInstance().forceUpdate();
                } else {
                    showConfirmCancelDialog(this, getString(R.string.app_upgrade_warn),
                            getString(R.string.app_upgrade_3g_network_warn),
                            new IDialogCallBack() {
                                @Override
                                public void onResult(Object data) {
                                    UpdateManager.getInstance().forceUpdate();
                                }
                            },
                            new IDialogCallBack() {
                                @Override
                                public void onResult(Object data) {
                                    SPConfig.setLoginState(DialogActivity.this, EnumType.IsExit.EXIT.code);
                                    AppManager.getInstance().finishAllActivities();
                                }
                            });
                }
                break;
        }
    }

}
