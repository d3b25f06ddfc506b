package com.garronex.wx.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.garronex.wx.radar.RadarRaster
import com.garronex.wx.radar.Ramps
import com.garronex.wx.radar.Sweep

// Render a sweep with the currently selected product's colour ramp and floor
// byte; the product is read from the selected map product rather than stored
// per-sweep.
internal fun renderBitmap(raster: RadarRaster, s: Sweep, lat: Double,
                         productState: MutableState<String>): Bitmap =
    raster.render(s, lat, Ramps.forProduct(productState.value), Ramps.floorByte(productState.value))
