/*
 * Video player view built in code. The constructor stacks a full-size VideoView with a
 * MediaController and a half-transparent top bar holding the title, a status text, an info button
 * and a full-screen toggle. Battery and network broadcasts, each switched on by its own setter,
 * write into shared text fields that showState joins into the status text. Full screen forces
 * landscape and resizes this view's own layout params to the size given through setScreenSize,
 * then restores the saved size on exit. The owner must call destroyVideo to stop playback and
 * unregister the receivers.
 */
package com.dalsanor.videoplayer.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * A video player view: an android.widget.VideoView with the system playback controls, a top bar
 * with the title, battery and network state, an info button and a full-screen switch.
 */
public class MNVideoPlayer extends FrameLayout {

    /** Tapping the info button of the top bar. */
    public interface OnVideoInfoListener {
        void onVideoInfoClick();
    }

    private final VideoView videoView;
    private final TextView titleView;
    private final TextView stateView;
    private final TextView infoButton;
    private OnVideoInfoListener infoListener;

    /**
     * The loaded path; prepareVideo does not reload when given the same path again, so playback
     * keeps its position.
     */
    private String videoPath;
    /**
     * Both stay 0 until setScreenSize is called, and entering full screen before that sets this
     * view to 0 x 0.
     */
    private int screenWidth;
    private int screenHeight;
    private boolean fullScreen;
    /**
     * The size saved when entering full screen; MATCH_PARENT or WRAP_CONTENT values are saved and
     * restored as they are.
     */
    private int smallWidth;
    private int smallHeight;

    private boolean needBatteryListen;
    private boolean needNetChangeListen;
    /**
     * Empty until the first broadcast arrives.
     */
    private String batteryText = "";
    private String networkText = "";
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver netReceiver;

    public MNVideoPlayer(Context context) {
        this(context, null);
    }

    public MNVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MNVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        // Added first so that the top bar, added last, is drawn over the video.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        MediaController controller = new MediaController(context);
        // The controls are placed relative to this whole view, not just the video.
        controller.setAnchorView(this);
        videoView.setMediaController(controller);

        LinearLayout topBar = new LinearLayout(context);
        // ARGB with alpha 0x80, so the video shows through the bar at about half opacity.
        topBar.setBackgroundColor(0x80000000);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Padding in pixels, not density-independent units.
        topBar.setPadding(16, 8, 16, 8);
        titleView = barText(context);
        // Zero width with weight 1 gives the title all the width left over and pushes the other
        // items to the right end.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        stateView = barText(context);
        topBar.addView(stateView);
        infoButton = barText(context);
        infoButton.setText("  ⓘ  ");
        // Hidden until setOnVideoInfoListener gets a non-null listener.
        infoButton.setVisibility(GONE);
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoListener != null) {
                    infoListener.onVideoInfoClick();
                }
            }
        });
        topBar.addView(infoButton);
        TextView fullScreenButton = barText(context);
        fullScreenButton.setText("  ⛶  ");
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullScreen) {
                    exitFullScreen();
                } else {
                    enterFullScreen();
                }
            }
        });
        topBar.addView(fullScreenButton);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private static TextView barText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(true);
        return text;
    }

    /** The size of the whole screen, used in full screen. */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setIsNeedBatteryListen(boolean need) {
        needBatteryListen = need;
        // Passing false only hides the battery text in showState; the receiver stays registered
        // until destroyVideo.
        if (need && batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // The level is scaled to a percentage: level 45 with scale 50 gives 90%;
                    // Math.max keeps a zero scale from dividing by zero, and a missing level shows
                    // nothing.
                    batteryText = level < 0 ? "" : (level * 100 / Math.max(scale, 1)) + "%";
                    showState();
                }
            };
            // The battery broadcast is sticky, so registering delivers the current level at once.
            // The receiver is registered on the view's context, which destroyVideo must unregister
            // from.
            getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public void setIsNeedNetChangeListen(boolean need) {
        needNetChangeListen = need;
        if (need && netReceiver == null) {
            netReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                    // No active network or one not connected shows offline; any connected type
                    // other than Wi-Fi counts as mobile.
                    networkText = info == null || !info.isConnected() ? "offline"
                            : info.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "mobile";
                    showState();
                }
            };
            getContext().registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void showState() {
        // Network Wi-Fi and battery 80% give "Wi-Fi 80%"; with one switched off, trim removes the
        // leftover space.
        String text = (needNetChangeListen ? networkText : "") + " " + (needBatteryListen ? batteryText : "");
        stateView.setText(text.trim());
    }

    public void setOnVideoInfoListener(OnVideoInfoListener listener) {
        infoListener = listener;
        infoButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    /** Loads the video at path, titled title, without starting it. */
    public void prepareVideo(String path, String title) {
        titleView.setText(title);
        // A null path only changes the title and keeps the loaded video.
        if (path != null && !path.equals(videoPath)) {
            videoPath = path;
            videoView.setVideoPath(path);
        }
    }

    /** Plays the video at path, loading it first when another one is loaded. */
    public void playVideo(String path, String title) {
        prepareVideo(path, title);
        // VideoView waits until the media is prepared before it actually starts.
        videoView.start();
    }

    public void pauseVideo() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    private void enterFullScreen() {
        // Without an Activity context the toggle does nothing and fullScreen stays false.
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup.LayoutParams params = getLayoutParams();
        smallWidth = params.width;
        smallHeight = params.height;
        // Width takes the larger value whatever the orientation in which the size was given: 1080
        // x 1920 becomes 1920 x 1080.
        params.width = Math.max(screenWidth, screenHeight);
        params.height = Math.min(screenWidth, screenHeight);
        setLayoutParams(params);
        fullScreen = true;
    }

    public void exitFullScreen() {
        // The guard makes sure the saved size is restored only after enterFullScreen has stored
        // it.
        if (!fullScreen) {
            return;
        }
        // Portrait is forced on exit, not whatever orientation was requested before full screen.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = smallWidth;
        params.height = smallHeight;
        setLayoutParams(params);
        fullScreen = false;
    }

    /** Stops playing and releases the player and the listeners. */
    public void destroyVideo() {
        // Releases the media player; a later playVideo with the same path does not reload it,
        // because videoPath is unchanged.
        videoView.stopPlayback();
        // Each field is set to null after unregistering, so a second destroyVideo does not
        // unregister the same receiver again, which would throw.
        if (batteryReceiver != null) {
            getContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        if (netReceiver != null) {
            getContext().unregisterReceiver(netReceiver);
            netReceiver = null;
        }
    }
}
