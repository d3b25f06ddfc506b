package com.garronex.wx.data

/** One nearby river/stream gauge. */
data class RiverGauge(
    val site: String,
    val name: String,
    val milesAway: Double?,
    val gageHeightFt: Double?,
    val dischargeCfs: Int?,
    val changeFt3h: Double?,
    val time: String?,
)
