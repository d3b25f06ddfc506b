/*
 * Bundles the hourly and daily forecast lists with nullable metadata; both lists are non-null but
 * may be empty.
 */
package com.garronex.wx.data

data class Forecast(
    val locationName: String?,
    val elevationFt: Int?,
    val modelRun: String?,
    val sourceKind: String?,
    val sourceNote: String?,
    val hourly: List<HourPoint>,
    val daily: List<DayPoint>,
)
