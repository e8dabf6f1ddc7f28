/*
 * Decodes twice: first only the bounds, to pick a power-of-two sample size, then the pixels with
 * that sample and the requested config; a final scaled copy brings the longer side down to exactly
 * maxSize.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Loads an image file scaled down so that its longer side is at most maxSize.
 */
public final class BitmapLoader {

	private BitmapLoader() { }

	public static class ImageSize {
		public int width;
		public int height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * path is a file path or a file:/content: URI. Null when it cannot be read or decoded.
	 */
	public static Bitmap loadBitmap(Context context, String path, int maxSize, Bitmap.Config config) {
		if (path == null) return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// Each decode opens a new stream, since the bounds pass consumes the first one.
			BitmapUtil.decode(context, path, bounds);
			int w = bounds.outWidth, h = bounds.outHeight;
			if (w <= 0 || h <= 0) return null;

			// largest power of two that keeps the longer side at least maxSize
			int sample = 1;
			// 4000x3000 with maxSize 1200: 4000 / 2 = 2000 passes, 4000 / 4 = 1000 fails, so
			// sample is 2 and about 2000x1500 is decoded.
			while (Math.max(w, h) / (sample * 2) >= maxSize) {
				sample *= 2;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			opts.inPreferredConfig = config;
			Bitmap bmp = BitmapUtil.decode(context, path, opts);
			if (bmp == null) return null;

			int longer = Math.max(bmp.getWidth(), bmp.getHeight());
			if (maxSize > 0 && longer > maxSize) {
				// Continuing the example, 1200 / 2000 = 0.6 gives 1200x900; each side is kept at
				// least 1.
				float ratio = maxSize / (float) longer;
				int nw = Math.max(1, Math.round(bmp.getWidth() * ratio));
				int nh = Math.max(1, Math.round(bmp.getHeight() * ratio));
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
				// createScaledBitmap may return the same bitmap, which must not be recycled.
				if (scaled != bmp) bmp.recycle();
				bmp = scaled;
			}
			return bmp;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
