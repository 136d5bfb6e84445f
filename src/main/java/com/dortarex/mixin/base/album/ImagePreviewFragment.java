/*
 * Displays a single local image file in a pinch-zoomable view. newInstance stores the path in the
 * fragment arguments, and onCreateView reads it back. onCreateView loads the file through Glide
 * into the ImageView asynchronously, then attaches a tap listener that forwards taps to the
 * hosting ImagePreviewActivity.
 */
package com.dortarex.mixin.base.album;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortarex.mixin.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 预览图片
 *
 */
public class ImagePreviewFragment extends Fragment {

    public static ImagePreviewFragment newInstance(String path) {
        ImagePreviewFragment instance = new ImagePreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        instance.setArguments(bundle);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        final ImageView previewImage = (ImageView) view.findViewById(R.id.preview_image);
        // The attacher is created before the bitmap arrives, so update() is called once it does to
        // recompute its zoom state for the new drawable.
        final PhotoViewAttacher attacher = new PhotoViewAttacher(previewImage);

        String path = getArguments().getString("path");
        // An empty path or a missing file leaves the view blank, with no message shown.
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists()) {
                // skipMemoryCache keeps preview bitmaps out of Glide's memory cache. The 480x800
                // target sizes the bitmap to those bounds rather than to the view.
                Glide.with(container.getContext())
                        .load(file)

                        .asBitmap()
                        .skipMemoryCache(true)

                        .into(new SimpleTarget<Bitmap>(480, 800) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                previewImage.setImageBitmap(bitmap);
                                attacher.update();
                            }
                        });
            }
        }


        // The tap handler casts the host, so the fragment must sit in an ImagePreviewActivity; any
        // other host throws ClassCastException on tap.
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ((ImagePreviewActivity) getActivity()).onPreviewTapped();
            }
        });

        return view;
    }
}
