// Stand-in for com.bigkoo.pickerview.OptionsPickerView (Android-PickerView library, not served):
// a one-column option picker in a plain dialog, under the caller's own layout when one is given.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** The caller's own layout shown above the wheel; customListener wires its views. */
        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        /** Wheel style; the stand-in keeps the platform look. */
        public Builder setLineSpacingMultiplier(float lineSpacingMultiplier) {
            return this;
        }

        /** Wheel style; the stand-in keeps the platform look. */
        public Builder setContentTextSize(int contentTextSize) {
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }

    private final OnOptionsSelectListener listener;
    private final LinearLayout root;
    private final NumberPicker wheel;
    private List<T> items = new ArrayList<>();

    private OptionsPickerView(Builder builder) {
        super(builder.context);
        listener = builder.listener;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (builder.layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(builder.layoutRes, root, false);
            root.addView(custom);
            if (builder.customListener != null) {
                builder.customListener.customLayout(custom);
            }
        }
        wheel = new NumberPicker(context);
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        root.addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setPicker(items);
        setContentView(root, true, false);
    }

    /** The options, shown by IPickerViewData text or else by toString(). */
    public void setPicker(List<T> options) {
        items = options != null ? options : new ArrayList<T>();
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, items.size() - 1));
        if (!items.isEmpty()) {
            String[] texts = new String[items.size()];
            for (int i = 0; i < texts.length; i++) {
                T item = items.get(i);
                texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText()
                        : String.valueOf(item);
            }
            wheel.setDisplayedValues(texts);
        }
        wheel.setValue(0);
    }

    /** Hands the selected option to the listener; nothing when there are no options. */
    public void returnData() {
        if (listener != null && !items.isEmpty()) {
            // The second and third indices are always 0 in this stub, which shows a single column;
            // the library reports the index picked in each of its up to three linked columns.
            listener.onOptionsSelect(wheel.getValue(), 0, 0, root);
        }
    }
}
