/*
 * Activity extension functions that share a bundled asset image through the system share chooser
 * and open store pages. shareAsset copies the asset to the cache on a background thread, then
 * passes the file back on the UI thread to shareCacheImage, which gets a Uri from getCacheFileUri
 * and hands it to shareImage. openAppInGp and moreApps build view intents and catch
 * ActivityNotFoundException so a missing handler does not crash the caller.
 */
package com.mibedor.wallpapers.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.app.ShareCompat
import com.mibedor.wallpapers.R
import org.jetbrains.anko.doAsync
import java.io.File

fun Activity.shareAsset(asset: AssetPreview) {
    // The asset is copied off the main thread. The Toast and the share run on the UI thread, and a
    // null file means the copy failed.
    doAsync {
        val file = copyFromAssetToCache(this@shareAsset, asset)
        this@shareAsset.runOnUiThread {
            if (file == null) {
                Toast.makeText(this@shareAsset, "failed to copy file to cache", Toast.LENGTH_SHORT).show()
            } else {
                shareCacheImage(file)
            }
        }
    }
}

fun Activity.shareCacheImage(cacheFile: File) {
    val uri = getCacheFileUri(this, cacheFile)
    shareImage(uri)
}

fun Activity.shareImage(uri: Uri) {
    // The chooser title, subject and text come from string resources, and share_text is formatted
    // with this app's package name.
    val shareIntent = ShareCompat.IntentBuilder.from(this)
            .setType("image/*")
            .setStream(uri)
            .setChooserTitle(getString(R.string.share_via))
            .setSubject(getString(R.string.app_name))
            .setText(getString(R.string.share_text, packageName))
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(shareIntent)
}

fun Activity.openAppInGp(bundleId: String) {
    val marketIntent = Intent(Intent.ACTION_VIEW)
    marketIntent.data =
            Uri.parse("market://details?id=$bundleId")
    try {
        startActivity(marketIntent)
    } catch (notFoundEx: ActivityNotFoundException) {
        notFoundEx.printStackTrace()
        // No app handled the market scheme, so the same page is tried as a web URL. A second
        // failure is only logged.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.parse("https://play.google.com/store/apps/details?id=$bundleId")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}

/**
 * There is no fallback here, so a failure is only logged.
 */
fun Activity.moreApps() {
    val devId = getString(R.string.gp_developer_id)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=$devId")
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}
