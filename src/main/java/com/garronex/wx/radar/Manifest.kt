package com.garronex.wx.radar

/** Parsed radar manifest. */
data class Manifest(
    val site: String,
    val elevations: List<Double>,
    val frames: List<FrameMeta>,
    val lastLatencyS: Double?,
)
