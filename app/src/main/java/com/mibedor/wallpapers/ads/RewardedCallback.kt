/*
 * Listener for three events: ready to show, rewarded, failed to load.
 */
package com.mibedor.wallpapers.ads

interface RewardedCallback {
    fun onRewardedReadyToShow()
    fun onRewarded()
    fun onRewardedFailedToLoad()
}
