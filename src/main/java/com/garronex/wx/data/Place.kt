package com.garronex.wx.data

/** A named place with its coordinates. */
data class Place(
    val id: String,
    val name: String,
    val sub: String?,
    val lat: Double,
    val lon: Double,
)
