/*
 * Checks and requests the write-external-storage permission. requestStoragePermission shows a
 * rationale dialog first when the system says one is due, and otherwise asks directly. Both paths
 * pass on the caller's request code, which isStoragePermissionsGranted later matches against the
 * two codes defined here. Each check that finds the permission granted also clears its
 * denied-forever flag in prefs.
 */
package com.mibedor.wallpapers.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs

const val VIEWER_STORAGE_REQUEST_CODE = 1
const val CROP_STORAGE_REQUEST_CODE = 2

private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun hasStoragePermissions(context: Context): Boolean = hasPermissions(context, PERMISSIONS_STORAGE)

fun requestStoragePermission(activity: Activity, requestCode: Int) {
    var shouldShowPermissionRationale = false
    for (permission in PERMISSIONS_STORAGE) {
        // One permission that needs a rationale is enough to show the dialog, so the loop stops
        // there.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            shouldShowPermissionRationale = true
            break
        }
    }
    if (shouldShowPermissionRationale) {
        showStoragePermissionRationale(activity, requestCode)
    } else {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode)
    }
}

fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray): Boolean {
    // Exactly one result is expected because one permission is requested; an empty grantResults,
    // as from a cancelled request, gives false.
    return (requestCode == VIEWER_STORAGE_REQUEST_CODE || requestCode == CROP_STORAGE_REQUEST_CODE)
        && grantResults.size == 1
        && grantResults[0] == PackageManager.PERMISSION_GRANTED
}

private fun hasPermissions(context: Context, permissionList: Array<String>): Boolean {
    for (permission in permissionList) {
        if (!hasPermission(context, permission)) {
            return false
        }
    }
    return true
}

private fun hasPermission(context: Context, permission: String): Boolean {
    val hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    if (hasPermission) {
        // A write happens on every check that passes, so a permission granted later in settings
        // resets its denied-forever flag.
        prefs.setIsPermissionDeniedForever(permission, false)
    }
    return hasPermission
}

fun isPermissionsGranted(permissionsToGrant: Array<String>, grantResults: IntArray): Boolean {
    // Mismatched lengths count as not granted, and two empty arrays pass the loop and return true.
    if (permissionsToGrant.size != grantResults.size) {
        return false
    }
    for (i in permissionsToGrant.indices) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

private fun showStoragePermissionRationale(activity: Activity, requestCode: Int) {
    val builder = AlertDialog.Builder(activity)
    // Only the OK button launches the system request; Cancel just closes the dialog, so no
    // permission result arrives in that case.
    builder
            .setMessage(activity.getString(R.string.storage_permissions_explanation))
            .setTitle(R.string.storage_permissions_title)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
    val dialog = builder.create()
    dialog.show()
}
