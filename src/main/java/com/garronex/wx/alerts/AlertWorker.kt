/*
 * Runs the periodic poll: reads the saved place and toggles from Prefs, fetches alerts and nowcast
 * JSON through Http, and turns new items into notifications that reopen MainActivity on a named
 * tab. Official alerts are de-duplicated by a stored set of ids, incoming weather by one stored
 * kind@start key. Any exception from either check makes WorkManager retry the run with the backoff
 * set in AlertScheduler.
 */
package com.garronex.wx.alerts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garronex.wx.Config
import com.garronex.wx.MainActivity
import com.garronex.wx.R
import com.garronex.wx.net.Http
import com.garronex.wx.prefs.Prefs
import org.json.JSONObject

/**
 * Background poll. Two independent jobs:
 *
 *  1. Official alerts for the saved place, de-duplicated by id. The
 *     notification channel is picked by severity.
 *  2. Incoming-weather check against the server's nowcast; notifies when the
 *     first event starts within 90 minutes.
 *
 * Tap-through opens MainActivity with a "view" extra naming the relevant tab.
 */
class AlertWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        // A disabled toggle returns success rather than retry, so the periodic schedule keeps
        // running and picks up a later re-enable.
        if (!prefs.alertsEnabled) return Result.success()

        val lat = prefs.lat; val lon = prefs.lon
        return try {
            checkOfficialAlerts(lat, lon, prefs)
            if (prefs.rainAlertsEnabled) checkIncomingWeather(lat, lon, prefs)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    // ---------------- official alerts ----------------

    private suspend fun checkOfficialAlerts(lat: Double, lon: Double, prefs: Prefs) {
        val url = "${Config.API_BASE}/alerts?lat=$lat&lon=$lon"
        val json = Http.getJson(url) ?: return
        val arr = json.optJSONArray("alerts") ?: return

        val notified = prefs.notifiedAlertIds.toMutableSet()
        val live = mutableSetOf<String>()

        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // Alerts without an id are skipped entirely, so they are never notified and never kept
            // in the stored set.
            val id = a.optString("id"); if (id.isEmpty()) continue
            live += id
            if (id in notified) continue

            val event = a.optString("event", "Weather alert")
            val headline = a.optString("headline").ifEmpty { event }
            val severity = a.optString("severity", "").lowercase()
            // Severity is compared after lowercasing, so "Severe" goes to the SEVERE channel at
            // high priority, while a missing or other severity falls to ALERTS.
            val urgent = severity in setOf("extreme", "severe")
            val channelId = if (urgent) Channels.SEVERE else Channels.ALERTS

            // The notification id is the alert id's hash, so a repeat post for the same alert
            // replaces it, and each alert gets its own PendingIntent request code.
            notify(
                channelId = channelId,
                notificationId = id.hashCode(),
                title = event,
                body = headline,
                tapTarget = "now",
                urgent = urgent,
            )

            notified += id
        }

        // Forget ids for alerts no longer listed so the set doesn't grow forever.
        prefs.notifiedAlertIds = notified.intersect(live)
    }

    // ---------------- incoming weather ----------------

    private suspend fun checkIncomingWeather(lat: Double, lon: Double, prefs: Prefs) {
        val json = Http.getJson("${Config.API_BASE}/nowcast?lat=$lat&lon=$lon") ?: return
        val events = json.optJSONArray("events") ?: return
        if (events.length() == 0) return
        // Only the first event is examined; later entries in the array are ignored this run.
        val e = events.optJSONObject(0) ?: return

        val startsIn = e.optInt("starts_in_minutes", -1)
        // Only an event starting 0 to 90 minutes out qualifies; a missing field defaults to -1 and
        // is dropped, as is a value such as 120.
        if (startsIn !in 0..90) return

        // The key is saved before posting, so a later run reporting the same kind and start time
        // stays silent even if this post is suppressed.
        val key = "${e.optString("kind")}@${e.optString("starts")}"
        if (key == prefs.lastRainStamp) return // already notified about this exact event
        prefs.lastRainStamp = key

        val headline = e.optString("headline").ifEmpty { "Weather arriving" }
        val urgent = e.optString("severity") == "significant"
        val whenTxt = if (startsIn <= 5) "shortly" else "in about $startsIn min"

        // A fixed notification id means each new incoming-weather post replaces the previous one
        // rather than stacking.
        notify(
            channelId = Channels.RAIN,
            notificationId = "incoming".hashCode(),
            title = "$headline $whenTxt",
            body = "${detailFor(e)} From the 15-minute model — our own read, not an official warning.",
            tapTarget = "radar",
            urgent = urgent,
        )
    }

    /**
     * Picks a one-line detail by kind; wind rounds the gust, so 47.6 gives "Gusts near 48 mph",
     * and a missing gust reads 0.
     */
    private fun detailFor(e: JSONObject): String = when (e.optString("kind")) {
        "precipitation" -> when (e.optString("type")) {
            "freezing rain" -> "Ice is possible on roads and walkways."
            else -> "Expected to reach you shortly."
        }
        "storms" -> "Instability and rainfall rates support storms."
        "wind" -> "Gusts near ${Math.round(e.optDouble("peak_gust_mph", 0.0))} mph."
        "fog" -> {
            // A missing visibility keeps the -1 default and gets the generic text; 0 still counts
            // and prints as 0.0.
            val v = e.optDouble("lowest_visibility_mi", -1.0)
            if (v >= 0) "Visibility down to about ${"%.1f".format(v)} mi." else "Visibility dropping."
        }
        else -> "Expected shortly."
    }

    // ---------------- notify ----------------

    private fun notify(channelId: String, notificationId: Int,
                       title: String, body: String, tapTarget: String, urgent: Boolean) {
        val ctx = applicationContext
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return

        // CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already on top of the task
        // instead of stacking a new copy, so the view extra reaches it.
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("view", tapTarget)
        }
        val pi = PendingIntent.getActivity(
            ctx, notificationId, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_wx)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (urgent) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(ctx).notify(notificationId, n)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted — silently skip.
        }
    }
}
