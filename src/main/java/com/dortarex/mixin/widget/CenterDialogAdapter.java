/*
 * Adapter for a dialog list of strings, one TextView per row. The row's background is chosen by
 * whether the row is first, last or in between.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortarex.mixin.R;

import java.util.ArrayList;

public class CenterDialogAdapter extends BaseAdapter{
	/**
	 * The list passed in is stored as is, not copied; getCount and getView read it live.
	 */
	private ArrayList<String> items;
	private Context context;
	
	
	public CenterDialogAdapter(Context context, ArrayList<String> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift if the list changes.
		return position;
	}

	class ViewHolder{
		TextView textView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is given; the holder is stored as the
		// view's tag so recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.picker_item_dialog, null);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_dialog);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The first-row test wins, so a single-item list gets the top background; with 3 items the
		// rows get top, middle and bottom.
		if (position == 0) {
			viewHolder.textView.setBackgroundResource(R.drawable.picker_item_dialog_selector_top);
		} else if (position == ( getCount()  -1) ) {
			viewHolder.textView.setBackgroundResource(R.drawable.picker_item_dialog_selector_bottom);
		} else {
			viewHolder.textView.setBackgroundResource(R.drawable.picker_item_dialog_selector);
		}

		viewHolder.textView.setText(items.get(position));

		return convertView;
	}

}
