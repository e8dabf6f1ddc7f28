/*
 * Returns the default display's size in pixels, read through the activity's window manager into a
 * new Point on every call.
 */
package com.velvitia.base.util;

import android.app.Activity;
import android.graphics.Point;

/**
 * Screen metrics.
 */
public final class ScreenUtil {

	private ScreenUtil() { }

	/** The display size in pixels (x = width, y = height). */
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
