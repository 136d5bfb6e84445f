/*
 * Turns press-and-hold into voice recording: a press marks the button as pressed, startRecording
 * starts the recorder, and the recorder's onRecordStart callback goes through a handler that shows
 * the dialog and starts a background timer. The timer adds 0.1 s every 100 ms and posts volume
 * updates, or an end message once 60 s have passed. Sliding outside the padded bounds switches to
 * the cancel state. On release the take is discarded if it is under a second or cancelled;
 * otherwise it is stopped and passed to the listener with its length and file path. resetState
 * clears the flags and counter that the touch code and the timer thread share.
 */
package com.dortarex.mixin.app.message.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.LogUtil;

public class RecoderButton extends AppCompatButton implements RecoderManager.RecoderManagerListener {
    private RecoderManager recorder;
    private RecoderDialog dialog;
    private Vibrator vibrator;
    /**
     * Touch state: 1 is resting, 2 is pressed within bounds so releasing sends, and 3 is slid
     * outside so releasing cancels.
     */
    private int state = 1;
    /**
     * Set on the handler's thread when RECORD_READY is handled and cleared by resetState; the
     * timer thread loops only while it is true.
     */
    private boolean recording = false;
    /**
     * True only after recorder.start() returned without throwing; a release while it is false just
     * resets.
     */
    private boolean started = false;
    /**
     * Elapsed recording time, advanced by the timer thread and read here for the volume display,
     * the length check and the reported duration.
     */
    private float seconds = 0.00f;
    private RecoderButtonListener listener;

    public RecoderButton(Context context) {
        this(context, null);
    }

