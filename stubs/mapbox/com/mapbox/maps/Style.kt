// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

/** A loaded style: its sources by id and its layers bottom to top. */
class Style internal constructor(val styleURI: String) {
    internal val sources = LinkedHashMap<String, Source>()
    internal val layers = mutableListOf<Layer>()

    /**
     * Unlike the SDK's Style, nothing here removes layers or sources.
     */
    fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

    fun styleSourceExists(sourceId: String): Boolean = sourceId in sources

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
