/*
 * Builds the home-screen widget views from four weather JSON responses for the saved coordinates
 * and pushes them to every placed instance of both widget sizes. `refreshAll` is the single entry
 * point. It fetches everything once and derives shared display strings and a list of up to five
 * hourly cells. It then builds a fresh `RemoteViews` per widget id. `glyph` maps free-text
 * conditions, `glyphFor` maps numeric hourly data, and `setVisible` toggles the optional chips.
 */
package com.garronex.wx.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.garronex.wx.MainActivity
import com.garronex.wx.R
import com.garronex.wx.net.Http
import com.garronex.wx.prefs.Prefs
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import kotlin.math.roundToInt

/**
 * Fetches current conditions, forecast, alerts and nowcast for the saved location
 * and paints all widget surfaces:
 *   • large — place · hi/lo · big temp+glyph · condition · alert chip · up-next line
 *             · 5 hourly cells
 *   • small — place · temp+glyph · condition · hi/lo · alert chip · up-next line
 *             · 3 hourly cells
 * Hourly cells take every second forecast hour, starting at index 1.
 * Glyphs are Unicode weather symbols.
 */
object WidgetUpdater {

    /**
     * Each triple holds the time, icon and temperature view ids of one cell; the list length sets
     * how many cells the small layout fills from the shared list.
     */
    private val SMALL_HOUR_IDS = listOf(
        Triple(R.id.s0_time, R.id.s0_icon, R.id.s0_temp),
        Triple(R.id.s1_time, R.id.s1_icon, R.id.s1_temp),
        Triple(R.id.s2_time, R.id.s2_icon, R.id.s2_temp)
    )
    /**
     * The large layout fills one cell per triple in this order, so its five entries match the five
     * cells `refreshAll` collects at most.
     */
    private val HOUR_IDS = listOf(
        Triple(R.id.h0_time, R.id.h0_icon, R.id.h0_temp),
        Triple(R.id.h1_time, R.id.h1_icon, R.id.h1_temp),
        Triple(R.id.h2_time, R.id.h2_icon, R.id.h2_temp),
        Triple(R.id.h3_time, R.id.h3_icon, R.id.h3_temp),
        Triple(R.id.h4_time, R.id.h4_icon, R.id.h4_temp)
    )

    /**
     * The first matching branch wins, so order sets priority: "Freezing rain" hits the sleet
     * branch (🌨) before rain. Null, blank or unrecognised text falls through to ☁.
     */
    private fun glyph(cond: String?): String {
        val s = (cond ?: "").lowercase()
        return when {
            "thunder" in s || "storm" in s -> "⛈"
            "snow" in s || "flurr" in s -> "❄"
            "sleet" in s || "ice" in s || "freezing" in s -> "🌨"
            "rain" in s || "shower" in s || "drizzle" in s -> "☔"
            "fog" in s || "mist" in s || "haze" in s -> "🌫"
            "partly" in s || "few" in s || "sct" in s -> "⛅"
            "overcast" in s || "cloud" in s -> "☁"
            "clear" in s || "sunny" in s || "fair" in s -> "☀"
            else -> "☁"
        }
    }

    /**
     * Hour 0 gives "12a", 12 gives "12p" and 13 gives "1p". An offset timestamp is tried first;
     * otherwise the first 19 characters are read as a local date-time, and unparseable input
     * yields an empty label.
     */
    private fun hourLabel(iso: String): String = try {
        val dt = OffsetDateTime.parse(iso).toLocalDateTime()
        val h = dt.hour; (if (h % 12 == 0) 12 else h % 12).toString() + if (h < 12) "a" else "p"
    } catch (_: Exception) {
        try {
            val dt = LocalDateTime.parse(iso.take(19))
            val h = dt.hour; (if (h % 12 == 0) 12 else h % 12).toString() + if (h < 12) "a" else "p"
        } catch (_: Exception) { "" }
    }

