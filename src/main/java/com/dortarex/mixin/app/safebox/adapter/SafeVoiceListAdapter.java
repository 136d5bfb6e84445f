/*
 * Binds voice SafeFile records to list rows showing name, creation time and formatted duration.
 * Highlighted records get a grey translucent background, and a checkbox shows while select mode is
 * on.
 */
package com.dortarex.mixin.app.safebox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.utils.UnitConversion;

import java.util.List;

/**
 * 安全柜记录列表适配器
 */
public class SafeVoiceListAdapter extends CommonAdapter<SafeFile> {

    /**
     * Read during binding only; setSelectMode does not refresh rows, so the checkbox change shows
     * only after the adapter is notified.
     */
    private boolean selectMode = false;

    public SafeVoiceListAdapter(Context context, int resId, List<SafeFile> datas) {
        super(context, resId, datas);
    }

    /**
     * The background is set on every bind, so a recycled row that was highlighted goes back to
     * white.
     */
    @Override
    protected void convert(ViewHolder holder, SafeFile file, int position) {
        //显示文件名
        holder.setText2(R.id.tv_file_name, file.getFileName());

        //显示创建时间
        holder.setText2(R.id.tv_create_time, DateFormat.format("yyyy-MM-dd kk:mm:ss",
                file.getCreateTime()).toString());

        //显示时长
        holder.setText2(R.id.tv_duration, UnitConversion.formatDuration(file.getDurationMillis()));

        //设置高亮时的背景底色
        holder.setBackgroundColor2(R.id.content, file.isHighlighted() ? Color.parseColor("#5f9a9a9a") : Color.WHITE);

        //显示选择框
        holder.setVisible(R.id.checkbox, selectMode);
        holder.setChecked(R.id.checkbox, file.isChecked());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }
}
