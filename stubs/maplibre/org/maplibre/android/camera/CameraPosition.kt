// Stand-in for MapLibre's camera position: kept as given, nothing is drawn.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
