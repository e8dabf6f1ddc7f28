/*
 * Computes scaled and clamped integer sizes for images and crops, and reads the usable window
 * size. The two scaling helpers keep the width-to-height ratio while fixing the longer side.
 * clampCrop pulls a rectangle inside an image, and no function keeps state.
 */
package com.velvitia.face.paste.util

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowInsets

object GeometryUtils {
    /**
     * Sets the longer side to destSide whether that grows or shrinks the size, with ties treated
     * as wider, and truncates the other side; e.g. 400x300 with destSide 800 gives 800x600.
     */
    @JvmStatic
    fun fitToSide(
        x: Int, y: Int,
        destSide: Int
    ): Point {
        val t = Point(0, 0)
        if (x >= y) {
            t.x = destSide
            t.y = (destSide * (y.toFloat() / x)).toInt()
        } else {
            t.x = (destSide * (x.toFloat() / y)).toInt()
            t.y = destSide
        }
        return t
    }

    /**
     * Only ever shrinks: max 0, or a size already within max, comes back unchanged; e.g. 3000x2000
     * with max 1500 gives 1500x1000.
     */
    fun shrinkToMax(
        x: Int,
        y: Int,
        max: Int
    ): Point {
        val t = Point(x, y)
        if (max == 0) {
            return t
        }
        if (Math.max(x, y) <= max) {
            return t
        }
        if (x >= y) {
            t.x = max
            t.y = (max.toFloat() * y / x).toInt()
        } else {
            t.x = (max.toFloat() * x / y).toInt()
            t.y = max
        }
        return t
    }

    /**
     * Clamps a copy, left and top first, so right and bottom can then be pushed past them; e.g. on
     * a 100-wide image, left 150 becomes 98 and right becomes 99.
     */
    fun clampCrop(
        imageW: Int, imageH: Int,
        crop: Rect
    ): Rect {
        val t = Rect(crop)
        if (t.left < 0) {
            t.left = 0
        }
        if (t.left >= imageW - 1) {
            t.left = imageW - 2
        }
        if (t.top < 0) {
            t.top = 0
        }
        if (t.top >= imageH - 1) {
            t.top = imageH - 2
        }
        if (t.right <= t.left) {
            t.right = t.left + 1
        }
        if (t.right >= imageW) {
            t.right = imageW - 1
        }
        if (t.bottom <= t.top) {
            t.bottom = t.top + 1
        }
        if (t.bottom >= imageH) {
            t.bottom = imageH - 1
        }
        return t
    }

    // Mutable pair of ints.
    class IntPair(var first: Int, var second: Int)

    fun getWindowSize(activity: Activity): Size {
        /**
         * From API 30 the system bar insets are subtracted from the window bounds; older levels
         * return the display metrics without that step.
         */
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = activity.windowManager
            val metrics = wm.currentWindowMetrics
            val insets = metrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            Size(
                (metrics.bounds.width() - insets.left - insets.right),
                (metrics.bounds.height() - insets.top - insets.bottom)
            )
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            Size(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
