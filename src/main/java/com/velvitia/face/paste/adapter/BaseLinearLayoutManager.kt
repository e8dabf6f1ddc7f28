/*
 * Makes a smooth scroll stop with the target item's leading edge a fixed number of pixels in from
 * the list's start edge, instead of wherever the default scroller would leave it. The offset comes
 * from the constructor or is recomputed once by centerOffset, which sets centered so callers can
 * skip repeating it. Each smoothScrollToPosition call builds a new scroller that reads offset when
 * the scroll runs.
 */
package com.velvitia.face.paste.adapter

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class BaseLinearLayoutManager(var mContext: Context, var offset: Int) : LinearLayoutManager(mContext) {
    var centered = false

    fun centerOffset(recyclerViewWidth: Int, itemWidth: Int) {
        // A zero width means nothing is laid out yet, so this returns early and centered stays
        // false, letting a later call try again.
        if (recyclerViewWidth == 0 || itemWidth == 0) {
            return
        }
        // Example: 1080 px wide list, 150 px item: 540 - 75 = 465, so the item's left edge lands
        // at 465 px and the item sits centred.
        offset = recyclerViewWidth / 2 - itemWidth / 2
        centered = true
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val scroller: LinearSmoothScroller = object : LinearSmoothScroller(mContext) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Delegating gives the scroller a direction toward a target that is not laid out
                // yet.
                return this@BaseLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            // Always aligns to the start, shifted by the centering offset
            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                return super.calculateDxToMakeVisible(view, SNAP_TO_START) + offset
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel: 80 divided by 480 dpi is about 0.167 ms for each pixel.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi.toFloat()
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    companion object {
        val TAG: String = BaseLinearLayoutManager::class.java.simpleName
        private const val MILLISECONDS_PER_INCH = 80f
    }
}
