/*
 * Loads and shows AdMob interstitials for one activity and reports the results to an
 * InterCallback. A loaded ad is kept in interstitialAd and wired to the shared
 * fullScreenContentCallback. Showing the ad clears that field, so each loaded ad is shown at most
 * once. shouldShowInter records that a show was asked for while no ad was ready, and a failed load
 * is reported only in that case. Construction starts the first load.
 */
package com.mibedor.wallpapers.util

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.app.prefs

class InterAdManager(
        private val activity: AppCompatActivity,
        private val callback: InterCallback
) {

    /**
     * One builder is reused for every request, so the extras added in init apply to every load.
     */
    private val requestBuilder = AdRequest.Builder()
    private var interstitialAd: InterstitialAd? = null
    private var shouldShowInter: Boolean = false

    init {
        // Adds the extras bundle only when prefs say consent was not given.
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
    }

    val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            callback.onInterClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
            shouldShowInter = false
        }

        override fun onAdShowedFullScreenContent() {
            // Clearing the ad makes isInterReady false until the next successful load.
            interstitialAd = null
        }
    }

    /**
     * Runs after the extras init and the callback property initializer, because Kotlin runs them
     * in declaration order, so the first request carries the extras and a loaded ad gets a
     * non-null callback.
     */
    init {
        loadInterstitial()
    }

    fun isInterReady(): Boolean = interstitialAd != null

    fun loadInterstitial() {
        InterstitialAd.load(
            /* context = */ activity,
            /* adUnitId = */ activity.getString(R.string.admob_interstitial_unit_id),
            /* adRequest = */ requestBuilder.build(),
            /* loadCallback = */ object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                    // This load answers any pending show, so a later failed preload stays silent.
                    shouldShowInter = false
                    callback.onInterReadyToShow()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.d("blabl", "onAdFailedToLoad: ${loadAdError.responseInfo}")
                    if (shouldShowInter) {
                        callback.onInterFailedToLoad()
                        shouldShowInter = false
                    }
                }
            }
        )
    }

    fun showInterstitial() {
        Log.d("blabl", "showInterstitial")
        if (isInterReady()) {
            interstitialAd?.show(activity)
            shouldShowInter = false
        } else {
            shouldShowInter = true
            // Each call made while no ad is ready starts another load, and a load already in
            // progress is not checked for.
            loadInterstitial()
        }
    }

}
