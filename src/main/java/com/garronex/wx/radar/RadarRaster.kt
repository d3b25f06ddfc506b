package com.garronex.wx.radar

import android.graphics.Bitmap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Georeferenced radar raster around the site.
 *
 *  - target grid covers ±[radiusM] meters around the site, size x size pixels.
 *  - the (azimuth, gate) bin index for every target pixel is built ONCE per sweep geometry and
 *    reused across frames (only the byte lookup changes per frame).
 *  - per-frame cost is a single array gather + palette lookup.
 *
 * [palette] maps byte code → ARGB. Codes of 0 or below [floorByte] are transparent.
 */
class RadarRaster(
    private val radiusM: Double = 175_000.0,
    private val size: Int = 1536,
) {
    // Cached gather index: for each target pixel, the flat offset into a sweep's [nAz*nGates]
    // data array, or -1 if outside the sweep's max range.
    private var index: IntArray? = null
    private var indexKey: String? = null

    private val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(size * size)

    /** Georeferenced quad corners as [TL, TR, BR, BL] each (lat, lon). */
    fun quad(siteLat: Double, siteLon: Double): DoubleArray {
        // One degree of latitude is about 111,320 m, so the 175 km radius spans about 1.572
        // degrees.
        val dLat = radiusM / 111_320.0
        // A degree of longitude shrinks by cos(lat). At 35.23 degrees that is 0.817, so dLon is
        // about 1.925 degrees.
        val dLon = radiusM / (111_320.0 * cos(Math.PI * siteLat / 180.0))
        return doubleArrayOf(
            siteLat + dLat, siteLon - dLon,   // TL
            siteLat + dLat, siteLon + dLon,   // TR
            siteLat - dLat, siteLon + dLon,   // BR
            siteLat - dLat, siteLon - dLon,   // BL
        )
    }

    private fun buildIndex(s: Sweep, siteLat: Double) {
        // The index is rebuilt whenever the sweep geometry or the whole-degree site latitude
        // changes.
        val key = "${s.nAz}/${s.nGates}/${s.firstGateM}/${s.gateSpacingM}/${s.az0}/${s.azStep}/${siteLat.roundToInt()}"
        if (key == indexKey) return
        indexKey = key
        val idx = IntArray(size * size)
        // 350,000 m across 1536 pixels is about 227.9 m per pixel.
        val meters = (2.0 * radiusM) / size
        for (py in 0 until size) {
            val y = radiusM - (py + 0.5) * meters          // north positive
            for (px in 0 until size) {
                val x = (px + 0.5) * meters - radiusM      // east positive
                val dist = hypot(x, y)
                val g = ((dist - s.firstGateM) / s.gateSpacingM).toInt()
                if (g < 0 || g >= s.nGates) { idx[py * size + px] = -1; continue }
                // atan2(x, y) with arguments in this order gives a compass bearing: 0 is north and
                // 90 is east.
                var az = Math.toDegrees(atan2(x, y))        // azimuth of target vs site
                if (az < 0) az += 360.0
                // The remainder is negative when az is below az0. With az0 = 10, step 1, nAz 360
                // and az 2, a = -8, which wraps to 352.
                var a = (((az - s.az0) / s.azStep).toInt()) % s.nAz
                if (a < 0) a += s.nAz
                // Data is laid out azimuth-major: each azimuth row holds nGates bytes.
                idx[py * size + px] = a * s.nGates + g
            }
        }
        index = idx
    }

    /** Render a decoded [Sweep] into the raster bitmap. Cheap after the first frame. */
    fun render(s: Sweep, siteLat: Double, palette: IntArray, floorByte: Int): Bitmap {
        buildIndex(s, siteLat)
        val idx = index ?: return bitmap
        val data = s.data
        for (p in pixels.indices) {
            val flat = idx[p]
            if (flat < 0) { pixels[p] = 0; continue }
            // The byte is signed, so masking maps it to 0..255. The palette needs 256 entries.
            val code = data[flat].toInt() and 0xFF
            pixels[p] = if (code == 0 || code < floorByte) 0 else palette[code]
        }
        // The same bitmap is overwritten on every call, so a caller holding it sees the next
        // frame.
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
        return bitmap
    }
}
