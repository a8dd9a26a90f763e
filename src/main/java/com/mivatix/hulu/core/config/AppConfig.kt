package com.mivatix.hulu.core.config

import android.content.Context
import com.mivatix.hulu.R

/**
 * The app's settings, read from res/values/settings.xml by [load] when the app starts.
 */
object AppConfig {
    data class Settings(
        val apiBaseUrl: String,
        val environment: AppEnvironment,
        val placesBaseUrl: String,
        val googleClientId: String,
    )

    @Volatile
    lateinit var current: Settings

    /** Reads the settings once; later calls keep what is in force. */
    fun load(context: Context) {
        if (::current.isInitialized) return
        current = Settings(
            apiBaseUrl = context.getString(R.string.api_base_url),
            environment = AppEnvironment.from(context.getString(R.string.app_environment)),
            placesBaseUrl = context.getString(R.string.places_base_url),
            googleClientId = context.getString(R.string.google_client_id),
        )
    }
}
