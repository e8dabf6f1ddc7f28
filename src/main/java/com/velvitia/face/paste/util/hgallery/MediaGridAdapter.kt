/*
 * Binds a grid of media thumbnails through Glide and feeds Glide's list preloader. One bitmap
 * request is built in init and cloned for each bind, so every load gets its own model and
 * signature. The first laid-out item view records its size in viewSize, which getPreloadSize
 * reports. replaceItems swaps the list and redraws all of it, and stable ids come from each
 * entry's rowId.
 */
package com.velvitia.face.paste.util.hgallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.MediaStoreSignature
import com.velvitia.face.paste.GlideRequest
import com.velvitia.face.paste.GlideRequests
import com.velvitia.face.paste.R

class MediaGridAdapter(var activity: FragmentActivity?,
    var context: Context,
    var items: List<MediaStoreData>?,
    glideRequests: GlideRequests
) : RecyclerView.Adapter<MediaGridAdapter.GridViewHolder>(),
    ListPreloader.PreloadSizeProvider<MediaStoreData>, ListPreloader.PreloadModelProvider<MediaStoreData> {

    class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: SquaredImageView

        init {
            thumbnail = itemView.findViewById(R.id.photo)
        }
    }

    /**
     * Stays null until an item view has been laid out, and getPreloadSize returns it as it is
     * until then.
     */
    private var viewSize: IntArray? = null
    var showCameraItem = false
    var thumbnailSize = 50
    var screenWidth: Int
    var thumbRequest: GlideRequest<Bitmap>

    init {
        // Stable ids rely on getItemId giving each entry a fixed id; it returns rowId.
        setHasStableIds(true)
        screenWidth = readScreenWidth(context)
        thumbnailSize = context.resources.getDimensionPixelSize(2131165347)
        // The base request gives center-cropped bitmaps sized to thumbnailSize, with the memory
        // cache on and every disk cache kind kept. onBindViewHolder clones it before each load so
        // the shared builder is not altered.
        thumbRequest = glideRequests
            .asBitmap()
            .centerCrop()
            .placeholder(2131231119)
            .override(thumbnailSize)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    }

    /**
     * Returns null when there are no items or the index is at or past the end.
     */
    fun getItem(position: Int): MediaStoreData? {
        if (items != null && position < items!!.size) {
            return items!![position]
        }
        return null
    }

    fun replaceItems(newItems: List<MediaStoreData>?) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(2131492940, parent, false)
        // Only holders created while the size is unknown add the listener. It fires once before
        // drawing, stores width and height, then removes itself so it does not run on every frame.
        if (viewSize == null) {
            itemView.viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        if (viewSize == null) {
                            viewSize = intArrayOf(itemView.width, itemView.height)
                        }
                        itemView.viewTreeObserver.removeOnPreDrawListener(this)
                        return true
                    }
                })
        }
        return GridViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        if (items == null || items!!.size == 0) {
            return
        }
        // With showCameraItem on, position 0 shows a fixed drawable resource in place of items[0].
        if (showCameraItem && position == 0) {
            thumbRequest
                .clone()
                .load(2131231023)
                .into(holder.thumbnail)
        } else {
            val data = items!![position]
            val signature = MediaStoreSignature(data.mimeType, data.dateModified, data.orientation)
            thumbRequest.clone()
                .load(data.uri)
                .signature(signature)
                .into(holder.thumbnail)
        }
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    override fun getItemId(position: Int): Long {
        return if (items == null) 0 else items!![position].rowId
    }

    override fun getPreloadItems(position: Int): List<MediaStoreData> {
        return listOf(items!![position])
    }

    /**
     * Builds a separate Drawable request with the same signature and size as the grid, but without
     * thumbRequest's center crop and placeholder.
     */
    override fun getPreloadRequestBuilder(item: MediaStoreData): RequestBuilder<Drawable>? {
        val signature = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
        return Glide.with(context)
            .load(item.uri)
            .signature(signature)
            .override(thumbnailSize)
    }

    override fun getPreloadSize(item: MediaStoreData, adapterPosition: Int, perItemPosition: Int): IntArray? {
        return viewSize
    }

    companion object {
        const val TAG = " [ AdapterGaller ] "
        const val SPAN_COUNT = 4

        private fun readScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }
    }
}
