/*
 * Looks both views up once, when the holder is created, so binding can reuse them. Because
 * imageView has a non-null type, a layout lacking imageId fails at creation.
 */
package com.velvitia.face.paste.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * The view holder of BaseAdapter: imageView is the item's view imageId, secondView its view
 * secondId (null when the item layout has none).
 */
class ImageItemViewHolder(itemView: View, imageId: Int, secondId: Int) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.findViewById(imageId)
    val secondView: View? = itemView.findViewById(secondId)
}
