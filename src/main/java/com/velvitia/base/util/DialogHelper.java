/*
 * Every dialog comes from one builder that sets title, message and an optional icon; each method
 * then adds its buttons and shows the dialog at once, returning nothing, so callers cannot dismiss
 * it.
 */
package com.velvitia.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert dialogs. Arguments: icon resource (0 for none), message string, title string.
 */
public final class DialogHelper {

	private DialogHelper() { }

	private static AlertDialog.Builder builder(Context context, int icon, int msgRes, int titleRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// 0 means no icon, so no icon resource is set.
		if (icon != 0) {
			builder.setIcon(icon);
		}
		return builder.setTitle(titleRes).setMessage(msgRes);
	}

	/** One OK button; the listener (may be null) answers it. */
	public static void showAlert(Context context, int icon, int msgRes, int titleRes,
			DialogInterface.OnClickListener listener) {
		// With a null listener, tapping OK still closes the dialog, as AlertDialog buttons dismiss
		// after the click.
		builder(context, icon, msgRes, titleRes)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/** OK answers through the listener, Cancel only closes the dialog. */
	public static void showConfirm(Context context, int icon, int msgRes, int titleRes,
			DialogInterface.OnClickListener listener) {
		builder(context, icon, msgRes, titleRes)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** A message with one OK button that only closes the dialog. */
	public static void showMessage(Context context, int icon, int msgRes, int titleRes) {
		showAlert(context, icon, msgRes, titleRes, null);
	}
}
