/*
 * Draws the emoji-package tabs under the emoji panel. The package with id 0 gets a built-in icon,
 * and others load their icons with full caching. The tab at selectedPosition gets a distinct
 * background.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;

import java.util.List;

/**
 * 聊天界面表情面板底部表情切换数据适配器
 */
public class FaceFooterAdapter extends CommonAdapter<FacesPackageBean> {

    /**
     * Compared with each row's position in convert. Setting it only stores the value, so rows
     * repaint only when they are bound again.
     */
    private int selectedPosition = 0;

    public FaceFooterAdapter(Context context, int layoutId, List data) {
        super(context, layoutId, data);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    protected void convert(ViewHolder holder, FacesPackageBean item, int position) {
        // Id 0 is the built-in package and always uses the local small-emoji drawable.
        if (item.getId() == 0) {
            holder.setImageResource2(R.id.iv_emotion_footer, R.drawable.footer_for_emotions_small);
        } else {
            holder.loadImageAllCache(R.id.iv_emotion_footer, item.getIcons());
        }

        // Each bind sets one of two colors, so recycled tabs never keep a stale highlight.
        if (selectedPosition == position) {
            holder.getItemView().setBackgroundColor(ContextCompat.getColor(context, R.color.gray_transparent));
        } else {
            holder.getItemView().setBackgroundColor(ContextCompat.getColor(context, R.color.white_dark));
        }
    }
}
