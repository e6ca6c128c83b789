/*
 * Lets any activity initialize MobileAds, passing itself as the context.
 */
package com.mibedor.wallpapers.util

import android.app.Activity
import com.google.android.gms.ads.MobileAds

fun Activity.initAds() {
    MobileAds.initialize(this)
}
