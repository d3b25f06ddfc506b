package com.garronex.wx.data

/** One hour of forecast data. */
data class HourPoint(
    val time: String,
    val tempF: Double?,
    val dewpointF: Double?,
    val precipIn: Double?,
    val precipChancePct: Int?,
    val windMph: Double?,
    val gustMph: Double?,
    val cloudPct: Int?,
)
