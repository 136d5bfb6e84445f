/*
 * Binds each face package to a store list row: it loads the package icon, picks the name and
 * description for the app locale, and sets the operate button or progress bar from the package's
 * status code. Every bind first hides and disables the button and hides the progress bar. The
 * branch for the status then turns on only what that state needs, so a reused row does not keep
 * another package's controls. Taps on the button go to the listener given through
 * setOperateListener, along with the bound item and its position.
 */
package com.dortarex.mixin.app.emoticon.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.utils.OnFacePackageOperateListener;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

public class EmojiStoreAdapter extends CommonAdapter<FacesPackageBean> {

	/**
	 * Receives every button tap, and must be set before any row with an enabled button is tapped.
	 */
	private OnFacePackageOperateListener operateListener;
	/**
	 * When true, installed (DEALOVER) packages get a tappable remove button instead of a disabled
	 * downloaded label; the three-argument constructor leaves it false.
	 */
	private boolean removable = false;
	private Context adapterContext = null;
	public EmojiStoreAdapter(Context context, int layoutId, List<FacesPackageBean> data, boolean removable) {
		super(context, layoutId, data);
		this.adapterContext = context;
		this.removable = removable;
	}

	public EmojiStoreAdapter(Context context, int layoutId, List<FacesPackageBean> data) {
		this(context, layoutId, data, false);
	}

	@Override
	protected void convert(ViewHolder holder, FacesPackageBean item, int position) {
		
		// Loads the icon only when the image view has no tag, or a tag other than this item's icon
		// URL, so rebinding a row with the same icon skips the load.
		if (holder.getView(R.id.iv_emoji_pic).getTag() == null
				|| !holder.getView(R.id.iv_emoji_pic).getTag().equals(item.getIcons())) {
			
			holder.loadImageAllCache(R.id.iv_emoji_pic, item.getIcons());
			
			holder.setTag2(R.id.iv_emoji_pic, R.id.message_livetime_set, item.getIcons());

		}
		
		// The locale is lowercased before matching, so "ZH-HK" becomes "zh-hk" and takes the
		// traditional Chinese texts. Any locale other than the three listed falls back to English.
		String lang = AppContext.getInstance().getLocale().toLowerCase();
		if (lang.equals("zh-cn")) {
			holder.setText2(R.id.tv_emoji_name, item.getNameZhCn());
			holder.setText2(R.id.tv_emoji_dec, item.getDetailZhCn());
		} else if (lang.equals("zh-tw") || lang.equals("zh-hk")) {
			holder.setText2(R.id.tv_emoji_name, item.getNameZhHant());
			holder.setText2(R.id.tv_emoji_dec, item.getDetailZhHant());
		} else {
			holder.setText2(R.id.tv_emoji_name, item.getNameEn());
			holder.setText2(R.id.tv_emoji_dec, item.getDetailEn());
		}

		// Resets the controls first, since holders are reused across rows and each status branch
		// below only turns on what it needs.
		holder.setVisible(R.id.btn_emoji_operate, false);
		holder.setEnabled2(R.id.btn_emoji_operate, false);
		holder.setVisible(R.id.progressBar, false);

		int status = item.getStatus();
		
		if (EnumType.FileControlStatus.NOT.code == status) {
			
			// A vip of 1 gives the VIP download label; any other value, including 0, gives the
			// free one.
			int stringResId = item.getVip() == 1 ? R.string.emoji_store_vip_download : R.string.emoji_store_free_download;
			holder.setText2(R.id.btn_emoji_operate, adapterContext.getString(stringResId));
			holder.setVisible(R.id.btn_emoji_operate, true);
			holder.setEnabled2(R.id.btn_emoji_operate, true);
			holder.setOnClickListener2(R.id.btn_emoji_operate, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the item and position captured when the row was bound.
					operateListener.onPackageOperate(item, position);

				}
			});

		} else if (EnumType.FileControlStatus.RUNNING.code == status) {
			
			// The progress bar is shown and updated only when its tag is missing or holds a value
			// other than item.getProgress(). The Integer is unboxed, so values are compared, not
			// references.
			if (holder.getView(R.id.progressBar).getTag() == null 
					|| ((Integer) holder.getView(R.id.progressBar).getTag() != item.getProgress())) {
				
				holder.setVisible(R.id.progressBar, true);
				holder.setProgress2(R.id.progressBar, item.getProgress());
				holder.setTag2(R.id.progressBar, R.id.message_livetime, item.getProgress());
			}

		} else if (EnumType.FileControlStatus.OVER.code == status) {
			
			holder.setText2(R.id.btn_emoji_operate, adapterContext.getString(R.string.emoji_store_un_resolve));
			holder.setVisible(R.id.btn_emoji_operate, true);
			holder.setEnabled2(R.id.btn_emoji_operate, true);
			holder.setOnClickListener2(R.id.btn_emoji_operate, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					operateListener.onPackageOperate(item, position);
				}
			});
			
		} else if (EnumType.FileControlStatus.DEALING.code == status) {
			
			// Shown but left disabled from the reset above, so it cannot be tapped while
			// unpacking.
			holder.setText2(R.id.btn_emoji_operate, adapterContext.getString(R.string.emoji_store_unzip));
			holder.setVisible(R.id.btn_emoji_operate, true);
			
		} else if (status == EnumType.FileControlStatus.DEALOVER.code) {
			
			holder.setVisible(R.id.btn_emoji_operate, true);
			
			if (removable) {
				
				// 内部显示，添加删除操作
				holder.setText2(R.id.btn_emoji_operate, adapterContext.getString(R.string.emoji_store_remove));
				holder.setEnabled2(R.id.btn_emoji_operate, true);
				holder.setTextColor2(R.id.btn_emoji_operate, ContextCompat.getColor(adapterContext, R.color.black));
				holder.setBackgroundResource2(R.id.btn_emoji_operate, R.drawable.btn_background_selector_white_light);
				holder.setOnClickListener2(R.id.btn_emoji_operate, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						operateListener.onPackageOperate(item, position);
					}
				});
			} else {
				
				// When not removable, the button shows the downloaded label and stays disabled
				// from the reset.
				holder.setText2(R.id.btn_emoji_operate, adapterContext.getString(R.string.emoji_store_downloaded));
			}
			
		}
	}

	public void setOperateListener(OnFacePackageOperateListener listener) {
		this.operateListener = listener;
	}
}
