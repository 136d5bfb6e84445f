/*
 * A single static screen: start opens it from any Context, and onCreate fills the only changing
 * field, the version line, once.
 */
package com.dortarex.mixin.app.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;

/**
 * About screen from the settings: the app's icon, name and version.
 */
public class AboutUsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupToolbar(getString(R.string.about_us_title));
        TextView versionText = (TextView) findViewById(R.id.tv_about_version);
        // The version name fills the format argument of about_us_version.
        versionText.setText(getString(R.string.about_us_version, appContext.getVersionName()));
    }
}
