/*
 * Loads and shows AdMob rewarded ads for one activity, reporting readiness, load failure and
 * earned rewards through RewardedCallback. Construction starts a preload, and showRewarded either
 * shows the loaded ad or marks a pending show and starts another load, which onAdLoaded then
 * carries out. The private flags are shared by the load callback, the show reward listener and the
 * full-screen callback.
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.RewardedCallback
import com.mibedor.wallpapers.app.prefs

class RewardedAdManager(private val activity: AppCompatActivity,
                        private val callback: RewardedCallback
){

    /**
     * Holds the loaded ad until it is shown, so each ad is shown at most once and isRewardedReady
     * follows this field.
     */
    private var rewardedVideoAd : RewardedAd? = null
    private var isRewarded = false
    /**
     * Set when a show is requested with no ad loaded; the next load result, success or failure,
     * clears it.
     */
    private var shouldShowRewarded = false

    init {
        loadRewardedVideoAd()
    }

    val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            // Clearing here makes the next showRewarded start a fresh load instead of reusing this
            // ad.
            rewardedVideoAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            shouldShowRewarded = false
        }
        // The reward is granted only if the user earned it before closing the ad.
        override fun onAdDismissedFullScreenContent() {
            if (isRewarded) {
                isRewarded = false
                callback.onRewarded()
            }
        }
    }

    fun onActivityResume() {}
    fun onActivityPause() {}
    fun onActivityDestroy() {}

    fun isRewardedReady(): Boolean {
            return rewardedVideoAd != null
    }

    private fun loadRewardedVideoAd() {
        val builder = AdRequest.Builder()
        // Request non-personalized ads when the user has not given consent
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        val adRequest = builder.build()
        RewardedAd.load(activity, activity.getString(R.string.admob_rewarded_unit_id), adRequest, object : RewardedAdLoadCallback() {
            // A failure is reported only when showRewarded asked for an ad, and the pending show
            // is dropped. Failed preloads stay silent.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                if (shouldShowRewarded) {
                    callback.onRewardedFailedToLoad()
                    shouldShowRewarded = false
                }
            }

            override fun onAdLoaded(ad: RewardedAd) {
                super.onAdLoaded(ad)
                rewardedVideoAd = ad
                rewardedVideoAd?.fullScreenContentCallback = fullScreenContentCallback
                callback.onRewardedReadyToShow()

                if (shouldShowRewarded) {
                    // The ad was stored just above, so showRewarded takes its show branch rather
                    // than loading again.
                    showRewarded()
                    shouldShowRewarded = false
                }
            }
        })
    }

    fun showRewarded() {
        Log.d("blabl", "showRewarded")
        if (isRewardedReady()) {
            rewardedVideoAd?.show(activity) {
                Log.d("blabl", "onRewarded. type = ${it.type}, amount = ${it.amount}")
                // Only records the reward; the callback fires later, in
                // onAdDismissedFullScreenContent.
                isRewarded = true
            }
        }
        else {
            // Each call while no ad is loaded starts its own load request.
            shouldShowRewarded = true
            loadRewardedVideoAd()
        }
    }
}
