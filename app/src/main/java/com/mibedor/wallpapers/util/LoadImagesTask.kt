/*
 * Builds, in the background through the androidx loader framework, one AssetPreview for each entry
 * in a single asset folder. An empty folder or an IOException yields null from loadInBackground.
 * deliverResult replaces that null with an empty list, so receivers never get null.
 */
package com.mibedor.wallpapers.util

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import androidx.loader.content.AsyncTaskLoader
import java.io.IOException

class LoadImagesTask internal constructor (context: Context, private val assetManager: AssetManager, private val folderName: String) : AsyncTaskLoader<List<AssetPreview>>(context) {

    interface Callback {
        fun onAssetsLoaded(images: List<AssetPreview>)
    }

    override fun loadInBackground(): MutableList<AssetPreview>? {
        return try {
            // list gives the names of files and subfolders alike; a null result is treated as an
            // empty folder.
            val assets = assetManager.list(folderName) ?: arrayOf()
            Log.d("blabl", "assets in $folderName")
            for (asset in assets) Log.d("blabl", "    -> $asset")
            // Returns before any AssetPreview is built, and deliverResult later turns this null
            // into an empty list.
            if (assets.isEmpty()) return null
            val assetsData: MutableList<AssetPreview> = mutableListOf()
            for (asset in assets) assetsData.add(AssetPreview(assetManager, folderName, asset))
            assetsData
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    override fun deliverResult(data: List<AssetPreview>?) {
        super.deliverResult(data ?: mutableListOf())
    }
}
