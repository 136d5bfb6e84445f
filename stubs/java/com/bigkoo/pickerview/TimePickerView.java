// Stand-in for com.bigkoo.pickerview.TimePickerView (Android-PickerView library, not served):
// a date and time picker in a plain dialog, one wheel per field chosen by setType, with a title bar
// holding cancel and submit.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private String cancelText = "Cancel";
        private String submitText = "OK";
        private String titleText = "";
        private int titleSize = 18;
        private boolean outSideCancelable = true;
        private boolean cyclic;
        private int titleColor = Color.BLACK;
        private int submitColor = Color.BLUE;
        private int cancelColor = Color.BLUE;
        private int titleBgColor = Color.LTGRAY;
        private int bgColor = Color.WHITE;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private String[] labels = new String[6];
        private boolean dialog;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Which of year, month, day, hour, minute, second get a wheel. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        /** Wheel style; the stand-in keeps the platform look. */
        public Builder setContentSize(int contentSize) {
            return this;
        }

        /** Title bar text size, in sp. */
        public Builder setTitleSize(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setOutSideCancelable(boolean outSideCancelable) {
            this.outSideCancelable = outSideCancelable;
            return this;
        }

        /** Whether the wheels wrap around. */
        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            this.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        public Builder setTitleBgColor(int titleBgColor) {
            this.titleBgColor = titleBgColor;
            return this;
        }

        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        /** The time shown first. */
        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        /** Wheel style; the stand-in keeps the platform look. */
        public Builder setLineSpacingMultiplier(float lineSpacingMultiplier) {
            return this;
        }

        /** The years offered run from the year of startDate to the year of endDate. */
        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        /** Unit texts shown after the year, month, day, hour, minute and second wheels. */
        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            this.labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        /** Label placement; the stand-in always shows each label beside its wheel. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /** true: a centred dialog; false: a panel at the bottom of the screen. */
        public Builder isDialog(boolean dialog) {
            this.dialog = dialog;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final NumberPicker[] wheels = new NumberPicker[6];
    private final Calendar selected = Calendar.getInstance();

    private TimePickerView(Builder builder) {
        super(builder.context);
        listener = builder.listener;
        type = builder.type;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(builder.bgColor);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setBackgroundColor(builder.titleBgColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(builder.cancelText);
        cancel.setTextColor(builder.cancelColor);
        TextView title = new TextView(context);
        title.setText(builder.titleText);
        title.setTextColor(builder.titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.titleSize);
        title.setGravity(Gravity.CENTER);
        final Button submit = new Button(context);
        submit.setText(builder.submitText);
        submit.setTextColor(builder.submitColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);
        root.addView(titleBar);

        LinearLayout wheelRow = new LinearLayout(context);
        wheelRow.setGravity(Gravity.CENTER);
        // In this stub only the years of startDate and endDate bound the wheels; the library also
        // bounds the months, days and times at the two ends of the range.
        int firstYear = builder.startDate != null ? builder.startDate.get(Calendar.YEAR) : 1900;
        int lastYear = builder.endDate != null ? builder.endDate.get(Calendar.YEAR) : 2100;
        int[] min = {firstYear, 1, 1, 0, 0, 0};
        int[] max = {lastYear, 12, 31, 23, 59, 59};
        for (int i = 0; i < FIELDS.length; i++) {
            if (i >= type.length || !type[i]) {
                continue;
            }
            NumberPicker wheel = new NumberPicker(context);
            wheel.setMinValue(min[i]);
            wheel.setMaxValue(max[i]);
            wheel.setWrapSelectorWheel(builder.cyclic);
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            wheels[i] = wheel;
            wheelRow.addView(wheel);
            if (builder.labels[i] != null) {
                TextView label = new TextView(context);
                label.setText(builder.labels[i]);
                wheelRow.addView(label);
            }
        }
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readWheels();
                updateDayRange();
            }
        };
        if (wheels[0] != null) wheels[0].setOnValueChangedListener(monthLength);
        if (wheels[1] != null) wheels[1].setOnValueChangedListener(monthLength);
        root.addView(wheelRow);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readWheels();
                if (listener != null) {
                    listener.onTimeSelect(selected.getTime(), submit);
                }
                dismiss();
            }
        });

        setDate(builder.date != null ? builder.date : Calendar.getInstance());
        setContentView(root, builder.outSideCancelable, builder.dialog);
    }

    /** Turns the wheels to this time; fields without a wheel keep its value. */
    public void setDate(Calendar date) {
        selected.setTimeInMillis(date.getTimeInMillis());
        selected.set(Calendar.MILLISECOND, 0);
        updateDayRange();
        for (int i = 0; i < FIELDS.length; i++) {
            if (wheels[i] != null) {
                int value = selected.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
                wheels[i].setValue(Math.max(wheels[i].getMinValue(), Math.min(wheels[i].getMaxValue(), value)));
            }
        }
    }

    private void readWheels() {
        int day = wheels[2] != null ? wheels[2].getValue() : selected.get(Calendar.DAY_OF_MONTH);
        selected.set(Calendar.DAY_OF_MONTH, 1);
        if (wheels[0] != null) selected.set(Calendar.YEAR, wheels[0].getValue());
        if (wheels[1] != null) selected.set(Calendar.MONTH, wheels[1].getValue() - 1);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < FIELDS.length; i++) {
            if (wheels[i] != null) {
                selected.set(FIELDS[i], wheels[i].getValue());
            }
        }
    }

    private void updateDayRange() {
        if (wheels[2] != null) {
            wheels[2].setMaxValue(selected.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }
}
