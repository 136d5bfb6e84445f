/*
 * Binds SafeFile records to cells of a preview grid, sizing each thumbnail from the screen width,
 * showing a duration label only for videos, and showing a checkbox while select mode is on.
 */
package com.dortarex.mixin.app.safebox.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

/**
 * 安全柜记录列表适配器
 */
public class SafePreviewAdapter extends CommonAdapter<SafeFile> {

    private boolean selectMode = false;
    private int screenWidth;
    private int screenHeight;

    /**
     * Screen size is read once here from the default display, so cells keep the sizes computed
     * from the metrics at construction.
     */
    public SafePreviewAdapter(Context context, int resId, List<SafeFile> datas) {
        super(context, resId, datas);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void convert(ViewHolder holder, SafeFile file, int position) {
        if (file.getFileType() == EnumType.SafeFileType.VIDEO.code) {
            holder.setText2(R.id.tv_duration, UnitConversion.formatDuration(file.getDurationMillis()));
            holder.setVisible(R.id.tv_duration, true);
        } else {
            holder.setVisible(R.id.tv_duration, false);
        }

        // Each cell image is a quarter of the screen width minus 5dp on each side, with a height
        // of four thirds of that width: on a 1080 px screen where 5dp is 15 px, the width is 270 -
        // 30 = 240 px and the height is 320 px.
        holder.setImageWidth(R.id.iv_safe_pic, screenWidth / 4
                - WindowUtils.dip2px(context, 5.0F) * 2);
        holder.setImageHeight(R.id.iv_safe_pic, (screenWidth / 4
                - WindowUtils.dip2px(context, 5.0F) * 2) * 4 / 3);
        holder.loadImageFile(R.id.iv_safe_pic, file.getIconPath());

        //显示选择框
        holder.setVisible(R.id.checkbox, selectMode);
        holder.setChecked(R.id.checkbox, file.isChecked());
    }

    /**
     * Unlike the list adapters, this refreshes every item, so checkboxes appear or hide at once.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        for (int i = 0; i < data.size(); i++) {
            notifyItemChanged(i);
        }
    }
}
