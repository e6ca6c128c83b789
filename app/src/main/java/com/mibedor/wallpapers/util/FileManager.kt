/*
 * Copies bundled asset images into one of two places: a Wallpapers folder under the public
 * Pictures directory, or a temp file in the app cache. Gallery copies run on a background thread,
 * go through the shared copyFile loop and are passed to the media scanner. They then report a
 * display path on the UI thread. Cache copies run on the caller's thread and return the File,
 * which getCacheFileUri turns into a content URI through a FileProvider whose authority is the
 * package name plus ".cacheProvider". Both folder helpers create their folder on demand and return
 * null if that fails; the external one also returns null when storage is not mounted.
 */
package com.mibedor.wallpapers.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val WALLPAPERS_FOLDER = "Wallpapers"

/**
 * Only a File handle is built here and no file is created, so opening it for output later creates
 * the file or overwrites one of the same name.
 */
fun getExternalPictureFile(fileNameWithExtension: String): File? {
    if (!isExternalStorageWritable()) {
        Log.d("blabl", "Can't write in external storage!")
        return null
    }

    val publicPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    val picturesDir = File(publicPicturesDir, WALLPAPERS_FOLDER)
    // The exists check comes first because mkdirs returns false when the folder already exists,
    // which would otherwise be taken as a failure.
    if (!picturesDir.exists()) {
        if (!picturesDir.mkdirs()) {
            Log.d("blabl", "Failed to create directory!")
            return null
        }
    }

    return File(picturesDir, fileNameWithExtension)
}

/**
 * Where getExternalPictureFile puts a file of this name, as the user is told: Pictures/Wallpapers/<name>.
 */
fun getExternalPictureDisplayPath(fileName: String) =
    Environment.DIRECTORY_PICTURES + "/" + WALLPAPERS_FOLDER + "/" + fileName

fun getCachePictureFile(context: Context): File? {
    val cacheDir = File(context.cacheDir, "share_images")
    if (!cacheDir.exists()) {
        if (!cacheDir.mkdirs()) {
            Log.d("blabl", "Failed to create directory!")
            return null
        }
    }

    // A null suffix makes createTempFile use ".tmp", and each call creates a new empty file with a
    // unique name, so repeated shares never overwrite each other.
    return File.createTempFile("share", null, cacheDir)
}

/**
 * getUriForFile throws IllegalArgumentException if the file is outside the paths configured for
 * this authority.
 */
fun getCacheFileUri(context: Context, cacheFile: File): Uri {
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.cacheProvider",
        cacheFile
    )
}

fun isExternalStorageWritable(): Boolean {
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}

fun deleteFile(filePath: String) {
    try {
        // delete returns false instead of throwing for a missing file, and the result is only
        // logged, so callers cannot tell whether anything was removed.
        val success = File(filePath).delete()
        Log.d("blabl", "deleted file $filePath, success = $success")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun copyFromAssetToGalleryAsync(context: Context, asset: AssetPreview, completionBlock: (String) -> Unit) {
    context.doAsync {
        val assetManager = context.assets
        // When no external file can be had, the background block ends here and completionBlock is
        // never called.
        val externalFile = getExternalPictureFile(asset.fileName) ?: return@doAsync

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            inputStream = assetManager.open(asset.filePath)
            outputStream = FileOutputStream(externalFile)
            copyFile(inputStream, outputStream)

            val externalFilePath = externalFile.absolutePath
            // Scanning is asynchronous, so the completion block may run before the scan has
            // finished.
            scanFile(context, externalFilePath)
            context.runOnUiThread {
                // The caller gets the display path, not the absolute path that was scanned.
                completionBlock(getExternalPictureDisplayPath(asset.fileName))
            }
        } catch (e: IOException) {
            // After an IOException the failure is only logged and completionBlock is not called.
            Log.e("tag", "Failed to copy asset file: " + asset.fileName, e)
        } finally {
            // Each stream is closed in its own try, so an error closing the input still lets the
            // output be closed.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    // NOOP
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    // NOOP
                }
            }
        }
    }
}

/**
 * Does blocking asset and file I/O on the calling thread and returns null when the cache file
 * cannot be made or the copy fails.
 */
fun copyFromAssetToCache(context: Context, asset: AssetPreview): File? {
    val assetManager = context.assets
    val cacheFile = getCachePictureFile(context) ?: return null

    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    // Set only after the whole copy succeeds, so a partly written cache file is never returned.
    var success = false

    try {
        inputStream = assetManager.open(asset.filePath)
        outputStream = FileOutputStream(cacheFile)
        copyFile(inputStream, outputStream)
        success = true
    } catch (e: IOException) {
        Log.e("tag", "Failed to copy asset file: " + asset.fileName, e)
    } finally {
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (e: IOException) {
                // NOOP
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close()
            } catch (e: IOException) {
                // NOOP
            }
        }
    }

    return if (success) cacheFile else null
}


@Throws(IOException::class)
private fun copyFile(inputStream: InputStream, out: OutputStream) {
    // Copies in 1024-byte chunks and writes only the count read: a 2500-byte asset gives reads of
    // 1024, 1024 and 452, then -1 ends the loop.
    val buffer = ByteArray(1024)
    var read = inputStream.read(buffer)
    while (read != -1) {
        out.write(buffer, 0, read)
        read = inputStream.read(buffer)
    }
}

fun scanFile(context: Context, path: String) {
    // The completion lambda only logs the scanned path and URI, and nothing here waits for the
    // scan.
    MediaScannerConnection.scanFile(
        context,
        arrayOf(path),
        null
    ) { scannedPath, uri -> Log.d("blabl", "Scanned $scannedPath -> $uri") }
}
