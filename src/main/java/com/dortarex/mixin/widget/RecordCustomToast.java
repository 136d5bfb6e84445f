/*
 * Shows a short, screen-centred toast built from the record_too_short layout, with the caller's
 * hint as its text and a fixed image.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.R;

public class RecordCustomToast {

    /**
     * Inflates a new view on each call, so toasts never share views. The context has to be able to
     * inflate layouts and supply WINDOW_SERVICE.
     */
    public static void show(Context context, String hint) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.record_too_short,
                null);
        TextView txt_info = (TextView) view.findViewById(R.id.tv_record_too_short);
        ImageView img_info = (ImageView) view.findViewById(R.id.iv_record_too_short);
        txt_info.setText(hint);
        img_info.setImageResource(R.drawable.record_voice_to_short);
        Toast toast = new Toast(context);
        WindowManager window = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getHeight();
        // CENTER gravity with zero offsets replaces the toast's default position near the bottom
        // of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
