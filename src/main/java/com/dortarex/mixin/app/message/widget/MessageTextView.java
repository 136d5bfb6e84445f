/*
 * Text view for message bubbles that turns bracketed tokens into inline emoji images. Its width is
 * capped relative to the screen width. Bitmaps are decoded once per resource id into a static
 * cache shared by every instance. A press held longer than 500 ms swallows its release, so the
 * parent's click handling does not run.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dortarex.mixin.app.emoticon.utils.EmojiUtil;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.SpanTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTextView extends SpanTextView {
    /**
     * Static and shared across all instances; nothing here removes entries, and each bitmap keeps
     * the size scaled on its first use.
     */
    public static Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * Time of the most recent ACTION_DOWN, compared on ACTION_UP.
     */
    long lastTouchTime = 0;

    public MessageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public MessageTextView(Context context) {
        super(context);
        this.initView();
    }

    private void initView() {
        //设置textview的最大宽度
        setMaxWidth(WindowUtils.getScreenWidth(getContext()) *3 / 5 - 50);
        //设置textview的最小宽度
        setMinWidth(50);


    }

    // 设置文字，处理表情
    public void setEmojiText(String text) {
        if (containsEmoji(text)) {
            // Only strings with a bracketed token go through span building; anything else is set
            // as plain text.
            setSpanText(buildEmojiText(getContext(), text));
        } else
            setNormalText(text);
    }

    // 长按（超过500毫秒）时抬起不再交给父类处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP are inspected; moves and cancels go straight to the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) // 按下开始
            lastTouchTime = System.currentTimeMillis();
        else if (event.getAction() == MotionEvent.ACTION_UP) { // 按下抬起
            long duration = System.currentTimeMillis() - lastTouchTime;
            // For example, 600 ms between down and up returns true here and skips the superclass
            // handling of the release.
            if (duration > 500) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    // 判断是否包含表情文件
    private boolean containsEmoji(String s) {
        // This is a quick check only; find() stops at the first match anywhere in the string.
        Matcher em = Pattern.compile("\\[[^]]+]").matcher(s);
        return em.find(); // 正则判断
    }

    /**
     *  创建表情的文字
     */
    private SpannableString buildEmojiText(Context context, String text) {
        return buildSpannableText(context, text, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private SpannableString buildSpannableText(Context context, String text, int type) {
        //SpannableString类可通过setSpan方法，使文字产生不同的效果
        SpannableString spannableString = new SpannableString(text);
        // The character class excludes '[', '*' and ']'. In "hi [smile] [a*b]", only "[smile]" is
        // matched.
        Pattern imagePattern = Pattern.compile("\\[[^\\[*\\]]+]", Pattern.CASE_INSENSITIVE);
        try {
            // Any exception is printed and swallowed, and the string is returned with whatever
            // spans were set before the failure.
            applyEmojiSpans(context, spannableString, imagePattern, 0, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * 把相应的表情文件对应的内置图片加入到span
     */
    private void applyEmojiSpans(Context context,
                                 SpannableString spannableString, Pattern imagePattern, int textLength, int type) {
        Matcher matcher = imagePattern.matcher(spannableString);
        while (matcher.find()) {
            String value = matcher.group();
            // Matches starting before textLength are skipped; the only caller passes 0, so none
            // are.
            if (matcher.start() < textLength) {
                continue;
            }
            if (!TextUtils.isEmpty(value)) {
                int resId = EmojiUtil.getEmojiResId(EnumType.DisPlayContentType.SMALL.code, value);
                // A result of 0 means the token maps to no image, and it stays as plain text.
                if (resId != 0) {

                    Bitmap cacheBitmap;
                    if(bitmapCache.containsKey(resId))
                        cacheBitmap = bitmapCache.get(resId);
                    else {
                        int size = dip2px(getContext(), 18.0F);
                        Bitmap dstbmp=BitmapFactory.decodeResource(context.getResources(),resId);
                        // Each image is scaled to an 18 dp square regardless of its original
                        // aspect ratio.
                        cacheBitmap = Bitmap.createScaledBitmap(dstbmp, size, size, true);
                        bitmapCache.put(resId, cacheBitmap);
                    }

                    ImageSpan imageSpan = new ImageSpan(context, cacheBitmap);
                    int start = matcher.start();
                    // end equals matcher.end(), so the span covers exactly the bracketed token.
                    int end = start + value.length();
                    spannableString.setSpan(imageSpan, start, end, type);
                }
            }
        }
    }

}
