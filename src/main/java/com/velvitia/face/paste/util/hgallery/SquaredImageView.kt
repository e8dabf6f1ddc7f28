/*
 * Image view that keeps itself square: it takes the width from normal measurement and reuses it as
 * the height.
 */
package com.velvitia.face.paste.util.hgallery

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

// A squared ImageView which uses its width as its height.
class SquaredImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Runs after super so measuredWidth is already set; the height spec is ignored.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
