package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.presenter.AbstractInputPresenter;
import com.dortarex.mixin.app.user.view.InputView;
import com.dortarex.mixin.base.BaseActivity;

/**
 * One-field edit screen (nickname, group name, group nickname, remark). The given presenter checks
 * and sends the value; on success the value goes back to the caller under "RESULT_DATA".
 */
public class InputActivity extends BaseActivity implements InputView, View.OnClickListener {

    public static final String RESULT_DATA = "RESULT_DATA";

    /** The presenter handed over by start (or by a turned screen), taken by the screen it opens. */
    private static AbstractInputPresenter pendingPresenter;

    private AbstractInputPresenter presenter;
    private EditText input;

    public static void start(Activity activity, int requestCode, String value, String title,
                             AbstractInputPresenter presenter) {
        pendingPresenter = presenter;
        Intent intent = new Intent(activity, InputActivity.class);
        intent.putExtra("value", value);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, String value, String title,
                                      AbstractInputPresenter presenter) {
        start(activity, requestCode, value, title, presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        presenter = pendingPresenter;
        pendingPresenter = null;
        if (presenter == null) {
            finish();
            return;
        }
        presenter.attachView(this);
        presenter.attachView4(this);

        setupToolbarFull(getIntent().getStringExtra("title"), -1, null, -1, R.string.save, this);
        input = (EditText) findViewById(R.id.et_input);
        String value = getIntent().getStringExtra("value");
        if (value != null) {
            input.setText(value);
            input.setSelection(value.length());
        }
    }

    @Override
    public void onClick(View v) {
        presenter.submitInput();
    }

    @Override
    public String getInputText() {
        return input.getText().toString().trim();
    }

    /**
     * Called by the presenter once the server has taken the value.
     */
    @Override
    public void showHint(String value) {
        Intent data = new Intent();
        data.putExtra(RESULT_DATA, value);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
            // A turned screen is made anew and takes the same presenter back in onCreate.
            if (isChangingConfigurations()) {
                pendingPresenter = presenter;
            }
        }
        super.onDestroy();
    }
}
