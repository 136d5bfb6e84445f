package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.presenter.SafeRecorderPresenter;
import com.dortarex.mixin.app.safebox.presenter.SafeRecorderPresenterImpl;
import com.dortarex.mixin.app.safebox.view.IRecorderView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.IDialogBtnClickListener;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records one voice note into a safe box folder. The button starts and stops the microphone;
 * after a stop a note that held sound is named, encrypted and stored, and the screen answers RESULT_OK.
 */
public class SafeRecorderActivity extends BaseActivity implements IRecorderView, View.OnClickListener {

    private static final String EXTRA_FOLDER_ID = "folder_id";
    private static final String EXTRA_FOLDER_NAME = "folder_name";

    /** Sent by the presenter when recording starts. */
    private static final int MSG_STARTED = 1;
    /** Sent to this handler every second while recording. */
    private static final int MSG_TICK = 2;
    /** Sent by AudioFactory when the first reads held no sound; it has stopped by then. */
    private static final int MSG_NO_SOUND = 300;
    /** Sent by AudioFactory with the input level of each read. */
    private static final int MSG_VOLUME = 301;

    private TextView timeText;
    private ProgressBar volumeBar;
    private Button recordButton;

    private SafeRecorderPresenter presenter;
    private long startTime;
    private long duration;
    /** Whether a read since the start held any sound: a silent recording is not offered for saving. */
    private boolean heard;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTED:
                    startTime = SystemClock.elapsedRealtime();
                    recordButton.setText(R.string.safe_recorder_stop);
                    sendEmptyMessage(MSG_TICK);
                    break;
                case MSG_TICK:
                    if (presenter.isRecording()) {
                        timeText.setText(UnitConversion.formatDuration(SystemClock.elapsedRealtime() - startTime));
                        sendEmptyMessageDelayed(MSG_TICK, 1000);
                    }
                    break;
                case MSG_VOLUME:
                    volumeBar.setProgress((int) (double) (Double) msg.obj);
                    heard |= (Double) msg.obj > 0;
                    break;
                case MSG_NO_SOUND:
                    presenter.stopRecording();
                    resetUi();
                    showToast(getString(R.string.safe_recorder_no_sound));
                    break;
            }
        }
    };

    public static void startForResult(Activity activity, int requestCode, int folderId, String folderName) {
        Intent intent = new Intent(activity, SafeRecorderActivity.class);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_recorder);
        setupToolbar(getString(R.string.safe_recorder_title));
        timeText = (TextView) findViewById(R.id.tv_safe_recorder_time);
        volumeBar = (ProgressBar) findViewById(R.id.pb_safe_recorder_volume);
        recordButton = (Button) findViewById(R.id.btn_safe_recorder);
        recordButton.setOnClickListener(this);

        int folderId = getIntent().getIntExtra(EXTRA_FOLDER_ID, -1);
        String folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        // As in the other safe box lists, getUserName's value (the stored base password, not the
        // account name) wraps the note's random key.
        String password = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        presenter = new SafeRecorderPresenterImpl(this, folderId, folderName, password, EncDecUtil.generateAesKey(), handler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_safe_recorder) {
            if (!presenter.isRecording()) {
                heard = false;
                presenter.startRecording();
            } else {
                presenter.stopRecording();
                duration = SystemClock.elapsedRealtime() - startTime;
                resetUi();
                if (heard) {
                    askNameAndSave();
                } else {
                    showToast(getString(R.string.safe_recorder_no_sound));
                }
            }
        }
    }

    /**
     * An empty name falls back to the time of the recording.
     */
    private void askNameAndSave() {
        showEditTextDialog(this, getString(R.string.safe_recorder_title), null, getString(R.string.safe_recorder_name_hint),
                false, getString(R.string.save), getString(R.string.cancel), new IDialogBtnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, Object data) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String name = (String) data;
                            if (TextUtils.isEmpty(name)) {
                                name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            }
                            showProgress(R.string.dialog_loading);
                            presenter.saveAndEncrypt(name, duration);
                        }
                    }
                }, true, null);
    }

    private void resetUi() {
        handler.removeMessages(MSG_TICK);
        recordButton.setText(R.string.safe_recorder_start);
        volumeBar.setProgress(0);
    }

    /**
     * Called by the presenter once saving ends: true when the note is stored.
     */
    @Override
    public void setRecording(boolean isRecording) {
        hideProgress();
        if (isRecording) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording; it is kept only if the screen stays.
        if (presenter.isRecording()) {
            presenter.pauseRecording();
            duration = SystemClock.elapsedRealtime() - startTime;
            resetUi();
            if (!isFinishing() && heard) {
                askNameAndSave();
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        presenter.stopRecording();
        super.onDestroy();
    }
}
