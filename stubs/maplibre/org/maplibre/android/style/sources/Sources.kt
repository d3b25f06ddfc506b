// Stand-in for MapLibre's sources: an image source keeps its corners and its latest bitmap.
package org.maplibre.android.style.sources

import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLngQuad

open class Source(val id: String)

class ImageSource(id: String, quad: LatLngQuad, bitmap: Bitmap) : Source(id) {
    var quad: LatLngQuad = quad
        private set
    var bitmap: Bitmap = bitmap
        private set

    fun setCoordinates(quad: LatLngQuad) {
        this.quad = quad
    }

    fun setImage(bitmap: Bitmap) {
        this.bitmap = bitmap
    }
}
