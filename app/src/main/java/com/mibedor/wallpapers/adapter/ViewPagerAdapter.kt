package com.mibedor.wallpapers.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A PagerAdapter of plain views: the views the pager removes are kept and handed back to getView
 * as convertView.
 */
abstract class ViewPagerAdapter : PagerAdapter() {

    private val recycledViews = ArrayDeque<View>()

    abstract fun getView(convertView: View?, position: Int): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(recycledViews.removeFirstOrNull(), position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        recycledViews.addLast(item)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
