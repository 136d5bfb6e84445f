/*
 * Binds upload records to rows, showing an icon, name, time and size, then a state label and
 * progress bar chosen by the record's state code.
 */
package com.dortarex.mixin.app.cloud.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.UnitConversion;

import java.util.List;

public class UploadListAdapter extends CommonAdapter<UploadInfo> {

	public UploadListAdapter(Context ctx, int layoutId, List<UploadInfo> items) {
		super(ctx, layoutId, items);
	}

	@Override
	protected void convert(ViewHolder holder, final UploadInfo item, final int position) {
		int type = item.getIconType();
		ImageView iv_thumb = (ImageView) holder.getView(R.id.iv_cloud_up_item_avatar);
		ImageLoader.getInstance().loadIconResource(context2, iv_thumb, type);
		holder.setText2(R.id.tv_cloud_up_item_filename, item.getDisplayName());
		holder.setText2(R.id.tv_cloud_up_item_time, UnitConversion.formatTime(item.getTime(), null));
		holder.setText2(R.id.tv_cloud_up_item_size, UnitConversion.formatFileSize(item.getFileLength()));

		// Only codes 2, 1, 5, 3 and 0 are handled. Any other code leaves the bar's visibility and
		// the state text as they were. Code 0 shows the bar without setting its progress; only
		// code 2 sets it.
		if (item.getState() == 2) {
			holder.setVisible(R.id.pb_cloud_up_item_progress, true);
			holder.setProgress2(R.id.pb_cloud_up_item_progress, item.getProgress());
			holder.setText2(R.id.cloud_up_state, context2.getString(R.string.uploading));
		} else if (item.getState() == 1) {
			holder.setVisible(R.id.pb_cloud_up_item_progress, false);
			holder.setText2(R.id.cloud_up_state, context2.getString(R.string.waiting));
		} else if (item.getState() == 5) {
			holder.setVisible(R.id.pb_cloud_up_item_progress, false);
			holder.setText2(R.id.cloud_up_state, context2.getString(R.string.upload_failed));
		} else if (item.getState() == 3) {
			holder.setVisible(R.id.pb_cloud_up_item_progress, false);
			holder.setText2(R.id.cloud_up_state, context2.getString(R.string.pausing));
		} else if (item.getState() == 0) {
			holder.setVisible(R.id.pb_cloud_up_item_progress, true);
			holder.setText2(R.id.cloud_up_state, context2.getString(R.string.waiting));
		}
	}

}
