/*
 * Binds cloud file and folder entries to list rows and keeps two maps keyed by file id: the items
 * selected in edit mode and the latest progress value per file. setEditMode and toggleSelection
 * change the selection, hand the whole selection map to the callback and refresh rows.
 * updateProgress records a value and refreshes the matching row. convert reads both maps each time
 * a row is drawn. setCallBack must be called before either selection method runs, because both
 * call the callback directly; setItemCheckListener must be called before a checkbox is clicked
 * outside edit mode.
 */
package com.dortarex.mixin.app.cloud.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.utils.OnCloudAdapterCallBack;
import com.dortarex.mixin.app.cloud.utils.OnCloudItemCheckListener;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.UnitConversion;

import java.io.File;
import java.util.List;

public class CloudAdapter extends CommonAdapter<CloudBaseInfo> {

	/**
	 * When true, convert shows a checkbox that only mirrors selectedItems; when false, it hides
	 * the checkbox and attaches a click listener that calls itemCheckListener.
	 */
	private boolean editMode = false;
	/**
	 * Keyed by file id, so an id can appear only once; getSelectedItems returns this same live
	 * map, not a copy.
	 */
	private LongSparseArray<CloudBaseInfo> selectedItems;
	/**
	 * A key being present, whatever its value, is what makes convert show the progress bar for
	 * that file.
	 */
	private LongSparseArray<Integer> progressMap;        // fileId->process
	private OnCloudAdapterCallBack callBack;
	private OnCloudItemCheckListener itemCheckListener;

	public CloudAdapter(Context ctx, int layoutId, List<CloudBaseInfo> items) {
		super(ctx, layoutId, items);
		editMode = false;
		selectedItems = new LongSparseArray<CloudBaseInfo>();
		progressMap = new LongSparseArray<Integer>();
	}

	/**
	 * The selection is cleared first, so every mode switch starts with none or all selected.
	 * Example: rows with ids 7, 7 and 9 and isSelectAll true give a map of 2 entries.
	 */
	public void setEditMode(boolean edit, boolean isSelectAll) {
		editMode = edit;
		selectedItems.clear();

		if (isSelectAll) {
			for (CloudBaseInfo item : data2) {
				// For a repeated file id, the first row's item is kept.
				if (selectedItems.indexOfKey(item.getFileId()) < 0) {
					selectedItems.put(item.getFileId(), item);
				}
			}
		}
		callBack.onItemsLoaded(selectedItems);

		// This refreshes everything because every row's checkbox state may have changed.
		notifyDataSetChanged();
	}

	/**
	 * Flips membership by file id but refreshes only the row at position, so position must match
	 * the item.
	 */
	public void toggleSelection(CloudBaseInfo item, int position) {
		if (selectedItems.indexOfKey(item.getFileId()) >= 0)
			selectedItems.remove(item.getFileId());
		else
			selectedItems.put(item.getFileId(), item);

		notifyItemChanged(position);
		callBack.onItemsLoaded(selectedItems);
	}

	/**
	 * Example: with an entry 80 for id 5, calling with 101 removes it and the bar hides; calling
	 * with 60 overwrites it. With no entry, even 101 is stored.
	 */
	public void updateProgress(long fileId, int process, String localPath) {
		if (progressMap.indexOfKey(fileId) >= 0 && process > 100) {
			progressMap.remove(fileId);
		} else {
			progressMap.put(fileId, process);
		}
		int index = -1;
		// Each matching row gets localPath, but only the last matching index is refreshed.
		for (int i = 0, l = data2.size(); i < l; i++) {
			if (data2.get(i).getFileId() == fileId) {
				// A null or empty localPath keeps the path already on the item.
				if (!TextUtils.isEmpty(localPath)) {
					data2.get(i).setLocalPath(localPath);
				}
				index = i;
			}
		}
		if (index != -1) {
			notifyItemChanged(index);
		}
	}

	/**
	 * No row is refreshed here, so the bar stays until that row is next redrawn.
	 */
	public void removeProgress(long fileId) {
		if (progressMap.indexOfKey(fileId) >= 0) {
			progressMap.remove(fileId);
		}
	}

	public LongSparseArray<CloudBaseInfo> getSelectedItems() {
		return selectedItems;
	}

	@Override
	protected void convert(ViewHolder holder, final CloudBaseInfo item, final int position) {
		// The long type is narrowed to int so it can be compared with the int codes.
		int fileType = (int) item.getFileType();
		ImageView iv_thumb = (ImageView) holder.getView(R.id.iv_cloud_file_thumb);
		// 文件夹
		if (fileType == EnumType.CloudFolderFile.Folder.code) {
			holder.setText2(R.id.tv_cloud_file_size, "");
			ImageLoader.getInstance().loadResource(context2, iv_thumb, R.drawable.type_dir);
			// 文件
		} else if (fileType == EnumType.CloudFolderFile.File.code) {
			holder.setText2(R.id.tv_cloud_file_size, UnitConversion.formatFileSize(item.getFileSize()));
			String url = item.getThumb();
			int type = item.getIconRes();
			// Without a thumbnail URL, the icon comes from iconRes alone.
			if (TextUtils.isEmpty(url)) {
				ImageLoader.getInstance().loadIconResource(context2, iv_thumb, type);
			} else {
				ImageLoader.getInstance().loadIcon(context2, iv_thumb, url, type);
			}
		}
		holder.setText2(R.id.tv_cloud_file_name, item.getFileName());
		holder.setText2(R.id.tv_cloud_file_time, UnitConversion.formatTime(item.getUpdateTime(), null));

		if (progressMap.indexOfKey(item.getFileId()) >= 0) {
			holder.setVisible(R.id.pb_cloud_item_progress, true);
			holder.setProgress2(R.id.pb_cloud_item_progress, progressMap.get(item.getFileId()));
		} else {
			holder.setVisible(R.id.pb_cloud_item_progress, false);
		}

		if (editMode) {
			holder.setVisible(R.id.checkbox_cloud_list, true);
			holder.setClickable2(R.id.checkbox_cloud_list, false);
			if (selectedItems.indexOfKey(item.getFileId()) >= 0) {
				holder.setChecked(R.id.checkbox_cloud_list, true);
			} else {
				holder.setChecked(R.id.checkbox_cloud_list, false);
			}
		} else {
			holder.setVisible(R.id.checkbox_cloud_list, false);
			holder.setClickable2(R.id.checkbox_cloud_list, true);
			holder.setChecked(R.id.checkbox_cloud_list, false);
			// The listener captures the item and position from the time of binding.
			holder.setOnClickListener2(R.id.checkbox_cloud_list, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemCheckListener.onItemChecked(item, position);
				}
			});
		}

		// This runs after the progress step on purpose: an existing local file hides the bar even
		// when progressMap still holds an entry for it.
		if (item.getLocalPath() != null && item.getLocalPath().length() > 0 &&
				new File(item.getLocalPath()).exists()) {
			holder.setVisible(R.id.pb_cloud_item_progress, false);
			holder.setBackgroundResource2(R.id.item_cloud_list, R.drawable.cloud_file_has_down_bg);
		} else {
			holder.setBackgroundResource2(R.id.item_cloud_list, R.drawable.selecter_background_ripple_comm);
		}
	}

	public void setCallBack(OnCloudAdapterCallBack callBack) {
		this.callBack = callBack;
	}

	public void setItemCheckListener(OnCloudItemCheckListener itemCheckListener) {
		this.itemCheckListener = itemCheckListener;
	}
}