    /**
     * The four requests run one after another. Only losing both current and forecast aborts with
     * `IOException`; missing alerts or nowcast just hide their chips.
     */
    suspend fun refreshAll(ctx: Context) {
        val prefs = Prefs(ctx)
        val mgr = AppWidgetManager.getInstance(ctx)
        val q = "lat=${prefs.lat}&lon=${prefs.lon}"
        val current = Http.getJson("https://api.forecast.example/v1/current?$q")
        val wx = Http.getJson("https://api.forecast.example/v1/forecast?$q")
        val alerts = Http.getJson("https://api.forecast.example/v1/alerts?$q")
        val nowc = Http.getJson("https://api.forecast.example/v1/nowcast?$q")
        if (current == null && wx == null) throw IOException("widget fetch failed")

        // A reading of 71.6 becomes "72°"; an absent or non-numeric value shows "—".
        val temp = (current?.opt("temp_f") as? Number)?.toDouble()?.roundToInt()?.let { "$it°" } ?: "—"
        val cond = current?.optString("conditions")?.ifBlank { null }
        // Only the first daily entry is used, and the hi/lo line stays empty unless both bounds
        // are numeric.
        val daily = wx?.optJSONArray("daily")?.optJSONObject(0)
        val hi = (daily?.opt("high_f") as? Number)?.toDouble()?.roundToInt()
        val lo = (daily?.opt("low_f") as? Number)?.toDouble()?.roundToInt()
        val hilo = if (hi != null && lo != null) "↑$hi°  ↓$lo°" else ""
        val alertCount = alerts?.optInt("count", 0) ?: 0
        val alertEvent = alerts?.optJSONArray("alerts")?.optJSONObject(0)?.optString("event")
        // Only the first event counts and only within 0–120 minutes. 3 gives "<headline> now", 45
        // gives "<headline> in 45 min", and a missing field defaults to -1 and yields null.
        val soon = nowc?.optJSONArray("events")?.optJSONObject(0)?.let { e ->
            val m = e.optInt("starts_in_minutes", -1); val head = e.optString("headline")
            if (m in 0..120 && head.isNotEmpty()) (if (m <= 5) "$head now" else "$head in $m min") else null
        }
        val hourly = wx?.optJSONArray("hourly")
        // Returns null when the entry at `i` is not an object; the caller then skips it without
        // filling a slot.
        fun cell(i: Int): Triple<String, String, String>? = hourly?.optJSONObject(i)?.let { h ->
            val t = (h.opt("temp_f") as? Number)?.toDouble()
            Triple(hourLabel(h.optString("time")),
                glyphFor(h.optInt("precip_chance_pct", 0), h.optDouble("precip_in", 0.0),
                    h.optInt("cloud_cover_pct", 0), t),
                t?.let { "${it.roundToInt()}°" } ?: "—")
        }
        val hours = ArrayList<Triple<String, String, String>>(5)
        // Visits indices 1, 3, 5, … and stops after five cells or at the array end. Skipped
        // non-object entries still advance the index by 2.
        var i = 1; while (i < (hourly?.length() ?: 0) && hours.size < 5) { cell(i)?.let { hours.add(it) }; i += 2 }

        // large widget
        for (wid in mgr.getAppWidgetIds(ComponentName(ctx, WxWidgetProvider::class.java))) {
            val v = RemoteViews(ctx.packageName, R.layout.widget_wx)
            v.setOnClickPendingIntent(R.id.widget_root, tapIntent(ctx))
            v.setTextViewText(R.id.widget_place, prefs.placeName.uppercase())
            v.setTextViewText(R.id.widget_hilo, hilo)
            v.setTextViewText(R.id.widget_temp, temp)
            v.setTextViewText(R.id.widget_glyph, glyph(cond))
            v.setTextViewText(R.id.widget_cond, cond ?: "")
            // The alert chip needs both a positive count and a non-blank first event name.
            setVisible(v, R.id.widget_alert, alertCount > 0 && !alertEvent.isNullOrBlank(), alertEvent?.uppercase())
            setVisible(v, R.id.widget_soon, soon != null, soon)
            // Slots beyond the collected cells are set to empty text, so a short forecast leaves
            // trailing cells blank.
            HOUR_IDS.forEachIndexed { idx, (ti, gi, te) ->
                val c = hours.getOrNull(idx)
                v.setTextViewText(ti, c?.first ?: ""); v.setTextViewText(gi, c?.second ?: "")
                v.setTextViewText(te, c?.third ?: "")
            }
            mgr.updateAppWidget(wid, v)
        }

        // small widget
        for (wid in mgr.getAppWidgetIds(ComponentName(ctx, WxWidgetSmallProvider::class.java))) {
            val v = RemoteViews(ctx.packageName, R.layout.widget_wx_small)
            v.setOnClickPendingIntent(R.id.small_root, tapIntent(ctx))
            v.setTextViewText(R.id.small_place, prefs.placeName.uppercase())
            v.setTextViewText(R.id.small_temp, temp)
            v.setTextViewText(R.id.small_glyph, glyph(cond))
            v.setTextViewText(R.id.small_cond, cond ?: "")
            v.setTextViewText(R.id.small_hilo, hilo)
            setVisible(v, R.id.small_alert, alertCount > 0 && !alertEvent.isNullOrBlank(), alertEvent?.uppercase())
            setVisible(v, R.id.small_soon, soon != null, soon)
            // Takes the first three entries of the same list the large widget uses.
            SMALL_HOUR_IDS.forEachIndexed { idx, (ti, gi, te) ->
                val c = hours.getOrNull(idx)
                v.setTextViewText(ti, c?.first ?: ""); v.setTextViewText(gi, c?.second ?: "")
                v.setTextViewText(te, c?.third ?: "")
            }
            mgr.updateAppWidget(wid, v)
        }
    }

    /**
     * Precipitation over 0.01 in at or below 34°F shows snow; with no temperature it falls to the
     * rain branch. Example: chance 40 with no amount gives 🌦, and cloud 85 with chance 10 gives ☁.
     */
    private fun glyphFor(pop: Int, precipIn: Double, cloud: Int, temp: Double?): String = when {
        precipIn > 0.01 && temp != null && temp <= 34 -> "❄"
        precipIn > 0.01 || pop >= 50 -> "☔"
        pop >= 30 -> "🌦"
        cloud >= 80 -> "☁"
        cloud >= 35 -> "⛅"
        else -> "☀"
    }

    /**
     * Request code 0 and the same target make every widget share one `PendingIntent`.
     * `FLAG_IMMUTABLE` satisfies the mutability flag newer Android versions require.
     */
    private fun tapIntent(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Shows the view with the text only when `show` is true and the text is non-blank; otherwise
     * the view is removed from layout with `GONE`.
     */
    private fun setVisible(v: RemoteViews, viewId: Int, show: Boolean, text: String?) {
        if (show && !text.isNullOrBlank()) { v.setTextViewText(viewId, text); v.setViewVisibility(viewId, View.VISIBLE) }
        else v.setViewVisibility(viewId, View.GONE)
    }
}
