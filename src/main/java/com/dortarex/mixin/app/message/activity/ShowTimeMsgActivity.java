/*
 * Shows one burn-after-reading message full screen. onCreate reads the MessageBean from the intent
 * and DecryptMessageTask decrypts it. showMessage then inflates the single ViewStub with a layout
 * chosen by message type: text, picture, voice, video, link or notify. Voice playback drives a
 * one-second countdown through countdownRunnable and countdownHandler, which share
 * remainingSeconds, and a double tap on the video toggles the toolbar and system bars through
 * uiHandler and controlsVisible. Leaving returns the message as the activity result, and onDestroy
 * updates the chat's unread state on a pool thread and refreshes the chat list.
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
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.skyfishjy.library.RippleBackground;
import com.dortarex.mixin.AppContext;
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
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.SpanTextView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 阅后即焚消息
 */

public class ShowTimeMsgActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts as the intent's extra and is replaced by the decrypted bean in showMessage;
     * onBackPressed returns it and markAsRead reads it.
     */
    private MessageBean message;
    private DecryptMessageTask decryptTask;
    /**
     * ViewStub.inflate removes the stub from the hierarchy and cannot be called again, so
     * showMessage picks exactly one layout per activity instance.
     */
    private ViewStub messageStub;
    /**
     * Created lazily on the first touch of the video view, then reused for every later touch.
     */
    GestureDetector gestureDetector;
    private VideoView videoView;
    private ImageView voiceButton;
    private TextView voiceTimeText;
    private RecoderPlayer recorderPlayer;
    private RippleBackground rippleView;
    /**
     * Seconds left on the voice countdown, seeded from the message's send time in showMessage; it
     * keeps its value while playback is paused, so resuming continues from there.
     */
    private long remainingSeconds = 0;
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (remainingSeconds == 0) {
                        voiceTimeText.setText(getString(R.string.message_play_time, remainingSeconds));
                        countdownHandler.removeCallbacks(countdownRunnable);
                    } else {
                        remainingSeconds--;
                        voiceTimeText.setText(getString(R.string.message_play_time, remainingSeconds));
                    }
                    break;
            }
        }
    };
    /**
     * Reschedules itself one second ahead before signalling the handler, so the loop runs until
     * the handler or a pause removes the pending post; playVoice starts it.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownHandler.postDelayed(countdownRunnable,
                    1000);
            countdownHandler.sendEmptyMessage(0);
        }
    };
    /**
     * True while the toolbar and system bars are shown; toggleChrome reads it and showSystemUi and
     * hideSystemUi set it.
     */
    private boolean controlsVisible = true;
    /**
     * Posted 300 ms after showSystemUi. The layout flags set there let content draw under the
     * status bar, so the toolbar is pushed down by the status bar height before it becomes
     * visible.
     */
    private final Runnable showTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            mp.topMargin = WindowUtils.getStatusBarHeight(ShowTimeMsgActivity.this);
            toolbar.setLayoutParams(mp);
            toolbar.setVisibility(View.VISIBLE);
        }
    };
    private final Handler uiHandler = new Handler();
    /**
     * Posted 300 ms after hideSystemUi. On API 19 and above it hides the status and navigation
     * bars in sticky immersive mode; older versions only hide the status bar.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= 19)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    };

    /**
     * Starts the viewer for a result with request code 2008; onBackPressed hands the message back
     * in the "message" extra.
     */
    public static void launch(Activity activity, MessageBean message) {
        Intent intent = new Intent(activity, ShowTimeMsgActivity.class);
        intent.putExtra("message", message);
        activity.startActivityForResult(intent, 2008);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_burn_msg);
        setupToolbarFull("title", -1,
                this, -1, -1, null);
        Intent intent = getIntent();
        if (intent.hasExtra("message")) {
            message = (MessageBean) intent.getSerializableExtra("message");
        }
        // The stub must be looked up before decryption starts, because the task's success callback
        // inflates it in showMessage.
        refresh();
        hideEmpty();
        decryptMessage();
        initListeners();
    }

    private void refresh() {
        messageStub = (ViewStub) findViewById(R.id.stub_message);
    }

    private void decryptMessage() {
        startDecryptTask();
    }

    private void startDecryptTask() {
        // Only onDecryptSuccess reacts; the start and failure callbacks leave the screen
        // unchanged.
        decryptTask = new DecryptMessageTask(this, message, new DecryptInterface() {
            @Override
            public void onDecryptSuccess(MessageBean decryptMessage) {
                ShowTimeMsgActivity.this.showMessage(decryptMessage);
            }

            @Override
            public void onDecryptStart(MessageBean decryptMessage) {

            }

            @Override
            public void onDecryptFailed(MessageBean failureMessage) {

            }
        });
        // The task is kept in a field so onDestroy can cancel it if the activity goes away
        // mid-decryption.
        decryptTask.execute(new Integer[]{0});
    }

    /**
     * Stores the decrypted bean so that back navigation and markAsRead see it, then compares the
     * type code against each EnumType.MessageType in turn. A type matching none of them leaves the
     * stub uninflated.
     */
    private void showMessage(final MessageBean decryptMessage) {
        this.message = decryptMessage;
        String messageType = decryptMessage.getMessageType();

        if (EnumType.MessageType.TEXT.code.equals(messageType)) {
            messageStub.setLayoutResource(R.layout.stub_message_text);
            messageStub.inflate();
            SpanTextView burnTextView = (SpanTextView) findViewById(R.id.tv_burn_text);
            String rawContent = decryptMessage.getRawContent();
            // Text that contains emoticon codes is converted to spans through FacesDataPageUtil;
            // anything else is set as plain text.
            if (FacesDataPageUtil.hasExpression(rawContent)) {
                burnTextView.setSpanText(FacesDataPageUtil.getInstance(AppContext.getInstance()).parseExpressions(AppContext.getInstance(), rawContent));
            } else {
                burnTextView.setNormalText(rawContent);
            }
        } else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            setTitle(R.string.picture);
            messageStub.setLayoutResource(R.layout.stub_message_picture);
            // The picture stub gets match-parent params before inflating, so the zoomable
            // PhotoView fills the screen.
            messageStub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            messageStub.inflate();
            PhotoView photoView = (PhotoView) findViewById(R.id.iv_message_picture);
            String filePath = decryptMessage.getRawContent();
            // The suffix check on the path matches only all-lower or all-upper case: "a.gif" and
            // "a.GIF" load as animated GIFs, but "a.Gif" does not. Both branches skip Glide's
            // memory cache and keep the source on disk.
            if (filePath.endsWith("gif") || filePath.endsWith("GIF")) {
                Glide.with(this)
                        .load(filePath)
                        .asGif()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(photoView);
            } else {
                Glide.with(this)
                        .load(filePath)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(photoView);
            }
            // A single tap on the picture closes the viewer through onBackPressed, so the result
            // is still set, and it plays a scale animation.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    onBackPressed();
                    overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
                }
            });
        } else if (EnumType.MessageType.VOICE.code.equals(messageType)) {
            setTitle(R.string.voice);
            messageStub.setLayoutResource(R.layout.stub_message_voice);
            messageStub.inflate();
            rippleView = (RippleBackground) findViewById(R.id.rippleView);
            voiceButton = (ImageView) findViewById(R.id.iv_burn_voice);
            voiceTimeText = (TextView) findViewById(R.id.tv_burn_voice_time);
            // The send time is taken as the number of seconds to count down, shown before playback
            // starts.
            remainingSeconds = decryptMessage.getSendTime();
            voiceTimeText.setText(getString(R.string.message_play_time, remainingSeconds));
            // Each tap toggles between play and pause through playVoice.
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVoice(decryptMessage);
                }
            });
        } else if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            setTitle(R.string.video);
            messageStub.setLayoutResource(R.layout.stub_message_video);
            messageStub.inflate();
            videoView = (VideoView) findViewById(R.id.vd_burn_video);
            playVideo(decryptMessage);
        } else if (EnumType.MessageType.LINK.code.equals(messageType)) {
            messageStub.setLayoutResource(R.layout.stub_message_link);
            messageStub.inflate();
            TextView textView = (TextView) findViewById(R.id.tv_burn_link);
            textView.setText(decryptMessage.getLinkTitle());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link opens in the in-app web view, with the link title passed along.
                    WebViewActivity.startWebView(ShowTimeMsgActivity.this, decryptMessage.getLinkUrl(), decryptMessage.getLinkTitle());
                }
            });
        } else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
            setTitle(R.string.picture);
            messageStub.setLayoutResource(R.layout.stub_message_notify);
            messageStub.inflate();
            ImageView imageView = (ImageView) findViewById(R.id.iv_message_picture);
            // The notify layout loads the avatar URL as a GIF under the picture title.
            Glide.with(this).load(decryptMessage.getAvatarUrl()).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void playVideo(MessageBean message) {
        String filePath = message.getRawContent();
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        Uri uri = Uri.parse(filePath);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector and its double-tap listener are built only on the first touch.
                if (gestureDetector == null) {
                    //创建手势监听器GestureDetector
                    gestureDetector = new GestureDetector(ShowTimeMsgActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        //长按监听
                        @Override
                        public void onLongPress(MotionEvent e) {
                            LogUtil.logDebug("dds", "长按");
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
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // A double tap toggles the toolbar and system bars; a confirmed single
                            // tap is consumed with no action.
                            toggleChrome();
                            LogUtil.logDebug("dds", "双击");
                            return true;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }

                    });
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Does nothing for an empty path. While RecoderPlayer reports playing, a tap pauses it, stops
     * the ripple, restores the play icon and halts the countdown. Otherwise a tap starts a new
     * RecoderPlayer, shows the pause icon and restarts the countdown one second later. On
     * completion the player is released and the idle visuals come back, while the countdown stops
     * on its own at zero.
     */
    private void playVoice(MessageBean message) {
        String filePath = message.getRawContent();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (RecoderPlayer.isPlaying()) {
            rippleView.stopRippleAnimation();
            voiceButton.setImageResource(R.drawable.btn_bg_play_voice);
            RecoderPlayer.pause();
            countdownHandler.removeCallbacks(countdownRunnable);
        } else {
            rippleView.startRippleAnimation();
            voiceButton.setImageResource(R.drawable.btn_bg_pause_voice);
            recorderPlayer = new RecoderPlayer();
            recorderPlayer.play(filePath);
            RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    RecoderPlayer.release();
                    voiceButton.setImageResource(R.drawable.btn_bg_play_voice);
                    rippleView.stopRippleAnimation();
                }
            });
            countdownHandler.postDelayed(countdownRunnable, 1000);
        }
    }


    private void hideEmpty() {
    }

    @Override
    protected void onPause() {
        // Stops voice playback whenever the activity leaves the foreground.
        RecoderPlayer.stop();
        super.onPause();
    }

    private void initListeners() {
    }

    @Override
    public void onClick(View v) {
        // Only a view whose id is -1 triggers back navigation.
        int viewId = v.getId();
        if (viewId == -1) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the current message, which is the decrypted bean once showMessage has run, so
        // the caller can update its copy.
        Intent data = new Intent();
        data.putExtra("message", message);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending countdown tick so the handler no longer touches views. It then
        // updates the read state and cancels decryption if that is still running.
        countdownHandler.removeCallbacks(countdownRunnable);
        markAsRead();
        decryptTask.cancel(true);
        super.onDestroy();
    }

    private void markAsRead() {
        // 当做已读处理
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                int unReadCount = MessageService.getInstance(appContext).countMessages(
                        appContext.getUserId(), message.getText(), EnumType.ReadStatus.NOT_READ.code);
                MessageService.getInstance(appContext).setChatState(message.getText(), unReadCount,
                        EnumType.CHATTYPE.PERSON.code);
                UIHelper.refreshChatList(appContext);
            }
        });
    }

    /******************************* Fullscreen Start */
    private void toggleChrome() {
        // Switches between the shown and hidden chrome states recorded in controlsVisible.
        if (controlsVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @SuppressLint("InlinedApi")
    private void showSystemUi() {
        // Lets content extend under the bars while they are shown and cancels a pending hide. The
        // toolbar returns 300 ms later with its margin adjusted.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        uiHandler.removeCallbacks(hideSystemUiRunnable);
        uiHandler.postDelayed(showTopBarRunnable, 300L);
    }

    private void hideSystemUi() {
        // The toolbar hides at once and any pending show is cancelled, so a quick show followed by
        // a hide does not bring the toolbar back; the bars follow 300 ms later.
        toolbar.setVisibility(View.GONE);
        controlsVisible = false;
        uiHandler.removeCallbacks(showTopBarRunnable);
        uiHandler.postDelayed(hideSystemUiRunnable, 300L);

    }

    /****************************** Fullscreen End */
}
