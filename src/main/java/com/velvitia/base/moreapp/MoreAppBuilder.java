/*
 * Builds app promotion views into a LinearLayout. The grid methods make rows of three equal-width
 * cells, each with a 64 dp icon above the title. buildAppList stacks full-width entries, each with
 * the title above a wide image. Every entry reports a click to the optional AdClickListener and
 * then opens the app's market URL through IntentUtil. All icons share one ImageLoader set to
 * circle cropping with a white 2 px border, and cached files older than a week are deleted before
 * loading.
 */
package com.velvitia.base.moreapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.base.listview.ImageLoader;
import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.IntentUtil;
import com.velvitia.base.util.ResourceIds;
import com.velvitia.face.paste.moreapp.AdClickListener;

import java.io.File;
import java.util.List;

public class MoreAppBuilder {
	static final String SOURCE = "moreapp";
	ImageLoader imageLoader = null;
	AdClickListener clickListener = null;

	Context context;
	Activity activity;
	public MoreAppBuilder(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;

		imageLoader = new ImageLoader(context);
		imageLoader.targetSize = 96;
		// The circle style is set once here, so it applies to both the grid and the list images.
		imageLoader.setStyle(ImageLoader.MODE_CIRCLE, Color.WHITE, 2);
	}

	private Context getContext() {
		return this.context;
	}

	private void openUrl(String url) {
		IntentUtil.openUrl(getContext(), url);
	}

	/**
	 * Configure view as grid by adding child row LinearLayouts of 3 columns
	 *
	 * @param container
	 *            container should be suitably configured maybe
	 *            LinearLayout.VERTICAL
	 * @param apps
	 */
	public void buildAppGrid(LinearLayout container, List<AppInfo> apps) {
		// A text size of -1 and no custom colour keep the TextView defaults.
		buildStyledAppGrid(container, apps, -1, false, -1);
	}

