/*
 * Centered popup that lists strings in a RecyclerView and passes the tapped row's index to
 * OnPicker. show(View) dims the activity window to alpha 0.5, and dismiss restores alpha 1.
 * Showing it through PopupWindow's own show methods skips the dimming, though dismiss still
 * restores alpha.
 */
package com.dortarex.mixin.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

public class ListPicker extends PopupWindow {
    private RecyclerView list;
    private Activity activity;

    public ListPicker(final Activity activity, final List<String> data, final OnPicker listener) {
        super(activity);
        this.activity = activity;

        View window = LayoutInflater.from(activity).inflate(R.layout.window_list_picker, null);
        list = (RecyclerView) window.findViewById(R.id.picker_list);

        setContentView(window);
        // 80% of the screen width, truncated; e.g. 1080 px gives 864.
        setWidth((int) (WindowUtils.getScreenWidth(activity) * .8));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Together with the background drawable set below, touches outside the popup dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        update();
        setAnimationStyle(R.style.AnimBottom1);
        // Translucent black, alpha 0x99 out of 0xFF.
        setBackgroundDrawable(new ColorDrawable(Color.argb(0x99, 0x00, 0x00, 0x00)));

        list.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        list.setLayoutManager(new LinearLayoutManager(activity));

        // The adapter field is declared below the constructor; that is legal in Java, and it is
        // assigned here before use.
        adapter = new CommonAdapter<String>(activity, R.layout.item_picker_list, data) {
            @Override
            protected void convert(ViewHolder holder, String value, int position) {
                holder.setText2(R.id.tv_picker_list_item, value);
            }
        };

        list.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The popup is not dismissed here; the listener must call dismiss itself if it
                // wants that.
                listener.onPick(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });

    }

    private CommonAdapter<String> adapter;

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss, so the window is undimmed however the dismissal was started,
        // including outside touches.
        WindowUtils.setBackgroundAlpha(activity, 1f);
    }

    public void show(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
        WindowUtils.setBackgroundAlpha(activity, .5f);
    }


    public interface OnPicker {
        public void onPick(int pos);
    }
}
