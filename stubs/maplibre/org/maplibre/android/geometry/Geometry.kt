// Stand-in for MapLibre's geometry types.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

/** Image corners in MapLibre's order: top left, top right, bottom right, bottom left. */
data class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng)
