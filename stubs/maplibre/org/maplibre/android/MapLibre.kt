// Stand-in for MapLibre's entry point: the real map renderer's native code cannot load on the JVM.
package org.maplibre.android

import android.content.Context

/** Holds the application context, as the real library does before any MapView is made. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
