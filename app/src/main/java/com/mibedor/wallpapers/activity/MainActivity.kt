/*
 * Runs a single activity with three screens (gallery grid, full-size pager and crop view),
 * switching between them by changing their visibility. Moving to another screen sets `destination`
 * and marks `curRewardedType` as NextScreen, then shows an interstitial ad; the ad callbacks end
 * in `reward()` or `showNextScreen()`, which shows the screen in `destination` and then resets it
 * to None. Wallpaper and save actions first open an offer dialog, which stores the chosen action
 * in `curRewardedType` and shows a rewarded ad, and `reward()` then performs whatever action is
 * stored. A loader reads previews from the assets folder "fullsize" and gives the same list to
 * both adapters. After a storage permission request is granted, the matching save dialog opens
 * again.
 */
package com.mibedor.wallpapers.activity

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.GalleryAdapter
import com.mibedor.wallpapers.adapter.ImagesAdapter
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.ads.RewardedCallback
import com.mibedor.wallpapers.app.Destination
import com.mibedor.wallpapers.app.RewardedType
import com.mibedor.wallpapers.util.AssetPreview
import com.mibedor.wallpapers.util.InterAdManager
import com.mibedor.wallpapers.util.LoadImagesTask
import com.mibedor.wallpapers.util.RewardedAdManager
import com.mibedor.wallpapers.util.copyFromAssetToCache
import com.mibedor.wallpapers.util.copyFromAssetToGalleryAsync
import com.mibedor.wallpapers.util.getCacheFileUri
import com.mibedor.wallpapers.util.getCachePictureFile
import com.mibedor.wallpapers.util.getExternalPictureDisplayPath
import com.mibedor.wallpapers.util.getExternalPictureFile
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import com.mibedor.wallpapers.util.scanFile
import com.mibedor.wallpapers.util.shareAsset
import com.mibedor.wallpapers.util.shareImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * ID of the only loader this activity starts, in onCreate.
 */
private const val GALLERY_IMAGES_LOADER_ID = 1

/**
 * These request codes tell onRequestPermissionsResult which save flow (full asset or crop) to
 * reopen after the permission is granted.
 */
private const val REQUEST_CODE_DOWNLOAD = 1
private const val REQUEST_CODE_DOWNLOAD_CROPPED = 2

/**
 * Milliseconds that showNextScreenWithDelay waits before switching screens.
 */
private const val ONE_SECOND_DELAY = 1000L

/**
 * Serves as the callback for both ad managers and for the gallery loader, so ad events and loaded
 * images all come back into this class.
 */
class MainActivity : BaseActivity(), InterCallback, RewardedCallback, LoaderManager.LoaderCallbacks<List<AssetPreview>> {

    /**
     * Both managers are created lazily with this activity as their context and their callback.
     */
    internal val interAdManager by lazy { InterAdManager(this, this) }
    internal val rewardedAdManager by lazy { RewardedAdManager(this, this) }

    private val galleryAdapter by lazy { GalleryAdapter(this) }
    private val pagerAdapter by lazy { ImagesAdapter(this) }
    /**
     * The popup is anchored to ibOptions even when it is opened from ibCropOptions, because both
     * buttons show this same instance; only the settings item is handled, and other items return
     * false.
     */
    private val popupMenu by lazy {
        PopupMenu(this, findViewById<ImageButton>(R.id.ibOptions)).apply {
            setOnMenuItemClickListener { item ->
                when(item.itemId) {
                    R.id.settings -> {
                        startActivity<SettingsActivity>()
                        true
                    }
                    else -> false
                }
            }
            inflate(R.menu.overflow_menu)
        }
    }
    /**
     * Set on a background thread by the crop button once the asset has been copied to the cache,
     * and read through cachedAssetUri when the crop screen is shown.
     */
    var fileToCrop : File? = null
    /**
     * Null until a copy exists, and then the crop view is asked to load a null URI.
     */
    private val cachedAssetUri : Uri? get() {
        val file = fileToCrop
        return when (file) {
            null -> null
            else -> getCacheFileUri(this, file)
        }
    }
    /**
     * Drops everything after the last dot: "sunset.jpg" gives "sunset", "a.b.png" gives "a.b", and
     * a name without a dot is returned unchanged.
     */
    private val wallpaperFileName : String get() {
        val fileNameWithExtension = curAsset.fileName
        val extSepIndex = fileNameWithExtension.lastIndexOf(".")
        return when (extSepIndex) {
            -1 -> fileNameWithExtension
            else -> fileNameWithExtension.substring(0, extSepIndex)
        }
    }

