/*
 * Shrinks the text on layout: size changes, text changes and setTextSize set needsResize, and
 * onLayout then tries sizes from maxTextSize downward in 1 px steps until fits accepts one or the
 * minimum is reached. fits builds a StaticLayout with a copied paint, so the view's own paint is
 * untouched, and checks it against the line limit, the inner width and the inner height.
 */
package com.velvitia.base.textview;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it was given down to a minimum, until the
 * text fits its bounds.
 */
public class AutoResizeTextView extends TextView {

	/**
	 * Floor of the search, converted to pixels once at construction: at density 2 it is 16 px.
	 */
	private static final float MIN_TEXT_SIZE_SP = 8f;

	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize = false;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The size from XML or the style becomes the ceiling of the search.
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// A caller's size becomes the new ceiling; resizeText calls super.setTextSize instead, so
		// shrinking never lowers the ceiling.
		maxTextSize = getTextSize();
		needsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			// Compound padding covers padding plus any compound drawables, so the size is fitted
			// to the text area only.
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// needsResize stays set on these early returns, so a later layout with text and a real
		// size tries again.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) {
			return;
		}
		needsResize = false;

		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// With max 20 px and min 16 px, sizes 20, 19, 18 and 17 are tried; if 17 fails the loop
		// ends at 16 without testing it, so the minimum is used even when the text still does not
		// fit.
		while (size > minTextSize && !fits(text, paint, size, width, height)) {
			size = Math.max(minTextSize, size - 1f);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding())
				.build();
		int maxLines = getMaxLines();
		if (maxLines > 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		// a single word wider than the view is cut, so it does not fit either
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > width) {
				return false;
			}
		}
		// The layout's height uses the view's own line spacing and font padding, so it matches
		// what the view will draw.
		return layout.getHeight() <= height;
	}
}
