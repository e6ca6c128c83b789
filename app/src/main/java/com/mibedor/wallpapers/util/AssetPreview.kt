package com.mibedor.wallpapers.util

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Loads one asset image either as a Drawable or as a downsampled Bitmap, which is kept after its
 * first decode.
 */
class AssetPreview(
    private val assetManager: AssetManager,
    private val folder: String,
    val fileName: String
) {
    private var cachedDrawable: Drawable? = null
    private var imageBitmap: Bitmap? = null
    val filePath: String = "$folder/$fileName"

    /**
     * A missing or unreadable asset gives null instead of throwing.
     */
    val imageDrawable: Drawable?
        get() {
            return cachedDrawable ?: try {
                assetManager.open(filePath).use { Drawable.createFromStream(it, null) }
            } catch (e: IOException) {
                null
            }
        }


    private fun getImageBitmap(reqSize: Int): Bitmap? {
        imageBitmap?.let {
            return it
        }
        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // is known before the real decode. The asset is opened again because the first stream has
        // been consumed.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = calculateInSampleSize(options, reqSize, reqSize)
        options.inJustDecodeBounds = false
        imageBitmap = assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }

        return imageBitmap
    }

    fun setBitmapTo(imageView: ImageView) {
        imageBitmap?.let {
            imageView.setImageBitmap(it)
        } ?: doAsync {
            // Before layout the view width is 0, so 400 px is used as the target size.
            getImageBitmap(if (imageView.width == 0) 400 else imageView.width)
            uiThread {
                imageView.setImageBitmap(imageBitmap)
            }
        }
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        // Example: a 1600x1200 image with 400 requested goes to 2. At 4 the height would be 300,
        // below 400, so 2 is returned and the decode is about 800x600. Images within the request
        // keep 1.
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // Double the sample size while both sides scaled by the doubled size still reach the
            // requested size
            while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        Log.d("blabl", "size = $width x $height, sample size = $inSampleSize")
        return inSampleSize
    }

    override fun toString() = "[$fileName](filePath=$filePath);"
}
