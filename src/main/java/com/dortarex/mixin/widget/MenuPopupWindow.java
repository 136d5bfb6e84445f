/*
 * Base class for drop-down menus anchored to a view. The constructor inflates the subclass layout
 * from getLayoutId, passes it to initViews and then to bindListeners, and sizes the window from
 * the item count. show places the window below an anchor and dims the given activity to 0.8 alpha,
 * and dismiss restores full alpha on that same activity. The abstract hooks run inside this
 * constructor, so a subclass's field initializers have not yet run when they are called.
 */
package com.dortarex.mixin.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.WindowUtils;

/**
 * Drop-down menu popup window
 */
public abstract class MenuPopupWindow extends PopupWindow {
    /**
     * rootView
     */
    protected View contentView;
    protected Context context;
    protected View.OnClickListener clickListener;
    /**
     * Set only by show, and read by dismiss to undo the dimming.
     */
    private Activity activity;

    /**
     * Height is count * 44 + 12 dp, so 5 items give 232 dp, and width is fixed at 150 dp.
     * contentView and clickListener are assigned before the hooks run so that subclasses can use
     * them there.
     */
    public MenuPopupWindow(Context context, int count, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        initViews(contentView, count);
        bindListeners(contentView);
        setContentView(contentView);
        setWidth(WindowUtils.dip2px(context, 150.0F));
        setHeight(WindowUtils.dip2px(context, count * 44 + 12));
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(ContextCompat.getDrawable(context,
                R.drawable.main_bubble_bg));
    }

    /**
     * @return resource id
     */
    public abstract int getLayoutId();

    public abstract void initViews(View contentView, int count);

    /**
     * set listeners
     *
     * @param contentView
     */
    protected abstract void bindListeners(View contentView);


    @Override
    public void dismiss() {
        super.dismiss();
        WindowUtils.setBackgroundAlpha(activity, 1.0F);
    }

    public void show(View anchor, Activity activity) {
        this.activity = activity;

        // showAsDropDown with a gravity argument is used only from API 19. There the popup is
        // aligned to the anchor's end edge and shifted 8 dp to the left.
        if (Build.VERSION.SDK_INT >= 19) {
            showAsDropDown(anchor, -WindowUtils.dip2px(context, 8.0F), 0, Gravity.END);
        } else {
            showAsDropDown(anchor);
        }
        WindowUtils.setBackgroundAlpha(activity, 0.8F);
    }

    public static class Menu {
    }
}
