/*
 * Returns the context's private files directory, as is, as the app's data location.
 */
package com.velvitia.base.util;

import android.content.Context;

import java.io.File;

/**
 * Storage locations of the app.
 */
public final class StorageUtil {

	private StorageUtil() { }

	/** The app's private data directory for its own files. */
	public static File getDataDir(Context context) {
		return context.getFilesDir();
	}
}
