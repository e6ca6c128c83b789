/*
 * Picks a random image from the gallery folder named in prefs.autoChangerFolderName and sets it as
 * the system wallpaper each time the broadcast arrives. It queries MediaStore for file paths in
 * that bucket, draws one that differs from prefs.lastImagePath, records the pick, then decodes and
 * applies it through WallpaperManager.
 */
package com.mibedor.wallpapers.app

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Log
import java.io.IOException

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("blabl", "AlarmReceiver onReceive")

        val contentResolver = context.contentResolver

        val columns = arrayOf(MediaStore.Images.Media.DATA)
        val selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?"
        // Matching is on the bucket display name only, so folders with the same name in different
        // places all contribute images.
        val selectionArgs = arrayOf(prefs.autoChangerFolderName)

        val cursor = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            columns, selection, selectionArgs, null
        )
        // A null cursor skips the whole run with no change.
        cursor?.let {
            Log.d("blabl", "${cursor.count} images in folder ${prefs.autoChangerFolderName}")
            val dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val files = mutableListOf<String>()
            while (cursor.moveToNext()) {
                val path = cursor.getString(dataColumnIndex)
                files.add(path)
            }
            // With one image or none there is nothing different to switch to, so the wallpaper is
            // left alone; with two or more distinct paths the loop below can find one other than
            // the last pick.
            if (files.size > 1) {
                val lastPath = prefs.lastImagePath
                Log.d("blabl", "last path = $lastPath")
                var nextFile: String
                do {
                    nextFile = files.random()
                    Log.d("blabl", "random path = $nextFile")
                } while (nextFile == lastPath)
                Log.d("blabl", "accepted path = $nextFile")
                // This is stored before the bitmap is set, so a failed set still counts as the
                // last pick. A file that does not decode leaves the wallpaper as it is.
                prefs.lastImagePath = nextFile
                val wallpaperManager = WallpaperManager.getInstance(context)
                try {
                    Log.d("blabl", "trying to set wallpaper: $nextFile")
                    // A null decode result skips setBitmap.
                    BitmapFactory.decodeFile(nextFile)?.let { wallpaperManager.setBitmap(it) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else Log.d("blabl", "nothing to chose from in folder")
            cursor.close()
        }
    }

}
