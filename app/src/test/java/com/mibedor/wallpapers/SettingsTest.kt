/*
 * Drives SettingsActivity and the alarm receiver under Robolectric: picking a folder and an
 * interval, turning the wallpaper changer on and off, consent, the privacy link, and the
 * receiver's wallpaper changes. Images come from storeImages, which writes files and lists them
 * through a fake MediaStore provider, so the folder list and the receiver see only those rows.
 * Leaving the screen with onBackPressed is what stores the settings and schedules or cancels the
 * repeating alarm; the tests then read prefs and the shadow AlarmManager.
 */
package com.mibedor.wallpapers

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.loader.app.LoaderManager
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.app.AlarmReceiver
import com.mibedor.wallpapers.app.prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppReset() {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read shadows the AlarmManager currently held by the application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var activity: SettingsActivity

    private fun start() {
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /**
     * Returns the offered labels as they were shown, before the choice closes the dialog.
     */
    private fun chooseInterval(index: Int): List<String> {
        click(R.id.bSetInterval)
        val options = shadowOf(latestDialog()).items.map { it.toString() }
        latestDialog().choose(index)
        return options
    }


    @Test
    fun changerStoresFolderAndIntervalThenSchedulesTheAlarm() {
        // The duplicate Zoo rows and the folderless image test how the folder list is built.
        storeImages("Zoo" to Color.RED, "Cars" to Color.BLUE, "Zoo" to Color.GREEN, null to Color.BLACK)
        start()
        click(R.id.bSetFolder)
        // Tapping the folder button first asks for storage permission.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // The folders are loaded in the background, so the selector appears only after they
        // arrive.
        waitFor("the folder selector") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Folders are listed once each and sorted; the image with no folder adds no entry.
        assertEquals(listOf("Cars", "Zoo"), shadowOf(latestDialog()).items.map { it.toString() })
        latestDialog().choose(1)
        assertEquals("Zoo", text(R.id.tvFolder))

        // Index 6 is the seventh label, 12 hours.
        chooseInterval(6)
        assertEquals("every 12 hours", text(R.id.tvInterval))
        click(R.id.sEnableWallpaperChanger)
        // Leaving the screen stores the choices and schedules the alarm.
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertEquals(Triple(true, "Zoo", 12), Triple(prefs.isAutoChangerEnabled, prefs.autoChangerFolderName, prefs.autoChangerIntervalHours))
        // The alarm repeats every 12 hours, in milliseconds.
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm()!!.intervalMs)
    }

    @Test
    fun folderSelectorListsTheFoldersAgainAfterRotation() {
        storeImages("Zoo" to Color.RED, "Cars" to Color.BLUE)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Recreation happens only after the images have loaded, to test that the list survives it.
        waitFor("the images") { !LoaderManager.getInstance(controller.get()).hasRunningLoaders() }
        activity = controller.recreate().get()
        idle()
        click(R.id.bSetFolder)
        assertEquals(listOf("Cars", "Zoo"), shadowOf(latestDialog()).items.map { it.toString() })
    }

    @Test
    fun changerNeedsFolderAndIntervalAndSwitchingOffCancelsTheAlarm() {
        start()
        click(R.id.sEnableWallpaperChanger)
        activity.onBackPressed()
        // Enabling without a folder keeps the user on the screen with an error.
        assertEquals(app.getString(R.string.changer_error_folder_not_set), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        prefs.autoChangerFolderName = "Cars"
        start()
        click(R.id.sEnableWallpaperChanger)
        activity.onBackPressed()
        assertEquals(app.getString(R.string.changer_error_interval_not_set), ShadowToast.getTextOfLatestToast())
        // With a folder but no interval, nothing is stored as enabled.
        assertFalse(activity.isFinishing || prefs.isAutoChangerEnabled)

        // Index 7 is 1 day; the switch was turned on above, so leaving now schedules the alarm.
        chooseInterval(7)
        activity.onBackPressed()
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.intervalMs)
        start()
        // The new activity shows the switch on, so this click turns it off.
        click(R.id.sEnableWallpaperChanger)
        activity.onBackPressed()
        assertFalse(prefs.isAutoChangerEnabled)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun intervalsReadAsHoursAndDays() {
        start()
        assertEquals(app.getString(R.string.not_set), text(R.id.tvInterval))
        val options = chooseInterval(0)
        assertEquals(listOf("1 hour", "2 hours", "3 hours", "4 hours", "5 hours", "6 hours", "12 hours", "1 day", "2 days", "3 days"), options)
        // One unit drops the number: index 0 reads every hour, index 7 every day.
        val texts = listOf(0, 1, 7, 9).map { chooseInterval(it); text(R.id.tvInterval) }
        assertEquals(listOf("every hour", "every 2 hours", "every day", "every 3 days"), texts)
    }

    @Test
    fun privacyPolicyOpensInTheBrowser() {
        start()
        click(R.id.tvPrivacyPolicy)
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.privacy_policy_link), intent.dataString)
    }

    @Test
    fun changeConsentOpensTheFormAndStoresTheChoice() {
        start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvChangeConsent)!!.visibility)
        click(R.id.tvChangeConsent)
        latestDialog().choose(1)
        // Item 1 of the consent form leaves adsConsentGiven false.
        assertFalse(prefs.adsConsentGiven)
    }

    @Test
    fun alarmSetsAnotherImageOfTheFolder() {
        // Two images in Cars and one elsewhere: the receiver picks only among the Cars images.
        val paths = storeImages("Cars" to Color.RED, "Cars" to Color.BLUE, "Zoo" to Color.GREEN)
        prefs.autoChangerFolderName = "Cars"
        prefs.lastImagePath = paths[0]
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        idle()
        // Starting from the first image, the next alarm moves to the second.
        assertEquals(paths[1], prefs.lastImagePath)
        assertEquals(Color.BLUE, wallpaper()!!.getPixel(0, 0))
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        idle()
        // With two images the alarms alternate, back to the red one.
        assertEquals(Color.RED, wallpaper()!!.getPixel(0, 0))

        // The next pick is now unreadable; the wallpaper keeps its red image.
        File(paths[1]).writeText("not an image")
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        idle()
        assertEquals(Color.RED, wallpaper()!!.getPixel(0, 0))
    }

    @Test
    fun alarmKeepsTheWallpaperWithOneImage() {
        storeImages("Cars" to Color.RED, "Zoo" to Color.GREEN)
        prefs.autoChangerFolderName = "Cars"
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        idle()
        // With a single image there is no other to switch to: no path is recorded and no wallpaper
        // is set.
        assertEquals("", prefs.lastImagePath)
        assertNull(wallpaper())
    }
}
