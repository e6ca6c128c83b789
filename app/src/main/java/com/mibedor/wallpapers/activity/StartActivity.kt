/*
 * Hosts the start screen: a ListView backed by AppsAdapter, whose row clicks are dispatched on
 * each row's AppAction to open a store page, show more apps, rate this app, or move on to
 * MainActivity. Moving on goes through InterAdManager: the click asks it to show an interstitial,
 * and the InterCallback methods below dismiss the progress dialog and start MainActivity once the
 * ad closes or fails to load. The consent check runs after the list is wired up.
 */
package com.mibedor.wallpapers.activity

import android.os.Bundle
import android.widget.ListView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.AppAction
import com.mibedor.wallpapers.adapter.AppsAdapter
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.util.ConsentHelper
import com.mibedor.wallpapers.util.InterAdManager
import com.mibedor.wallpapers.util.initAds
import com.mibedor.wallpapers.util.moreApps
import com.mibedor.wallpapers.util.openAppInGp
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity(), InterCallback {

    private val consentHelper by lazy { ConsentHelper(this) }
    private val interAdManager by lazy { InterAdManager(this, this) }

    private val appsAdapter by lazy { AppsAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        initAds()
        super.onCreate(savedInstanceState)

        findViewById<ListView>(R.id.lvApps).adapter = appsAdapter
        findViewById<ListView>(R.id.lvApps).setOnItemClickListener { _, _, position, _ ->
            val item = appsAdapter.getItem(position)
            when (item.action) {
                AppAction.OpenAppInGp -> {
                    // The row's bundleId is a string resource id, so getString resolves it to the
                    // actual id passed to openAppInGp.
                    val bundleId = getString(item.bundleId)
                    openAppInGp(bundleId)
                }
                AppAction.GoToMain -> {
                    // The progress dialog appears only while no ad is ready yet; each of the three
                    // InterCallback methods below dismisses it.
                    if (!interAdManager.isInterReady()) {
                        showProgressDialog()
                    }
                    interAdManager.showInterstitial()
                }
                AppAction.MoreApps -> {
                    moreApps()
                }
                AppAction.Rate -> {
                    // Rate uses this app's own package name rather than a bundle resource.
                    openAppInGp(packageName)
                }
            }
        }

        consentHelper.checkConsent()
    }

    override fun onResume() {
        super.onResume()
        // A new interstitial is requested on every resume, including when the user returns from
        // MainActivity.
        interAdManager.loadInterstitial()
    }

    /**
     * The getter always returns activity_start, and the empty setter discards any assigned value.
     */
    override var layoutId: Int
        get() = R.layout.activity_start
        set(value) {}

    override fun onInterReadyToShow() {
        dismissProgressDialog()
    }

    /**
     * A failed load still starts MainActivity, so the user is not left waiting on an ad.
     */
    override fun onInterFailedToLoad() {
        dismissProgressDialog()
        startActivity<MainActivity>()
    }

    override fun onInterClosed() {
        dismissProgressDialog()
        startActivity<MainActivity>()
    }
}
