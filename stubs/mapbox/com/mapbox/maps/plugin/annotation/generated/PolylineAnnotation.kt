// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PolylineAnnotationOptions {
    internal var points: List<Point> = emptyList()
    internal var lineColor: Int? = null
    internal var lineWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(color: Int) = apply { lineColor = color }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class PolylineAnnotation internal constructor(options: PolylineAnnotationOptions) {
    internal val points = options.points
    internal val lineColor = options.lineColor
    internal val lineWidth = options.lineWidth
}

/** The polylines shown on one map. */
class PolylineAnnotationManager internal constructor() : AnnotationManager {
    /**
     * Only recorded and never drawn; unlike Mapbox's manager, this one has no update or click
     * listeners.
     */
    private val shown = LinkedHashSet<PolylineAnnotation>()

    fun create(option: PolylineAnnotationOptions): PolylineAnnotation = PolylineAnnotation(option).also { shown += it }

    fun delete(annotation: PolylineAnnotation) {
        shown -= annotation
    }

    override fun onDestroy() {
        shown.clear()
    }
}

fun AnnotationPlugin.createPolylineAnnotationManager(): PolylineAnnotationManager = PolylineAnnotationManager()
