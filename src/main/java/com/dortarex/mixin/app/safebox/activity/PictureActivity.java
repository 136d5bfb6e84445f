/*
 * Shows one locally stored image full screen, opened with a scale-up animation from a thumbnail
 * view. onCreate binds the views and a PhotoViewAttacher, reads the path and file id from the
 * intent, then reads the file's MIME type: GIFs play in a separate ImageView, and other images go
 * into the zoomable view once Glide delivers them. A tap on the image or the back key cleans up
 * the attacher and closes with a fade-out, while the toolbar action opens the detail screen for
 * the same file id.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.StatusBarCompat;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示大图
 */
public class PictureActivity extends BaseActivity  implements View.OnClickListener{

    ImageView bigImageView;
    ProgressBar progressBar;
    PhotoViewAttacher photoAttacher;
    ImageView gifImageView;
    private String localPath;
    private long fileId = -1;

    /**
     * The new screen grows out of the given view's bounds, from its corner (0,0) to its full width
     * and height.
     */
    public static void startWithScaleAnimation(Activity activity, View view, String localPath, long id) {
        Intent intent = new Intent(activity, PictureActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("FILE_ID", id);
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeScaleUpAnimation(view,0,0,view.getWidth(),view.getHeight()).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_picture);
        // refresh must run first, because hideEmpty, the tap listener and loadPicture all use the
        // views and the attacher it creates.
        refresh();
        hideEmpty();

        // Set the listener
        setupTapListener();

        loadPicture();
    }

    private void refresh() {
        bigImageView = (ImageView) findViewById(R.id.iv_show_big);
        progressBar = (ProgressBar) findViewById(R.id.pro_show_big);
        // The attacher adds zoom and tap handling to bigImageView only, not to the GIF view.
        photoAttacher = new PhotoViewAttacher(bigImageView);

        gifImageView = (ImageView) findViewById(R.id.iv_show_big_gif);

        setupToolbarFull("", -1, null, -1, R.string.safe_file_info, this);
    }

    private void hideEmpty() {
        Intent intent = getIntent();
        if (intent.hasExtra("localPath")) { //查看本地 空间的大图
            localPath = intent.getStringExtra("localPath");
        }
        // Without a FILE_ID extra, fileId stays -1, and that value is still passed to the detail
        // screen.
        fileId = intent.getLongExtra("FILE_ID", -1);
    }

    /**
     * 设置Tap监听器
     */
    private void setupTapListener() {
        photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Detaches the attacher from the view before the exit transition runs.
                photoAttacher.cleanup();
                ActivityCompat.finishAfterTransition(PictureActivity.this);
                // 覆盖转换动画
                overridePendingTransition(0, R.anim.activity_image_fade_out);
            }
        });
    }

    private void loadPicture() {
        //此处只加载本地数据
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Only the file header is read: no pixels are decoded, but outMimeType is filled, e.g.
        // "image/gif".
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, option);
        String type= option.outMimeType;
        Log.d("image type -> ",String.valueOf(type));
        // If the header could not be read, the type is empty and nothing is loaded.
        if(!TextUtils.isEmpty(type)) {
            // Strips the six-character "image/" prefix, so "image/gif" becomes "gif" and
            // "image/png" becomes "png".
            String last = type.substring(6, type.length());
            if (last.equals("gif")) {
                Glide.with(this)
                        .load(localPath)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .placeholder(R.drawable.ic_placeholder)
                        .into(gifImageView);
                // The GIF view takes the place of the zoom view, and the progress bar goes at
                // once, because no listener waits for Glide here.
                bigImageView.setVisibility(View.INVISIBLE);
                gifImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                Glide.with(this)
                        .load(localPath)
                        .skipMemoryCache(true)
                        .listener(new RequestListener<String,GlideDrawable>(){
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        bigImageView.setImageDrawable(resource);
                        bigImageView.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);
                        photoAttacher.update();
                        return false;
                    }

                }).into(bigImageView);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Same exit path as a tap; finishAfterTransition does the finishing, so
        // super.onBackPressed is not called.
        photoAttacher.cleanup();
        ActivityCompat.finishAfterTransition(this);
        // 覆盖转换动画
        overridePendingTransition(0, R.anim.activity_image_fade_out);
    }

    @Override
    public void onClick(View v) {
        SafeFileInfoActivity.startWithId(this,fileId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
