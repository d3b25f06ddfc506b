package com.garronex.wx.ui

// Each view carries a location label, centre, and zoom.
private data class View(
    val label: String, val lat: Double, val lon: Double, val zoom: Double)