	/**
	 * Add style to items
	 *
	 * @param container
	 * @param apps
	 * @param textSizeSp
	 *            - from resources or -1 for default
	 * @param customTextColor
	 *            whether textColor is applied
	 * @param textColor
	 *            0xff323232 etc
	 */
	public void buildStyledAppGrid(LinearLayout container, List<AppInfo> apps,
								   int textSizeSp, boolean customTextColor, int textColor) {
		// Rounds up: 7 apps give 3 rows, the last with one app and two empty cells. An empty list
		// adds no rows.
		int rows = (apps.size() + 2) / 3;
		for(int row = 0; row < rows; row++) {
			LinearLayout rowContainer = new LinearLayout(getContext());
			rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			rowContainer.setOrientation(LinearLayout.HORIZONTAL);

			// Every row always gets three cells, so equal weights keep the columns aligned on a
			// short last row.
			for(int column = 0; column < 3; column++) {
				int index = row * 3 + column;

				if(index < apps.size()) {
					final AppInfo app = apps.get(index);

					LinearLayout appContainer = new LinearLayout(getContext());
					appContainer.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					// Padding values here are raw pixels, not dp.
					appContainer.setPadding(10, 10, 10, 10);
					appContainer.setGravity(Gravity.CENTER);
					appContainer.setOrientation(LinearLayout.VERTICAL);

					appContainer
							.setBackgroundResource(ResourceIds.DrawableIds.drawableItem08);
					appContainer.setClickable(true);
					appContainer
							.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (clickListener != null) {
										clickListener.onAdClicked(SOURCE, app.title, app.marketUri);
									}
									openUrl(app.marketUri);
								}
							});

					LinearLayout.LayoutParams param = null;

					ImageView appIcon = new ImageView(getContext());
					int pixelSize = DensityUtil.dpToPx(getContext(), 64);
					param = new LinearLayout.LayoutParams(pixelSize, pixelSize);

					appIcon.setLayoutParams(param);

					// drop cached icons older than a week
					final long oneWeek = 7 * 24 * 3600L; // seconds
					File f = imageLoader.getCachedFile(app.iconUrl);
					if (f != null && f.exists()) {
						long ageSeconds = (System.currentTimeMillis() - f
								.lastModified()) / 1000;
						if (ageSeconds > oneWeek) {
							f.delete();
						}
					}

					imageLoader.displayImage(app.iconUrl, appIcon);

					TextView appName = new TextView(getContext());
					param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					appName.setLayoutParams(param);
					appName.setGravity(Gravity.CENTER);
					appName.setText(app.title);
					// setTextSize with a single value uses sp units. Any negative value, such as
					// the default -1, leaves the size alone.
					if (textSizeSp >= 0) {
						appName.setTextSize(textSizeSp);
					}
					if (customTextColor) {
						appName.setTextColor(textColor);
					}
					appName.setPadding(5, 5, 5, 5);

					appContainer.addView(appIcon);
					appContainer.addView(appName);

					rowContainer.addView(appContainer);
				} else {
					// An empty placeholder holds the column's share of the width in a short last
					// row.
					LinearLayout appContainer = new LinearLayout(getContext());
					appContainer.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					appContainer.setPadding(7, 7, 7, 7);
					appContainer.setGravity(Gravity.CENTER);
					appContainer.setOrientation(LinearLayout.VERTICAL);

					rowContainer.addView(appContainer);
				}

			}

			container.addView(rowContainer);
		}
	}

	public void buildAppList(LinearLayout container, List<AppInfo> apps) {
		// This changes the shared loader, so grid icons built later with this builder also decode
		// at 400 px, as do any loads still queued.
		imageLoader.targetSize = 400;
		float dpi = activity.getResources().getDisplayMetrics()
				.density * 160.0f;
		float ratio = 0.225f;
		// The height scales with screen dpi. For example, density 3.0 gives 480 dpi, and 480 *
		// 0.225 = 108 dp, which is then turned into pixels.
		int heightDp = (int) (dpi * ratio);
		int padding = 5; // dp
		int heightPx = DensityUtil.dpToPx(getContext(), heightDp);
		int paddingPx = DensityUtil.dpToPx(getContext(), padding);

		for (int x = 0; x < apps.size(); x++) {
			final AppInfo app = apps.get(x);

			LinearLayout.LayoutParams param = null;
			LinearLayout appContainer = new LinearLayout(getContext());
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each entry gets 5 dp above and below.
			param.setMargins(0, paddingPx, 0, paddingPx); // dense spaced
			appContainer.setLayoutParams(param);

			appContainer.setOrientation(LinearLayout.VERTICAL);
			// A semi-transparent dark grey (alpha 180) behind each entry.
			appContainer.setBackgroundColor(Color.argb(180, 30, 30, 30));
			appContainer.setClickable(true);
			appContainer.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onAdClicked(SOURCE, app.title, app.marketUri);
					}
					openUrl(app.marketUri);
				}
			});

			TextView appName = new TextView(getContext());
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			appName.setLayoutParams(param);

			appName.setText(app.title);
			appName.setPadding(paddingPx / 2, paddingPx / 2, paddingPx / 2,
					paddingPx / 2);
			appName.setTextSize(16.0f);

			ImageView appIcon = new ImageView(getContext());
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
			// The image spans the full width at the computed height. FIT_XY stretches it to that
			// box without keeping the aspect ratio.
			appIcon.setLayoutParams(param);
			// full bleed to a fixed height
			appIcon.setScaleType(ImageView.ScaleType.FIT_XY);

			// drop cached icons older than a week
			final long oneWeek = 7 * 24 * 3600L; // seconds
			File f = imageLoader.getCachedFile(app.iconUrl);
			if (f != null && f.exists()) {
				long ageSeconds = (System.currentTimeMillis() - f.lastModified()) / 1000;
				if (ageSeconds > oneWeek) {
					f.delete();
				}
			}

			imageLoader.displayImage(app.iconUrl, appIcon);

			// The title is added first so it sits above the image in the vertical layout.
			appContainer.addView(appName);
			appContainer.addView(appIcon);

			container.addView(appContainer);
		}
	}

	public void setClickListener(AdClickListener listener) {
		this.clickListener = listener;
	}

}
