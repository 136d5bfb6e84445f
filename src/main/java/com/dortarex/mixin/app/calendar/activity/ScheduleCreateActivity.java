/*
 * Collects a new schedule and posts it to the add-schedule endpoint: title, content, level, start
 * and end time, and an optional comma-separated contact list. onCreate finds the views and builds
 * two time pickers and a level picker, then hideEmpty attaches the click handlers that open them.
 * Picker listeners check startDate and endDate against limitDate, the moment the screen opened,
 * and store the formatted text later sent to the server. refresh() validates the fields, asks for
 * confirmation and sends the request; on error code "0" it returns RESULT_OK to the caller and
 * closes.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.level;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.DateUtil;
import com.dortarex.mixin.utils.IDialogCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 创建日程
 */
public class ScheduleCreateActivity extends BaseActivity implements View.OnClickListener {

    private EditText titleEdit;
    private EditText contentEdit;
    private TextView levelText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView sizeText;
    private TimePickerView startPicker, endPicker;
    private RelativeLayout startTimeLayout;
    private RelativeLayout levelLayout;
    private RelativeLayout endTimeLayout;
    private RelativeLayout chooseLayout;

    /**
     * startDate, endDate and limitDate all start at the opening time with milliseconds dropped.
     * limitDate is never reassigned afterwards and acts as the earliest allowed time.
     */
    private Date startDate;
    private Date endDate;
    private Date limitDate;

    private OptionsPickerView levelPicker;


