/*
 * Shows image paths from a fixed list in BaseAdapter's holders, loading each one with Glide and
 * marking the holder at selectedPosition as selected.
 */
package com.velvitia.face.paste.adapter

import android.content.Context
import com.bumptech.glide.Glide

class RecentAdapter(val mContext: Context, val itemLayoutId: Int, val imageViewId: Int, val secondViewId: Int, val mListRecent: List<String>) : BaseAdapter(mContext, itemLayoutId, imageViewId, secondViewId) {
    override fun onBindViewHolder(holder: ImageItemViewHolder, i: Int) {
        if (i >= 0 && i < mListRecent.size) {
            val file = mListRecent[i]
            if (!file.isNullOrEmpty()) {
                Glide.with(holder.itemView.context).load(file).into(holder.imageView)
            }
        }
        // This runs even when no image loads, so a recycled holder always gets its selection state
        // reset.
        holder.itemView.isSelected = selectedPosition == i
    }

    override fun getItemCount(): Int {
        return mListRecent.size
    }
}
