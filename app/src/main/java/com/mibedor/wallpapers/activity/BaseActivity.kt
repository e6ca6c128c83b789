/*
 * Sets the subclass's layout as the content, then shows the banner and loads an ad into it,
 * requesting non-personalized ads unless the consent preference is set.
 */
package com.mibedor.wallpapers.activity

import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs

abstract class BaseActivity : MainBaseActivity() {

    abstract var layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // layoutId is read here, before any subclass code after super runs, so it must already be
        // valid; the layout needs an adBanner AdView, since the lookups below have no null check.
        setContentView(layoutId)

        findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE
        val request = AdRequest.Builder()

        // Without consent only non-personalized ads are requested
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")

            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        findViewById<AdView>(R.id.adBanner).loadAd(request.build())
    }


}
