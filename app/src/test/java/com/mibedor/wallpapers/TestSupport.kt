package com.mibedor.wallpapers

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import androidx.core.content.FileProvider
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import java.time.Duration
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver

/** Runs the main looper, 100 ms of clock at a time, while the app's background threads work. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun AlertDialog.press(button: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(button).performClick()
    idle()
}

fun AlertDialog.choose(index: Int) {
    shadowOf(this).clickOnItem(index)
    idle()
}

/** The system wallpaper as the device holds it, or null while none was set. */
fun wallpaper(): Bitmap? = WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
        .getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) }

fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/**
 * Puts back the static state that outlives a test in Robolectric's shared class loader, where a
 * device would start a new process: the ads stand-in's switches and FileProvider's cached roots,
 * which hold the previous test's cache folder.
 */
open class AppReset {
    @After
    fun reset() {
        MobileAds.setLoadsFail(false)
        RewardedAd.setClosedEarly(false)
        val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (roots.get(null) as MutableMap<*, *>).clear()
    }
}

/**
 * The device's MediaStore, as far as the app asks it: one image row a file (its path and folder),
 * filtered by folder when a selection argument is given.
 */
class MediaStoreImages(private val rows: List<Pair<String, String?>>) : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection)
        for ((path, folder) in rows.filter { selectionArgs.isNullOrEmpty() || it.second == selectionArgs[0] }) {
            cursor.addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) path else folder })
        }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** Writes solid-colour PNGs under Pictures/<folder> (no folder: the storage root) and lists them in the MediaStore; returns their paths. */
fun storeImages(vararg images: Pair<String?, Int>): List<String> {
    val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    val rows = images.mapIndexed { i, (folder, color) ->
        val file = File(if (folder == null) pictures.parentFile else File(pictures, folder), "image$i.png")
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.path to folder
    }
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreImages(rows))
    return rows.map { it.first }
}
