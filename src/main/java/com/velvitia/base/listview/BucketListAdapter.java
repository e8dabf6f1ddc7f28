/*
 * Shows a flat list of items as a grid inside a ListView by treating each list row as one
 * horizontal row of cells. The column count is shared state: getCount divides the item count by
 * it, and getView uses it to map a row position to item indexes and to build or reuse that many
 * equal-width FrameLayout cells. The view inside each cell comes from the subclass's bindItemView.
 * setColumnWidth can recompute the column count from the screen width in dp.
 */
package com.velvitia.base.listview;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public abstract class BucketListAdapter<T> extends ArrayAdapter<T> {
	private static final String TAG = "BucketListAdapter";
	protected Activity activity;
	private final boolean stableIds = false;
	/**
	 * getColumnCount, getCount and getView all unbox this value, so it must be set to a positive
	 * number before the list asks for rows; the two-argument constructor passes 1.
	 */
	protected Integer columns = null;

	public BucketListAdapter(Activity activity, List<T> objects) {
		this(activity, objects, 1);
	}
	public BucketListAdapter(Activity activity, List<T> objects, Integer columns) {
		super(activity, 0, objects);
		this.activity = activity;
		this.columns = columns;
	}

	public void setColumnWidth(float widthDp) {
		// number of columns based on width
		float dpWidth = getScreenWidthDp();
		// For example, a 360 dp wide screen with widthDp 100 gives (int)3.6 = 3 columns. Any width
		// at or above the screen width gives a single column.
		if(widthDp >= dpWidth) {
			this.columns = 1;
		} else {
			this.columns = (int)(dpWidth / widthDp);
		}
	}

	protected abstract View bindItemView(final int position, final T object, View convertView);


	public int getColumnCount() {
		return columns;
	}

	protected float getScreenWidthDp() {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int widthPixels = metrics.widthPixels;

		float density = metrics.density;
		// For example, 1080 pixels at density 3.0 gives 360 dp.
		return widthPixels / density;
	}

	@Override
	public int getCount() {
		// height can just be dependent on total item size / columns
		// divide and round up
		return (super.getCount() + columns - 1) / columns;
	}

	@Override
	public T getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not an item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row;
		// A recycled view is cast straight to LinearLayout, so it must be a row this method built
		// earlier.
		if(convertView != null) {
			row = (LinearLayout)convertView;
		} else {
			row = new LinearLayout(activity);
			row.setLayoutParams(new AbsListView.LayoutParams(
					ListView.LayoutParams.MATCH_PARENT,
					ListView.LayoutParams.WRAP_CONTENT));
			row.setOrientation(LinearLayout.HORIZONTAL);
		}

		int childCount = row.getChildCount();

		int cellIndex = 0;
		// Row position p covers item indexes columns*p up to columns*p + columns - 1. For example,
		// row 2 with 3 columns covers items 6, 7 and 8.
		for(int i = columns * position; i < columns * position + columns; i++) {
			FrameLayout frame;
			if(cellIndex < childCount) {
				frame = (FrameLayout)row.getChildAt(cellIndex);
				// Indexes past the last item fall through to the else branch, which hides the
				// cell's content instead of binding it.
				if(i < super.getCount()) {
					View child = frame.getChildAt(0);
					// The existing child is passed in and updated in place. A frame that was
					// created empty for a short last row gets the new view.
					View bound = bindItemView(i,getItem(i), child);
					if(child != null) {
						child.setVisibility(View.VISIBLE);
					} else {
						frame.addView(bound);
					}

				} else {
					// hide old child which should contain content.
					View child = frame.getChildAt(0);
					if(child != null) {
						child.setVisibility(View.GONE);
					}
				}
			} else {
				// create a wrapped frame layout.
				frame = new FrameLayout(activity);
				// Width 0 with weight 1 makes every cell an equal share of the row width.
				frame.setLayoutParams(new LinearLayout.LayoutParams(0, ListView.LayoutParams.MATCH_PARENT, 1.0f));

				// A cell past the last item is left empty. If the row is reused later, the reuse
				// branch adds the bound view to this empty frame.
				if(i < super.getCount()) {
					frame.addView(bindItemView(i,getItem(i),null));
				}

				row.addView(frame);
			}

			cellIndex++;
		}

		return row;
	}

}
