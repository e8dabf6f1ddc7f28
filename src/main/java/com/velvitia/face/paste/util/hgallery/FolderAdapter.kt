/*
 * Lists folder entries as thumbnail-and-name rows and tracks one selected position. Each holder's
 * click handler stores the clicked position, refreshes the old and new rows, then forwards the
 * event to the Listener given to setItemListener. selectPosition sets the selection from outside.
 */
package com.velvitia.face.paste.util.hgallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.MediaStoreSignature
import com.velvitia.face.paste.R

class FolderAdapter(
    val context: Context,
    val folders: List<MediaStoreData>
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {
    /**
     * -1 means nothing has been selected yet.
     */
    protected var selectedPosition = -1

    protected var listener: Listener? = null

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { view: View? ->
                // Update the selected position
                val oldSelectedPosition = selectedPosition
                // Read at click time, so it follows moves made since binding; it can be
                // NO_POSITION, which the check below keeps from reaching the listener.
                selectedPosition = bindingAdapterPosition
                // Notify the adapter that the old selected item has changed
                notifyItemChanged(oldSelectedPosition)
                // Notify the adapter that the new selected item has changed
                notifyItemChanged(selectedPosition)
                // Notify the listener that an item has been clicked
                if (selectedPosition != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(selectedPosition, view!!)
                }
            }
            itemView.setOnLongClickListener { view: View? ->
                if (listener != null) {
                    listener!!.onItemLongClick(bindingAdapterPosition, view!!)
                }
                // Returning false leaves the long press unconsumed.
                false
            }
        }
    }

    fun setItemListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Unlike a click, this does not refresh the previously selected row.
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(2131492941, parent, false)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val nameView = holder.itemView.findViewById<TextView>(R.id.bucket_name)
        val thumbView = holder.itemView.findViewById<ImageView>(R.id.thumbnail)
        val folder = folders[position]

        val thumbSize = context.resources.getDimensionPixelSize(2131165347)
        val itemSize = context.resources.getDimensionPixelSize(2131165346)
        // Keying the cached thumbnail on mime type, modification date and orientation makes an
        // edited or rotated file load again instead of hitting a stale cache entry.
        val signature = MediaStoreSignature(folder.mimeType, folder.dateModified, folder.orientation)
        Glide.with(context)
            .load(folder.uri)
            .signature(signature)
            .centerCrop()
            .override(thumbSize, itemSize)
            .placeholder(2131231119)
            .into(thumbView)
        nameView.text = folder.bucketName
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    interface Listener {
        fun onItemClick(position: Int, view: View)
        fun onItemLongClick(position: Int, view: View)
    }
}