    private ArrayList<level> levels = new ArrayList<>();
    /**
     * These hold the formatted start and end times sent to the server; only the picker listeners
     * assign them.
     */
    private String startTimeValue;
    private String endTimeValue;
    private final int contactRequestCode = 1;
    /**
     * Comma-separated contact list returned by ScheduleSelectContact. Empty means no contacts were
     * chosen, which also selects a different confirmation text in refresh.
     */
    private String selectedContacts = new String();
    /**
     * Level code sent with the request; it stays 1 unless the level picker reports a choice.
     */
    private int selectedLevel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_create);
        initViews();
        initPickers();
        // Click handlers are attached last, after the pickers they open have been built.
        hideEmpty();
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ScheduleCreateActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void hideEmpty() {
        startTimeLayout.setOnClickListener(this);
        levelLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        chooseLayout.setOnClickListener(this);
    }

    private void initViews() {
        titleEdit = (EditText) findViewById(R.id.et_title);
        contentEdit = (EditText) findViewById(R.id.et_content);
        levelText = (TextView) findViewById(R.id.schedule_level);
        startTimeText = (TextView) findViewById(R.id.schedule_start_time);
        endTimeText = (TextView) findViewById(R.id.schedule_end_time);
        sizeText = (TextView) findViewById(R.id.schedule_size);

        startTimeLayout = (RelativeLayout) findViewById(R.id.Rl_schedule_start_time);
        levelLayout = (RelativeLayout) findViewById(R.id.Rl_schedule_level);
        endTimeLayout = (RelativeLayout) findViewById(R.id.Rl_schedule_end_time);
        chooseLayout = (RelativeLayout) findViewById(R.id.Rl_schedule_choose);
        setupToolbarFull(getString(R.string.new_schedule), -1, this, -1, R.string.schedule_send, this);
    }

    private void initPickers() {
        Calendar startCalendar = Calendar.getInstance();
        // Calendar months are zero-based, so (2001, 1, 1) is 1 February 2001. Month 12 in the end
        // bound rolls over, under the default lenient Calendar, into January 2200.
        startCalendar.set(2001, 1, 1);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(2199, 12, 12);

        // Dividing by 1000 and multiplying back drops the milliseconds, e.g. 1234567 becomes
        // 1234000.
        startDate = new Date(System.currentTimeMillis() / 1000 * 1000);
        endDate = new Date(System.currentTimeMillis() / 1000 * 1000);
        limitDate = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Six wheel flags in the same order as the labels given to setLabel; every wheel but the
        // last one, seconds, is shown.
        boolean[] type = {true, true, true, true, true, false};

        startPicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // When an end later than limitDate is already chosen, a new start must fall
                // between limitDate and that end; otherwise it only has to be after limitDate.
                // Example: opened at 10:00 with end 12:00, picking 13:00 fails the inner check and
                // shows schedule_start_more_than_end.
                if (DateUtil.isAfter(endDate, limitDate)) {
                    if (DateUtil.isAfter(endDate, date) && DateUtil.isAfter(date, limitDate)) {
                        startDate = date;
                        startTimeText.setText(formatDate(date));
                        startTimeValue =formatDate(date);
                    } else {
                        showStatus(R.string.schedule_start_more_than_end);
                        // A rejected pick leaves startDate and its label as they were and moves
                        // the wheels back to now.
                        startPicker.setDate(Calendar.getInstance());
                    }
                } else {
                    if (DateUtil.isAfter(date, limitDate)) {
                        startDate = date;
                        startTimeText.setText(formatDate(date));
                        startTimeValue = formatDate(date);
                    } else {
                        showStatus(R.string.schedule_start_less_than_now);
                        startPicker.setDate(Calendar.getInstance());
                    }
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).setContentSize(20)
                .setTitleSize(20).setTitleText(getString(R.string.selection_period)).setOutSideCancelable(true).isCyclic(true).setTitleColor(Color.BLACK).setSubmitColor(Color.BLACK)
                .setCancelColor(Color.BLACK).setTitleBgColor(-1).setBgColor(-1).setDate(Calendar.getInstance()).setLineSpacingMultiplier(2.0F)
                .setType(type).setRangDate(startCalendar, endCalendar)
                .setLabel(getString(R.string.year), getString(R.string.month),
                        getString(R.string.day), getString(R.string.time), getString(R.string.minute), getString(R.string.second))
                .isCenterLabel(false)
                .isDialog(true).build();


        endPicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Mirrors the start rule. Once a start after limitDate exists, the end must come
                // after it; otherwise the end only has to be after limitDate. Both rejections show
                // the same message and reset the wheels to now.
                if (DateUtil.isAfter(startDate, limitDate)) {
                    if (DateUtil.isAfter(date, startDate)) {
                        endDate = date;
                        endTimeText.setText(formatDate(date));
                        endTimeValue = formatDate(date);
                    } else {
                        showStatus(R.string.schedule_end_less_than_start);
                        endPicker.setDate(Calendar.getInstance());
                    }
                } else {
                    if (DateUtil.isAfter(date, limitDate)) {
                        endDate = date;
                        endTimeText.setText(formatDate(date));
                        endTimeValue = formatDate(date);
                    } else {
                        showStatus(R.string.schedule_end_less_than_start);
                        endPicker.setDate(Calendar.getInstance());
                    }

                }
            }

        })

                .setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).setContentSize(20)
                .setTitleSize(20).setTitleText(getString(R.string.selection_period)).setOutSideCancelable(true).isCyclic(true)
                .setTitleColor(Color.BLACK).setSubmitColor(Color.BLACK).setCancelColor(Color.BLACK)
                .setTitleBgColor(-1).setBgColor(-1).setDate(Calendar.getInstance())
                .setType(type).setLineSpacingMultiplier(2.0F)
                .setRangDate(startCalendar, endCalendar)
                .setLabel(getString(R.string.year), getString(R.string.month),
                        getString(R.string.day), getString(R.string.time), getString(R.string.minute), getString(R.string.second))
                .isCenterLabel(false)
                .isDialog(true).build();
        // Both labels show the opening time until a pick replaces them, while startTimeValue and
        // endTimeValue stay unset.
        startTimeText.setText(formatDate(startDate));
        endTimeText.setText(formatDate(endDate));


        levelPicker = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = levels.get(options1).getName();
                selectedLevel= levels.get(options1).getCode();
                levelText.setText(tx);
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                TextView ivCancel = (TextView) v.findViewById(R.id.iv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Submit calls returnData and then closes the picker; cancel only closes
                        // it, so levelText and selectedLevel keep their values.
                        levelPicker.returnData();
                        levelPicker.dismiss();
                    }
                });
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        levelPicker.dismiss();
                    }
                });
            }
        }).setLineSpacingMultiplier(2.0F).setContentTextSize(20).build();
        // The list is filled after build but before setPicker, and its order fixes the row
        // indexes: ordinary is row 0, urgent row 1.
        levels.add(new level(EnumType.ScheduleLevel.ORDINARY.code, getString(R.string.ordinary)));
        levels.add(new level(EnumType.ScheduleLevel.URGENT.code, getString(R.string.urgent)));
        levelPicker.setPicker(levels);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Rl_schedule_start_time:
                startPicker.show();
                break;
            case R.id.Rl_schedule_end_time:
                endPicker.show();
                break;
            case R.id.Rl_schedule_level:
                levelPicker.show();
                break;
            case R.id.Rl_schedule_choose:
                // Sends the current selectedContacts along; the reply comes back to
                // onActivityResult under contactRequestCode, which is 1.
                ScheduleSelectContact.start(ScheduleCreateActivity.this, selectedContacts, contactRequestCode);
                break;
            // This id goes through onBackPressed, so the prompt about unsaved content applies here
            // too.
            case -1: onBackPressed();
                break;
            case R.id.btn_toolbar:
                // The toolbar button runs refresh, which validates the form and submits the
                // schedule.
                refresh();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // The extra holds the comma-separated contact string, and the count is the
                    // number of split parts. For example, "a,b,c" gives 3; String.split drops
                    // trailing empty parts, so "a,b," gives 2.
                    selectedContacts = (String) data.getSerializableExtra("data");
                    if (selectedContacts.length() > 0) {
                        int size = selectedContacts.split(",").length;
                        sizeText.setText(getString(R.string.choose_size, size));
                    } else {
                        // An empty result resets the label to the plain choose prompt.
                        sizeText.setText(getString(R.string.choose));
                    }
                }
                break;
        }
    }

    private String formatDate(Date date) {
        // Minute precision, so the seconds the picker hides never reach startTimeValue or
        // endTimeValue.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    public void refresh() {

        final String title = titleEdit.getText().toString().trim();
        final String content = contentEdit.getText().toString().trim();
        // Checks run in order and stop at the first failure: start after the opening time, then
        // end after start, then non-empty trimmed title and content.
        if (!DateUtil.isAfter(startDate, limitDate)) {
            showMessage(getString(R.string.schedule_choose_starttime));
            return;
        }
        if (!DateUtil.isAfter(endDate, startDate)) {
            showMessage(getString(R.string.schedule_choose_endtime));
            return;
        }
        if (title.length() < 1 || content.length() < 1) {
            showMessage(getString(R.string.schedule_no_compliant));
            return;
        }
        // The confirmation text depends on whether contacts were chosen; nothing is sent until the
        // dialog's callback runs.
        showConfirmCancelDialog(this, null,
                selectedContacts.length() > 0 ? getString(R.string.schdule_create_contact) : getString(R.string.schdule_create_myself), new IDialogCallBack() {
                    @Override
                    public void onResult(Object o) {
                        showProgress(R.string.dialog_loading);
                        // These keys are the field names the add-schedule endpoint receives; toIDs
                        // carries the raw comma-separated contact string, possibly empty.
                        HttpParams params = new HttpParams();
                        params.put("level", selectedLevel);
                        params.put("startTime", startTimeValue);
                        params.put("endTime", endTimeValue);
                        params.put("toIDs", selectedContacts);
                        params.put("title", title);
                        params.put("content", content);
                        OkGoUtils.postRequest(Urls.getInstance().getAddScheduleUrl(), params)
                                .transform(StringConvert.create(), RxAdapter.create())
                                .map(new Func1<String, Result>() {
                                    @Override
                                    public Result call(String s) {
                                        return Result.fromJsonMap(ScheduleCreateActivity.this, s);
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber() {
                                    @Override
                                    public void onNext(Object o) {
                                        handleResult((Result) o);
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The progress dialog is hidden on both the error path and
                                        // the result path.
                                        hideProgress();
                                        showMessage("发生异常,请稍候重试!错误信息:"+e.getMessage());
                                    }
                                    public void handleResult(Result result){
                                        hideProgress();
                                        // Error code "0" marks success: RESULT_OK reaches the
                                        // caller under the request code given to start, and this
                                        // screen closes. Any other code shows the server's message
                                        // and keeps the form open.
                                        if ("0".equals(result.getErrorCode())){
                                            showStatus(R.string.schdule_create_success);
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                        else {
                                            showMessage(result.getErrorMsg());
                                        }
                                    }
                                });
                    }
                },null);
    }

    @Override
    public void onBackPressed() {
        // Only the content field is checked. With text present the user must confirm before the
        // screen finishes; otherwise default back handling closes it.
        if (contentEdit.getText().toString().trim().length() > 0) {
            showConfirmCancelDialog(this, null,getString(R.string.schedule_creat_quit), new IDialogCallBack() {
                @Override
                public void onResult(Object o) {
                    finish();
                }
            },null);
        } else {
            super.onBackPressed();
        }
    }
}
