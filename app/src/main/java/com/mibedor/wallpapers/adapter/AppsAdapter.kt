/*
 * Supplies the start-screen ListView with a fixed, ordered list of AppData rows and binds each one
 * to the item_app layout. Icon, title and subtitle are resource ids set directly on the row's
 * views. StartActivity reads the same entry through getItem to decide what a click does. Rows are
 * recycled, with a ViewHolder kept in each row's tag.
 */
package com.mibedor.wallpapers.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.AppAction.GoToMain
import com.mibedor.wallpapers.adapter.AppAction.MoreApps
import com.mibedor.wallpapers.adapter.AppAction.OpenAppInGp
import com.mibedor.wallpapers.adapter.AppAction.Rate

class AppsAdapter(activity: Activity) : BaseAdapter() {

    private val inflater = LayoutInflater.from(activity)

    /**
     * Fourteen entries: the GoToMain row first, then eleven OpenAppInGp rows that each carry a
     * bundle string id, then Rate and MoreApps. List order is display order, and click handling
     * looks entries up by that same position.
     */
    private val apps = listOf(
            AppData(R.mipmap.ic_launcher, R.string.app_name, R.string.view_wallpapers, GoToMain),

            AppData(R.drawable.app_01_icon, R.string.app_01_title, R.string.app_01_subtitle, OpenAppInGp, R.string.app_01_bundle),
            AppData(R.drawable.app_02_icon, R.string.app_02_title, R.string.app_02_subtitle, OpenAppInGp, R.string.app_02_bundle),
            AppData(R.drawable.app_03_icon, R.string.app_03_title, R.string.app_03_subtitle, OpenAppInGp, R.string.app_03_bundle),
            AppData(R.drawable.app_04_icon, R.string.app_04_title, R.string.app_04_subtitle, OpenAppInGp, R.string.app_04_bundle),

            AppData(R.drawable.app_05_icon, R.string.app_05_title, R.string.app_05_subtitle, OpenAppInGp, R.string.app_05_bundle),
            AppData(R.drawable.app_06_icon, R.string.app_06_title, R.string.app_06_subtitle, OpenAppInGp, R.string.app_06_bundle),
            AppData(R.drawable.app_07_icon, R.string.app_07_title, R.string.app_07_subtitle, OpenAppInGp, R.string.app_07_bundle),

            AppData(R.drawable.app_08_icon, R.string.app_08_title, R.string.app_08_subtitle, OpenAppInGp, R.string.app_08_bundle),
            AppData(R.drawable.app_09_icon, R.string.app_09_title, R.string.app_09_subtitle, OpenAppInGp, R.string.app_09_bundle),
            AppData(R.drawable.app_10_icon, R.string.app_10_title, R.string.app_10_subtitle, OpenAppInGp, R.string.app_10_bundle),
            AppData(R.drawable.app_11_icon, R.string.app_11_title, R.string.app_11_subtitle, OpenAppInGp, R.string.app_11_bundle),

            AppData(R.drawable.ic_rate, R.string.rate_title, R.string.rate_subtitle, Rate),

            AppData(R.drawable.ic_more_apps, R.string.more_apps_title, R.string.more_apps_subtitle, MoreApps)

    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: View
        val holder: ViewHolder

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder stored in the tag. A recycled row carries the holder set here.
        if (convertView == null) {
            item = inflater.inflate(R.layout.item_app, parent, false)
            holder = ViewHolder(item)
            item.tag = holder
        } else {
            item = convertView
            holder = item.tag as ViewHolder
        }

        val data = getItem(position)
        holder.ivIcon.setImageResource(data.iconResId)
        holder.tvTitle.setText(data.titleResId)
        holder.tvSubtitle.setText(data.subtitleResId)
        // Visibility is set in both branches because a recycled row keeps whatever state the
        // previous row left. The ad label is hidden only on the GoToMain row.
        when (data.action) {
            GoToMain -> {
                holder.tvAd.visibility = View.GONE
            }
            else -> {
                holder.tvAd.visibility = View.VISIBLE
            }
        }

        return item
    }

    override fun getItem(position: Int): AppData =
            apps[position]

    /**
     * Ids are simply positions; the list is fixed, so they stay stable.
     */
    override fun getItemId(position: Int): Long =
            position.toLong()

    override fun getCount(): Int =
            apps.size

    /**
     * Looks up the four child views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    inner class ViewHolder(v: View) {
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val tvAd: TextView = v.findViewById(R.id.tvAd)
    }
}
