package com.garronex.wx.radar

import com.github.luben.zstd.Zstd
import com.garronex.wx.net.Http
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Client for the radar relay (manifest → per-frame sweeps). */
object RadarRepo {

    private const val BASE = "https://wx.relay.example/radar"

    val SITES: Map<String, Pair<Double, Double>> = mapOf(
        "KGSP" to (34.8836 to -82.2203),
        "KMRX" to (36.1686 to -83.4017),
    )

    /**
     * Access order is on, so reads refresh an entry, and past 40 sweeps the least recently used
     * one is evicted.
     */
    private val cache = object : LinkedHashMap<String, Sweep>(24, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Sweep>) = size > 40
    }

    suspend fun manifest(site: String): Manifest? {
        val j = Http.getJson("$BASE/$site/manifest.json") ?: return null
        val elev = j.optJSONArray("elevations") ?: return null
        val elevations = List(elev.length()) { elev.getDouble(it) }
        val fa = j.optJSONArray("frames") ?: return null
        val frames = (0 until fa.length()).mapNotNull { i ->
            val f = fa.optJSONObject(i) ?: return@mapNotNull null
            // A missing or JSON-null n_azimuths becomes null, which loop counts as 0.
            FrameMeta(f.optString("id"), f.optString("file"), f.optString("product"),
                f.optDouble("elevation_deg"), f.optLong("scan_time_unix"),
                if (f.isNull("n_azimuths")) null else f.optInt("n_azimuths"))
        }
        // Falls back to the requested site when the manifest names none.
        return Manifest(j.optString("site", site), elevations, frames,
            if (j.isNull("last_latency_s")) null else j.optDouble("last_latency_s"))
    }

    /** The frames at one product+elevation, oldest→newest. Frames with close to the most
     *  azimuths are preferred when at least two of them exist; otherwise all frames are used. */
    fun loop(m: Manifest, product: String, elevation: Double): List<FrameMeta> {
        // Sorting by scan time matters because the spacing step measures from the last kept frame.
        // For example, scans at 0, 30 and 70 s keep 0 and 70.
        val sel = m.frames
            .filter { it.product == product && it.elevationDeg == elevation }
            .sortedBy { it.scanTimeUnix }
        // With a largest count of 360, the cutoff is 324, so a 320-azimuth frame is dropped unless
        // fewer than two frames pass.
        val maxAzimuths = sel.maxOfOrNull { it.nAzimuths ?: 0 } ?: 0
        // Keep frames with at least 90 % of the largest azimuth count.
        val fullFrames = if (maxAzimuths > 0) sel.filter { (it.nAzimuths ?: 0) >= maxAzimuths * 0.9 }
                                 .takeIf { it.size >= 2 } ?: sel else sel
        // Drop frames less than 60 s after the previously kept one.
        return fullFrames.fold(ArrayList<FrameMeta>(fullFrames.size)) { acc, f ->
            if (acc.isEmpty() || f.scanTimeUnix - acc.last().scanTimeUnix >= 60) acc.add(f)
            acc
        }
    }

    /** Fetch + decode one frame (zstd over the wire); cached. */
    suspend fun frame(site: String, meta: FrameMeta): Sweep? {
        cache[meta.id]?.let { return it }
        // The blocking connection and the decompression run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$BASE/$site/${meta.file}").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                    setRequestProperty("User-Agent", "RadarClient-Android")
                    setRequestProperty("Accept-Encoding", "identity")  // zstd isn't gzip
                }
                // A non-2xx status or any exception returns null without caching, so the next call
                // retries.
                if (conn.responseCode !in 200..299) return@withContext null
                val zst = conn.inputStream.use { it.readBytes() }
                val size = Zstd.decompressedSize(zst)
                // Output buffer: the size from the frame header, or up to 8 MiB when unknown; never above 8 MiB.
                val limit = if (size > 0L) minOf(size, 8_388_608L).toInt() else 8_388_608
                val raw = Zstd.decompress(zst, limit)
                // Only a parsed sweep is cached.
                Sweep.parse(raw).also { cache[meta.id] = it }
            } catch (e: Exception) { null } finally { conn?.disconnect() }
        }
    }
}
