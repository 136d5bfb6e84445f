/*
 * A five-row variant of the drop-down menu, built on window_popup_menu_cloud. The base constructor
 * calls initViews and then bindListeners with a count of 5, so the window is sized for five rows.
 * The layout holds six text items, and the second one and its divider are hidden. Every item sends
 * its clicks to the one shared listener, which has to tell them apart by view.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.WindowUtils;

public class MenuPopupWindowCloud extends MenuPopupWindow {

    private TextView menuText1;
    private TextView menuText2;
    private TextView menuText3;
    private TextView menuText4;
    private TextView menuText5;
    private TextView menuText6;
    private ImageView divider;

    public MenuPopupWindowCloud(final Context context,
                                final View.OnClickListener clickListener) {
        // Passes 5 rather than 6 because initViews hides tv_menu_2, so only five rows take up
        // space.
        super(context, 5, clickListener);
    }

    @Override
    public void initViews(View contentView, int itemCount) {
        menuText1 = (TextView) contentView.findViewById(R.id.tv_menu_1);
        menuText2 = (TextView) contentView.findViewById(R.id.tv_menu_2);
        menuText3 = (TextView) contentView.findViewById(R.id.tv_menu_3);
        menuText4 = (TextView) contentView.findViewById(R.id.tv_menu_4);
        menuText5 = (TextView) contentView.findViewById(R.id.tv_menu_5);
        menuText6 = (TextView) contentView.findViewById(R.id.tv_menu_6);
        divider = (ImageView) contentView.findViewById(R.id.divider2);
        contentView.setPadding(0, WindowUtils.dip2px(context, 5.0F), 0,
                WindowUtils.dip2px(context, 5.0F));
        menuText2.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    @Override
    protected void bindListeners(View contentView) {
        // The hidden item still gets the listener, but it cannot be clicked while it is GONE.
        menuText1.setOnClickListener(clickListener);
        menuText2.setOnClickListener(clickListener);
        menuText3.setOnClickListener(clickListener);
        menuText4.setOnClickListener(clickListener);
        menuText5.setOnClickListener(clickListener);
        menuText6.setOnClickListener(clickListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_popup_menu_cloud;
    }
}
