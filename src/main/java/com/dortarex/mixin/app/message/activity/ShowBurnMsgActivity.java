/*
 * Shows one burn-after-reading chat message and hands it back to the caller, marked hidden, when
 * the user leaves. The message comes from the launching intent and is decrypted by
 * DecryptMessageTask. On success, showMessage inflates a layout that matches the message type:
 * text, picture, voice, video, link or notify. Voice playback drives a once-a-second countdown
 * through countdownHandler and countdownRunnable, which share remainingSeconds. Picture and video
 * taps toggle a fullscreen mode that hides the toolbar and system bars with a 300 ms delay. On
 * destroy the conversation's unread count is recomputed on a pool thread.
 */
package com.dortarex.mixin.app.message.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.skyfishjy.library.RippleBackground;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.utils.DecryptInterface;
import com.dortarex.mixin.app.message.utils.DecryptMessageTask;
import com.dortarex.mixin.app.message.widget.RecoderPlayer;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.Util;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.SpanTextView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 阅后即焚
 */
public class ShowBurnMsgActivity extends BaseActivity implements View.OnClickListener {
    private MessageBean message;
    /**
     * Holds the placeholder for the per-type layout; showMessage sets its layout resource before
     * its single inflate call, since a ViewStub can be inflated only once.
     */
    private ViewStub contentStub;
    LinearLayout rootLayout;
    private RippleBackground rippleBackground;
    TextView timeText;
    ImageView voiceImage;
    VideoView videoView;
    private RecoderPlayer recorderPlayer;
    DecryptMessageTask decryptTask;
    /**
     * Seconds left on the voice countdown, reset from message.getSendTime() whenever playback
     * starts, stops or completes, and decremented by countdownHandler.
     */
    private long remainingSeconds = 0;


