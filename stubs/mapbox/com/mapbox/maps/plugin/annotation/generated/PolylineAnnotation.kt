// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class PolylineAnnotationOptions {
    internal var points: List<Point> = emptyList()
    internal var lineColor: String? = null
    internal var lineWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = points }
    /** A colour int is kept as the SDK keeps it: an rgba() string, alpha as a fraction of 1. */
    fun withLineColor(color: Int) = apply {
        val alpha = DecimalFormat("#.###", DecimalFormatSymbols(Locale.US)).format((color ushr 24) / 255.0)
        lineColor = String.format(Locale.US, "rgba(%d, %d, %d, %s)", color shr 16 and 0xFF, color shr 8 and 0xFF, color and 0xFF, alpha)
    }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class PolylineAnnotation internal constructor(options: PolylineAnnotationOptions) {
    internal val points = options.points
    internal val lineColor = options.lineColor
    internal val lineWidth = options.lineWidth
}

/** The polylines shown on one map. */
class PolylineAnnotationManager internal constructor() : AnnotationManager {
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
