/*
 * Shows one image full screen with zoom support. The source is a drawable resource, a local file
 * or a remote URL, chosen by the "type" extra. On a long press, a local file can be imported into
 * the safe box or copied to an export folder. onCreate binds the views, reads the extras and wires
 * a tap or click to close the screen with a fade-out, then starts the image load. When a
 * MessageBean extra is present, its raw content becomes localPath, and saveToSafeBox takes the
 * encryption key and the source path from that bean.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowBigImageActivity extends BaseActivity implements View.OnLongClickListener{

    private int showType;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private String imageUrl;
    private String localPath;
    private int imageRes;
    /**
     * Stays null unless the "MESSAGE_BEAN" extra is present; saveToSafeBox depends on it.
     */
    private MessageBean messageBean = null;

    /**
     * Sets type 1, so the image is loaded from a resource and a plain click closes the screen.
     */
    public static void startWithRes(final Activity activity, View sharedView, int imageRes){
        Intent intent = new Intent(activity, ShowBigImageActivity.class);
        intent.putExtra("imageRes",imageRes);
        intent.putExtra("type",1);
        activity.startActivity(intent);
    }

    /**
     * Sets type 3, so the URL is resolved and loaded at a requested size, with the unsized image
     * as its thumbnail.
     */
    public static void startWithUrl(final Activity activity, View sharedView, String url){
        Intent intent = new Intent(activity,ShowBigImageActivity.class);
        intent.putExtra("imageUrl",url);
        intent.putExtra("type", 3);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_show_big_image);

        refresh();
        hideEmpty();
        loadImage();
    }

    private void refresh() {
        photoView = (PhotoView)findViewById(R.id.iv_show_big);
        progressBar = (ProgressBar)findViewById(R.id.pro_show_big);
    }

    private void hideEmpty() {

        Intent intent = getIntent();
        if(intent.hasExtra("type")) {
            // Without a "type" extra, showType stays 0, so loadImage matches no branch and only
            // hides the progress bar.
            showType = intent.getIntExtra("type", 2);
        }
        if(intent.hasExtra("imageUrl")) {
            imageUrl = intent.getStringExtra("imageUrl");
        }
        if(intent.hasExtra("localPath")) {
            localPath =  intent.getStringExtra("localPath");
        }
        if(intent.hasExtra("imageRes")) {
            imageRes = intent.getIntExtra("imageRes", R.drawable.app_avatar_default);
        }

        if(intent.hasExtra("MESSAGE_BEAN")) {
            messageBean = (MessageBean) intent.getSerializableExtra("MESSAGE_BEAN");
        }

        // The bean's raw content overrides any "localPath" extra.
        if(messageBean != null) {
            localPath = messageBean.getRawContent();
        }

        // Types other than 1 close on PhotoView's view tap and also get the long-press menu;
        // resource images only close on a plain click.
        if (showType!=1) {
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View arg0, float arg1, float arg2) {
                    ActivityCompat.finishAfterTransition(ShowBigImageActivity.this);
                    // The zero enter animation and the fade-out exit animation replace the default
                    // transition for the closing screen.
                    overridePendingTransition(0,R.anim.activity_image_fade_out);
                }
            });

            photoView.setOnLongClickListener(this);
        } else {
            photoView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ActivityCompat.finishAfterTransition(ShowBigImageActivity.this);
                    overridePendingTransition(0,R.anim.activity_image_fade_out);
                }
            });
        }
    }

    // type: 1 = drawable resource, 2 = local file, 3 = remote url with thumbnail, 4 = url without memory-cache skip
    private void loadImage() {
        if (showType == 1) {
            ImageLoader.getInstance().loadResource(this, photoView, imageRes);
            progressBar.setVisibility(View.GONE);
        } else if (showType==2){
            Glide.with(this)
                    .load(localPath)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(photoView);
        } else if(showType==3) {
            // When the resolved URL is empty, the default avatar is shown instead of making a
            // network request.
            imageUrl = UriUtil.resolveUrl(imageUrl);
            if(TextUtils.isEmpty(imageUrl)) {
                ImageLoader.getInstance().loadResource(this, photoView, R.drawable.app_avatar_default);
            } else {
                DrawableTypeRequest<String> preLoad = Glide.with(ShowBigImageActivity.this).load(imageUrl);
                // For example, a resolved URL ending in "?id=5" becomes "...?id=5&size=800x800".
                // The plain URL loads as the thumbnail while this sized version arrives.
                String sizedUrl = imageUrl + "&size=800x800";
                Glide.with(ShowBigImageActivity.this)
                        .load(sizedUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .thumbnail(preLoad)
                        .into(photoView);
            }
        } else if(showType==4){
            Glide.with(this)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(photoView);
        }
        // Glide loads asynchronously, so the bar is hidden as soon as the requests are issued, not
        // when the image actually appears.
        progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        // The back button closes without the fade-out override that taps use.
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public boolean onLongClick(View view) {

        // Every path returns false, so the long click is always reported as unconsumed.
        if(TextUtils.isEmpty(localPath)) return false;
        final File file = new File(localPath);
        // A missing file only shows a status; no menu opens.
        if (!file.exists()) {
            showStatus(R.string.file_does_not_exist);
            return false;
        }

        // The switch below relies on this order: index 0 imports into the safe box and index 1
        // saves to storage.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.safe_import_to_safe));
        items.add(getString(R.string.save_to_storage));
        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, items);
        dialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                dialog.dismiss();

                switch (arg2) {
                    case 0:
                        // saveToSafeBox shows the success status itself, only when the file was added.
                        saveToSafeBox(file);
                        break;
                    case 1:
                        FilesUtil.copyFile(localPath, PathConfig.secEmsImgDir + file.getName());
                        // The toast shows the destination path: the export image directory plus
                        // the original file name.
                        showToast(getString(R.string.safe_export_success, PathConfig.secEmsImgDir + file.getName()));
                        break;
                }

            }
        });

        return false;
    }

    public void saveToSafeBox(File file) {
        try {
            BitmapFactory.Options options=new BitmapFactory.Options();
            // Only the bounds are decoded, which fills outWidth and outHeight without loading the
            // pixels; the dimensions are recorded in the safe file entry.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // The new id is the current count plus one; for example, with 7 stored files the new
            // entry gets id 8.
            int safeId = SafeService.getInstance(appContext).getCount();
            safeId++;
            int inFolder = 1;
            String name = "";
            String content = file.getName();
            // The destination joins the safe pictures directory with the name that
            // getUniqueFileName returns for the original file name.
            String path = PathConfig.getSafePicturesDir()
                    + FilesUtil.getUniqueFileName(new File(PathConfig.getSafePicturesDir()), file.getName());
            long width = options.outWidth;
            long height = options.outHeight;
            //image duration
            long duration = 0;
            int fileType = EnumType.SafeFileType.OTHER.code;
            // This reads from messageBean; when no bean was passed, the call throws, the catch
            // below logs the error, and no success status appears.
            String asePassword = messageBean.getEncryptedKey();
            String proPassword = "";

            // The size and the dimensions come from the long-pressed file, while the copy below
            // reads the bean's file path.
            long size = file.exists() ? file.length() : 0;
            String sourceSafepath = EnumType.SafeFromWhere.SafeBox.source;
            int fromType = EnumType.SafeFileFromType.SafeGallery.code;

            FilesUtil.copyFile(messageBean.getFilePath(), path);

            SafeFile safeFile = new SafeFile(safeId, inFolder, name, content, path, size, width, height,
                    duration, asePassword, proPassword, fileType, "", sourceSafepath, fromType);
            SafeService.getInstance(appContext).addFile(safeFile);
            showStatus(R.string.safe_save_success);
        } catch (Exception e) {
            // Any failure during the import is only logged, and the user sees no message.
            Logger.e("encrypt error:" + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
