/*
 * Static helpers that install a layout manager on a RecyclerView, plus one that scrolls to an item
 * and selects it. The snapping and centred setups install a BaseLinearLayoutManager.
 * scrollAndSelect depends on that type and replaces the centred setup's screen-based offset with
 * one based on the RecyclerView's own width.
 */
package com.velvitia.face.paste.adapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.velvitia.base.util.DensityUtil

class RecyclerLayoutHelper {
    companion object {
        fun setupGridLayout(recyclerView: RecyclerView, windowManager: WindowManager, context: Context, spanCount: Int) {
            recyclerView.layoutManager = GridLayoutManager(
                    context, spanCount)
        }

        fun setupSnappingLayout(recyclerView: RecyclerView, windowManager: WindowManager, context: Context) {
            recyclerView.layoutManager = BaseLinearLayoutManager(context, 0)
                    .apply { orientation = LinearLayoutManager.HORIZONTAL }
            // The snap helper settles each fling on the item nearest the RecyclerView's centre.
            LinearSnapHelper().attachToRecyclerView(recyclerView)
        }

        fun setupCenteredLayout(recyclerView: RecyclerView, windowManager: WindowManager, context: Context) {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels
            val itemWidthPx = DensityUtil.dpToPx(context, 50)
            // Example: a 1080 px screen and a 150 px item give 465. Here centered stays false, so
            // scrollAndSelect recomputes the offset from the RecyclerView's real width.
            val layoutManager = BaseLinearLayoutManager(context, width / 2 - itemWidthPx / 2)
            layoutManager.orientation = RecyclerView.HORIZONTAL
            recyclerView.layoutManager = layoutManager
        }

        fun scrollAndSelect(recyclerView: RecyclerView, position: Int, adapter: BaseAdapter) {
            // Needs a BaseLinearLayoutManager, as from setupCenteredLayout or
            // setupSnappingLayout.
            val layoutManager = recyclerView.layoutManager as BaseLinearLayoutManager
            // The offset is computed once. If either width is still zero, centered stays false and
            // the next call retries.
            if (!layoutManager.centered) {
                layoutManager.centerOffset(recyclerView.width, adapter.getItemWidth())
            }
            recyclerView.smoothScrollToPosition(position)
            // Selection changes right away, before the smooth scroll finishes.
            adapter.selectItem(position)
        }
    }
}
