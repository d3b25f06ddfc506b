/*
 * Wraps one private SharedPreferences file in typed properties; each getter reads its key on every
 * access with a default, and each setter writes through apply.
 */
package com.garronex.wx.prefs

import android.content.Context

/** Persisted settings and the set of alert ids already notified. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("laurel-wx", Context.MODE_PRIVATE)

    var alertsEnabled: Boolean
        get() = sp.getBoolean("alerts", true)
        set(v) = sp.edit().putBoolean("alerts", v).apply()

    var rainAlertsEnabled: Boolean
        get() = sp.getBoolean("rain_alerts", true)
        set(v) = sp.edit().putBoolean("rain_alerts", v).apply()

    /**
     * Coordinates are stored as Float, so a saved Double comes back rounded to float precision.
     */
    var lat: Double
        get() = sp.getFloat("lat", 35.23345f).toDouble()
        set(v) = sp.edit().putFloat("lat", v.toFloat()).apply()
    var lon: Double
        get() = sp.getFloat("lon", -82.73429f).toDouble()
        set(v) = sp.edit().putFloat("lon", v.toFloat()).apply()

    /** Label of the saved place. */
    var placeName: String
        get() = sp.getString("place", "Brevard") ?: "Brevard"
        set(v) = sp.edit().putString("place", v).apply()

    /**
     * Each write replaces the whole stored set, so adding one id means copying the current set
     * with the new id and assigning it back.
     */
    var notifiedAlertIds: Set<String>
        get() = sp.getStringSet("notified", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("notified", v).apply()

    var lastRainStamp: String
        get() = sp.getString("rain_stamp", "") ?: ""
        set(v) = sp.edit().putString("rain_stamp", v).apply()

    /** Version the user chose to skip (0 = no skip). */
    var skippedVersion: Int
        get() = sp.getInt("skipped_version", 0)
        set(v) = sp.edit().putInt("skipped_version", v).apply()
}
