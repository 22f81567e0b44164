// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.generated.Expression

/** Camera change: every field left null keeps the current value. */
class CameraOptions private constructor(
    val center: Point?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?,
) {
    /**
     * Only center, zoom, bearing and pitch can be set; the SDK's builder also takes padding and an
     * anchor.
     */
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

class CameraChanged(val cameraState: CameraState)

fun interface CameraChangedCallback {
    fun run(cameraChanged: CameraChanged)
}

enum class MapLoadingErrorType { STYLE }

class MapLoadingError(val type: MapLoadingErrorType, val message: String)

fun interface MapLoadingErrorCallback {
    fun run(mapLoadingError: MapLoadingError)
}

class CoordinateBounds(val southwest: Point, val northeast: Point)

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)

/**
 * Only one pixel can be queried here; the SDK also accepts a box or a list of pixels.
 */
class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

/** [layerIds] null queries every layer; [filter] keeps the features for which it evaluates to true. */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Expression?)

class QueriedFeature(val feature: Feature, val source: String)

/** A feature under the queried pixel and the ids of the layers that drew it there. */
class QueriedRenderedFeature(val queriedFeature: QueriedFeature, val layers: List<String>)

fun interface QueryRenderedFeaturesCallback {
    fun run(features: com.mapbox.bindgen.Expected<String, List<QueriedRenderedFeature>>)
}
