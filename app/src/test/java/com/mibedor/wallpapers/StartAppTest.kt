/*
 * Launches StartActivity under Robolectric and checks its list of rows: the row texts and ad
 * marks, the banner's request, where each row leads, and the ads consent form shown on first
 * start. tapRow performs a list click and drains the looper; openedUri adds the started intent's
 * data, so each test reads straight what a row opened. The last test shows the consent choice
 * carried into SettingsActivity's banner request and the form staying away on the next start.
 */
package com.mibedor.wallpapers

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.mibedor.wallpapers.activity.MainActivity
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.activity.StartActivity
import com.mibedor.wallpapers.app.prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as its host does; the first test also saves what the screen shows as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppReset() {

    private val app = RuntimeEnvironment.getApplication()

    private fun start(): StartActivity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    private fun StartActivity.tapRow(position: Int) {
        val list = findViewById<ListView>(R.id.lvApps)!!
        list.performItemClick(null, position, position.toLong())
        idle()
    }

    private fun StartActivity.openedUri(position: Int): Uri {
        tapRow(position)
        return nextStartedActivity()!!.data!!
    }

    @Test
    fun startShowsAppRowsAndBanner() {
        val activity = start()
        val list = activity.findViewById<ListView>(R.id.lvApps)!!
        // 14 rows: this app first, twelve app rows, then the developer's page.
        assertEquals(14, list.adapter.count)
        val rows = (0 until 14).map { list.adapter.getView(it, null, list) }
        val titles = rows.map { it.findViewById<TextView>(R.id.tvTitle)!!.text.toString() }
        assertEquals(activity.getString(R.string.app_name), titles[0])
        assertEquals(activity.getString(R.string.app_01_title), titles[1])
        assertEquals(activity.getString(R.string.more_apps_title), titles[13])
        val adMarks = rows.map { it.findViewById<TextView>(R.id.tvAd)!!.visibility }
        // Only the first row lacks the ad mark.
        assertEquals(listOf(View.GONE) + List(13) { View.VISIBLE }, adMarks)
        // The banner made exactly one ad request on start.
        assertEquals(1, activity.findViewById<AdView>(R.id.adBanner)!!.requests.size)

        val root = activity.window.decorView
        // Draws the whole window into a bitmap the size of the decor view, then writes it as PNG.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/start-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun viewWallpapersOpensMainAfterTheInterstitialOrItsFailure() {
        val activity = start()
        activity.tapRow(0)
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        MobileAds.setLoadsFail(true)
        activity.tapRow(0)
        // With loads failing, the same tap still reaches MainActivity.
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun appRowsOpenTheirPlayPages() {
        val activity = start()
        assertEquals("market://details?id=" + app.getString(R.string.app_01_bundle), activity.openedUri(1).toString())
        // Row 12 points at this app's own package.
        assertEquals("market://details?id=" + app.packageName, activity.openedUri(12).toString())
        assertEquals("https://play.google.com/store/apps/developer?id=" + app.getString(R.string.gp_developer_id),
                activity.openedUri(13).toString())

        // Without a market app, the promoted app's page opens in the browser.
        shadowOf(app).checkActivities(true)
        // Uses this activity's own info as the browser; with activity checks on, only intents that
        // resolve can start, so the market link fails and the web page is opened instead.
        val browser = ResolveInfo().apply { activityInfo = app.packageManager.getActivityInfo(activity.componentName, 0) }
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getString(R.string.app_02_bundle)))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        assertEquals(web.data, activity.openedUri(2))
    }

    @Test
    fun firstStartAsksForAdsConsentOnce() {
        start()
        idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        // The form offers two options.
        assertEquals(2, form.listView.adapter.count)
        form.choose(1)
        assertFalse(prefs.adsConsentGiven)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val request = settings.findViewById<AdView>(R.id.adBanner)!!.requests.single()
        // Refusing consent makes the banner request carry AdMob's npa extra set to 1, which asks
        // for non-personalized ads.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))

        // Clearing the shadow's record means any dialog found next came from the second start.
        ShadowAlertDialog.reset()
        start()
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
