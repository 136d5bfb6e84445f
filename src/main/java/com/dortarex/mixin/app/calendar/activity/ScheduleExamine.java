/*
 * Built from the intent written by start, the screen reads the schedule id once in onCreate and
 * hands it to ScheduleExaminePresenterImpl to load. The presenter calls back showSchedule, which
 * fills the text views. The toolbar button runs the presenter's examineSchedule with the same id,
 * but only after a confirm dialog. The presenter then ends the screen through close.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.calendar.presenter.ScheduleExaminePresenterImpl;
import com.dortarex.mixin.app.calendar.view.ScheduleExamineView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;

/**
 * 日程详情: shows one locally stored schedule; the toolbar button cancels it on the server and
 * answers RESULT_OK, so the calendar syncs again.
 */
public class ScheduleExamine extends BaseActivity implements ScheduleExamineView, View.OnClickListener {

    /**
     * Intent key shared by start, which writes the id, and onCreate, which reads it back.
     */
    private static final String EXTRA_SCHEDULE_ID = "scheduleId";

    private TextView titleText;
    private TextView timeText;
    private TextView levelText;
    private TextView contentText;
    private TextView createdText;

    private long scheduleId;
    private ScheduleExaminePresenterImpl presenter;

    /**
     * Opens the screen for a result, so the caller's onActivityResult sees RESULT_OK once close
     * has run.
     */
    public static void start(Activity activity, int requestCode, long scheduleId) {
        Intent intent = new Intent(activity, ScheduleExamine.class);
        intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_examine);
        setupToolbarFull(getString(R.string.schedule_examine_title), -1, null, -1, R.string.schedule_examine_cancel, this);
        titleText = (TextView) findViewById(R.id.tv_schedule_examine_title);
        timeText = (TextView) findViewById(R.id.tv_schedule_examine_time);
        levelText = (TextView) findViewById(R.id.tv_schedule_examine_level);
        contentText = (TextView) findViewById(R.id.tv_schedule_examine_content);
        createdText = (TextView) findViewById(R.id.tv_schedule_examine_created);

        // A missing extra gives 0, and that 0 is passed to the presenter like any other id.
        scheduleId = getIntent().getLongExtra(EXTRA_SCHEDULE_ID, 0);
        presenter = new ScheduleExaminePresenterImpl(this);
        presenter.loadSchedule(appContext, scheduleId);
    }

    @Override
    public void showSchedule(Schedule schedule) {
        titleText.setText(schedule.getTitle());
        // The stored row keeps the formatted start in remarks and the end in notes.
        timeText.setText(getString(R.string.schedule_examine_time, schedule.getRemarks(), schedule.getNotes()));
        // Only the urgent code turns the text red; any other level value shows as ordinary in the
        // layout's default colour.
        if (schedule.getLevel() == EnumType.ScheduleLevel.URGENT.code) {
            levelText.setText(R.string.urgent);
            levelText.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            levelText.setText(R.string.ordinary);
        }
        contentText.setText(schedule.getContent());
        createdText.setText(getString(R.string.schedule_release_time, schedule.getCreateTime()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_toolbar) {
            showConfirmCancelDialog(this, null, getString(R.string.schedule_examine_cancel_confirm), new IDialogCallBack() {
                @Override
                public void onResult(Object o) {
                    // Runs only from the confirm callback; the dialog's other button has no
                    // callback here.
                    presenter.examineSchedule(appContext, scheduleId);
                }
            }, null);
        }
    }

    @Override
    public void close() {
        // RESULT_OK is set before finish so that it reaches the caller's onActivityResult.
        setResult(RESULT_OK);
        finish();
    }
}