    public RecoderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both fields are unset during construction, so init runs for every button made through
        // either constructor.
        if (null == dialog || null == recorder) {
            init(context);
        }
    }

    public void init(Context context) {
        dialog = new RecoderDialog(context);
        // Recordings go under the internal root directory in a per-account UpdateTemp folder, so
        // the account must be available when the button is built.
        recorder = RecoderManager.getInstance(PathConfig.internalRootDir +
                AppContext.getInstance().getAccount() + "/UpdateTemp/");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        recorder.setListener(this);
    }

    /**
     * Message codes for the handler: a timer tick, the 60-second limit reached, and the recorder
     * started.
     */
    private final static int TIMER = 272;

    private final static int RECORD_END = 273;

    private final static int RECORD_READY = 274;

    /**
     * 开始录音，失败时取消录音并弹出提示
     */
    public void startRecording() {
        try {
            // Registers again because cancelRecording removes this listener.
            recorder.setListener(this);
            recorder.start();
            started = true;
            vibrator.vibrate(50); //只在开始震动一次
        } catch (Exception e) {
            // Any exception from starting cancels the recorder and shows an alert whose message
            // depends on the Android version; started stays false, so the next release only
            // resets.
            if (recorder != null) {
                recorder.cancel();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.record_tips_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //当前版本大于等于6.0
                builder.setMessage(AppContext.getInstance().getString(R.string.record_tips_content1));
            } else {
                builder.setMessage(AppContext.getInstance().getString(R.string.record_tips_content2));
            }
            builder.setNegativeButton(R.string.record_tips_button, null);
            builder.create().show();
        }
    }

    @Override
    public void onRecordStart() {
        // Routes through the handler so the dialog is shown and the timer started on the handler's
        // thread rather than the caller's.
        handler.sendEmptyMessage(RECORD_READY);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Bound to the looper of the thread that constructs the button; every dialog change driven by
     * the timer passes through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECORD_READY:
                    if (null != dialog) {
                        dialog.show();
                    }
                    // Must be set before the timer thread starts, or its loop would exit at once.
                    recording = true;
                    new Thread(timerTask).start();
                    break;
                case TIMER:
                    if (recorder != null && dialog != null) {
                        // Refreshes the volume frame and the remaining-seconds text on every tick,
                        // about ten times a second.
                        dialog.updateVolume(recorder.getVolume(7), seconds);
                    }
                    break;
                case RECORD_END:
                    //60s到了直接触发结束录音
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (recorder != null) {
                        // Only stops the recorder and hides the dialog; recording stays true, so a
                        // later release in state 2 still takes the send path and reports 60
                        // seconds.
                        recorder.stop();
                    }
                    break;
                default:
                    break;
            }
        }

    };
    private Runnable timerTask = new Runnable() {

        public void run() {
            final float TIMER_SLEEP = 0.1f;
            while (recording) {
                try {
                    Thread.sleep((long)(1000*TIMER_SLEEP));
                    // Counts ticks rather than reading a clock, so sleep overruns are not counted;
                    // about ten ticks make one second.
                    seconds += TIMER_SLEEP;

                    // Summing float steps of 0.1 is inexact near 60, so the check uses 60.1 and
                    // then clamps to exactly 60. The loop exits after posting the end message, so
                    // no further ticks follow.
                    if (seconds >= 60.1f) {
                        seconds = 60;
                        handler.sendEmptyMessage(RECORD_END);
                        break;
                    }

                    handler.sendEmptyMessage(TIMER);
                } catch (InterruptedException e) {
                    Logger.e(e.toString());
                }
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.logError("dds_test", "手指按下");
                // Pressing only changes the button state; recording begins through startRecording,
                // not here.
                setState(2);
                break;
            case MotionEvent.ACTION_MOVE:
                // Bounds are checked only once the recorder has reported its start; before that
                // the state stays 2.
                if (recording) {
                    if (isOutsideBounds(x, y)) {
                        setState(3);
                    } else {
                        setState(2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP: {
                performClick();
                LogUtil.logError("dds_test", "手指抬起来");
                // Nothing was started, so no recorder call or listener report is made.
                if (!started) {
                    resetState();
                    return super.onTouchEvent(event);
                }
                // A release before the start callback, or under one second (for example 0.8 s
                // after eight ticks), discards the recording and shows the too-short toast.
                if (!recording || seconds < 1.0f) {
                    if (dialog != null) {
                        recorder.cancel();
                        dialog.dismiss();
                        dialog.showTooShortToast();
                    }
                } else {
                    if (state == 2) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        recorder.stop();
                        // 松开手指就发送语音
                        if (listener != null) {
                            LogUtil.logError("dds_test", "录音完毕");
                            // The duration is truncated, so 3.9 s is reported as 3.
                            listener.onRecordFinished((int) seconds, recorder.getFilePath());
                        }
                    } else if (state == 3) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        recorder.cancel();
                    }
                }
                // Clearing recording ends the timer thread's loop at its next check.
                resetState();
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture always discards the recording, whatever the state.
                recorder.cancel();
                resetState();

                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    private void resetState() {
        recording = false;

        if (dialog != null) {
            dialog.dismiss();
        }

        setState(1);

        started = false;

        seconds = 0.00f;
    }

    private boolean isOutsideBounds(int x, int y) {
        final int BUFFER = 50;

        // The horizontal limits are the exact edges, while the vertical ones allow 50 pixels of
        // slack: with a height of 100, y = -60 is outside but y = 140 is inside.
        return x < 0
                || x > getWidth()
                || y < -BUFFER
                || y > getHeight() + BUFFER;
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
        }

        // Applies the text on every call, even when the state is unchanged, so repeated moves
        // inside the button keep showing the recording state in the dialog.
        switch (this.state) {
            case 1:
                setText(R.string.message_btn_click_voice);
                break;
            case 2:
                setText(R.string.message_btn_click_release);

                if (recording && null != dialog) {
                    dialog.showRecordingState();
                }
                break;
            case 3:
                setText(R.string.message_dialog_cancel);

                if (null != dialog) {
                    dialog.showCancelState();
                }
                break;
            default:
                break;
        }
    }

    public void setOnRecoderButtonListener(RecoderButtonListener listener) {
        this.listener = listener;
    }

    public interface RecoderButtonListener {
        void onRecordFinished(int second, String filePath);
    }

    /**
     * 取消：取消正在录制的录音
     */
    public void cancelRecording() {
        // 关闭录制
        if (dialog != null) {
            dialog.dismiss();
        }

        if (recorder != null) {
            // Detaches this button from the recorder before stopping it, and startRecording
            // registers it again. The touch state and the counter are not reset here.
            recorder.removeListener();
            recorder.stop();
        }
    }

    /**
     * 完成：结束正在录制的录音
     */
    public void finishRecording() {
        // Only a pressed, in-bounds state counts as a finish and reports the take; any other state
        // falls back to cancelRecording.
        if (state ==2) {
            if (dialog != null) {
                dialog.dismiss();
            }
            recorder.stop();
            // 结束时也发送语音
            if (listener != null) {
                listener.onRecordFinished((int) seconds, recorder.getFilePath());
            }
            resetState();
            return;
        }
        cancelRecording();
    }
}
