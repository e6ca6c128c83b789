/*
 * Listener for three events: ready to show, failed to load, closed.
 */
package com.mibedor.wallpapers.ads

interface InterCallback {
    fun onInterReadyToShow()
    fun onInterFailedToLoad()
    fun onInterClosed()
}
