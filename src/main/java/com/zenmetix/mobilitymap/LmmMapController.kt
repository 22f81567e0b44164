/*
 * Defines a map interface that callers use without depending on the map engine; isMapbox tells
 * which engine backs it. Markers and polylines are addressed by string keys, segment features are
 * drawn and cleared as a batch, and the drawing methods manage a separate line and point overlays.
 * Three members have default bodies: refreshUserLocationMarkerScale and setOnStyleReadyListener do
 * nothing unless overridden, and debugMapState is derived from isMapbox.
 */
package com.zenmetix.mobilitymap

import android.graphics.drawable.Drawable
import android.view.View
import org.osmdroid.util.GeoPoint

/**
 * Stable map API independent of the map engine.
 */
interface LmmMapController {
    val view: View
    /**
     * This is the only engine check the interface exposes, and debugMapState relies on it.
     */
    fun isMapbox(): Boolean
    fun initialize(center: GeoPoint, zoom: Double)

    fun setCenter(point: GeoPoint)

    fun animateTo(point: GeoPoint, zoom: Double? = null)
    /**
     * When no padding is passed, it defaults to 120 pixels.
     */
    fun zoomToBoundingBox(
        north: Double,
        south: Double,
        east: Double,
        west: Double,
        paddingPx: Int = 120,
    )

    fun getZoomLevel(): Double

    /**
     * The key given here identifies the marker for the update, remove, bring-to-front and
     * hasMarker methods below.
     */
    fun setMarker(
        key: String,
        point: GeoPoint,
        icon: Drawable?,
        rotation: Float = 0f,
        flat: Boolean = false,
    )

    fun updateMarkerIcon(key: String, icon: Drawable?)
    fun updateMarkerPosition(key: String, point: GeoPoint)
    /** Update only the marker rotation. */
    fun updateMarkerRotation(key: String, rotation: Float)
    /** Rescales the user-location marker; no-op by default. */
    fun refreshUserLocationMarkerScale() {}
    fun removeMarker(key: String)
    fun bringMarkerToFront(key: String)
    fun hasMarker(key: String): Boolean

    fun drawSegments(segments: List<SegmentMapFeature>)
    fun clearSegments()

    fun setPolyline(key: String, points: List<GeoPoint>, color: Int, width: Float, dashed: Boolean = false)
    fun removePolyline(key: String)

    fun setDrawingLine(points: List<GeoPoint>)
    /**
     * Each drawing point carries its own onRemove callback.
     */
    fun addDrawingPoint(point: GeoPoint, onRemove: () -> Unit)
    fun clearDrawingOverlays()

    fun setupLongPress(onLongPress: (GeoPoint) -> Unit)
    fun setLongPressEnabled(enabled: Boolean)

    fun applyMapStyle(styleKey: String)
    /**
     * Implementations that do not override this ignore the listener and never call it.
     */
    fun setOnStyleReadyListener(listener: (() -> Unit)?) {}

    fun invalidate()
    fun setVisible(visible: Boolean)
    fun clearForRefresh()
    fun post(action: () -> Unit)

    fun setZoomChangeListener(listener: (() -> Unit)?)
    fun onResume()
    fun onPause()

    /**
     * For example, it returns "mapEngine=osmdroid" when isMapbox returns false.
     */
    fun debugMapState(): String =
        if (isMapbox()) "mapEngine=mapbox" else "mapEngine=osmdroid"
}
