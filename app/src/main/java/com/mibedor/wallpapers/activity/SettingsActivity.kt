/*
 * Settings screen for the automatic wallpaper changer, where the user turns it on, picks an image
 * folder and picks an interval. Folders come from a MediaStore cursor loader that starts once
 * storage permission is held, and onLoadFinished groups image paths by bucket into images for the
 * folder selector. Edits live in fields until onBackPressed compares them with prefs, validates,
 * saves, and schedules or cancels the repeating alarm that broadcasts to AlarmReceiver. The screen
 * also offers a privacy policy link and, when ConsentHelper allows, a consent change entry.
 */
package com.mibedor.wallpapers.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.database.Cursor
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.AlarmReceiver
import com.mibedor.wallpapers.app.prefs
import com.mibedor.wallpapers.util.ConsentHelper
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import java.util.Calendar
import org.jetbrains.anko.selector

class SettingsActivity : BaseActivity(),
        LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        /**
         * Serves both as the cursor loader's id and as the storage permission request code passed
         * to requestStoragePermission.
         */
        const val LOADER_ID = 1
    }

    /**
     * The getter fixes the layout to activity_settings, and assignments have no effect.
     */
    override var layoutId: Int
        get() = R.layout.activity_settings
        set(value) {}

    private val consentHelper: ConsentHelper by lazy { ConsentHelper(this)}

    /**
     * Maps a bucket display name to the file paths of its images; it stays empty until the loader
     * delivers, so an earlier selector has no entries.
     */
    private val images: MutableMap<String, MutableList<String>> = mutableMapOf()
    /**
     * Set after a permission grant so that the selector opens as soon as folder data arrives; it
     * is cleared after one showing.
     */
    private var shouldShowFolderSelectorOnLoad = false

    /**
     * An empty string means no folder is set, and 0 in changerInterval means no interval; these
     * working copies are compared with prefs on back.
     */
    private var changerFolder: String = ""
    private var isChangerEnabled: Boolean = false

    /**
     * Selector index i maps to intervalHours[i], and intervalTexts is built from it in the same
     * order.
     */
    val intervalHours = arrayOf(1, 2, 3, 4, 5, 6, 12, 24, 48, 72)

    private lateinit var intervalTexts: List<String>

    private var changerInterval = 0
    /**
     * A snapshot of the consent preference taken at creation.
     */
    private var isConsentGiven = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without permission the loader isn't started here; it starts after a grant in
        // onRequestPermissionsResult.
        if (hasStoragePermissions(this)) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, savedInstanceState, this)
        }

        intervalTexts = intervalHours.map {getIntervalOptionText(it)}

        isChangerEnabled = prefs.isAutoChangerEnabled
        changerFolder = prefs.autoChangerFolderName
        changerInterval = prefs.autoChangerIntervalHours
        isConsentGiven = prefs.adsConsentGiven

        // The switch has no listener, so onBackPressed reads its checked state directly.
        findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked = isChangerEnabled

        if (consentHelper.shouldShowConsentSetting()) {
            findViewById<TextView>(R.id.tvChangeConsent).visibility = View.VISIBLE
            findViewById<View>(R.id.vConsentDivider).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvChangeConsent).visibility = View.GONE
            findViewById<View>(R.id.vConsentDivider).visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvFolder).text = if (changerFolder.isNotEmpty()) changerFolder else getString(R.string.not_set)
        setIntervalText(changerInterval)

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { onBackPressed() }

        findViewById<LinearLayout>(R.id.bSetFolder).setOnClickListener {
            if (hasStoragePermissions(this)) {
                showFolderSelector()
            } else {
                // No selector is shown here; after a grant, the loader starts and onLoadFinished
                // opens the selector.
                requestStoragePermission(this, LOADER_ID)
            }
        }

        findViewById<LinearLayout>(R.id.bSetInterval).setOnClickListener {
            // A pick only updates the field and label, and nothing is saved until back is pressed.
            selector(getString(R.string.set_time_interval), intervalTexts) { _, i ->
                changerInterval = intervalHours[i]
                setIntervalText(changerInterval)
            }
        }

        findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener {
            showLink(getString(R.string.privacy_policy_link))
        }

        findViewById<TextView>(R.id.tvChangeConsent).setOnClickListener {
            consentHelper.changeConsent()
        }
    }

    private fun showFolderSelector() {
        // The selector shows this sorted list and indexes it with the same i, so names and picks
        // stay aligned.
        val folderList = images.keys.toList().sorted()
        selector(getString(R.string.set_folder), folderList) { _, i ->
            changerFolder = folderList[i]
            findViewById<TextView>(R.id.tvFolder).text = changerFolder
        }
    }

    override fun onBackPressed() {

        // Nothing is written unless the switch, folder or interval differs from what was loaded or
        // stored; turning the switch on and off again saves nothing.
        if (isChangerEnabled != findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked ||
                changerFolder != prefs.autoChangerFolderName ||
                changerInterval != prefs.autoChangerIntervalHours) {
            // Enabling requires both a folder and an interval, and the early returns show a toast
            // and keep the screen open because super.onBackPressed is skipped. Disabling skips
            // these checks.
            if (findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked) {
                if (changerFolder.isEmpty()) {
                    Toast.makeText(this, getString(R.string.changer_error_folder_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
                if (changerInterval == 0) {
                    Toast.makeText(this, getString(R.string.changer_error_interval_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
            }

            prefs.isAutoChangerEnabled = findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked
            prefs.autoChangerIntervalHours = changerInterval
            prefs.autoChangerFolderName = changerFolder

            // scheduleWallpaperChange reads the interval back from prefs, so the writes above must
            // come first.
            if (findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked) {
                scheduleWallpaperChange()
            } else {
                cancelWallpaperChange()
            }
        }

        if (isConsentGiven != prefs.adsConsentGiven) {
        }

        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d("blabl", "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant starts the loader and flags the selector to open once the images load.
        if (isStoragePermissionsGranted(requestCode, grantResults)) {
            shouldShowFolderSelectorOnLoad = true
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
        }
    }

    private fun cancelWallpaperChange() {
        Log.d("blabl", "cancelWallpaperChange")
        // This uses the same request code 0 and explicit AlarmReceiver intent as
        // scheduleWallpaperChange, which AlarmManager.cancel matches against.
        val alarmIntent = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent)
    }

    private fun scheduleWallpaperChange() {
        Log.d("blabl", "scheduleWallpaperChange")
        // A PendingIntent equal to an earlier one makes AlarmManager replace that alarm, so
        // repeated saves don't stack alarms.
        val alarmIntent = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first change fires one interval from now. For example, 12 hours repeats every 12 *
        // INTERVAL_HOUR = 43,200,000 ms.
        val calendar = Calendar.getInstance()
        val interval = prefs.autoChangerIntervalHours
        calendar.add(Calendar.HOUR, interval)
        // RTC doesn't wake the device, and an inexact repeat lets the system shift delivery to
        // batch alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                calendar.timeInMillis, interval * AlarmManager.INTERVAL_HOUR, alarmIntent)
    }

    /**
     * 1 is checked before 1..23 so that it gets the singular text. For example, 6 gives
     * every_hours with 6 and 48 gives every_days with 2, while 0 or any value not offered shows
     * not_set.
     */
    fun setIntervalText(interval: Int) {
        findViewById<TextView>(R.id.tvInterval).text = when {
            interval == 1 -> getString(R.string.every_hour)
            interval in 1..23 -> getString(R.string.every_hours, interval)
            interval == 24 -> getString(R.string.every_day)
            interval == 48 -> getString(R.string.every_days, 2)
            interval == 72 -> getString(R.string.every_days, 3)
            else -> getString(R.string.not_set)
        }
    }

    /**
     * The same mapping as setIntervalText, used for the selector's option labels.
     */
    private fun getIntervalOptionText(interval: Int) = when {
        interval == 1 -> getString(R.string.hour)
        interval in 1..23 -> getString(R.string.hours, interval)
        interval == 24 -> getString(R.string.day)
        interval == 48 -> getString(R.string.days, 2)
        interval == 72 -> getString(R.string.days, 3)
        else -> getString(R.string.not_set)
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.d("blabl", "onCreateLoader")
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // These are the two columns onLoadFinished reads: the file path and the folder (bucket)
        // name.
        val projection = arrayOf(MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        // A null selection returns all external images, sorted by bucket name; the grouping below
        // doesn't depend on that order.
        val selection = null
        val selectionArgs = arrayOf<String>()
        val sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"
        return CursorLoader(applicationContext, uri, projection, selection, selectionArgs,
                sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.d("blabl", "onLoadFinished")
        if (cursor != null) {
            Log.d("blabl", "cursor size = ${cursor.count}")
            val columnIndexData: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val columnBucketName = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // Each delivery rebuilds the map from the first row, as a retained cursor comes back
            // after rotation already read. Each row appends its path to its bucket's list and
            // creates the list the first time a bucket is seen; rows with no bucket are skipped.
            images.clear()
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val folder: String = cursor.getString(columnBucketName) ?: continue
                val image: String = cursor.getString(columnIndexData)

                // For example, rows (Camera, a), (Camera, b) and (Screens, c) give {Camera: [a,
                // b], Screens: [c]}.
                if (images.containsKey(folder)) {
                    images[folder]!!.add(image)
                } else {
                    images[folder] = mutableListOf(image)
                }
            }

            Log.d("blabl", "images loaded")
            for (key in images.keys) {
                Log.d("blabl", "${images[key]!!.size} in $key")
            }

            // This is true only after the permission path, so a normal load on creation doesn't
            // pop up the selector.
            if (shouldShowFolderSelectorOnLoad) {
                showFolderSelector()
                shouldShowFolderSelectorOnLoad = false
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    private fun showLink(url: String) {
        val defaultBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The URL opens in whatever app handles ACTION_VIEW for it; startActivity throws
        // ActivityNotFoundException if no app does.
        defaultBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(defaultBrowser)
    }
}
