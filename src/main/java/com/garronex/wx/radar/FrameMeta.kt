package com.garronex.wx.radar

/** One scan as listed in the manifest. */
data class FrameMeta(
    val id: String,
    val file: String,
    val product: String,
    val elevationDeg: Double,
    val scanTimeUnix: Long,
    val nAzimuths: Int?,
)
