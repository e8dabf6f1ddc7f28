/*
 * Creates every item view from one layout and wraps it in an ImageItemViewHolder with the
 * configured view ids. Binding and the item count are left to subclasses. selectedPosition is the
 * one piece of shared selection state. selectItem updates it and asks RecyclerView to rebind only
 * the two rows it affects.
 */
package com.velvitia.face.paste.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the image strips and grids: inflates itemLayoutId for each item, with the image view
 * imageViewId and a second view secondViewId (see ImageItemViewHolder), and keeps the selected
 * position. Subclasses hold their own items and supply onBindViewHolder and getItemCount.
 */
abstract class BaseAdapter(
    private val adapterContext: Context,
    private val itemLayoutId: Int,
    private val imageViewId: Int,
    private val secondViewId: Int,
) : RecyclerView.Adapter<ImageItemViewHolder>() {
    /** -1 when nothing is selected. */
    var selectedPosition = -1

    // An item view created by this adapter, read for its laid-out width.
    private var sampleItemView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageItemViewHolder {
        // The view is inflated against the parent for layout params but not attached, because
        // RecyclerView attaches item views itself.
        val view = LayoutInflater.from(adapterContext).inflate(itemLayoutId, parent, false)
        // Each new holder replaces the sample, so the width comes from the most recently created
        // item view. Views that are only rebound do not change it.
        sampleItemView = view
        return ImageItemViewHolder(view, imageViewId, secondViewId)
    }

    /** Width in pixels of a laid-out item; 0 before the first layout. */
    fun getItemWidth(): Int {
        return sampleItemView?.width ?: 0
    }

    /** Marks position as selected and rebinds the previously and newly selected items. */
    fun selectItem(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        // The range checks skip -1 and positions past the current item count. So the first
        // selection, with previous -1, rebinds only the new item.
        if (previous in 0 until itemCount) {
            notifyItemChanged(previous)
        }
        if (position in 0 until itemCount) {
            notifyItemChanged(position)
        }
    }
}
