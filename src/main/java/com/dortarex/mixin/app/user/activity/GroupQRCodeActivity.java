/*
 * onCreate reads the group from the intent, sets the name and avatar directly, then calls
 * loadQrCode. loadQrCode draws the code on the io scheduler and loads the resulting file with
 * Glide on the main thread. The group object is shared across threads: generateGroupQrCode is
 * called with it, and the path is read back from its extra info right after, so those two calls
 * must stay in that order.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.QRCodeUtil;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows a group's QR code, avatar and name; scanning the code asks to join the group.
 */
public class GroupQRCodeActivity extends BaseActivity {

    private ImageView ivQrCode;
    private ImageView ivAvatar;
    private TextView tvName;
    /**
     * Set once from the intent; a missing group closes the screen before anything is loaded.
     */
    private FriendCircleGroup group;

    public static void start(Activity activity, FriendCircleGroup group) {
        Intent intent = new Intent(activity, GroupQRCodeActivity.class);
        // The key must match the one onCreate reads.
        intent.putExtra("group", group);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        setupToolbar(getString(R.string.group_qr_code_title));
        ivQrCode = (ImageView) findViewById(R.id.iv_qr_code);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_nick_name);

        group = (FriendCircleGroup) getIntent().getSerializableExtra("group");
        // finish does not end onCreate by itself, so the return is needed to keep the lines below
        // from reading a null group.
        if (group == null) {
            finish();
            return;
        }
        tvName.setText(group.getGroupName());
        // Avatar loading is left to ImageLoader; only the QR code skips the caches.
        ImageLoader.getInstance().loadGroupAvatar(this, ivAvatar, group.getGroupAvatar());
        loadQrCode();
    }

    /**
     * The code is drawn to a file off the main thread; its path comes back in the group's extra info.
     */
    private void loadQrCode() {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on an io thread, which keeps the drawing off the main thread.
                QRCodeUtil.generateGroupQrCode(group);
                // The path is read from the group's extra info; the drawing call returns nothing.
                subscriber.onNext(group.getExtraInfo());
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when the pipeline reports a failure; the QR image then stays
                        // empty.
                        showStatus(R.string.app_exception);
                    }

                    @Override
                    public void onNext(String path) {
                        // A screen that is already closing, or a group with no path, gets no
                        // image.
                        if (isFinishing() || path == null) {
                            return;
                        }
                        // The file keeps its name when the group changes, so it is not taken from cache.
                        Glide.with(GroupQRCodeActivity.this).load(new File(path))
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivQrCode);
                    }
                });
    }
}
