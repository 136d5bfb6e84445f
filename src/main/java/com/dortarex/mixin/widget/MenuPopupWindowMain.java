/*
 * A three-row drop-down menu on window_popup_menu_main. When the caller asks for two items, its
 * first row and divider1 are hidden, and the base class sizes the window for itemCount rows.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.WindowUtils;

public class MenuPopupWindowMain extends MenuPopupWindow {

    private TextView menuText1;
    private TextView menuText2;
    private TextView menuText3;
    private ImageView divider;

    /**
     * This initializer runs after the super constructor returns, so the constructor sets the field
     * again. initViews runs inside super, so it reads its parameter instead of this field.
     */
    int itemCount = 3;

    public MenuPopupWindowMain(final Context context,
                               final View.OnClickListener clickListener, int itemCount) {
        super(context, itemCount, clickListener);
        this.itemCount = itemCount;
    }

    @Override
    public void initViews(View contentView, int itemCount) {
        menuText1 = (TextView) contentView.findViewById(R.id.tv_menu_1);
        menuText2 = (TextView) contentView.findViewById(R.id.tv_menu_2);
        menuText3 = (TextView) contentView.findViewById(R.id.tv_menu_3);
        divider = (ImageView) contentView.findViewById(R.id.divider1);
        this.contentView.setPadding(0, WindowUtils.dip2px(context, 5.0F), 0,
                WindowUtils.dip2px(context, 5.0F));
        // Only a count of 2 changes the layout. Any other count keeps all three rows visible,
        // while the window height still follows the count.
        if (itemCount == 2) {
            menuText1.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners(View contentView) {
        menuText1.setOnClickListener(clickListener);
        menuText2.setOnClickListener(clickListener);
        menuText3.setOnClickListener(clickListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_popup_menu_main;
    }
}
