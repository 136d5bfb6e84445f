/*
 * Shows the upload queue as rows of UploadInfo, each with icon, name, formatted size, validity and
 * a state text with an optional progress bar. A full bind fills every view. A partial bind with
 * payloads refreshes only the state part through updateUploadState, so an upload in progress is
 * redrawn without reloading its icon. The state-to-text mapping is written twice, in convert and
 * in updateUploadState, and both copies must be kept in step.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;

public class GroupFileUpAdapter extends MultiItemTypeAdapter<UploadInfo> {
    public GroupFileUpAdapter(Context context, List<UploadInfo> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<UploadInfo>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_group_file_upload;
            }

            @Override
            public boolean isForViewType(UploadInfo item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, UploadInfo up, int position, List<Object> payloads) {
                // Payloads are read as Integers; the list [2] re-runs only updateUploadState, and
                // any other integer is ignored and leaves the row as it was. A non-Integer payload
                // would fail when unboxed in the loop.
                if (payloads != null && !payloads.isEmpty()) {
                    List<Integer> states = (List<Integer>) (List) payloads;
                    for (int i : states) {
                        // payload 2: only refresh the upload state
                        if (i == 2) {
                            updateUploadState(holder, up);
                        }
                    }
                } else {
                    ImageView fileIcon = holder.getView(R.id.iv_cloud_up_item_avatar);
                    int iconType = up.getIconType();
                    ImageLoader.getInstance().loadIconResource(GroupFileUpAdapter.this.context, fileIcon, iconType);
                    holder.setText2(R.id.tv_group_up_item_filename, up.getDisplayName());
                    // Android's Formatter turns the byte length into a locale-aware size string.
                    holder.setText2(R.id.tv_group_up_item_size, Formatter.formatFileSize(GroupFileUpAdapter.this.context, up.getFileLength()));
                    String effectDay = up.getEffectDay();  //有效期
                    // effectDay must be non-null; "-1" shows the permanent label without brackets,
                    // and any other value, e.g. "30", fills group_file_effectday.
                    if (effectDay.equals("-1")) {
                        holder.setText2(R.id.tv_group_up_item_validity, GroupFileUpAdapter.this.context.getString(R.string.group_file_always));
                    } else {
                        holder.setText2(R.id.tv_group_up_item_validity, GroupFileUpAdapter.this.context.getString(R.string.group_file_effectday, effectDay));
                    }
                    int state = up.getState(); //状态
                    // Hidden before the branches so that only state 2 shows the bar on a recycled
                    // row.
                    holder.setVisible(R.id.pb_group_up_item_progress, false);
                    // States 0 and 1 both show the waiting text; a state other than 0, 1, 2, 3 or
                    // 5 leaves the previous text in place.
                    if (up.getState() == 5) {
                        holder.setText2(R.id.cloud_up_state, GroupFileUpAdapter.this.context.getString(R.string.upload_failed));
                    } else if (state == 2) {
                        holder.setVisible(R.id.pb_group_up_item_progress, true);
                        holder.setProgress2(R.id.pb_group_up_item_progress, up.getProgress());
                        holder.setText2(R.id.cloud_up_state, GroupFileUpAdapter.this.context.getString(R.string.uploading));
                    } else if (state == 0) {
                        holder.setText2(R.id.cloud_up_state, GroupFileUpAdapter.this.context.getString(R.string.waiting));
                    } else if (state == 3) {
                        holder.setText2(R.id.cloud_up_state, GroupFileUpAdapter.this.context.getString(R.string.pausing));
                    } else if (state == 1) {
                        holder.setText2(R.id.cloud_up_state, GroupFileUpAdapter.this.context.getString(R.string.waiting));
                    }
                }
            }
        });
    }

    /**
     * Mirrors the state branch of the full bind but touches only the progress bar and
     * cloud_up_state, using the adapter's context field.
     */
    private void updateUploadState(ViewHolder holder, UploadInfo up) {
        holder.setVisible(R.id.pb_group_up_item_progress, false);
        int state = up.getState();
        if (up.getState() == 5) {
            holder.setText2(R.id.cloud_up_state, context.getString(R.string.upload_failed));
        } else if (state == 2) {
            holder.setVisible(R.id.pb_group_up_item_progress, true);
            holder.setProgress2(R.id.pb_group_up_item_progress, up.getProgress());
            holder.setText2(R.id.cloud_up_state, context.getString(R.string.uploading));
        } else if (state == 0) {
            holder.setText2(R.id.cloud_up_state, context.getString(R.string.waiting));
        } else if (state == 3) {
            holder.setText2(R.id.cloud_up_state, context.getString(R.string.pausing));
        } else if (state == 1) {
            holder.setText2(R.id.cloud_up_state, context.getString(R.string.waiting));
        }
    }
}
