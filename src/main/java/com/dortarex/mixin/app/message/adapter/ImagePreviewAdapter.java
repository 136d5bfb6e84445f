/*
 * Pages through a list of ImageInfo in a ViewPager, inflating one zoomable PhotoView per page.
 * Local images are stored encrypted. For them, the per-image key is first decrypted with the
 * constructor's key, then the file is decrypted into the decrypt directory. The result is loaded
 * with Glide, and the decrypted path is written back to the list item. Remote images load straight
 * from their URL. setPrimaryItem tracks the page on screen, a tap asks the hosting
 * ImagePreViewActivity to refresh, and a long press goes to an optional ItemClick.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.ImagePreViewActivity;
import com.dortarex.mixin.app.message.bean.ImageInfo;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {

    private Context context;
    //图片集合
    private List<ImageInfo> imageInfos;
    private ItemClick itemClickListener;
    private View currentView;
    /**
     * Used only to decrypt each image's encryptedKey, not the image file itself.
     */
    private String decryptKey;

    public ImagePreviewAdapter(Context context, @NonNull List<ImageInfo> imageInfos, String decryptKey) {
        this.imageInfos = imageInfos;
        this.context = context;
        this.decryptKey = decryptKey;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return imageInfos.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Records the page on screen; getCurrentView returns null until the pager has called this
        // at least once.
        currentView = (View) object;
    }

    public View getCurrentView() {
        return currentView;
    }

    public ImageView getCurrentImageView() {
        // Throws a null pointer exception if called before the first setPrimaryItem.
        return (ImageView) currentView.findViewById(R.id.pv);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_photoview, container, false);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.pv);
        ImageInfo imageInfo = imageInfos.get(position);

        // Taps go to onPhotoTap, which requires the context to be an ImagePreViewActivity.
        photoView.setOnPhotoTapListener(this);
        // A fixed placeholder is set first so the page is not blank while decryption or loading
        // runs.
        showPlaceholder(imageInfo, photoView);


        //远程地址为空表示不是网络图片，获取本地加密图片解密后加载
        if (TextUtils.isEmpty(imageInfo.remoteUrl)) {
            try {
                String key = EncDecUtil.aesDecryptDefault(imageInfo.encryptedKey, decryptKey);
                // The output name is the source file name with a decrypt_ prefix, so decrypting
                // the same image again writes to the same file.
                String outFilePath = PathConfig.getDecryptDir(AppContext.getInstance()) + "decrypt_" + FilesUtil.getFileName(imageInfo.filePath);
                String decryptedPath = EncDecUtil.aesDecryptFixedMode(imageInfo.filePath, outFilePath, key);
                // Stored on the shared list item so code holding the same list can reach the
                // decrypted file.
                imageInfos.get(position).setDecryptedPath(decryptedPath);
                // Local GIFs are matched in either case and cached as source on disk so they
                // animate; other images skip the memory cache.
                if (decryptedPath.endsWith("gif") || decryptedPath.endsWith("GIF")) {
                    Glide.with(context).load(decryptedPath).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.ic_placeholder).into(photoView);
                } else {
                    Glide.with(context).load(decryptedPath).skipMemoryCache(true).placeholder(R.drawable.ic_placeholder).into(photoView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //是网络图片则直接加载
            if (imageInfo.remoteUrl.endsWith("gif")) {
                Glide.with(context).load(imageInfo.remoteUrl).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.ic_placeholder).into(photoView);
            } else {
                Glide.with(context).load(imageInfo.remoteUrl).skipMemoryCache(true).placeholder(R.drawable.ic_placeholder).into(photoView);
            }
        }

        // The page must be added to the container before it is returned, as PagerAdapter requires.
        container.addView(view);
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener the long press is not consumed.
                return itemClickListener != null && itemClickListener.onItemLongClick(v);
            }
        });
        return view;
    }

    private void showPlaceholder(ImageInfo imageInfo, PhotoView photoView) {

        photoView.setImageResource(R.drawable.ic_message_placeholder);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned, which isViewFromObject matches by
        // reference.
        container.removeView((View) object);
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {

        ((ImagePreViewActivity) context).refresh();
    }

    public void setItemClickListener(ItemClick itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClick {
        boolean onItemLongClick(View v);
    }

}
