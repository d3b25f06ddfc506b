/*
 * Each public suspend function builds a GET URL from the coordinates, hands it to Http.getJson and
 * turns the returned JSONObject into the app's data classes. A null response becomes null for
 * single-object results and an empty list for alert and gauge lists. Field reads go through the
 * private dbl, int and str extensions, so absent or JSON-null keys become Kotlin nulls rather than
 * org.json's default values. The map extension walks arrays and keeps only object entries. The
 * functions share no state, so they can be called in any order.
 */
package com.garronex.wx.data

import com.garronex.wx.net.Http
import org.json.JSONArray
import org.json.JSONObject

/** Fetches and parses the weather API's JSON responses. */
object Api {
    // ---- tiny parse helpers (null-safe, no reflection) ----
    private fun JSONObject.dbl(k: String): Double? = if (isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it }
    /**
     * Unlike dbl, a value that is present but non-numeric comes back as 0 from optInt rather than
     * null.
     */
    private fun JSONObject.int(k: String): Int? = if (isNull(k)) null else optInt(k)
    /**
     * An empty string counts as absent, so "" and a missing key both give null.
     */
    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }
    /**
     * JSONArray is not Iterable, so this walks indices; entries that are not objects, such as a
     * bare number in the array, are dropped, as are null results of f.
     */
    private inline fun <T> JSONArray.map(f: (JSONObject) -> T?): List<T> =
        (0 until length()).mapNotNull { optJSONObject(it)?.let(f) }

    suspend fun current(lat: Double, lon: Double): Current? {
        // Coordinates are written into the query with Kotlin's default Double formatting.
        val j = Http.getJson("https://api.forecast.example/v1/current?lat=$lat&lon=$lon") ?: return null
        // Station, distance and elevation sit in a nested source object; if that object is absent,
        // those three fields are null.
        val s = j.optJSONObject("source")
        return Current(
            tempF = j.dbl("temp_f"), dewpointF = j.dbl("dewpoint_f"), humidityPct = j.int("humidity_pct"),
            windMph = j.dbl("wind_mph"), windDir = j.str("wind_dir"), gustMph = j.dbl("wind_gust_mph"),
            pressureInHg = j.dbl("pressure_inhg"), conditions = j.str("conditions"),
            station = s?.str("station"), distanceMi = s?.dbl("distance_mi"),
            elevationFt = s?.int("elevation_ft"), observedAt = j.str("observed_at"),
        )
    }

    /** Defaults to the "nbm" model. */
    suspend fun forecast(lat: Double, lon: Double, model: String = "nbm"): Forecast? {
        val j = Http.getJson("https://api.forecast.example/v1/forecast?lat=$lat&lon=$lon&model=$model") ?: return null
        val loc = j.optJSONObject("location")
        val src = j.optJSONObject("source")
        // Missing hourly or daily arrays become empty lists instead of failing the whole forecast.
        val hours = j.optJSONArray("hourly") ?: JSONArray()
        val daysJ = j.optJSONArray("daily") ?: JSONArray()
        // Hour time and day date use optString, so they are never null but are empty strings when
        // the key is missing.
        return Forecast(
            locationName = loc?.str("name"),
            elevationFt = loc?.int("elevation_ft"),
            modelRun = j.str("model_run"),
            sourceKind = src?.str("kind"),
            sourceNote = src?.str("note"),
            hourly = hours.map { h ->
                HourPoint(
                    time = h.optString("time"),
                    tempF = h.dbl("temp_f"), dewpointF = h.dbl("dewpoint_f"), precipIn = h.dbl("precip_in"),
                    precipChancePct = h.int("precip_chance_pct"), windMph = h.dbl("wind_mph"),
                    gustMph = h.dbl("wind_gust_mph"), cloudPct = h.int("cloud_cover_pct"),
                )
            },
            daily = daysJ.map { d ->
                DayPoint(
                    date = d.optString("date"),
                    highF = d.dbl("high_f"), lowF = d.dbl("low_f"), precipIn = d.dbl("precip_in"),
                    precipChancePct = d.int("precip_chance_pct"), snowIn = d.dbl("snow_in"),
                    cloudPct = d.int("cloud_cover_pct"), windMph = d.dbl("wind_mph"),
                    gustMph = d.dbl("wind_gust_mph"), sunrise = d.str("sunrise"), sunset = d.str("sunset"),
                    uvIndexMax = d.dbl("uv_index_max"), apparentHighF = d.dbl("apparent_high_f"),
                    apparentLowF = d.dbl("apparent_low_f"),
                )
            },
        )
    }

    suspend fun alerts(lat: Double, lon: Double): List<Alert> {
        // A failed fetch cannot be told apart from having no active alerts, since both return an
        // empty list.
        val j = Http.getJson("https://api.forecast.example/v1/alerts?lat=$lat&lon=$lon") ?: return emptyList()
        // id and event are read with optString, so an alert lacking them keeps an empty string
        // rather than being skipped.
        return (j.optJSONArray("alerts") ?: JSONArray()).map { a ->
            Alert(
                id = a.optString("id"), event = a.optString("event"),
                severity = a.str("severity"), headline = a.str("headline"),
                description = a.str("description"), instruction = a.str("instruction"),
                onset = a.str("onset"), expires = a.str("expires"),
            )
        }
    }

    /**
     * Returns null only when the fetch yields nothing; stale is false unless the response sets it.
     */
    suspend fun narrative(lat: Double, lon: Double): Narrative? {
        val j = Http.getJson("https://api.forecast.example/v1/narrative?lat=$lat&lon=$lon") ?: return null
        val src = j.optJSONObject("source")
        // Each day becomes a date-to-line pair, and missing values give empty strings, not nulls.
        val days = (j.optJSONArray("days") ?: JSONArray()).map { d -> d.optString("date") to d.optString("line") }
        return Narrative(
            headline = j.str("headline"), today = j.str("today"), tonight = j.str("tonight"),
            confidence = j.str("confidence"), watchFor = j.str("watch_for"),
            days = days, model = src?.str("model"),
            generatedAt = j.str("generated_at"), stale = j.optBoolean("stale", false),
        )
    }

    /**
     * As with alerts, a null response and a response without gauges both give an empty list.
     */
    suspend fun rivers(lat: Double, lon: Double): List<RiverGauge> {
        val j = Http.getJson("https://api.forecast.example/v1/rivers?lat=$lat&lon=$lon") ?: return emptyList()
        // discharge_cfs is read through int, so a fractional value such as 812.6 is truncated to
        // 812 by optInt.
        return (j.optJSONArray("gauges") ?: JSONArray()).map { g ->
            RiverGauge(
                site = g.optString("site"), name = g.optString("name"),
                milesAway = g.dbl("miles_away"), gageHeightFt = g.dbl("gage_height_ft"),
                dischargeCfs = g.int("discharge_cfs"), changeFt3h = g.dbl("change_ft_3h"),
                time = g.str("time"),
            )
        }
    }
}
