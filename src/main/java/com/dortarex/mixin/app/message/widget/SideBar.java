/*
 * Vertical index strip of 28 labels that scrolls a RecyclerView to the section under the finger.
 * The view height is split into equal bands, one per label, and a touch turns its y position into
 * a band index. The index picks the label shown in the optional hint TextView and asked of the
 * adapter, as a SectionIndexer, for the row to scroll to. The first label is drawn only when mode
 * is 2 and never shows a hint, and setRecyclerView must be called before the first touch.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.ContactAdapter1;
import com.dortarex.mixin.utils.WindowUtils;

public class SideBar extends View {

	/**
	 * 索引标签
	 */
	private String[] labels;

	/**
	 * 显示当前字母的提示view
	 */
	private TextView hintView;

	/**
	 * 滚动更新view
	 */
	private RecyclerView recyclerView;

	private SectionIndexer indexer = null;

	/**
	 * 首个标签的显示模式，为2时绘制首个标签
	 */
	private int mode = 1;

	private void initLabels() {
		labels = new String[] { "!", "A", "B", "C", "D", "E", "F", "G", "H",
				"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z", "#" };
	}

	public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initLabels();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabels();
	}

	public SideBar(Context context) {
		super(context);

		initLabels();
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		// The adapter must be a ContactAdapter1, or this cast throws a ClassCastException.
		this.indexer = (ContactAdapter1) recyclerView.getAdapter();
	}

	public void setTextView(TextView textView) {
		this.hintView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		// Band height uses integer division: a height of 560 gives 20 pixels per band, so y 45
		// maps to index 2, "B"; positions above or below the view are clamped to the first or last
		// label.
		int sec = (int) event.getY() / (this.getMeasuredHeight() / labels.length);

		if (sec >= labels.length) {
			sec = labels.length - 1;
		} else if (sec < 0) {
			sec = 0;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			this.setBackgroundResource(R.drawable.scrollbar_bg);
			if (hintView != null) {
				hintView.setVisibility(View.VISIBLE);
			}
			// The first label shows no hint, even though the list still scrolls to its section.
			if (sec == 0) {
				if (hintView != null) {
					hintView.setVisibility(GONE);
				}
			} else {
				if (hintView != null) {
					hintView.setVisibility(View.VISIBLE);
					hintView.setText(labels[sec]);
					hintView.setTextSize(36);
				}
			}

			if (indexer == null) {
				// Falls back to the current adapter when none was cached, so an adapter set after
				// setRecyclerView still works if it implements SectionIndexer.
				indexer = (SectionIndexer) recyclerView.getAdapter();
			}

			// The label's first character is passed as the section number, for example 'A' as 65;
			// -1 means no matching row, and the list stays where it is.
			int position = indexer.getPositionForSection(labels[sec].toCharArray()[0]);
			if (position == -1) {
				return true;
			}

			recyclerView.scrollToPosition(position);
		} else {
			// Up, cancel and any other action hide the hint and clear the pressed background.
			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
			this.setBackground(new ColorDrawable(0));
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.setBackground(new ColorDrawable(0));
		}

		// Always returns true so the view keeps receiving the move and up events of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(WindowUtils.dip2px(getContext(), 12));
		paint.setStyle(Paint.Style.FILL);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		float widthCenter = getMeasuredWidth() / 2;
		if(labels.length>0) {
			float height = getMeasuredHeight() / labels.length;
			for (int i = 0; i < labels.length; i++) {
				if (i == 0 && mode != 2) {
					continue;
				}

				// Each label's baseline sits at the bottom of its band, (i + 1) * height, so with
				// 20-pixel bands "A" at index 1 is drawn at 40.
				canvas.drawText(labels[i], widthCenter, (i + 1) * height, paint);
			}
		}
		// Asks for another draw on every pass, so the view keeps redrawing.
		invalidate();
		super.onDraw(canvas);
	}
}
