/*
 * Builds its layout in code, a padded TextView inside a ScrollView, and fills it once in onCreate
 * from the stream openCreditText returns; the base method returns null, so the screen is empty
 * unless a subclass overrides it.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the whole text of openCreditText() in a scrollable view. Subclasses supply the stream;
 * this class closes it.
 */
public class TextAssetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 16 dp of padding on every side, e.g. 32 px at density 2.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		TextView textView = new TextView(this);
		textView.setPadding(pad, pad, pad, pad);
		textView.setText(readText(openCreditText()));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}

	/** The text to show; null when it cannot be opened. */
	public InputStream openCreditText() {
		return null;
	}

	/**
	 * Reads in 4096-byte chunks and decodes the whole as UTF-8. On a read error the bytes read so
	 * far are still shown, and the stream is closed in every case; null gives an empty string.
	 */
	private static String readText(InputStream is) {
		if (is == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