    /**
     * The screen that the next showNextScreen call will show; showNextScreen resets it to None, so
     * a later call leaves the visibility as it is.
     */
    var destination = Destination.Main
        private set

    /**
     * The pending action that the ad callbacks check to decide whether to navigate, perform a
     * reward, or do nothing.
     */
    var curRewardedType = RewardedType.None

    /**
     * A copy of the crop taken when the offer dialog opens, so the reward uses the crop as it was
     * then and not as it is when the ad finishes.
     */
    private var croppedImageBitmap : Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `destination` starts as Main, so this call shows the gallery, hides the other two
        // screens and sets `destination` to None.
        showNextScreen()

        // Touch the lazy delegate so the rewarded ad manager starts early
        rewardedAdManager
        // Its results reach onLoadFinished, which fills both adapters.
        LoaderManager.getInstance(this).initLoader(GALLERY_IMAGES_LOADER_ID, savedInstanceState, this)

        initMainScreen()
        initViewerScreen()
        initCropScreen()
    }

    override var layoutId: Int
        get() = R.layout.activity_main
        set(value) {}

    private fun initMainScreen() {
        gvGallery.adapter = galleryAdapter
        // A grid position can be used directly as the pager index because both adapters hold the
        // same list; the screen changes only later, in an ad callback.
        gvGallery.setOnItemClickListener { _, _, position, _ ->
            viewPager.setCurrentItem(position, false)
            destination = Destination.Viewer

            curRewardedType = RewardedType.NextScreen
            // The progress dialog stays up until onInterReadyToShow or onInterFailedToLoad closes
            // it.
            if (!interAdManager.isInterReady())
                showProgressDialog()
            interAdManager.showInterstitial()
        }
    }

    private fun initViewerScreen() {
        viewPager.adapter = pagerAdapter

        ibBack.setOnClickListener {
            onBackPressed()
        }

        ibSetAsWallpaper.setOnClickListener {
            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetAsWallpaper)
        }

        ibSaveToGallery.setOnClickListener {
            if (!hasStoragePermissions(this))
                requestStoragePermission(this, REQUEST_CODE_DOWNLOAD)
            else
                showSaveToGalleryOfferDialog()
        }

        ibShare.setOnClickListener {
            shareAsset(curAsset)
        }

        ibCrop.setOnClickListener {
            // Both fields are set again on the UI thread after the copy finishes.
            destination = Destination.Crop
            curRewardedType = RewardedType.NextScreen
            // The asset is copied to the cache off the UI thread because the crop view loads from
            // a file URI. If the copy yields null, the pending navigation is dropped.
            doAsync {
                val file = copyFromAssetToCache(this@MainActivity, curAsset)

                if (file == null) {
                    uiThread { curRewardedType = RewardedType.None }
                    return@doAsync
                }

                // Written from the background thread before the UI block that starts the
                // navigation.
                fileToCrop = file

                uiThread {
                    destination = Destination.Crop
                    curRewardedType = RewardedType.NextScreen
                    if (!interAdManager.isInterReady())
                        showProgressDialog()
                    interAdManager.showInterstitial()
                }
            }
        }

        ibOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun initCropScreen() {
        // Sets the output format of the crop view to JPEG.
        cropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG)

        ibCropBack.setOnClickListener {
            onBackPressed()
        }

        ibCropSaveToGallery.setOnClickListener {
            if (!hasStoragePermissions(this))
                requestStoragePermission(this, REQUEST_CODE_DOWNLOAD_CROPPED)
            else
                showSaveCroppedToGalleryOfferDialog()
        }

        ibCropShare.setOnClickListener {
            // If no cache file can be created, sharing is cancelled with a toast.
            val cacheFile = getCachePictureFile(this)
            if (cacheFile == null) {
                toast("Failed to create a cache file")
                curRewardedType = RewardedType.None
                return@setOnClickListener
            }
            curRewardedType = RewardedType.ShareCropped
            // The crop is written at JPEG quality 90 into the cache file on a background thread
            // and is then shared through the URI from getCacheFileUri; an IOException only logs an
            // error and shows a toast.
            doAsync {
                try {
                    FileOutputStream(cacheFile).use {
                        cropImageView.croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    }
                    this@MainActivity.shareImage(getCacheFileUri(this@MainActivity, cacheFile))
                }
                catch (e: IOException) {
                    Log.e("blabl", "error saving share crop", e)
                    uiThread { toast(getString(R.string.error_occurred) + " " + e.message) }
                }
            }
        }

        ibCropSetAsWallpaper.setOnClickListener {
            // Takes the snapshot before the dialog, which reward() then uses for
            // SetCroppedAsWallpaper.
            croppedImageBitmap = cropImageView.croppedBitmap
            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetCroppedAsWallpaper)
        }

        ibCropOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun showOverflowMenu() = popupMenu.show()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d("blabl", "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored, and when the permission is denied nothing further
        // happens.
        when (requestCode) {
            REQUEST_CODE_DOWNLOAD -> {
                if (isStoragePermissionsGranted(requestCode, grantResults))
                    showSaveToGalleryOfferDialog()
            }
            REQUEST_CODE_DOWNLOAD_CROPPED -> {
                if (isStoragePermissionsGranted(requestCode, grantResults))
                    showSaveCroppedToGalleryOfferDialog()
            }
        }
    }

    /**
     * Yes stores the action and shows the rewarded ad, and the action runs later in onRewarded;
     * Cancel clears the pending action.
     */
    private fun showOfferDialog(@StringRes titleRes: Int, rewardedType: RewardedType) {
        alert(R.string.rewarded_required_msg, titleRes) {
            positiveButton(R.string.yes) {
                curRewardedType = rewardedType
                it.dismiss()
                if (!rewardedAdManager.isRewardedReady())
                    showProgressDialog()
                rewardedAdManager.showRewarded()
            }
            negativeButton(R.string.cancel) {
                curRewardedType = RewardedType.None
                it.dismiss()
            }

        }.show()
    }

    private fun showSaveToGalleryOfferDialog() {
        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveToGallery)
    }

    private fun showSaveCroppedToGalleryOfferDialog() {
        // Takes the snapshot that the SaveCroppedToGallery branch of reward() writes to disk.
        croppedImageBitmap = cropImageView.croppedBitmap
        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveCroppedToGallery)
    }

    /**
     * Closes the progress dialog opened in showOfferDialog when no ad was ready.
     */
    override fun onRewardedReadyToShow() {
        dismissProgressDialog()
    }

    override fun onRewarded() {
        dismissProgressDialog()
        reward()
    }

    /**
     * Falls back to an interstitial and leaves `curRewardedType` unchanged, so onInterClosed runs
     * reward() for that action when the ad is closed.
     */
    override fun onRewardedFailedToLoad() {
        interAdManager.showInterstitial()
    }

    /**
     * Chooses what to do from `curRewardedType`; ShareCropped, None and any other value fall into
     * the empty else branch.
     */
    private fun reward() {
        when (curRewardedType) {
            RewardedType.SetAsWallpaper -> {
                val manager = WallpaperManager.getInstance(applicationContext)
                try {
                    // Streams the asset file straight to the wallpaper manager; `use` closes the
                    // stream even when setStream throws.
                    assets.open(curAsset.filePath).use { manager.setStream(it) }
                    toast(R.string.set_as_wallpaper_success)
                }
                catch (e: IOException) {
                    e.printStackTrace()
                    toast(getString(R.string.error_occurred) + " " + e.message)
                }
                curRewardedType = RewardedType.None
            }
            RewardedType.SaveToGallery -> {
                // curAsset reads from the pager, so the copy is skipped while the pager has no
                // pages.
                if (pagerAdapter.count > 0) {
                    copyFromAssetToGalleryAsync(this, curAsset) { targetPath ->
                        longToast(getString(R.string.downloaded_to, targetPath))
                    }
                }
                curRewardedType = RewardedType.None
            }
            RewardedType.NextScreen -> {
                // The screen switch is posted with a delay, and the pending action is cleared at
                // once.
                showNextScreenWithDelay()
                curRewardedType = RewardedType.None
            }
            RewardedType.SetCroppedAsWallpaper -> {
                val manager = WallpaperManager.getInstance(applicationContext)
                val bitmap = croppedImageBitmap
                // If no snapshot exists, the current crop is taken instead.
                if (bitmap == null)
                    manager.setBitmap(cropImageView.croppedBitmap)
                else
                    manager.setBitmap(bitmap)
                toast(R.string.set_as_wallpaper_success)
            }
            RewardedType.SaveCroppedToGallery -> {
                // The file name is the asset name plus "_crop." and the enum name, so "sunset.jpg"
                // becomes "sunset_crop.JPEG".
                val file = getExternalPictureFile(wallpaperFileName + "_crop.${Bitmap.CompressFormat.JPEG}")
                if (file == null) {
                    alert("Failed to create external file").show()
                    curRewardedType = RewardedType.None
                    return
                }
                doAsync {
                    // On a write failure, return@let skips scanFile and the success toast; a null
                    // snapshot skips the whole block and is reported by the check below.
                    croppedImageBitmap?.let {
                        try {
                            FileOutputStream(file).use { out ->
                                it.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                out.flush()
                            }
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                            uiThread { toast("Error saving cropped image: ${e.message}") }
                            return@let
                        }
                        // Only after a successful write is the file path passed to scanFile and
                        // the saved location shown.
                        scanFile(this@MainActivity, file.path)
                        uiThread {
                            toast(getString(R.string.downloaded_to, getExternalPictureDisplayPath(file.name)))
                        }
                    }
                    if (croppedImageBitmap == null) {
                        uiThread {
                            toast("Error saving cropped image: cropped bitmap is null")
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The pager item at the current page; all asset actions (set, save, share, crop) read it.
     */
    internal val curAsset get() = pagerAdapter.getItem(viewPager.currentItem)

    /**
     * Only navigation runs as soon as the ad is ready, so the screen switches about one second
     * after the ad appears; other actions wait for onInterClosed.
     */
    override fun onInterReadyToShow() {
        Log.d("blabl", "onInterReadyToShow")
        dismissProgressDialog()
        when (curRewardedType) {
            RewardedType.NextScreen -> reward()
            else -> {}
        }
    }

    /**
     * Navigation still happens without the ad, while any other pending action is dropped with a
     * failure toast.
     */
    override fun onInterFailedToLoad() {
        Log.d("blabl", "onInterFailedToLoad")
        dismissProgressDialog()
        when (curRewardedType) {
            RewardedType.NextScreen -> {
                curRewardedType = RewardedType.None
                showNextScreen()
            }
            else -> toast(R.string.rewarded_failed)
        }
    }

    /**
     * NextScreen was already handled in onInterReadyToShow; other actions, which arrive here
     * through the onRewardedFailedToLoad fallback, run when the ad is closed.
     */
    override fun onInterClosed() {
        when (curRewardedType) {
            RewardedType.NextScreen -> {}
            else -> reward()
        }
    }

    /**
     * Uses `handler` from BaseActivity to run showNextScreen after ONE_SECOND_DELAY.
     */
    private fun showNextScreenWithDelay() = handler.postDelayed({ showNextScreen() }, ONE_SECOND_DELAY)

    /**
     * Each of the three destinations makes exactly one screen visible; for Crop the image is
     * loaded from cachedAssetUri with empty result callbacks.
     */
    private fun showNextScreen() {
        when (destination) {
            Destination.Main -> {
                mainScreen.visibility = View.VISIBLE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.GONE
            }
            Destination.Viewer -> {
                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.VISIBLE
                cropScreen.visibility = View.GONE
            }
            Destination.Crop -> {
                cropImageView.load(cachedAssetUri)
                        .execute(object : LoadCallback {
                            override fun onSuccess() {}

                            override fun onError(e: Throwable?) {}
                        })
                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.VISIBLE
            }
            else -> {}
        }
        destination = Destination.None
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AssetPreview>> {
        // Creates the loader for the assets folder "fullsize" and calls forceLoad so it starts
        // loading straight away.
        return LoadImagesTask(this, assets, "fullsize").apply {
            forceLoad()
			Log.i("blabl", "onCreateLoader")
        }
    }

    /**
     * Both adapters get the same list, which keeps grid positions and pager pages in step.
     */
    override fun onLoadFinished(loader: Loader<List<AssetPreview>>, data: List<AssetPreview>) {
        galleryAdapter.setImages(data)
        pagerAdapter.setImages(data)
    }

    override fun onLoaderReset(loader: Loader<List<AssetPreview>>) {

    }

    /**
     * Passes pause, resume and destroy to the rewarded ad manager, which calls no ad code of its
     * own here.
     */
    override fun onPause() {
        rewardedAdManager.onActivityPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A new interstitial is requested on every resume, so one can be ready before the next
        // navigation.
        interAdManager.loadInterstitial()
        rewardedAdManager.onActivityResume()
    }

    override fun onDestroy() {
        rewardedAdManager.onActivityDestroy()
        super.onDestroy()
    }

    /**
     * Back closes the activity only from the gallery; from the viewer it goes to the gallery, and
     * from the crop screen to the viewer, with no ad shown.
     */
    override fun onBackPressed() {
        if (mainScreen.visibility == View.VISIBLE)
            super.onBackPressed()
        else if (viewerScreen.visibility == View.VISIBLE) {
            destination = Destination.Main
            showNextScreen()
        }
        else if (cropScreen.visibility == View.VISIBLE) {
            destination = Destination.Viewer
            showNextScreen()
        }
    }

}
