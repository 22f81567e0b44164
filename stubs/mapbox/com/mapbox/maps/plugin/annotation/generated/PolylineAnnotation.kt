// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PolylineAnnotationOptions {
    internal var points: List<Point> = emptyList()
    internal var lineColor: String? = null
    internal var lineWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(color: String) = apply { lineColor = color }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class PolylineAnnotation internal constructor(options: PolylineAnnotationOptions) {
    internal val points = options.points
    internal val lineColor = options.lineColor
    internal val lineWidth = options.lineWidth
}

/** The polylines shown on one map. */
class PolylineAnnotationManager internal constructor() {
    private val shown = LinkedHashSet<PolylineAnnotation>()

    fun create(option: PolylineAnnotationOptions): PolylineAnnotation = PolylineAnnotation(option).also { shown += it }

    fun delete(annotation: PolylineAnnotation) {
        shown -= annotation
    }
}

fun AnnotationPlugin.createPolylineAnnotationManager(): PolylineAnnotationManager = PolylineAnnotationManager()
