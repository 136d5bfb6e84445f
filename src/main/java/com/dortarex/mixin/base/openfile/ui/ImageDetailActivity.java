/*
 * Shows one image file from a path in a zoomable PhotoView, with a toolbar button that opens
 * FileInfoActivity for the same ShowFileInfo. onCreate runs refresh to bind the views, hideEmpty
 * to read the extras, and loadImage to start Glide. hideEmpty hides a button that refresh found,
 * and loadImage needs the path that hideEmpty read, so the order is fixed. Tapping the image
 * toggles the toolbar and system bars through one Handler and two runnables posted 300 ms ahead,
 * each direction cancelling the other's pending runnable. When clearFile is set, onDestroy deletes
 * the file.
 */
package com.dortarex.mixin.base.openfile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.ThreadPoolManager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Show Android photos (large images with quick touch zoom)
 */
public class ImageDetailActivity extends BaseActivity implements View.OnClickListener {

    private PhotoView photoView;

    private ProgressBar progressBar;

    private TextView toolbarButton4;

    private int fromType;

    private String path;

    /**
     * Defaults to true when the extra is absent, so a caller must pass false to keep the file
     * after this screen closes.
     */
    private boolean clearFile;

    private ShowFileInfo showFileInfo;

    /**
     * Packs the four values under the keys hideEmpty reads and starts this screen for a result,
     * with resultCode used as the request code.
     */
    public static void start(Activity context, int fromType, boolean clearFile,
                             String path, ShowFileInfo showFileInfo, int resultCode) {
        Intent intent = new Intent(context, ImageDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fromType", fromType);
        bundle.putBoolean("clearFile", clearFile);
        bundle.putString("path", path);
        bundle.putSerializable("ShowFileInfo", showFileInfo);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        refresh();
        hideEmpty();
        loadImage();
    }

    @Override
    protected void onDestroy() {
        // Deletion runs on a pool thread, so the file may still exist briefly after the activity
        // is gone. A turn of the screen makes the activity again, which shows the same file.
        if (clearFile && !isChangingConfigurations()) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    FilesUtil.deleteFileOrDir(path);
                }
            });
        }
        super.onDestroy();
    }

    private void refresh() {
        // This activity is passed as the toolbar's click listener; onClick acts only on
        // btn_toolbar.
        setupToolbarWithListener("", this);
        toolbarButton4 = (TextView) findViewById(R.id.btn_toolbar);
        toolbarButton4.setText(R.string.file_info_btn_right);
        toolbarButton4.setOnClickListener(this);

        photoView = (PhotoView) findViewById(R.id.iv_picture);
        progressBar = (ProgressBar) findViewById(R.id.pro_show_big);
    }

    private void hideEmpty() {
        Bundle bundle = getIntent().getExtras();
        // A missing fromType counts as CloudFiles; only the SecEMS source hides the file-info
        // button.
        fromType = bundle.getInt("fromType", EnumType.SafeFileFromType.CloudFiles.code);
        path = bundle.getString("path");
        clearFile = bundle.getBoolean("clearFile", true);
        showFileInfo = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");
        if (fromType == EnumType.SafeFileFromType.SecEMS.code) {
            toolbarButton4.setVisibility(View.GONE);
        }
    }

    private void loadImage() {
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleChrome();
            }
        });

        // The spinner stays up until the first onResourceReady hides it. Both listeners return
        // false, so Glide still hands the image or the error to the PhotoView itself, and on a
        // failed load the spinner is not hidden.
        progressBar.setVisibility(View.VISIBLE);
        // The test is case-sensitive and needs no dot, so "a.gif" and "xgif" load as animated GIFs
        // with the source cached on disk, while "a.GIF" decodes as a still image. Both branches
        // bypass the memory cache.
        if (path.endsWith("gif")) {
            Glide.with(this).load(path)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.ic_placeholder)
                    .listener(new RequestListener<String, GifDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
        } else {
            Glide.with(this).load(path)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.ic_placeholder)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar:
                FileInfoActivity.start(this, showFileInfo);
                break;
        }
    }

    //-----------------------------------------toolbar and system bars on tap-----------------------------------------

    private final Handler handler = new Handler();

    /**
     * Flips at tap time rather than when the delayed runnable runs, so a second tap within 300 ms
     * reverses the pending change.
     */
    private boolean chromeVisible = true;


    private void toggleChrome() {
        if (chromeVisible) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    /**
     * Pushes the toolbar down by the status bar height, since showChrome lets the content lay out
     * under the status bar.
     */
    private final Runnable showChromeRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams());
            layoutParams.topMargin = StatusBarCompat.getStatusBarHeight((Context) ImageDetailActivity.this);
            toolbar.setLayoutParams(layoutParams);
            toolbar.setVisibility(View.VISIBLE);
        }
    };

    private void showChrome() {
        // Clearing the hide flags while keeping the two layout flags brings the bars back without
        // resizing the content under them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        chromeVisible = true;
        // Cancelling a pending hide keeps a quick hide-then-show from ending with the bars hidden.
        handler.removeCallbacks(hideChromeRunnable);
        handler.postDelayed(showChromeRunnable, 300);
    }

    private final Runnable hideChromeRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // From KitKat on, sticky immersive mode lets a swipe show the bars briefly before they
            // hide again; older versions only hide the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    };

    private void hideChrome() {
        // The toolbar goes at once and the system bars 300 ms later; showing works in reverse,
        // with the bars first and the toolbar after the delay.
        toolbar.setVisibility(View.GONE);

        chromeVisible = false;
        handler.removeCallbacks(showChromeRunnable);
        handler.postDelayed(hideChromeRunnable, 300);
    }
}
