/*
 * VIP screen whose one button opens IntegralManagementActivity. The button label switches to the
 * points management title when large cache is enabled. That check runs both at setup and in
 * onResume, so a change made elsewhere shows on return. On newer Android versions the toolbar is
 * pushed below a translucent status bar.
 */
package com.dortarex.mixin.app.integral.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.WindowUtils;

/**
 *  我的VIP
 *
 */
public class MyVipActivity extends BaseActivity implements View.OnClickListener{

    private Button integralButton;
    private RelativeLayout vipLayout;

    public static void start(Context context) {
        Intent intent = new Intent(context, MyVipActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip);

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (appContext.isLargeCacheEnabled()) {
            integralButton.setText(R.string.integral_management_title);
        }
    }

    public void refresh() {

        vipLayout = (RelativeLayout) this.findViewById(R.id.vip_voip_laybal);
        integralButton = (Button) this.findViewById(R.id.btn_integral_management);
        integralButton.setOnClickListener(this);
        if (appContext.isLargeCacheEnabled()) {
            integralButton.setText(R.string.integral_management_title);
        }
        setupToolbar(getString(R.string.my_vip_title));

        //沉浸式状态栏
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            // Above KitKat only, the toolbar's top margin is set to the status bar height so it is
            // not drawn under the now translucent status bar.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            mlp.topMargin = WindowUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(mlp);
            WindowUtils.setTranslucentStatus(this,true);
        }
        vipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the integral button registers this listener, so no id check is needed.
        IntegralManagementActivity.start(this);
    }
}