    /**
     * Launches with request code 2002 so the caller gets the hidden message back in
     * onActivityResult; onBackPressed is what sets RESULT_OK and attaches it.
     */
    public static void start2(Activity context, MessageBean message) {
        Intent intent = new Intent(context, ShowBurnMsgActivity.class);
        intent.putExtra("message", message);
        context.startActivityForResult(intent, 2002);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_burn_msg);
        setupToolbarFull(getString(R.string.message_burn), -1, this, -1, -1, null);
        //取出全局变量message
        Intent intent = getIntent();
        if (intent.hasExtra("message")) {
            this.message = (MessageBean) intent.getSerializableExtra("message");
        }
        // refresh must run before loadMessage, because the decrypt callback reads rootLayout and
        // contentStub, which refresh looks up.
        initData();
        hideEmpty();
        refresh();
        loadMessage();
    }

    private void refresh() {
        rootLayout = (LinearLayout) findViewById(R.id.activity_show_burn_msg);
        contentStub = (ViewStub) findViewById(R.id.stub_message);
    }

    private void initData() {

    }

    private void hideEmpty() {

    }

    private void loadMessage() {
        decryptMessage();
    }

    /**
     * 消息解密
     */

    private void decryptMessage() {
        // Only success has an effect: showMessage renders the decrypted bean. The start and
        // failure callbacks are empty, so a failed decrypt leaves the content stub uninflated and
        // the screen blank apart from the toolbar.
        decryptTask = new DecryptMessageTask(this, this.message, new DecryptInterface() {
            @Override
            public void onDecryptStart(MessageBean bean) {

            }

            @Override
            public void onDecryptSuccess(MessageBean bean) {
                showMessage(bean);
            }

            @Override
            public void onDecryptFailed(final MessageBean errorBean) {

            }
        });
        decryptTask.execute(0);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void showMessage(final MessageBean message) {

        this.message = message;
        // The type string is compared against each EnumType.MessageType code in turn; a type
        // matching none of them inflates nothing.
        String type = message.getMessageType();

        if (EnumType.MessageType.TEXT.code.equals(type)) {
            contentStub.setLayoutResource(R.layout.stub_message_text);
            contentStub.inflate();

            SpanTextView contentText = (SpanTextView) findViewById(R.id.tv_burn_text);
            String text = message.getRawContent();
            // Messages containing emoticon codes use the prebuilt styled text from the bean; all
            // other text is shown as-is.
            if (FacesDataPageUtil.hasExpression(text)) {
                contentText.setSpanText(message.getStyledText());
            } else {
                contentText.setNormalText(text);
            }
        } else if (EnumType.MessageType.PICTURE.code.equals(type)) {

            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

            contentStub.setLayoutResource(R.layout.stub_message_picture);
            contentStub.inflate();

            PhotoView photoView = (PhotoView) findViewById(R.id.iv_message_picture);
            String url = message.getRawContent();
            // The GIF check is by URL suffix, in lower or upper case only, so a URL like "a.Gif"
            // takes the static-image path. Both paths skip the memory cache and keep the source on
            // disk.
            if (url.endsWith("gif") || url.endsWith("GIF")) {
                Glide.with(ShowBurnMsgActivity.this).load(url).asGif().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);
            } else {
                Glide.with(ShowBurnMsgActivity.this).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);
            }


            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleFullscreen();
                }
            });
        } else if (EnumType.MessageType.VOICE.code.equals(type)) {

            contentStub.setLayoutResource(R.layout.stub_message_voice);
            contentStub.inflate();

            rippleBackground = (RippleBackground) findViewById(R.id.rippleView);
            voiceImage = (ImageView) findViewById(R.id.iv_burn_voice);
            timeText = (TextView) findViewById(R.id.tv_burn_voice_time);

            // The countdown starts from getSendTime(); for example, a value of 5 shows 5 and
            // reaches 0 after five ticks.
            remainingSeconds = message.getSendTime();
            timeText.setText(getString(R.string.message_play_time, remainingSeconds));


            // Shrinks the button to 85% on press and restores it on release, with a bouncy
            // half-second animation. Returning false leaves the event to the view, so the click
            // listener below still fires.
            voiceImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate().scaleX(0.85f).scaleY(0.85f).setInterpolator(new BounceInterpolator()).setDuration(500).start();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.animate().scaleX(1f).scaleY(1f).setInterpolator(new BounceInterpolator()).setDuration(500).start();
                            break;
                    }
                    return false;
                }
            });

            voiceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVoicePlayback(message);
                }
            });

            // Playback starts at once when the voice layout appears, without waiting for a tap.
            toggleVoicePlayback(message);
        } else if (EnumType.MessageType.VIDEO.code.equals(type)) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

            contentStub.setLayoutResource(R.layout.stub_message_video);
            contentStub.inflate();

            videoView = (VideoView) findViewById(R.id.vd_burn_video);
            setupVideo(message);
        } else if (EnumType.MessageType.LINK.code.equals(type)) {
            contentStub.setLayoutResource(R.layout.stub_message_link);
            contentStub.inflate();

            TextView linkTextView = (TextView) findViewById(R.id.tv_burn_link);
            linkTextView.setText(message.getLinkTitle());
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WebViewActivity.startWebView(ShowBurnMsgActivity.this, message.getLinkUrl(),
                            message.getLinkTitle());
                }
            });

        } else if (EnumType.MessageType.NOTIFY.code.equals(type)) {
            contentStub.setLayoutResource(R.layout.stub_message_notify);
            contentStub.inflate();

            // The notify layout reuses the iv_message_picture id, here filled with the message's
            // avatar URL rather than its content.
            ImageView imageView = (ImageView) findViewById(R.id.iv_message_picture);
            Glide.with(ShowBurnMsgActivity.this).load(message.getAvatarUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideo(MessageBean message) {
        String url = message.getRawContent();
        // An empty content URL leaves the VideoView unconfigured, so nothing plays.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        Uri uri = Uri.parse(url);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);

        videoView.requestFocus();
        // Playback starts automatically once the media is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector is built lazily on the first touch and then reused. onDown returns
                // true so the detector keeps receiving the rest of each gesture; otherwise double
                // taps would never be recognised.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ShowBurnMsgActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            super.onLongPress(e);
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    });
                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            // A single tap only logs; fullscreen is toggled by a double tap on
                            // video, unlike the single tap used for pictures.
                            LogUtil.logDebug("dds", "单击");
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            toggleFullscreen();
                            return true;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }
                    });
                }
                // The detector's result decides whether the VideoView consumes the touch.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Toggles on the player's static playing state. While playing, it pauses, resets the label to
     * the full time and stops the countdown. Otherwise it creates a new player, starts it, and
     * restarts the countdown from the full time.
     */
    private void toggleVoicePlayback(final MessageBean message) {
        String url = message.getRawContent();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (RecoderPlayer.isPlaying()) {
            remainingSeconds = message.getSendTime();
            timeText.setText(getString(R.string.message_play_time, remainingSeconds));

            rippleBackground.stopRippleAnimation();
            voiceImage.setImageResource(R.drawable.btn_bg_play_voice);
            RecoderPlayer.pause();
            // Removing the pending tick freezes the countdown; the label was already reset to the
            // full time above.
            countdownHandler.removeCallbacks(this.countdownRunnable);

        } else {

            rippleBackground.startRippleAnimation();
            voiceImage.setImageResource(R.drawable.btn_bg_pause_voice);
            recorderPlayer = new RecoderPlayer();
            recorderPlayer.play(url);

            // On natural completion the player is released and the UI returns to the idle state.
            // This mirrors the pause branch so a later tap starts playback from scratch.
            RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    RecoderPlayer.release();
                    voiceImage.setImageResource(R.drawable.btn_bg_play_voice);
                    rippleBackground.stopRippleAnimation();
                    countdownHandler.removeCallbacks(countdownRunnable);
                    remainingSeconds = message.getSendTime();
                    timeText.setText(getString(R.string.message_play_time, remainingSeconds));
                }
            });
            // Any pending tick is cleared before posting a new one, so repeated starts never run
            // two countdown chains at once.
            countdownHandler.removeCallbacks(this.countdownRunnable);
            remainingSeconds = message.getSendTime();
            timeText.setText(getString(R.string.message_play_time, remainingSeconds));
            countdownHandler.postDelayed(this.countdownRunnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        // Stops voice playback whenever the activity leaves the foreground.
        RecoderPlayer.stop();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only a view with id -1 triggers the back path; every other click is ignored.
        if (id == -1) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();

        // Notify messages lose their file path and raw content before being returned; all types
        // lose their styled text and are marked not visible, which is how the caller learns the
        // message was viewed.
        if (this.message.getMessageType().equals(EnumType.MessageType.NOTIFY.code)) {
            this.message.setFilePath("");
            this.message.setRawContent("");
        }
        this.message.setStyledText((SpannableString) null);
        this.message.setVisible(false);
        intent.putExtra("message", this.message);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {

        if (countdownHandler != null && this.countdownRunnable != null) {
            countdownHandler.removeCallbacks(this.countdownRunnable);
        }

        // Cancels the decrypt task in case it is still running, then recounts unread messages for
        // the conversation.
        this.decryptTask.cancel(true);
        markMessageRead();

        Util.clearGestureBoostContext(this);
        super.onDestroy();
    }

    private void markMessageRead() {

        // Runs on a pool thread. It counts the current user's unread messages keyed by
        // message.getText(), stores that count as the person-chat state, and asks the chat list to
        // refresh.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                //设置会话未读消息条数
                int count = MessageService.getInstance(appContext).countMessages(appContext.getUserId(), message.getText(), EnumType.ReadStatus.NOT_READ.code);
                MessageService.getInstance(appContext).setChatState(message.getText(), count, EnumType.CHATTYPE.PERSON.code);
                UIHelper.refreshChatList(appContext);
            }
        });
    }

    /**
     * True while the toolbar and system bars are shown; toggleFullscreen reads it to choose the
     * next state.
     */
    private boolean uiVisible = true;
    private final Runnable showTopBarRunnable = new Runnable() {

        @Override
        public void run() {
            // The top margin equals the status bar height because showSystemUi lays content out
            // under the status bar; without it the toolbar would sit beneath the bar.
            ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            Params.topMargin = WindowUtils.getStatusBarHeight(ShowBurnMsgActivity.this);
            toolbar.setLayoutParams(Params);
            toolbar.setVisibility(View.VISIBLE);
        }
    };

    private final Handler uiHandler = new Handler();
    private final Runnable hideUiRunnable = new Runnable() {

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // On API 19 and up it uses sticky immersive mode, hiding both status and navigation
            // bars. Older versions can only hide the status bar.
            if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    };
    GestureDetector gestureDetector;

    private void toggleFullscreen() {
        // Each call flips between the two modes; for example, a first call hides the UI because
        // uiVisible starts true.
        if (uiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @SuppressLint("InlinedApi")
    private void showSystemUi() {
        // Setting only layout flags drops the hide and fullscreen flags, so the bars reappear
        // while content stays laid out beneath them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        uiVisible = true;

        // Cancelling the opposite pending runnable keeps a quick toggle from applying a stale
        // state after the 300 ms delay. hideSystemUi does the same in reverse.
        uiHandler.removeCallbacks(hideUiRunnable);
        uiHandler.postDelayed(showTopBarRunnable, 300);
    }

    private void hideSystemUi() {
        // The toolbar goes immediately, while the system bars follow after 300 ms.
        toolbar.setVisibility(View.GONE);
        uiVisible = false;

        uiHandler.removeCallbacks(showTopBarRunnable);
        uiHandler.postDelayed(hideUiRunnable, 300);
    }


    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Trace for a start of 2: the tick at 1 s shows 1, at 2 s shows 0, and at 3 s
                    // sees 0 and removes the tick already queued by countdownRunnable, which ends
                    // the chain.
                    if (remainingSeconds == 0) {
                        timeText.setText(getString(R.string.message_play_time, remainingSeconds));
                        countdownHandler.removeCallbacks(countdownRunnable);
                    } else {
                        remainingSeconds--;
                        timeText.setText(ShowBurnMsgActivity.this.getString(R.string.message_play_time, remainingSeconds));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 倒计时
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Queues the next tick before sending this one's message, so the chain keeps running
            // until the handler removes the queued tick at zero, or until pause, completion or
            // onDestroy removes it.
            countdownHandler.postDelayed(countdownRunnable, 1000);
            countdownHandler.sendEmptyMessage(0);
        }
    };

}
