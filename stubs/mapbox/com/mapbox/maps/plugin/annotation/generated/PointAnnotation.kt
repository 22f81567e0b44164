// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class PointAnnotationOptions {
    internal var point: Point? = null
    internal var iconImage: Bitmap? = null
    internal var iconAnchor: IconAnchor? = null
    internal var iconRotate: Double? = null
    internal var iconSize: Double? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(bitmap: Bitmap) = apply { iconImage = bitmap }
    fun withIconAnchor(anchor: IconAnchor) = apply { iconAnchor = anchor }
    fun withIconRotate(rotate: Double) = apply { iconRotate = rotate }
    fun withIconSize(size: Double) = apply { iconSize = size }
}

/** An icon on the map; a changed [iconSize] shows after [PointAnnotationManager.update]. */
class PointAnnotation internal constructor(options: PointAnnotationOptions) {
    /**
     * Fixed here; in Mapbox the point, image and rotation can be changed too and shown by update.
     */
    internal val point: Point = requireNotNull(options.point) { "PointAnnotationOptions need a point" }
    internal val iconImage = options.iconImage
    internal val iconAnchor = options.iconAnchor
    internal val iconRotate = options.iconRotate
    var iconSize: Double? = options.iconSize
}

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

/**
 * Point annotations on one map. A map tap on a shown icon (icon bitmap scaled by its size, centred on
 * its point, turned by its rotation) clicks the topmost one.
 */
class PointAnnotationManager internal constructor(private val mapView: MapView) : AnnotationManager {
    /** What the map shows of each annotation, as of its create or last update. */
    private class Shown(val point: Point, val width: Double, val height: Double, val rotate: Double)

    private val shown = LinkedHashMap<PointAnnotation, Shown>()
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()
    /**
     * Stored but never read here, so hits are tested on centred icons; in Mapbox it is the default
     * anchor for the manager's icons.
     */
    var iconAnchor: IconAnchor? = null

    private val mapClick = OnMapClickListener { point -> hit(point)?.let { performClick(it) } ?: false }

    init {
        mapView.gestures.addOnMapClickListener(mapClick)
    }

    override fun onDestroy() {
        mapView.gestures.removeOnMapClickListener(mapClick)
        shown.clear()
        clickListeners.clear()
    }

    fun create(option: PointAnnotationOptions): PointAnnotation =
        PointAnnotation(option).also { shown[it] = show(it) }

    fun update(annotation: PointAnnotation) {
        if (annotation in shown) shown[annotation] = show(annotation)
    }

    fun delete(annotation: PointAnnotation) {
        shown.remove(annotation)
    }

    fun addClickListener(listener: OnPointAnnotationClickListener) {
        clickListeners += listener
    }

    /** A click on [annotation]: the listeners run in the order they were added until one returns true, which is returned. */
    fun performClick(annotation: PointAnnotation): Boolean = clickListeners.toList().any { it.onAnnotationClick(annotation) }

    private fun show(annotation: PointAnnotation): Shown {
        val size = annotation.iconSize ?: 1.0
        val image = annotation.iconImage
        return Shown(annotation.point, (image?.width ?: 0) * size, (image?.height ?: 0) * size, annotation.iconRotate ?: 0.0)
    }

    private fun hit(point: Point): PointAnnotation? {
        val map = mapView.getMapboxMap()
        val at = map.pixelForCoordinate(point)
        return shown.entries.reversed().firstOrNull { (_, icon) -> covers(icon, map.pixelForCoordinate(icon.point), at) }?.key
    }

    private fun covers(icon: Shown, center: ScreenCoordinate, at: ScreenCoordinate): Boolean {
        val r = Math.toRadians(icon.rotate)
        val dx = at.x - center.x
        val dy = at.y - center.y
        // The tap turned back by the icon's rotation, against the upright icon box.
        return abs(dx * cos(r) + dy * sin(r)) <= icon.width / 2 && abs(-dx * sin(r) + dy * cos(r)) <= icon.height / 2
    }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager = PointAnnotationManager(mapView)
