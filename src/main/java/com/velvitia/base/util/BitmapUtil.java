/*
 * Opens a stream by scheme and decodes it with BitmapFactory; fetchBitmap reads the size first,
 * then decodes with the largest power-of-two sample that keeps both sides at least targetSize.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads bitmaps from file paths, file:, content: and http(s): URLs.
 */
public final class BitmapUtil {

	private BitmapUtil() { }

	private static InputStream openStream(Context context, String url) throws IOException {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// No scheme means a plain file path; http and https open a network connection, and every
		// other scheme, file: and content: included, goes through the ContentResolver.
		if (scheme == null) {
			return new FileInputStream(url);
		}
		if (scheme.equals("http") || scheme.equals("https")) {
			return new URL(url).openStream();
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/** Decodes the stream at url with opts; with inJustDecodeBounds only opts' size is filled. */
	static Bitmap decode(Context context, String url, BitmapFactory.Options opts) throws IOException {
		// try-with-resources closes the stream after each decode, so every call opens its own; for
		// http this means two downloads per fetchBitmap.
		try (InputStream is = openStream(context, url)) {
			return BitmapFactory.decodeStream(is, null, opts);
		}
	}

	/**
	 * Decodes the image, halving it while both sides stay at least targetSize. Null when it cannot
	 * be read or decoded.
	 */
	public static Bitmap fetchBitmap(Context context, String url, int targetSize) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(context, url, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}

			int width = bounds.outWidth, height = bounds.outHeight;
			int scale = 1;
			// 1000x600 with targetSize 200: halving once gives 500x300; halving again would make
			// the height 150, so scale stays 2.
			while (width / 2 >= targetSize && height / 2 >= targetSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			return decode(context, url, opts);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
