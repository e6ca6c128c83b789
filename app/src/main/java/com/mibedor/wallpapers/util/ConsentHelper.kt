/*
 * Drives the ad consent flow for one activity with the consent SDK. checkConsent asks the SDK to
 * refresh consent info for the app's publisher id; when the status comes back UNKNOWN and the
 * request is in the EEA or of unknown location, it calls changeConsent. That builds a form, loads
 * it, shows it once loaded, and when it closes stores the user's choice in prefs.adsConsentGiven.
 * changeConsent is public and can also be called on its own.
 */
package com.mibedor.wallpapers.util

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs
import java.net.MalformedURLException
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {
    /**
     * Assigned in changeConsent before load is called, so the loaded callback that shows it finds
     * it set.
     */
    private lateinit var consentForm: ConsentForm

    fun checkConsent() {
        val consentInformation = ConsentInformation.getInstance(activity)
        val publisherIds = arrayOf(activity.getString(R.string.admob_pub_id))
        Log.d("blabl", "checkConsent")
        consentInformation.requestConsentInfoUpdate(
            publisherIds,
            object : ConsentInfoUpdateListener {
                // A failed update does nothing, so no form is shown on this run.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    // User's consent status failed to update.
                }

                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // User's consent status successfully updated.

                    Log.d(
                        "blabl",
                        "onConsentInfoUpdated: ${consentInformation.consentStatus}, in eea: ${consentInformation.isRequestLocationInEeaOrUnknown}"
                    )
                    // Only UNKNOWN leads to a form; a PERSONALIZED or NON_PERSONALIZED status
                    // leaves prefs unchanged.
                    when {
                        consentInformation.consentStatus == ConsentStatus.UNKNOWN -> {
                            // This means that we need to receive consent for the app.
                            // inside Eea
                            if (consentInformation.isRequestLocationInEeaOrUnknown) {
                                changeConsent()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Asks the SDK, not Prefs, for the EEA flag.
     */
    fun shouldShowConsentSetting(): Boolean = ConsentInformation
        .getInstance(activity)
        .isRequestLocationInEeaOrUnknown

    fun changeConsent() {
        // Stays null when the resource string is not a valid URL, and the builder then receives
        // null.
        var privacyUrl: URL? = null
        try {
            privacyUrl = URL(activity.getString(R.string.google_privacy_policy))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        consentForm = ConsentForm.Builder(activity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    Log.d("blabl", "onConsentFormLoaded")
                    consentForm.show()
                }

                override fun onConsentFormOpened() {
                    // Consent form was displayed.
                    Log.d("blabl", "onConsentFormLoaded")
                }

                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus, userPrefersAdFree: Boolean?
                ) {
                    // Consent form was closed.
                    Log.d("blabl", "onConsentFormClosed")
                    // Any other status, such as UNKNOWN, writes nothing, so adsConsentAsked stays
                    // as it was.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> {
                            // personalized ads
                            prefs.adsConsentGiven = true
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            // non-personalized ads
                            prefs.adsConsentGiven = false
                        }
                        else -> {
                        }
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                    // Consent form error.
                    Log.e("blabl", "onConsentFormError: $errorDescription")
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()

        // The form is shown only from onConsentFormLoaded, after this load reports success.
        consentForm.load()
    }
}
