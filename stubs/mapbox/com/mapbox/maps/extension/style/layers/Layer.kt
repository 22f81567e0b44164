// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.layers

import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style

/** A style layer drawing the features of one source; its paint and layout properties by name. */
abstract class Layer internal constructor(val layerId: String, val sourceId: String) {
    internal val properties = LinkedHashMap<String, Any>()

    /** Whether this layer draws [geometry] over the pixel [at], [project] placing coordinates on the screen. */
    internal abstract fun covers(geometry: Geometry?, at: ScreenCoordinate, project: (Point) -> ScreenCoordinate): Boolean
}

/** Adds [layer] on top of the style's layers. */
fun Style.addLayer(layer: Layer) {
    require(!styleLayerExists(layer.layerId)) { "Layer ${layer.layerId} already exists" }
    layers += layer
}
