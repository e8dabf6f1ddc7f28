/*
 * Promotes one app from a list in one of two ways. showBanner starts BannerActivity with the app's
 * icon path, market URI and title as extras. fillBanner inflates a banner layout into a given
 * LinearLayout, shows the icon and title, and makes the whole banner clickable. A click reports to
 * the optional AdClickListener and then opens the market URI with an ACTION_VIEW intent. The icon
 * loads in the background through ImageLoader, after any cached copy older than a week is deleted.
 */
package com.velvitia.base.moreapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.base.listview.ImageLoader;
import com.velvitia.base.ui.BannerActivity;
import com.velvitia.base.util.DebugLog;
import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.ResourceIds;
import com.velvitia.face.paste.moreapp.AdClickListener;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BannerAdBuilder {
	static final String SOURCE = "pbapp";
	ImageLoader imageLoader = null;
	LayoutInflater inflater = null;
	AdClickListener clickListener = null;

	Context context;
	Activity activity;
	public BannerAdBuilder(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = new ImageLoader(context);
		// Decoded banner icons keep at least 96 pixels per edge.
		imageLoader.targetSize = 96;
	}

	public static void showBanner(Activity activity, Context context,
			List<AppInfo> apps, int choiceMode) {
		if (apps == null || apps.size() == 0) {
			return;
		}

		// choiceMode 1 shuffles the caller's list in place so a random app is shown; any other
		// value shows the first app as given.
		if (choiceMode == 1) {
			Collections.shuffle(apps);
		}

		if (apps.size() > 0) {
			// choose the first
			AppInfo app = apps.get(0);
			Intent intent = new Intent(context, BannerActivity.class);
			intent.putExtra("icon_path", app.iconUrl);
			intent.putExtra("market_uri", app.marketUri);
			intent.putExtra("market_title", app.title);
			activity.startActivity(intent);
		}
	}

	private void openUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.context.startActivity(browserIntent);
	}

	public void setClickListener(AdClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Used to fill the banner
	 *
	 * @param bannerView
	 * @param apps
	 * @param source
	 */
	public boolean fillBanner(LinearLayout bannerView, List<AppInfo> apps,
			String source) {
		if (apps == null || apps.size() == 0) {
			return false;
		}
		// Clears earlier content so repeated calls replace the banner rather than stacking on it.
		bannerView.removeAllViews();

		// Shuffles the caller's list in place, so each call may show a different app.
		Collections.shuffle(apps);
		// choose the first
		final AppInfo app = apps.get(0);

		// override the whole banner view
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onAdClicked(SOURCE, app.title, app.marketUri);
				}
				openUrl(app.marketUri);
			}
		});

		LinearLayout appView = (LinearLayout) this.inflater.inflate(
				ResourceIds.LayoutIds.layoutItem8, bannerView, true);

		String message = "(AD) " + source;

		TextView messageView = (TextView) appView
				.findViewById(ResourceIds.ViewIds.viewItem19);
		messageView.setText(message);

		ImageView appIconView = (ImageView) appView
				.findViewById(ResourceIds.ViewIds.viewItem17);
		int iconSizePx = DensityUtil.dpToPx(context, 64);

		int hMarginPx = DensityUtil.dpToPx(context, 7);

		// Replaces the icon's layout params with a fixed 64 dp square and 7 dp on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
		params.setMargins(hMarginPx, 0, hMarginPx, 0);
		appIconView.setLayoutParams(params);
		// defer loading asynch

		// drop cached icons older than a week
		final long oneWeek = 7 * 24 * 3600L; // seconds
		File f = imageLoader.getCachedFile(app.iconUrl);
		if (f != null && f.exists()) {
			long ageSeconds = (System.currentTimeMillis() - f.lastModified()) / 1000;
			if (ageSeconds > oneWeek) {
				f.delete();
			}
		}

		imageLoader.displayImage(app.iconUrl, appIconView);

		TextView appName = (TextView) appView
				.findViewById(ResourceIds.ViewIds.viewItem18);
		appName.setText(app.title);
		DebugLog.log("found index : " + 0);
		// Returns false only for a null or empty list; true means the banner was filled.
		return true;
	}
}
