/*
 * Creates the shared Prefs store when the process starts, then activates YandexMetrica with the
 * key from string resources and turns on automatic activity tracking.
 */
package com.mibedor.wallpapers.app

import android.app.Application
import com.mibedor.wallpapers.R
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class PaperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before any read of the top-level prefs, whose getter throws on null.
        prefs = Prefs(this)
        val configBuilder =
            YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_metrika_api_key))

        YandexMetrica.activate(applicationContext, configBuilder.build())
        YandexMetrica.enableActivityAutoTracking(this)
    }

    companion object {
        var prefs: Prefs? = null
    }
}

/**
 * The Prefs that PaperApp.onCreate creates, for every caller in the process.
 */
val prefs: Prefs
    get() = PaperApp.prefs!!
