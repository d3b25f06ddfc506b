/*
 * Ends a MapLibre map view's lifecycle when a Compose disposable effect leaves composition.
 */
package com.garronex.wx.ui

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapView

private class MapViewDisposable(private val mapView: MapView) : DisposableEffectResult {
    /**
     * Calls pause, stop, then destroy, the order the lifecycle steps down.
     */
    override fun dispose() {
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
