// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

/** A manager of annotations on one map; [onDestroy] takes its annotations and listeners off the map. */
interface AnnotationManager {
    fun onDestroy()
}

/** Makes the annotation managers of one map view. */
class AnnotationPlugin internal constructor(internal val mapView: MapView) {
    fun removeAnnotationManager(annotationManager: AnnotationManager) = annotationManager.onDestroy()
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
