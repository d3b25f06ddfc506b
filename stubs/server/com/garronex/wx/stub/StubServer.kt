// Stand-in for the app's servers, which cannot be had here: the weather API, the radar relay and
// the update feed, answered on this machine from the data files in one folder.
package com.garronex.wx.stub

import com.github.luben.zstd.Zstd
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves, from [data]:
 *  - the weather API, from weather/<place>.json (lat, lon, current, forecast, alerts, narrative,
 *    gauges, nowcast), for the place nearest to the request's lat/lon;
 *  - the radar relay, from the LWXR sweeps in radar/<site>/;
 *  - the update feed, from app/release.json and the APK file it names.
 * Unknown paths, places, sites and files get 404.
 */
class StubServer(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** host:port that the routed app addresses reach. */
    val address: String get() = "127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                val (type, body) = answer(ex.requestURI.path, query(ex.requestURI.rawQuery)) ?: (null to null)
                send(ex, type, body)
            } catch (e: Exception) {
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }
    }

    /** Starts serving and points the app's addresses at this server. */
    fun start(): StubServer {
        server.start()
        Routing.install(address)
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(path: String, q: Map<String, String>): Pair<String, ByteArray>? {
        val parts = path.trim('/').split('/')
        return when {
            parts.size == 2 && parts[0] == "v1" -> weather(parts[1], q)?.let { json(it) }
            parts.size == 3 && parts[0] == "radar" && parts[2] == "manifest.json" -> radarManifest(parts[1])?.let { json(it) }
            parts.size == 3 && parts[0] == "radar" -> sweepFile(parts[1], parts[2])
                ?.let { "application/zstd" to Zstd.compress(it.readBytes()) }
            path == "/app/latest.json" -> release()?.let { json(it) }
            parts.size == 2 && parts[0] == "app" -> apk()?.takeIf { it.name == parts[1] }
                ?.let { "application/vnd.android.package-archive" to it.readBytes() }
            else -> null
        }
    }

    // ---- weather API ----

    private fun weather(what: String, q: Map<String, String>): JSONObject? {
        val lat = q["lat"]?.toDoubleOrNull() ?: return null
        val lon = q["lon"]?.toDoubleOrNull() ?: return null
        val place = nearestPlace(lat, lon) ?: return null
        return when (what) {
            "current" -> place.optJSONObject("current")
            "forecast" -> place.optJSONObject("forecast")
            "narrative" -> place.optJSONObject("narrative")
            "rivers" -> JSONObject().put("gauges", place.optJSONArray("gauges") ?: JSONArray())
            "alerts" -> (place.optJSONArray("alerts") ?: JSONArray()).let {
                JSONObject().put("alerts", it).put("count", it.length())
            }
            "nowcast" -> JSONObject().put("events", nowcast(place.optJSONArray("nowcast") ?: JSONArray()))
            else -> null
        }
    }

    private fun nearestPlace(lat: Double, lon: Double): JSONObject? =
        (File(data, "weather").listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .map { JSONObject(it.readText()) }
            .minByOrNull { Math.hypot(it.getDouble("lat") - lat, it.getDouble("lon") - lon) }

    /** Each event gets the minutes from now until its start, which no data file can hold. */
    private fun nowcast(events: JSONArray): JSONArray {
        val now = System.currentTimeMillis() / 1000
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            val starts = OffsetDateTime.parse(e.getString("starts")).toEpochSecond()
            e.put("starts_in_minutes", Math.floorDiv(starts - now, 60L))
        }
        return events
    }

    // ---- radar relay ----

    private fun sweepFile(site: String, name: String): File? =
        File(data, "radar/$site/$name").takeIf { it.isFile && it.name.endsWith(".lwxr") && it.parentFile.name == site }

    private fun radarManifest(site: String): JSONObject? {
        val files = File(data, "radar/$site").listFiles { f -> f.name.endsWith(".lwxr") }?.sortedBy { it.name }
        if (files.isNullOrEmpty()) return null
        val frames = JSONArray()
        val elevations = sortedSetOf<Double>()
        var newest = 0.0
        for (f in files) {
            // The fields come from the sweep's own little-endian LWXR header.
            val head = ByteBuffer.wrap(f.readBytes(), 0, 48).order(ByteOrder.LITTLE_ENDIAN)
            val elevation = Math.round(head.getFloat(10) * 10.0) / 10.0
            val scan = head.getDouble(14)
            elevations += elevation
            newest = maxOf(newest, scan)
            frames.put(JSONObject().put("id", "$site/${f.nameWithoutExtension}").put("file", f.name)
                .put("product", PRODUCTS[head.get(9).toInt() and 0xFF] ?: "REF")
                .put("elevation_deg", elevation).put("scan_time_unix", scan.toLong())
                .put("n_azimuths", head.getShort(22).toInt() and 0xFFFF))
        }
        return JSONObject().put("site", site).put("elevations", JSONArray(elevations.toList()))
            .put("frames", frames).put("last_latency_s", System.currentTimeMillis() / 1000.0 - newest)
    }

    // ---- update feed ----

    private fun apk(): File? {
        val d = File(data, "app/release.json").takeIf { it.isFile } ?: return null
        return File(data, "app/" + JSONObject(d.readText()).getString("apk")).takeIf { it.isFile }
    }

    private fun release(): JSONObject? {
        val d = JSONObject(File(data, "app/release.json").takeIf { it.isFile }?.readText() ?: return null)
        val apk = apk() ?: return null
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionCode", d.getInt("versionCode")).put("versionName", d.getString("versionName"))
            .put("notes", d.optString("notes")).put("mandatory", d.optBoolean("mandatory"))
            .put("url", "http://$address/app/${apk.name}").put("sha256", sha).put("size_bytes", apk.length())
    }

    // ---- plumbing ----

    private fun json(o: JSONObject) = "application/json" to o.toString().toByteArray()

    private fun send(ex: HttpExchange, type: String?, body: ByteArray?) {
        if (type == null || body == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private companion object {
        val PRODUCTS = mapOf(1 to "REF", 2 to "VEL", 3 to "SRV", 4 to "CC", 5 to "ZDR")
    }
}
