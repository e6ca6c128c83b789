/*
 * Pages through AssetPreview images with the same 1000-page wrap-around as GalleryAdapter, so a
 * short list pages on repeatedly. Each page shows the preview's drawable in a TouchImageView.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.util.AssetPreview
import ooo.oxo.library.widget.TouchImageView

class ImagesAdapter(private val context: Context) : ViewPagerAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val images: MutableList<AssetPreview> = mutableListOf()

    override fun getCount(): Int {
        // Reports 1000 pages for any non-empty list; the also block only logs the value.
        return (if (images.size > 0) 1000 else 0).also { Log.d("blabl", "getCount: " + it) }
    }

    fun getItem(position: Int): AssetPreview {
        Log.d("blabl", "getItem: " + position)
        // Maps a page onto the real list; for example, with 4 images, page 9 maps to 9 % 4 = 1.
        return images[position % images.size]
    }

    override fun getView(convertView: View?, position: Int): View {
        Log.d("blabl", "getView: convert null ? " + (convertView == null))
        // Reuses the given view when there is one; otherwise it inflates with no parent, so the
        // root layout params from item_image are not applied.
        val item = convertView ?: inflater.inflate(R.layout.item_image, null)
        val assetPreview = getItem(position)
        item.findViewById<TouchImageView>(R.id.image).setImageDrawable(assetPreview.imageDrawable)
        return item
    }

    /**
     * Clears the list, then copies in the new items, then notifies the pager so it rebuilds its
     * pages.
     */
    fun setImages(items: List<AssetPreview>) {
        images.clear()
        if (!items.isEmpty()) {
            images.addAll(items)
        }
        notifyDataSetChanged()
    }
}
