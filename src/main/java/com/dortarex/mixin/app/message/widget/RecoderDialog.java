/*
 * Wraps a non-cancellable recording dialog whose views are looked up again each time it is shown.
 * The button drives it: show builds a fresh Dialog, the two state methods switch between the
 * volume icon and the cancel icon, updateVolume swaps the volume frame and the countdown, and
 * dismiss drops the Dialog so every update method does nothing until the next show. The too-short
 * toast does not depend on the dialog.
 */
package com.dortarex.mixin.app.message.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.widget.RecordCustomToast;

public class RecoderDialog {
    private Context context;
    /**
     * Null until show and again after a successful dismiss; each state method checks it before
     * touching the view fields.
     */
    private Dialog dialog;
    private ImageView voiceIcon;
    private TextView tipText;
    private ImageView cancelIcon;
    private TextView timeText;

    public RecoderDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // A new Dialog is made on every show, and the view fields are rebound to its layout.
        dialog = new Dialog(context, com.dortarex.mixin.R.style.RecordDialogStyle);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
        	//防止window获取焦点
            window.setFlags(8, 8);
        }
        // 触摸屏幕不再消失
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(com.dortarex.mixin.R.layout.app_record_dialog, null);
        dialog.setContentView(view);
        voiceIcon = (ImageView) dialog.findViewById(com.dortarex.mixin.R.id.iv_record_voice);
        tipText = (TextView) dialog.findViewById(com.dortarex.mixin.R.id.tv_record_tip);
        cancelIcon = (ImageView) dialog.findViewById(com.dortarex.mixin.R.id.iv_record_want_cancel);
        timeText = (TextView) dialog.findViewById(com.dortarex.mixin.R.id.tv_record_time);

        dialog.show();
    }

    public void showRecordingState() {
        if (dialog != null && dialog.isShowing()) {
            cancelIcon.setVisibility(View.GONE);
            voiceIcon.setVisibility(View.VISIBLE);
            voiceIcon.setImageResource(com.dortarex.mixin.R.drawable.record_animate_1);
            tipText.setText(com.dortarex.mixin.R.string.message_btn_click_cancel);
        }
    }

    public void updateVolume(int volume, float seconds) {
        // Skipped while the voice icon is hidden, so the countdown freezes in the cancel state.
        if (dialog != null && dialog.isShowing() && voiceIcon.isShown()) {
            int imgId;
            // Levels 2 to 8 pick their own frame; any other value, including 1, 0 or anything
            // above 8, falls back to the first frame.
            switch (volume) {
                case 2:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_2;
                    break;
                case 3:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_3;
                    break;
                case 4:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_4;
                    break;
                case 5:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_5;
                    break;
                case 6:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_6;
                    break;
                case 7:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_7;
                    break;
                case 8:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_8;
                    break;
                default:
                    imgId = com.dortarex.mixin.R.drawable.record_animate_1;
                    break;
            }
            voiceIcon.setImageResource(imgId);
            // Shows the seconds left of the 60-second limit, truncating elapsed time, so 12.7 s
            // gives 47.
            timeText.setText(context.getString(com.dortarex.mixin.R.string.message_play_time, 60 - (int)seconds));
        }
    }

    public void showCancelState() {
        if (dialog != null && dialog.isShowing()) {
            cancelIcon.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.GONE);
            voiceIcon.setImageResource(com.dortarex.mixin.R.drawable.tweet_rcd_cancel_icon);
            tipText.setBackgroundResource(com.dortarex.mixin.R.drawable.tweet_rcd_cancel_bg);
            tipText.setText(com.dortarex.mixin.R.string.message_dialog_cancel);
        }
    }

    public void showTooShortToast() {
        RecordCustomToast.show(context, context.getString(R.string.message_record_to_short_failed));
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                // Cleared only after a successful dismiss; if dismissing throws, the reference
                // stays and the error is logged.
                dialog = null;
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

}
