/*
 * Hosts a full-screen JCameraView that takes a photo or records a video and returns the resulting
 * file path to the caller as an activity result. start launches it for a result, passing the
 * feature flags and save directory as extras. onCreate makes this activity the view's error and
 * capture listener, then applies those extras to the view. A captured bitmap is saved as a JPEG
 * and returned with result code 513, and a recorded video path with 514; errors and refused
 * permissions just close the screen.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.lisenter.ErrorListener;
import com.cjt2325.cameralibrary.lisenter.JCameraListener;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;

import java.io.File;

public class CameraActivity extends BaseActivity implements ErrorListener, JCameraListener {

    private JCameraView cameraView;

    /**
     * Only an initial value: initData replaces it with the "path" extra, which is null when the
     * caller passed none.
     */
    private String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private int feature;

    public static void start(Activity activity, int feature, String path) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("feature", feature);
        intent.putExtra("path", path);
        // The request code evaluates to 1 << 8 | 1 = 257, so the caller's onActivityResult must
        // compare against 257.
        activity.startActivityForResult(intent, 1 << 8 | 1);
        activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_actvity);
        // initView must run first, because initData configures the cameraView that initView looks
        // up.
        initView();
        initData();
    }

    private void initView() {
        cameraView = (JCameraView) findViewById(R.id.camera_view);
        cameraView.setErrorListener(this);
        cameraView.setJCameraLisenter(this);
    }

    private void initData() {
        // 259 is used only when the caller gave no "feature" extra, and it is passed to
        // setFeatures unchanged.
        feature = getIntent().getIntExtra("feature", 259);
        savePath = getIntent().getStringExtra("path");
        cameraView.setSaveVideoPath(savePath);
        cameraView.setFeatures(feature);
        cameraView.setMediaQuality(1200000);
    }

    @Override
    public void captureSuccess(Bitmap bitmap) {
        // The returned path is the only sign of success; a null or empty path leaves the screen
        // open with no result set.
        String url = FilesUtil.saveBitmapAsJpeg(bitmap, savePath);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        File file = new File(url);

        // The result is sent only when the JPEG is really on disk, so the caller always gets an
        // existing file with code 513.
        if (file.exists()) {
            Intent intent = new Intent();
            intent.putExtra("file", url);
            setResult(513, intent);
            finish();
            overridePendingTransition(0, R.anim.push_bottom_out);
        }
    }

    @Override
    public void recordSuccess(String url, Bitmap firstFrame) {
        Intent intent = new Intent();
        intent.putExtra("file", url);
        // The video path is passed back as the view reports it, without the existence check used
        // for photos.
        setResult(514, intent);
        finish();
    }

    @Override
    public void onError() {
        finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void cameraPermissionError() {
        // Any answer to the dialog closes the screen, since the view cannot run without the
        // permission.
        showDialog(this, null, getString(R.string.permission_take_photo), new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                finish();
            }
        });
    }

    @Override
    public void audioPermissionError() {
        showDialog(this, null, getString(R.string.permission_tips), new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // KitKat and later get sticky immersive mode, which hides both status and navigation bars;
        // older versions only hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is resumed and paused together with the activity, so the camera is held only
        // while the screen is in the foreground.
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.onPause();
    }
}
