/*
 * Guide screen whose skip button records the current version code and then opens MainActivity or
 * the login pre-screen, based on the login flag read once in onCreate.
 */
package com.dortarex.mixin.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.config.SPConfig;

public class GuideActivity extends AppCompatActivity {

    boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        loggedIn = SPConfig.isLoggedIn(this);
    }

    /**
     * The version is stored first, so the launch screen's version check matches this build on its
     * next run.
     */
    public void btn_skip(View btn) {
        SPConfig.setVersion(GuideActivity.this,
                AppContext.getInstance().getPackageInfo2().versionCode);
        if (loggedIn) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, LoginPreActivity.class));
            finish();
        }
    }
}
