/*
 * Reads three string extras, loads the icon with Glide into banner_icon and shows the title, then
 * wires two clicks: the app area passes the market URI to IntentUtil.openUrl and the close button
 * finishes the activity.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvitia.base.util.IntentUtil;
import com.velvitia.face.paste.R;

/**
 * Shows one promoted app from the extras icon_path, market_uri and market_title. Tapping the app
 * opens its market URI; the close button finishes.
 */
public class BannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_banner);

		// Captured by the click listener below, hence final; a missing extra is null and is passed
		// on as is.
		final String iconPath = getIntent().getStringExtra("icon_path");
		final String marketUri = getIntent().getStringExtra("market_uri");
		String marketTitle = getIntent().getStringExtra("market_title");

		ImageView icon = (ImageView) findViewById(R.id.banner_icon);
		Glide.with(this).load(iconPath).into(icon);
		((TextView) findViewById(R.id.banner_title)).setText(marketTitle);

		findViewById(R.id.banner_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.openUrl(BannerActivity.this, marketUri);
			}
		});
		findViewById(R.id.banner_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
