/*
 * Holds one current weather observation as an immutable data class; every reading is nullable, so
 * callers must handle missing values.
 */
package com.garronex.wx.data

data class Current(
    val tempF: Double?,
    val dewpointF: Double?,
    val humidityPct: Int?,
    val windMph: Double?,
    val windDir: String?,
    val gustMph: Double?,
    val pressureInHg: Double?,
    val conditions: String?,
    val station: String?,
    val distanceMi: Double?,
    val elevationFt: Int?,
    val observedAt: String?,
)
