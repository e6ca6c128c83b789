/*
 * Backs a gallery of AssetPreview items and repeats them so the gallery seems endless. getCount
 * reports 1000 rows whenever there is at least one preview, and getItem wraps positions onto the
 * real list. setImages replaces the list and notifies observers. Each row loads its bitmap only
 * after layout.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.util.AssetPreview

class GalleryAdapter(context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val previews: MutableList<AssetPreview> = mutableListOf()

    private val halfMaxValue = 500

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: View
        val holder: ViewHolder

        if (convertView == null) {
            item = inflater.inflate(R.layout.item_gallery, parent, false)
            holder = ViewHolder(item)
            item.tag = holder
        } else {
            item = convertView
            holder = item.tag as ViewHolder
        }

        val data = getItem(position)
        // Clears the recycled row's old picture first. Loading is then deferred with post, so it
        // runs after the view has been laid out, when the logged width is its measured size.
        holder.ivPreview.setImageBitmap(null)
        holder.ivPreview.post({
            Log.d("blabl", "imageView width : " + holder.ivPreview.width)
            data.setBitmapTo(holder.ivPreview)
        })


        return item
    }

    override fun getItem(position: Int): AssetPreview =
            previews[position % previews.size]

    override fun getItemId(position: Int): Long =
            position.toLong()

    override fun getCount(): Int =
            if (previews.size > 0) 1000 else 0

    /**
     * Replaces rather than appends; an empty list leaves the adapter with zero rows.
     */
    fun setImages(images: List<AssetPreview>) {
        previews.clear()
        if (images.size > 0) {
            previews.addAll(images)
        }
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View) {
        val ivPreview: ImageView = v.findViewById(R.id.ivPreview)
    }
}
