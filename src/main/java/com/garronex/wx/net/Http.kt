/*
 * Performs a blocking HTTP GET on the IO dispatcher and parses the body as a JSON object, turning
 * every failure into null so callers only need to check for a missing result.
 */
package com.garronex.wx.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tiny no-dependency JSON fetch. Returns null on any failure or non-2xx response.
 */
object Http {
    private const val UA = "LaurelWX-Android"

    suspend fun getJson(url: String): JSONObject? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // Non-2xx responses return null before the body is read or parsed.
            if (code !in 200..299) return@withContext null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success, early return and exception alike, so the connection is released on
            // every path.
            conn?.disconnect()
        }
    }
}
