// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps

import android.content.Context
import android.widget.FrameLayout
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin

/**
 * The map view. It draws nothing itself: its size, the camera and the style's sources make the
 * projection that [MapboxMap.pixelForCoordinate] and [MapboxMap.queryRenderedFeatures] share.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(this)
    internal val gesturesPlugin = GesturesPlugin()
    internal val annotationPlugin = AnnotationPlugin(this)

    fun getMapboxMap(): MapboxMap = mapboxMap

    /** The stand-in has no render loop to start or stop. */
    fun onStart() {}

    fun onStop() {}
}
