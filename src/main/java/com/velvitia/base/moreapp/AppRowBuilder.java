/*
 * Lays out AppTile icons as rows in a container, packing tiles by their span weight into rows of
 * three weight units. Each cell is a RelativeLayout stacking an icon, loaded in the background by
 * ImageLoader, under a clickable overlay of the same size. A click on the overlay reports to the
 * optional AdClickListener and then opens the tile's market URI. Icon height is about a third of
 * the screen width after padding. Cached icon files older than a week are deleted before loading
 * so they are fetched again.
 */
package com.velvitia.base.moreapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvitia.base.listview.ImageLoader;
import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.IntentUtil;
import com.velvitia.base.util.ResourceIds;
import com.velvitia.base.util.ScreenUtil;
import com.velvitia.face.paste.moreapp.AdClickListener;

import java.io.File;
import java.util.List;

public class AppRowBuilder {
	static final String SOURCE = "moreapp_s";
	static final int MAX_COLUMNS = 5;
	ImageLoader imageLoader = null;
	AdClickListener clickListener = null;

	Context context;
	Activity activity;
	public AppRowBuilder(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;

		imageLoader = new ImageLoader(context);
		// Decoded icons keep at least 150 pixels per edge.
		imageLoader.targetSize = 150;
	}

	private int computeColumnWidth() {
		Point xy = ScreenUtil.getScreenSize(this.activity);
		// About 3.1 times 15 dp of padding is taken off the screen width. For example, with 1080
		// px width and 45 px for 15 dp: (int)139.5 = 139, and (1080 - 139) / 3 = 313 px.
		int padding = (int) (DensityUtil.dpToPx(context, 15) * 3.1f);
		return (int)((xy.x - padding) / 3.0f);
	}

	/**
	 * heightPx is the height in pixels; span is not used. Width fills the cell.
	 */
	private ImageView createIconView(int span, int heightPx) {
		ImageView app = new ImageView(this.context);
		app.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, heightPx);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		app.setLayoutParams(params);
		return app;
	}

	private LinearLayout createRowLayout() {
		LinearLayout rowContainer = new LinearLayout(this.context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves a 5 dp gap below each row.
		param.setMargins(0, 0, 0, DensityUtil.dpToPx(context, 5));
		rowContainer.setLayoutParams(param);
		rowContainer.setOrientation(LinearLayout.HORIZONTAL);
		return rowContainer;
	}

	private LinearLayout createColumnLayout(boolean hasMargin, float weight) {
		LinearLayout app = new LinearLayout(context);
		app.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				weight));
		app.setOrientation(LinearLayout.VERTICAL);

		if (hasMargin) {
			app.setPadding(0, 0, DensityUtil.dpToPx(context, 5), 0);
		}
		return app;
	}

	private RelativeLayout createCellLayout(boolean hasMargin, float weight) {
		RelativeLayout app = new RelativeLayout(context);
		app.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				weight));

		// Right padding separates this cell from the next one in the row.
		if (hasMargin) {
			app.setPadding(0, 0, DensityUtil.dpToPx(context, 5), 0);
		}
		return app;
	}

	public void buildRows(LinearLayout container, List<AppTile> apps) {
		if(apps == null || apps.size() == 0) {
			return;
		}

		// pixel width of each component
		int columnWidthPx = computeColumnWidth();
		LinearLayout rowContainer = createRowLayout();
		int totalWeight = 0;
		for(int i = 0; i < apps.size(); i++) {
			// The check runs before the next tile is added. A tile that pushes the weight past 3
			// therefore stays in the current row: spans 2 then 2 give 4 in one row, and the third
			// tile starts a new row.
			if(totalWeight >= 3) {
				// rotate row
				container.addView(rowContainer);
				// next row column
				rowContainer = createRowLayout();
				totalWeight = 0;
			}
			final AppTile app = apps.get(i);

			int weight = app.span;

			totalWeight += weight;

			RelativeLayout appContainer = createCellLayout(
					(totalWeight < 3),
					weight);

			ImageView appIcon = createIconView(app.span, columnWidthPx);
			// drop cached icons older than a week
			final long oneWeek = 7 * 24 * 3600L; // seconds
			File f = imageLoader.getCachedFile(app.iconUrl);
			if(f != null && f.exists()) {
				long ageSeconds = (System.currentTimeMillis() - f.lastModified()) / 1000;
				if(ageSeconds > oneWeek) {
					f.delete();
				}
			}

			imageLoader.displayImage(app.iconUrl, appIcon);
			appContainer.addView(appIcon);

			ImageView overlay = createIconView(app.span, columnWidthPx);
			// Added after the icon, so it sits on top, shows its drawable over the icon and
			// receives the clicks.
			overlay.setBackgroundResource(ResourceIds.DrawableIds.drawableItem09);
			overlay.setClickable(true);
			overlay
			.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onAdClicked(SOURCE, app.title, app.marketUri);
					}
					IntentUtil.openUrl(context, app.marketUri);
				}
			});

			appContainer.addView(overlay);

			rowContainer.addView(appContainer);
		}
		if(rowContainer != null) {
			// pad the last row up to three columns
			if(totalWeight < 3) {
				int rem = 3 - totalWeight;
				RelativeLayout filler = createCellLayout(false, rem);
				filler.addView(createIconView(rem, columnWidthPx));
				rowContainer.addView(filler);
			}
			container.addView(rowContainer);
		}
	}

	public void setClickListener(AdClickListener listener) {
		this.clickListener = listener;
	}

}
