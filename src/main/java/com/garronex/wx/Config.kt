package com.garronex.wx

/** Endpoints and tunables. */
object Config {
    /** Base address of the app's web front end. */
    const val APP_URL = "https://wx.forecast-app.example/"
    /** JSON data API (same host). Used for alerts / nowcast checks in the background worker. */
    const val API_BASE = "https://wx.forecast-app.example/v1"

    /** Allowed top-level hosts. */
    val ALLOWED_HOSTS = setOf("wx.forecast-app.example", "weather.forecast-app.example")

    /** Background alert/nowcast poll interval (WorkManager floor is 15 minutes). */
    const val ALERT_CHECK_MINUTES = 15L

    /**
     * The bare forecast-app.example host is not in ALLOWED_HOSTS, so this address falls outside
     * the allowed set.
     */
    const val DONATE_URL = "https://forecast-app.example/donate/"

    /** Where the in-app updater looks for a newer APK. */
    const val UPDATE_URL = "https://wx.forecast-app.example/app/latest.json"
}
