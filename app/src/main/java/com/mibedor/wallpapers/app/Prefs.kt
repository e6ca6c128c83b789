/*
 * Wraps one private SharedPreferences file in typed properties for ad consent, permission prompts
 * and the wallpaper auto-changer. Each getter reads the file directly and each setter writes one
 * key through apply, so this class caches nothing and a write is seen by the next read in the
 * process.
 */
package com.mibedor.wallpapers.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private fun putBoolean(key: String, bool: Boolean) {
        prefs.edit().putBoolean(key, bool).apply()
    }

    private fun getBoolean(key: String, defValue: Boolean = false) =
        prefs.getBoolean(key, defValue)

    private fun putLong(key: String, longVal: Long) {
        prefs.edit().putLong(key, longVal).apply()
    }

    private fun getLong(key: String, defValue: Long = 0L) =
        prefs.getLong(key, defValue)

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }

    private fun getFloat(key: String, defValue: Float = 0f) = prefs.getFloat(key, defValue)

    private fun getInt(key: String, defValue: Int = 0) = prefs.getInt(key, defValue)

    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * orEmpty turns a stored null into an empty string, so string properties never return null; an
     * unset key gives the default, empty unless a caller passes another.
     */
    private fun getString(key: String, defValue: String = "") =
        prefs.getString(key, defValue).orEmpty()

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    var isRequestLocationInEeaOrUnknown: Boolean
        get() = getBoolean(IS_REQUEST_IN_EEA)
        set(value) = putBoolean(IS_REQUEST_IN_EEA, value)

    var consentStatus: String
        get() = getString(CONSENT_STATUS)
        set(value) = putString(CONSENT_STATUS, value)

    /**
     * The key is the prefix plus the permission name, so each permission keeps its own flag, for
     * example never_show_again_android.permission.CAMERA.
     */
    fun setIsPermissionDeniedForever(permission: String, value: Boolean) {
        putBoolean(KEY_NEVER_SHOW_AGAIN + permission, value)
    }

    fun isPermissionDeniedForever(permission: String) =
        getBoolean(KEY_NEVER_SHOW_AGAIN + permission)

    // Derived from whether a consent value has been stored; setting it has no effect
    var adsConsentAsked: Boolean
        get() = prefs.contains(ADS_CONSENTED)
        set(value) {}

    /**
     * Reads true when nothing is stored, so consent counts as given until a value is written; the
     * first write here also turns adsConsentAsked true, since both use one key.
     */
    var adsConsentGiven: Boolean
        get() = getBoolean(ADS_CONSENTED, true)
        set(value) = putBoolean(ADS_CONSENTED, value)

    var isAutoChangerEnabled: Boolean
        get() = getBoolean(IS_AUTO_CHANGER_ENABLED)
        set(value) = putBoolean(IS_AUTO_CHANGER_ENABLED, value)

    /**
     * Reads 0 when no interval has been saved.
     */
    var autoChangerIntervalHours: Int
        get() = getInt(HOURS)
        set(value) = putInt(HOURS, value)

    var autoChangerFolderName: String
        get() = getString(FOLDER_NAME)
        set(value) = putString(FOLDER_NAME, value)

    /**
     * AlarmReceiver compares each random pick against this path and overwrites it with the new
     * pick.
     */
    var lastImagePath: String
        get() = getString(IMAGE_PATH)
        set(value) = putString(IMAGE_PATH, value)

    companion object {
        private const val PREFS_FILENAME = "shared_prefs"
        private const val IS_REQUEST_IN_EEA = "isRequestLocationInEeaOrUnknown"
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"
        private const val ADS_CONSENTED = "ads_consent_given"
        private const val CONSENT_STATUS = "consent_status"
        private const val IS_AUTO_CHANGER_ENABLED = "is_auto_changer_enabled"
        private const val HOURS = "hours"
        private const val FOLDER_NAME = "folder"
        private const val IMAGE_PATH = "path"
    }
}
