/*
 * Item holder that looks up child views by id, caching each found view in a SparseArray, and
 * offers setters that each return the holder so calls can be chained during binding. Image methods
 * load into child ImageViews through Glide or the app's ImageLoader with per-call cache settings,
 * and the holder also keeps the frame animation it last started and a DownloadInfo set by the
 * adapter.
 */
package com.dortarex.mixin.base.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.widget.MessageTextView;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.SpanTextView;

import java.io.File;

public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Cache from view id to child view, filled lazily by getView.
     */
    private SparseArray<View> views;
    private View itemView;
    private Context context;
    /**
     * Frame animation most recently started by startFrameAnimation, kept so the next call can stop
     * it.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Per-holder slot for a download record; the holder only stores and returns it.
     */
    private DownloadInfo downloadInfo;

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        views = new SparseArray<>();
    }

    /**
     * Wraps an already built view; unlike createFromLayout it inflates nothing.
     */
    public static ViewHolder fromView(Context context, View itemView) {
        return new ViewHolder(context, itemView);
    }

    public static ViewHolder createFromLayout(Context context, ViewGroup parent, int layoutId) {
        // Inflates with attachToRoot false so RecyclerView can add the item view itself, while
        // parent still supplies the layout params.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(context, itemView);
        return holder;
    }

    public <T extends View> T getView(int viewId) {
        // A hit returns without searching the tree; a miss stores the findViewById result, but a
        // null result is searched again on the next call, since get returns null for it too.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: a wrong target type throws ClassCastException at the caller's
        // assignment, as in the setters below when the id names a different widget.
        return (T) view;
    }

    /**
     * 返回条目的view
     *
     * @return 条目view
     */

    public View getItemView() {
        // Same view passed to the constructor and to RecyclerView.ViewHolder.
        return itemView;
    }

    /**
     * 为TextView设置字符串
     *
     * @param viewId view的id
     * @param text   字符串
     * @return ViewHolder本身
     */

    public ViewHolder setText2(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);

        return this;
    }

    public ViewHolder setSpannableText(int viewId, SpannableStringBuilder spannableStringBuilder) {
        TextView view = getView(viewId);
        view.setText(spannableStringBuilder);
        return this;
    }

    /**
     * 为textview设置TextMovementMethod，设置文本的点击事件
     *
     * @param viewId
     * @param method
     * @return
     */
    public ViewHolder setMovementMethod2(int viewId, MovementMethod method) {
        TextView view = getView(viewId);
        view.setMovementMethod(method);
        return this;

    }

    /**
     * 为imageView设置前置图片
     *
     * @param viewId     view的id
     * @param resourceId 前置图片的id
     * @return
     */
    public ViewHolder setImageResource2(int viewId, int resourceId) {
        ImageView view = getView(viewId);
        view.setImageResource(resourceId);
        return this;
    }

    /**
     * 设置view的宽度
     *
     * @param viewId
     * @param width
     * @return ViewHolder 本身
     */

    public ViewHolder setViewWidth(int viewId, int width) {
        // The id must name a ViewGroup, not just any View; the width is written into the existing
        // layout params, which must already be present.
        ViewGroup view = getView(viewId);
        view.getLayoutParams().width = width;
        return this;
    }

    /**
     * 设置imageview高度
     *
     * @param viewId
     * @param height
     * @return ViewHolder本身
     */

    public ViewHolder setImageHeight(int viewId, int height) {
        // Writes the height into the current layout params and sets them back so the view requests
        // a new layout.
        ImageView view = getView(viewId);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * 设置imageview的宽度
     *
     * @param viewId
     * @param width
     * @return
     */

    public ViewHolder setImageWidth(int viewId, int width) {
        ImageView view = getView(viewId);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        return this;

    }

    /**
     * 设置背景颜色
     *
     * @param viewId
     * @param color
     * @return
     */
    public ViewHolder setBackgroundColor2(int viewId, int color) {
        View view = getView(viewId);
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * 设置背景图片
     *
     * @param viewId
     * @param backgroundRes
     * @return
     */
    public ViewHolder setBackgroundResource2(int viewId, int backgroundRes) {
        View view = getView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    /**
     * 设置文字颜色
     *
     * @param viewId    view的id
     * @param textColor 文字颜色
     * @return ViewHolder本身
     */

    public ViewHolder setTextColor2(int viewId, int textColor) {
        TextView view = getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    /**
     * 设置view的可见状态(VISIBLE,GONE)
     *
     * @param viewId  view的id
     * @param visible true,显示
     * @return ViewHolder本身
     */

    public ViewHolder setVisible(int viewId, boolean visible) {
        View view = getView(viewId);
        // false maps to GONE, not INVISIBLE, so the view also gives up its space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 设置进度
     *
     * @param viewId   绑定的id
     * @param progress 进度
     * @return
     */
    public ViewHolder setProgress2(int viewId, int progress) {
        ProgressBar view = getView(viewId);
        // ProgressBar clamps the value to its own range.
        view.setProgress(progress);
        return this;
    }

    /**
     * 设置view控件的tag
     *
     * @param viewId
     * @param key
     * @param value
     * @return
     */
    public ViewHolder setTag2(int viewId, int key, Object value) {
        View view = getView(viewId);
        // The key must be an application resource id, since View.setTag(int, Object) throws
        // IllegalArgumentException otherwise.
        view.setTag(key, value);
        return this;
    }

    /**
     * 设置View是否被选中
     *
     * @param viewId    对应的viewid
     * @param isChecked 是否被选择
     * @return
     */
    public ViewHolder setChecked(int viewId, boolean isChecked) {
        // The id must name a Checkable widget; the cast happens before any other step.
        Checkable view = (Checkable) getView(viewId);

        //判断是否是SwitchCompat相关基本控件
        boolean isSwitchCompat = (view instanceof SwitchCompat);
        //SwitchCompat在设置选中状态时先隐藏，设置完成后再显示
        if (isSwitchCompat) {
            ((SwitchCompat) view).setVisibility(View.INVISIBLE);
        }

        view.setChecked(isChecked);

        if (isSwitchCompat) {
            ((SwitchCompat) view).setVisibility(View.VISIBLE);
        }

        return this;
    }

    /**
     * 设置View的onClick事件
     *
     * @param viewId            对应的viewid
     * @param onClickListener   点击的监听
     * @return
     */
    public ViewHolder setOnClickListener2(int viewId, View.OnClickListener onClickListener) {
        View view = getView(viewId);
        view.setOnClickListener(onClickListener);
        return this;
    }

    public ViewHolder setOnLongClickListener2(int viewId, View.OnLongClickListener onClickListener) {
        View view = getView(viewId);
        view.setOnLongClickListener(onClickListener);
        return this;
    }

    public ViewHolder setClickable2(int viewId, boolean clickable) {
        View view = getView(viewId);
        view.setClickable(clickable);
        return this;
    }

    public ViewHolder setEnabled2(int viewId,boolean enable){
        View view = getView(viewId);
        view.setEnabled(enable);
        return this;
    }

    public ViewHolder setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        return this;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * An Integer is loaded as a resource URI with Glide defaults, ignoring errorRes and strategy;
     * any other object is cast to String, so other types throw ClassCastException.
     */
    public ViewHolder loadImage(int viewId, Object r, int
            errorRes, int radius, DiskCacheStrategy strategy) {
        ImageView view = getView(viewId);
        if (r instanceof Integer) {
            Uri uri = UriUtil.resourceUri(context, (Integer) r);
            Glide.with(context).load(uri).into(view);
        } else {
            Glide.with(context).load((String) r).diskCacheStrategy(strategy).dontAnimate().error
                    (errorRes).into(view);
        }
        return this;
    }

    public ViewHolder loadImageFile(int viewId, String filePath) {
        ImageView view = getView(viewId);
        // Bypasses Glide's memory cache, centre-crops, and shows the placeholder while the file
        // loads.
        Glide.with(context).load(new File
                (filePath)).centerCrop().skipMemoryCache(true).placeholder(R.drawable.image_placeholder).dontAnimate().into
                (view);

        return this;
    }


    public ViewHolder loadImageDefault(int viewId, Object r) {
        // Uses the default avatar as the error image and DiskCacheStrategy.ALL.
        return loadImage(viewId, r, R.drawable.app_avatar_default, 4, DiskCacheStrategy.ALL);
    }

    public ViewHolder loadImageByLoader(int viewId, String cache, String uri) {
        ImageView view = getView(viewId);
        // Delegates to the app's ImageLoader, passing cache and uri unchanged.
        ImageLoader.getInstance().loadWithThumbnail(context, view, cache, uri);
        return this;
    }

    public ViewHolder loadSourceImage(int viewId, String route) {
        ImageView view = getView(viewId);
        // Decodes as an animated GIF and caches only the source data on disk.
        Glide.with(context).load(route).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(view);
        return this;
    }

    /**
     * 为SpanTextView设置文字，颜色不为0时同时设置文字颜色
     *
     * @param viewId
     * @param spannableString
     * @param background
     * @return
     */

    public ViewHolder setSpanText(int viewId, SpannableString spannableString, int background) {
        SpanTextView view = getView(viewId);
        // Maximum width is three fifths of the screen width minus 50, using integer division: a
        // width of 1080 gives 1080 * 3 / 5 - 50 = 598.
        view.setMaxWidth((WindowUtils.getScreenWidth(context) * 3 / 5) - 50);
        view.setMinWidth(50);
        view.setSpanText(spannableString);
        // A non-zero background value is applied as the text colour; zero leaves the current
        // colour unchanged.
        if (background != 0) {
            view.setTextColor(background);
        }
        return this;
    }

    /**
     * 设置带有emoji表情的text
     *
     * @param viewId
     * @param text
     * @param background
     * @return
     */
    public ViewHolder setEmojiText(int viewId, String text, int background) {
        MessageTextView view = getView(viewId);
        view.setEmojiText(text);
        // Same rule as setSpanText: a non-zero value sets the text colour.
        if (background != 0) {
            view.setTextColor(background);
        }
        return this;
    }

    /**
     * 开始播放帧动画
     *
     * @param viewId
     * @param drawable 帧动画对应的drawable
     * @return
     */
    public ViewHolder startFrameAnimation(int viewId, int drawable) {
        ImageView view = getView(viewId);
        view.setImageResource(drawable);
        // Only the animation this holder started last is stopped, and it may belong to a different
        // view id than the one being set.
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        // The drawable must be an AnimationDrawable, so the resource has to be a frame animation
        // or the cast throws ClassCastException.
        animationDrawable = (AnimationDrawable) view.getDrawable();
        animationDrawable.start();
        return this;
    }

    public ViewHolder loadImageAllCache(int viewId, String uri) {
        // A null uri is replaced before loading so Glide never receives a null string.
        if (uri == null) {
            uri = "";
        }
        ImageView imageView = getView(viewId);
        Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate().into(imageView);
        return this;
    }

    public ViewHolder loadLinkImageWhite(int viewId, String uri) {
        if (uri == null) {
            uri = "";
        }
        ImageView imageView = getView(viewId);
        // Caches only the transformed result on disk, unlike loadLinkImageBlue, which caches all
        // forms; the same white image serves as placeholder and error image.
        Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.RESULT)
                .dontAnimate().error(R.drawable.iv_chat_link_image_white).placeholder(R.drawable.iv_chat_link_image_white).into(imageView);
        return this;
    }

    public ViewHolder loadLinkImageBlue(int viewId, String uri) {
        if (uri == null) {
            uri = "";
        }
        ImageView imageView = getView(viewId);
        // DiskCacheStrategy.ALL keeps both source and result on disk; the blue image serves as
        // both placeholder and error image.
        Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate().error(R.drawable.iv_chat_link_image_blue).placeholder(R.drawable.iv_chat_link_image_blue).into(imageView);
        return this;
    }
}
