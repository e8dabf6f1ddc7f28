package filter

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.bumptech.glide.Glide
import com.velvitia.face.paste.adapter.BaseAdapter
import com.velvitia.face.paste.adapter.ImageItemViewHolder

/**
 * The filter strip of the result screen: each item shows its preview file (once the thumb path is
 * set) in the image view and its name in the second view, which is highlighted when selected.
 * thumbSize is the size of the preview the thumbnails are made from.
 */
class FilterAdapter(
    context: Context,
    itemLayoutId: Int,
    imageViewId: Int,
    secondViewId: Int,
    private val items: MutableList<FilterParams?>,
    thumbSize: Int,
    skinCode: Int,
) : BaseAdapter(context, itemLayoutId, imageViewId, secondViewId), FilterList {

    fun addItem(item: FilterParams) {
        items.add(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(index: Int): FilterParams? {
        return if (index in 0 until items.size) items[index] else null
    }

    override fun onBindViewHolder(holder: ImageItemViewHolder, position: Int) {
        val item = getItem(position)
        val path = item?.thumbPath
        if (item != null && item.thumbState == 0 && path != null) {
            Glide.with(holder.itemView.context).load(path).into(holder.imageView)
        } else {
            Glide.with(holder.itemView.context).clear(holder.imageView)
        }
        val selected = selectedPosition == position
        holder.itemView.isSelected = selected
        val label = holder.secondView as? TextView
        if (label != null) {
            label.text = item?.name ?: ""
            label.setBackgroundColor(if (selected) Color.rgb(0xFF, 0x98, 0x00) else Color.DKGRAY)
        }
    }
}
