// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

/** Makes the annotation managers of one map view. */
class AnnotationPlugin internal constructor(internal val mapView: MapView)

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
