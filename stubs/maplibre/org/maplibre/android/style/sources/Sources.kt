// Stand-in for MapLibre's sources: an image source keeps its corners and its latest bitmap.
package org.maplibre.android.style.sources

import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLngQuad

open class Source(val id: String)

class ImageSource(id: String, val quad: LatLngQuad, bitmap: Bitmap) : Source(id) {
    var bitmap: Bitmap = bitmap
        private set

    fun setImage(bitmap: Bitmap) {
        this.bitmap = bitmap
    }
}
