/*
 * An ImageView with the three standard view constructors. Its setImageBitmap only forwards to
 * ImageView, so it behaves as a plain ImageView.
 */
package com.velvitia.base.moreapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppIconView extends ImageView {

	public AppIconView(Context context) {
		super(context);
	}

	public AppIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AppIconView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
}
