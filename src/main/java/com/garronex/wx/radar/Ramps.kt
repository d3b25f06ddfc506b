package com.garronex.wx.radar

/** 256-entry ARGB color ramps (index→color). */
object Ramps {

    /**
     * Blends one 0..255 channel, then truncates and clamps it; mix(0, 255, 0.5f) gives 127.
     */
    private fun mix(a: Int, b: Int, k: Float): Int =
        (a + (b - a) * k).toInt().coerceIn(0, 255)

    // Reflectivity bands: lower dBZ bound → RGB, ascending.
    private val REF_BANDS: List<Pair<Double, Int>> = listOf(
        5.0 to 0x04E9E7, 10.0 to 0x019FF4, 15.0 to 0x0300F4, 20.0 to 0x02FD02,
        25.0 to 0x01C501, 30.0 to 0x008E00, 35.0 to 0xFDF802, 40.0 to 0xE5BC00,
        45.0 to 0xFD9500, 50.0 to 0xFD0000, 55.0 to 0xD40000, 60.0 to 0xBC0000,
        65.0 to 0xF800FD, 70.0 to 0x9854C6, 75.0 to 0xFDFDFD,
    )
    /** Normalized value of the weakest band; below it nothing paints. */
    private fun dbz(v: Double): Float = ((v + 32.0) / 127.5).toFloat()
    /**
     * idx/255 ≥ (d+32)/127.5 means idx ≥ 2·(d+32). So byte 74 is 5 dBZ, and each 5 dBZ band starts
     * 10 bytes higher.
     */
    val REF_FLOOR = dbz(5.0)

    /**
     * Any product other than SRV, VEL or CC, unknown ones included, gets the reflectivity ramp.
     */
    fun forProduct(product: String): IntArray = when (product) {
        "SRV", "VEL" -> smooth(VEL_STOPS)
        "CC"  -> smooth(CC_STOPS)
        else  -> reflectivity()
    }

    /** Raw-byte floor for a product: the reflectivity floor for REF, 1 for everything else. */
    fun floorByte(product: String): Int = if (product == "REF") (REF_FLOOR * 255f).toInt() else 1

    /** REF: step up the bands. Below the weakest band is "no echo" → alpha 0. */
    fun reflectivity(): IntArray = IntArray(256) { idx ->
        val v = idx / 255f
        var color = -1
        // Bands must stay ascending, since the loop stops at the first band above v.
        for ((d, c) in REF_BANDS) { if (v >= dbz(d)) color = c else break }
        // -1 never matches a band color, because those have no alpha bits. Indices below the
        // weakest band map to transparent 0.
        if (color == -1) 0 else (0xFF shl 24) or color
    }

    /** CC ramp stops over normalized 0..1. */
    private val CC_STOPS = listOf(
        0f to 0x1A1A24, 0.55f to 0x2F7FD0, 0.8f to 0x4FBF68,
        0.92f to 0xE8E04A, 1f to 0xE8443C,
    )

    /** Bipolar velocity ramp stops over normalized 0..1, with the neutral stop at 0.5. */
    private val VEL_STOPS = listOf(
        0f to 0x1D6B3A, 0.22f to 0x37B06A, 0.42f to 0x9FE0BC, 0.5f to 0x3A3A44,
        0.58f to 0xF3B3AC, 0.78f to 0xE05A4C, 1f to 0x8F1F28,
    )

    /** Piecewise-linear smooth ramp over normalized 0..1 stops. */
    private fun smooth(stops: List<Pair<Float, Int>>): IntArray = IntArray(256) { idx ->
        val v = idx / 255f
        var lo = stops.first(); var hi = stops.last()
        for (i in 0 until stops.size - 1) {
            // A value exactly on a stop takes the lower interval because of the break.
            if (v in stops[i].first..stops[i + 1].first) { lo = stops[i]; hi = stops[i + 1]; break }
        }
        // Two stops at one position would give a zero span; 1f avoids dividing by zero.
        val span = (hi.first - lo.first).let { if (it > 0) it else 1f }
        val k = ((v - lo.first) / span).coerceIn(0f, 1f)
        val r = mix((lo.second shr 16) and 0xFF, (hi.second shr 16) and 0xFF, k)
        val g = mix((lo.second shr 8) and 0xFF, (hi.second shr 8) and 0xFF, k)
        val b = mix(lo.second and 0xFF, hi.second and 0xFF, k)
        (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
}
