/*
 * Builds a view intent from a URI string and starts it from the given context. startMarket and
 * openUri both pass an Activity to openUrl, so they never add the new-task flag. Only openUri
 * returns quietly when the activity is null.
 */
package com.velvitia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URI (web page or market://) with ACTION_VIEW.
 */
public final class IntentUtil {

	private IntentUtil() { }

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity can only start an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startMarket(Activity activity, String marketUri) {
		openUrl(activity, marketUri);
	}

	public static void openUri(Activity activity, String uri) {
		if (activity == null) return;
		openUrl(activity, uri);
	}
}
