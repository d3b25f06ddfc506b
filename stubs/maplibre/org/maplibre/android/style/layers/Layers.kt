// Stand-in for MapLibre's style layers: a layer keeps its source and properties, nothing is drawn.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String) {
    val properties = LinkedHashMap<String, Any?>()
}

class RasterLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): RasterLayer = apply {
        for (v in values) properties[v.name] = v.value
    }
}

object PropertyFactory {
    fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    fun rasterResampling(value: String) = PropertyValue("raster-resampling", value)
    fun rasterFadeDuration(value: Float) = PropertyValue("raster-fade-duration", value)
}
