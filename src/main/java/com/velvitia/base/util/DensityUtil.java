/*
 * Both methods scale dp by the display density of the context's resources.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to screen pixels.
 */
public final class DensityUtil {

	private DensityUtil() { }

	/** dp to whole pixels, rounded. */
	public static int dpToPx(Context context, int dp) {
		// At density 2.625, 3 dp is 7.875 px, rounded to 8.
		return Math.round(dipToPixel(context, dp));
	}

	/** dp to pixels as a float. */
	public static float dipToPixel(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
