// Stand-in for MapLibre's map view, map and style: it keeps what the app gives it (the last lifecycle
// call, style, camera, gesture flags, sources and layers by id) and hands the map and the style back
// on the main thread, as the real renderer does once loaded; it draws no map.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

private val main = Handler(Looper.getMainLooper())

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap()

    /** The last lifecycle call the view was given, by its name without "on". */
    var lifecycle = "Create"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycle = "Create" }
    fun onStart() { lifecycle = "Start" }
    fun onResume() { lifecycle = "Resume" }
    fun onPause() { lifecycle = "Pause" }
    fun onStop() { lifecycle = "Stop" }
    fun onDestroy() { lifecycle = "Destroy" }

    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { callback.onMapReady(map) }
    }
}

class MapLibreMap {
    var style: Style? = null
        private set
    var cameraPosition: CameraPosition? = null
    val uiSettings = UiSettings()

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.uri)
        style = loaded
        main.post { callback.onStyleLoaded(loaded) }
    }
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
}

class Style(val uri: String?) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        val at = layers.indexOfFirst { it.id == below }
        if (at < 0) layers += layer else layers.add(at, layer)
    }
}
