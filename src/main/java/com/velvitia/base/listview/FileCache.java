/*
 * Maps each URL to a file inside the cache folder images, named by the decimal form of
 * url.hashCode(); callers read or write that file themselves, and clear empties the folder.
 */
package com.velvitia.base.listview;

import android.content.Context;

import java.io.File;

/**
 * Keeps one file per URL in the app's cache directory.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			// The result of mkdirs is not checked; if it fails, getFile returns null because the
			// directory is missing.
			cacheDir.mkdirs();
		}
	}

	/** The cache file for the URL (it may not exist yet); null when the cache directory is missing. */
	public File getFile(String url) {
		if (url == null || !cacheDir.isDirectory()) {
			return null;
		}
		String filename = String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
