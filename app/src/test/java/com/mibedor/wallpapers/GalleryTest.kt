/*
 * Drives MainActivity under Robolectric from the gallery grid through the viewer and crop screens,
 * checking previews, paging, wallpaper setting, saving to Pictures, sharing, back navigation and
 * the options menu. The helpers build on each other: launch builds the activity and waits for the
 * grid, openViewer taps a cell and lets the interstitial cover the screen, and openCrop goes one
 * screen further, so every test starts from the screen it needs. Work finished on background
 * threads is awaited with waitFor, while idle only drains the main looper. Expected colours come
 * from decoding the asset itself and sampling its centre pixel.
 */
package com.mibedor.wallpapers

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.isseiaoki.simplecropview.CropImageView
import com.mibedor.wallpapers.activity.MainActivity
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.util.AssetPreview
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics gives bitmaps real pixels, which every colour comparison below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest : AppReset() {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The asset names in their listed order; grid and pager positions map onto them modulo their
     * count.
     */
    private val names = app.assets.list("fullsize")!!
    /**
     * Saved files are expected under this folder, in its Wallpapers subfolder.
     */
    private val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the activity of the controller the latest launch built.
     */
    private val activity get() = controller.get()

    /**
     * The !! fails the test at once when the id is not in the current layout.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!

    /**
     * Draining the looper after the click lets posted work, such as dialogs and screen switches,
     * take effect before the caller checks.
     */
    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun assetBytes(name: String) = app.assets.open("fullsize/$name").readBytes()

    /**
     * One sample pixel stands in for the whole image, since previews and wallpapers are scaled
     * copies; a 720×1280 bitmap is sampled at (360, 640).
     */
    private fun Bitmap.center() = getPixel(width / 2, height / 2)

    /**
     * Decodes the full asset so its centre colour is the expected value for any scaled copy of it.
     */
    private fun assetColor(name: String) = BitmapFactory.decodeStream(app.assets.open("fullsize/$name"))!!.center()


    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * nextStartedActivity hands each intent out once, so the one that ends the wait is captured
     * rather than read again.
     */
    private fun startedActivity(): Intent {
        var intent: Intent? = null
        waitFor("a started activity") { nextStartedActivity().also { intent = it } != null }
        return intent!!
    }

    /** The stream of the share that the next started chooser carries. */
    private fun sharedStream(): Uri {
        // The share arrives wrapped in a chooser whose EXTRA_INTENT carries the stream.
        val chooser = startedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    private fun launch() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The grid fills asynchronously; an empty adapter means the previews are not listed yet.
        waitFor("the gallery") { view<GridView>(R.id.gvGallery).adapter.count > 0 }
    }

    /** Where the interstitial covered the screen, the activity pauses and resumes. */
    private fun adCovers() {
        // Returns as soon as isInterReady reads false; the pause and resume then act out a
        // full-screen ad covering the activity.
        waitFor("the interstitial") { !activity.interAdManager.isInterReady() }
        controller.pause().resume()
    }

    private fun openViewer(cell: Int) {
        launch()
        // No cell view is passed; the click is reported by position and id only.
        view<GridView>(R.id.gvGallery).performItemClick(null, cell, cell.toLong())
        adCovers()
        waitFor("the viewer") { shown(R.id.viewerScreen) }
    }

    private fun openCrop(cell: Int) {
        openViewer(cell)
        click(R.id.ibCrop)
        adCovers()
        waitFor("the crop screen") { shown(R.id.cropScreen) }
    }

    @Test
    fun galleryShowsPreviewsAndOpensTappedImage() {
        openViewer(4)
        val grid = view<GridView>(R.id.gvGallery)
        // The grid has 1000 cells that cycle through the assets: with 5 assets, cell 4 is names[4]
        // and cell 7 would be names[2].
        assertEquals(1000, grid.adapter.count)
        assertEquals(names.toList(), names.indices.map { (grid.adapter.getItem(it) as AssetPreview).fileName })
        assertEquals(names[4 % names.size], activity.curAsset.fileName)
        assertFalse(shown(R.id.mainScreen))

        val preview = grid.getChildAt(0) as ImageView
        // Previews are decoded in the background, so the drawable may hold no bitmap at first.
        waitFor("a preview") { (preview.drawable as BitmapDrawable).bitmap != null }
        assertEquals(assetColor(names[0]), (preview.drawable as BitmapDrawable).bitmap.center())
        // The preview is a downscaled bitmap, narrower than 720 px.
        assertTrue((preview.drawable as BitmapDrawable).bitmap.width < 720)
    }

    @Test
    fun viewerPagesCycleThroughImages() {
        openViewer(0)
        val pager = view<ViewPager>(R.id.viewPager)
        assertEquals(1000, pager.adapter!!.count)
        for (page in 1..7) {
            // false skips the smooth scroll; the wait below still covers the layout that follows.
            pager.setCurrentItem(page, false)
            // The pager has settled once it has scrolled a whole width per page and no layout is
            // pending.
            waitFor("page $page") { pager.scrollX == page * pager.width && !pager.isLayoutRequested }
            assertEquals(names[page % names.size], activity.curAsset.fileName)
            for (i in 0 until pager.childCount) {
                val image = pager.getChildAt(i) as ImageView
                // A page's left edge divided by the pager width gives its position: with a 720 px
                // pager, a page at 2160 is position 3.
                val position = image.left / pager.width
                assertEquals(assetColor(names[position % names.size]), (image.drawable as BitmapDrawable).bitmap.center())
            }
        }
        // Only the current page and its neighbours stay attached.
        assertTrue(pager.childCount <= 3)
    }

    @Test
    fun setAsWallpaperAfterTheRewardOnly() {
        openViewer(1)
        click(R.id.ibSetAsWallpaper)
        // Declining the prompt must leave the wallpaper unset.
        latestDialog().press(BUTTON_NEGATIVE)
        idle()
        assertNull(wallpaper())

        // A rewarded ad closed before the reward grants nothing either.
        RewardedAd.setClosedEarly(true)
        click(R.id.ibSetAsWallpaper)
        latestDialog().press()
        idle()
        assertNull(wallpaper())
        RewardedAd.setClosedEarly(false)

        click(R.id.ibSetAsWallpaper)
        latestDialog().press()
        waitFor("the wallpaper") { wallpaper() != null }
        assertEquals(assetColor(names[1]), wallpaper()!!.center())
        assertEquals(app.getString(R.string.set_as_wallpaper_success), toast())
    }

    @Test
    fun saveToGalleryAsksForStorageThenCopiesTheAsset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        openViewer(2)
        val saved = File(pictures, "Wallpapers/" + names[2])
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // The rationale is an appcompat AlertDialog, not android.app.AlertDialog, so the next line
        // finds it through ShadowDialog; its positive button leads to the permission request.
        click(R.id.ibSaveToGallery)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // After a denial no further dialog appears, so nothing is saved.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Granting before delivering the result makes the app's own permission check pass as well.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        latestDialog().press()
        waitFor("the toast") { toast() != null }
        // The saved file is a byte-for-byte copy of the asset, not a re-encoded bitmap.
        assertArrayEquals(assetBytes(names[2]), saved.readBytes())
        // The file is handed to the media scanner.
        assertTrue(saved.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(app.getString(R.string.downloaded_to, "Pictures/Wallpapers/" + names[2]), toast())
    }

    @Test
    fun shareSendsTheAssetThroughTheFileProvider() {
        openViewer(0)
        click(R.id.ibShare)
        val stream = sharedStream()
        assertEquals("${app.packageName}.cacheProvider", stream.authority)
        // Reading through the content resolver proves the provider serves the asset's bytes.
        assertArrayEquals(assetBytes(names[0]), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun cropScreenSavesTheCropToGallery() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        openCrop(1)
        assertNotNull(view<CropImageView>(R.id.cropImageView).drawable)
        click(R.id.ibCropSaveToGallery)
        latestDialog().press()
        // The crop is named after the asset's base name: an asset a.jpg is saved as a_crop.JPEG.
        val saved = File(pictures, "Wallpapers/" + names[1].substringBeforeLast('.') + "_crop.JPEG")
        waitFor("the toast") { toast() != null }
        val crop = BitmapFactory.decodeFile(saved.path)!!
        // The crop is saved at 720×1280.
        assertEquals(720 to 1280, crop.width to crop.height)
        assertTrue(saved.path in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(app.getString(R.string.downloaded_to, "Pictures/Wallpapers/" + saved.name), toast())
    }

    @Test
    fun cropScreenSharesTheCropAsJpeg() {
        openCrop(2)
        click(R.id.ibCropShare)
        val stream = sharedStream()
        val options = BitmapFactory.Options()
        // Decoding with Options fills outMimeType from the stream's header.
        app.contentResolver.openInputStream(stream)!!.use { BitmapFactory.decodeStream(it, null, options) }
        assertEquals("image/jpeg", options.outMimeType)
    }

    @Test
    fun cropScreenSetsTheCropAsWallpaper() {
        openCrop(0)
        click(R.id.ibCropSetAsWallpaper)
        latestDialog().press()
        waitFor("the wallpaper") { wallpaper() != null }
        assertEquals(assetColor(names[0]), wallpaper()!!.center())
    }

    @Test
    fun backWalksFromCropToViewerToGalleryThenLeaves() {
        openCrop(0)
        click(R.id.ibCropBack)
        assertTrue(shown(R.id.viewerScreen))
        click(R.id.ibBack)
        assertTrue(shown(R.id.mainScreen))
        // Back on the gallery leaves the app.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun optionsMenuOpensSettings() {
        openViewer(0)
        click(R.id.ibOptions)
        // The options menu shows as a popup window whose content is a list; item 0 opens settings.
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 0, 0)
        assertEquals(SettingsActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun interstitialStandsInForTheRewardedAd() {
        // With ad loads failing, the tap opens the viewer without waiting on an interstitial.
        MobileAds.setLoadsFail(true)
        launch()
        view<GridView>(R.id.gvGallery).performItemClick(null, 0, 0)
        idle()
        assertTrue(shown(R.id.viewerScreen))

        click(R.id.ibSetAsWallpaper)
        latestDialog().press()
        waitFor("the toast") { toast() != null }
        // A failed rewarded load shows a toast and grants nothing.
        assertEquals(app.getString(R.string.rewarded_failed), toast())
        assertNull(wallpaper())

        MobileAds.setLoadsFail(false)
        // Pausing and resuming with loads working again lets an interstitial load.
        controller.pause().resume()
        waitFor("an interstitial") { activity.interAdManager.isInterReady() }
        // Rewarded loads fail again, yet the ready interstitial is enough for the wallpaper to be
        // set.
        MobileAds.setLoadsFail(true)
        click(R.id.ibSetAsWallpaper)
        latestDialog().press()
        waitFor("the wallpaper") { wallpaper() != null }
        assertEquals(assetColor(names[0]), wallpaper()!!.center())
    }
}
