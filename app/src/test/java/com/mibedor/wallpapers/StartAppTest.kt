package com.mibedor.wallpapers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.activity.StartActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does and saves what the screen shows as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun startShowsAppRowsAndBanner() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.lvApps)!!
        assertEquals(14, list.adapter.count)

        val rows = (0 until 14).map { list.adapter.getView(it, null, list) }
        val titles = rows.map { it.findViewById<TextView>(R.id.tvTitle)!!.text.toString() }
        assertEquals(activity.getString(R.string.app_name), titles[0])
        assertEquals(activity.getString(R.string.app_01_title), titles[1])
        assertEquals(activity.getString(R.string.more_apps_title), titles[13])
        val adMarks = rows.map { it.findViewById<TextView>(R.id.tvAd)!!.visibility }
        assertEquals(listOf(View.GONE) + List(13) { View.VISIBLE }, adMarks)
        assertEquals(1, activity.findViewById<AdView>(R.id.adBanner)!!.requests.size)

        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/start-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
