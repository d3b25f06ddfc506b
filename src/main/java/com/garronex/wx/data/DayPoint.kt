/*
 * Holds one day's forecast summary as an immutable data class; only the date is required, and
 * every other value may be null.
 */
package com.garronex.wx.data

data class DayPoint(
    val date: String,
    val highF: Double?,
    val lowF: Double?,
    val precipIn: Double?,
    val precipChancePct: Int?,
    val snowIn: Double?,
    val cloudPct: Int?,
    val windMph: Double?,
    val gustMph: Double?,
    val sunrise: String?,
    val sunset: String?,
    val uvIndexMax: Double?,
    val apparentHighF: Double?,
    val apparentLowF: Double?,
)
