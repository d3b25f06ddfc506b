package com.garronex.wx.radar

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An azimuth-gridded radar sweep decoded from an LWXR blob.
 *
 * The little-endian layout is a 48-byte fixed header followed by nAz float32
 * azimuths, then nAz*nGates raw product bytes, azimuth-major.
 *
 * [data] holds the raw single-byte radar product (0..255); a colour ramp per
 * product is applied when rendering.
 *
 * Gate spacing / first gate are in metres. azStep is the median azimuth step.
 */
class Sweep(
    val site: String,
    val product: String,        // "REF" | "VEL" | "SRV" | "CC" | "ZDR"
    val elevationDeg: Float,
    /** Scan time in Unix seconds. */
    val scanTimeUnix: Double,
    val nAz: Int,
    val nGates: Int,
    val firstGateM: Float,
    val gateSpacingM: Float,
    val azimuths: FloatArray,   // nAz azimuths in degrees
    val data: ByteArray,        // nAz * nGates raw radar product bytes (0..255), azimuth-major
)
{
    /**
     * Falls back to 0 when there are no azimuths.
     */
    val az0: Float = azimuths.firstOrNull() ?: 0f
    val azStep: Float = if (nAz >= 2) {
        // Use the median wrapped delta of the first (up to 64) rays; fall back
        // to 360/nAz when it is missing or zero.
        val deltas = ArrayList<Float>(minOf(nAz, 64))
        for (i in 1 until minOf(nAz, 64)) {
            var d = azimuths[i] - azimuths[i - 1]
            // Wrap into -180..180 so a step across north stays small: 359.5 then 0.0 gives -359.5,
            // wrapped to 0.5.
            if (d > 180f) d -= 360f
            if (d < -180f) d += 360f
            deltas.add(d)
        }
        deltas.sort()
        // Median of the sorted deltas: rays 0, 0.5, 1.0 give [0.5, 0.5] and a step of 0.5. A zero
        // median falls back to 360/nAz.
        deltas.getOrNull(deltas.size / 2)?.takeIf { it != 0f } ?: (360f / nAz)
    } else {
        // With 0 or 1 rays there is no delta; coercing to 1 avoids a divide by zero.
        360f / nAz.coerceAtLeast(1)
    }

    companion object {
        // wire product id -> product code
        private val PRODUCTS = mapOf(1 to "REF", 2 to "VEL", 3 to "SRV", 4 to "CC", 5 to "ZDR")

        /** Parse an LWXR blob; throws IllegalArgumentException on bad magic/version/truncation. */
        fun parse(bytes: ByteArray): Sweep {
            require(bytes.size >= 48) { "sweep truncated: ${bytes.size} bytes, expected at least 48" }
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = String(bytes, 0, 4, Charsets.US_ASCII)
            require(magic == "LWXR") { "not an LWXR sweep (magic=$magic)" }
            val version = bytes[4].toInt() and 0xFF
            require(version == 1) { "unsupported LWXR version $version" }
            // site name: 4 ASCII bytes at 5..8 (wire index 9 is the product code)
            val site = String(bytes, 5, 4, Charsets.US_ASCII).trim()
            // Unknown product ids are read as REF rather than rejected.
            val product = PRODUCTS[bytes[9].toInt() and 0xFF] ?: "REF"
            val elevationDeg = bb.getFloat(10)
            val scanTimeUnix = bb.getDouble(14)
            // Counts are unsigned 16-bit, so each can be up to 65535.
            val nAz = bb.getShort(22).toInt() and 0xFFFF
            val nGates = bb.getShort(24).toInt() and 0xFFFF
            val firstGateM = bb.getFloat(26)
            val gateSpacingM = bb.getFloat(30)
            val hdr = 48
            val dataOff = hdr + nAz * 4
            // With 360 azimuths and 1000 gates, the azimuths end at 48 + 1440 = 1488, so at least
            // 361488 bytes are needed.
            require(bytes.size >= dataOff + nAz * nGates) {
                "sweep truncated: ${bytes.size} bytes, expected ${dataOff + nAz * nGates}"
            }
            val azimuths = FloatArray(nAz) { bb.getFloat(hdr + it * 4) }
            val data = ByteArray(nAz * nGates)
            System.arraycopy(bytes, dataOff, data, 0, data.size)
            return Sweep(site, product, elevationDeg, scanTimeUnix, nAz, nGates,
                firstGateM, gateSpacingM, azimuths, data)
        }
    }
}
