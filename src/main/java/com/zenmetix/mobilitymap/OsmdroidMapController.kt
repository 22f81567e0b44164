/*
 * Implements LmmMapController on an osmdroid MapView. Every drawn item is an overlay in the shared
 * mapView.overlays list, where list order sets drawing order. The class also tracks its own
 * overlays: segments in a list, markers and polylines by caller key, and drawing-mode points and
 * line. That tracking lets each kind be updated or removed without touching the others.
 * clearForRefresh empties both the map list and all tracking, so a later setupLongPress builds a
 * fresh long-press overlay. That overlay reads the enabled flag and callback fields at touch time,
 * so both can change without rebuilding it.
 */
package com.zenmetix.mobilitymap

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class OsmdroidMapController(
    private val mapView: MapView
) : LmmMapController {

    /**
     * Hosting `view` means hosting the map itself.
     */
    override val view: View = mapView

    override fun isMapbox(): Boolean = false

    /**
     * Holds only what drawSegments added, so clearSegments can remove these and leave markers and
     * polylines in place.
     */
    private val segmentOverlays = mutableListOf<Overlay>()
    /**
     * One marker per key; setMarker reuses it instead of stacking duplicates.
     */
    private val markers = mutableMapOf<String, Marker>()
    private val polylines = mutableMapOf<String, Polyline>()

    /**
     * Non-null once setupLongPress has attached the overlay; it blocks a second overlay from being
     * added.
     */
    private var longPressOverlay: Overlay? = null
    /**
     * Checked both when a touch arrives and when the hold timer fires, so disabling during a hold
     * cancels the callback.
     */
    private var longPressEnabled = false
    private var longPressCallback: ((GeoPoint) -> Unit)? = null
    private var zoomListener: (() -> Unit)? = null

    // Drawing mode overlays
    private val drawingMarkers = mutableListOf<Marker>()
    /**
     * Created by the first setDrawingLine call with two or more points and reused after that.
     */
    private var drawingPolyline: Polyline? = null

    override fun initialize(center: GeoPoint, zoom: Double) {
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)
        MapStyleHelper.configureDisplaySettings(mapView)
        mapView.controller.setZoom(zoom)
        mapView.controller.setCenter(center)

        // Each initialize call adds another listener, so calling it twice would invoke
        // zoomListener twice per zoom; returning false leaves the event unconsumed.
        mapView.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean = false
            override fun onZoom(event: ZoomEvent): Boolean {
                zoomListener?.invoke()
                return false
            }
        })
    }

    override fun onResume() { mapView.onResume() }
    override fun onPause() { mapView.onPause() }

    override fun invalidate() { mapView.invalidate() }
    override fun post(action: () -> Unit) { mapView.post { action() } }
    override fun getZoomLevel(): Double = mapView.zoomLevelDouble

    /**
     * A null zoom keeps the current zoom level; only the centre moves.
     */
    override fun animateTo(point: GeoPoint, zoom: Double?) {
        mapView.controller.animateTo(point)
        if (zoom != null) {
            mapView.controller.setZoom(zoom)
        }
    }

    override fun setCenter(point: GeoPoint) {
        mapView.controller.setCenter(point)
    }

    override fun zoomToBoundingBox(north: Double, south: Double, east: Double, west: Double, paddingPx: Int) {
        // BoundingBox takes north, east, south, west, which differs from this method's parameter
        // order.
        val box = BoundingBox(north, east, south, west)
        // The move is animated, with paddingPx kept free around the box.
        mapView.zoomToBoundingBox(box, true, paddingPx)
    }

    override fun setVisible(visible: Boolean) {
        mapView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun applyMapStyle(styleKey: String) {
        MapStyleHelper.applyTo(mapView, styleKey)
    }

    /**
     * Removes every overlay on the map, including any not added here. The callback and enabled
     * flag survive, so re-running setupLongPress restores long press as before.
     */
    override fun clearForRefresh() {
        mapView.overlays.clear()
        segmentOverlays.clear()
        markers.clear()
        polylines.clear()
        drawingMarkers.clear()
        drawingPolyline = null
        longPressOverlay = null
    }

    /**
     * The callback is replaced on every call, but the overlay is built only once, so later calls
     * just swap the callback.
     */
    override fun setupLongPress(onLongPress: (GeoPoint) -> Unit) {
        longPressCallback = onLongPress
        if (longPressOverlay != null) return

        val lpOverlay = object : Overlay() {
            // Bound to the main looper, so the hold runnable runs on the UI thread.
            private val handler = Handler(Looper.getMainLooper())
            private var holdRunnable: Runnable? = null
            private var downX = 0f
            private var downY = 0f
            private var isHolding = false

            // Always returns false, so panning and pinching still reach the map.
            override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
                if (!longPressEnabled) return false

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        downY = event.y
                        isHolding = true
                        holdRunnable = Runnable {
                            if (isHolding && longPressEnabled) {
                                // Projects the down position, not the current one; the finger may
                                // drift up to 20 px.
                                val geoPoint = mapView.projection.fromPixels(downX.toInt(), downY.toInt()) as GeoPoint
                                longPressCallback?.invoke(geoPoint)
                                isHolding = false
                            }
                        }
                        // Fires after a 1000 ms hold unless a move, up, cancel or a second finger
                        // removes it first.
                        handler.postDelayed(holdRunnable!!, 1000L)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example: moving 15 px in x and 25 px in y gives dy = 25 > 20, so the
                        // hold is cancelled.
                        val dx = Math.abs(event.x - downX)
                        val dy = Math.abs(event.y - downY)
                        if (dx > 20 || dy > 20) {
                            isHolding = false
                            holdRunnable?.let { handler.removeCallbacks(it) }
                        }
                    }
                    // A second finger going down cancels the hold, so a pinch never becomes a long
                    // press.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                        isHolding = false
                        holdRunnable?.let { handler.removeCallbacks(it) }
                    }
                }
                return false
            }
        }
        longPressOverlay = lpOverlay
        mapView.overlays.add(lpOverlay)
    }

    override fun setLongPressEnabled(enabled: Boolean) {
        longPressEnabled = enabled
    }

    override fun setZoomChangeListener(listener: (() -> Unit)?) {
        zoomListener = listener
    }

    /**
     * Replaces all earlier segments. A filled segment with three or more points becomes a Polygon;
     * any other segment, including a filled one with fewer points, becomes a Polyline. A colour
     * string that Color.parseColor rejects throws, which leaves the segments before it on the map.
     */
    override fun drawSegments(segments: List<SegmentMapFeature>) {
        clearSegments()

        for (segment in segments) {
            val color = Color.parseColor(segment.color)
            val overlay: Overlay

            if (segment.filled && segment.points.size >= 3) {
                val poly = Polygon()
                poly.setPoints(segment.points)
                // Apply ~35% alpha
                poly.fillPaint.color = Color.argb(SegmentRenderHelper.FILL_ALPHA, Color.red(color), Color.green(color), Color.blue(color))
                // The outline keeps the parsed colour unchanged. Only the fill is set to alpha
                // FILL_ALPHA/255.
                poly.outlinePaint.color = color
                SegmentRenderHelper.applyToPolygon(poly)
                // The listener returns whatever segment.onClick() returns, and osmdroid takes that
                // as whether the tap was consumed.
                poly.setOnClickListener { _, _, _ -> segment.onClick() }
                overlay = poly
            } else {
                val line = Polyline()
                line.setPoints(segment.points)
                line.outlinePaint.color = color
                SegmentRenderHelper.applyToPolyline(line)
                line.setOnClickListener { _, _, _ -> segment.onClick() }
                overlay = line
            }

            // Tracked here as well as on the map, so clearSegments removes exactly these.
            segmentOverlays.add(overlay)
            mapView.overlays.add(overlay)
        }
    }

    override fun clearSegments() {
        for (overlay in segmentOverlays) {
            mapView.overlays.remove(overlay)
        }
        segmentOverlays.clear()
    }

    /**
     * Updates an existing marker in place, so it keeps its position in the overlay order; a new
     * marker is appended on top.
     */
    override fun setMarker(
        key: String,
        point: GeoPoint,
        icon: Drawable?,
        rotation: Float,
        flat: Boolean
    ) {
        val existing = markers[key]
        if (existing != null) {
            existing.position = point
            existing.icon = icon
            existing.rotation = rotation
            existing.isFlat = flat
            return
        }

        val marker = Marker(mapView)
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        marker.position = point
        marker.icon = icon
        // With no info window, a tap does not open osmdroid's bubble.
        marker.infoWindow = null
        marker.rotation = rotation
        marker.isFlat = flat
        markers[key] = marker
        mapView.overlays.add(marker)
    }

    /**
     * Does nothing for an unknown key, as do the other update methods.
     */
    override fun updateMarkerPosition(key: String, point: GeoPoint) {
        markers[key]?.position = point
    }

    override fun updateMarkerRotation(key: String, rotation: Float) {
        markers[key]?.rotation = rotation
    }

    override fun updateMarkerIcon(key: String, icon: Drawable?) {
        markers[key]?.icon = icon
    }

    override fun removeMarker(key: String) {
        val marker = markers.remove(key) ?: return
        mapView.overlays.remove(marker)
    }

    override fun bringMarkerToFront(key: String) {
        val marker = markers[key] ?: return
        // Only reorder if the marker is currently in the overlays list
        if (!mapView.overlays.contains(marker)) return
        // Removing and re-adding puts the marker at the end of the list, so it draws over
        // everything added before it.
        mapView.overlays.remove(marker)
        mapView.overlays.add(marker)
    }

    override fun hasMarker(key: String): Boolean = markers.containsKey(key)

    /**
     * Creates and appends the line only for a new key; the points and full style are reapplied on
     * every call.
     */
    override fun setPolyline(
        key: String,
        points: List<GeoPoint>,
        color: Int,
        width: Float,
        dashed: Boolean
    ) {
        val polyline = polylines[key] ?: Polyline().also {
            polylines[key] = it
            mapView.overlays.add(it)
        }

        polyline.setPoints(points)
        polyline.outlinePaint.color = color
        polyline.outlinePaint.strokeWidth = width
        polyline.outlinePaint.isAntiAlias = true
        polyline.outlinePaint.strokeCap = Paint.Cap.ROUND
        polyline.outlinePaint.strokeJoin = Paint.Join.ROUND
        // Dash pattern: 24 on, 16 off, repeating every 40 units.
        polyline.outlinePaint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(24f, 16f), 0f) else null
    }

    override fun removePolyline(key: String) {
        val polyline = polylines.remove(key) ?: return
        mapView.overlays.remove(polyline)
    }

    /**
     * Tapping a drawing point removes it and reports this through onRemove; the drawing line is
     * not changed here.
     */
    override fun addDrawingPoint(point: GeoPoint, onRemove: () -> Unit) {
        val marker = Marker(mapView)
        marker.position = point
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        marker.infoWindow = null
        marker.setOnMarkerClickListener { m, mv ->
            val idx = drawingMarkers.indexOf(m)
            if (idx != -1) {
                drawingMarkers.removeAt(idx)
                mv.overlays.remove(m)
                onRemove()
                mv.invalidate()
            }
            true
        }
        mapView.overlays.add(marker)
        drawingMarkers.add(marker)
    }

    override fun clearDrawingOverlays() {
        for (m in drawingMarkers) {
            mapView.overlays.remove(m)
        }
        drawingMarkers.clear()

        drawingPolyline?.let {
            mapView.overlays.remove(it)
        }
        drawingPolyline = null
    }

    override fun setDrawingLine(points: List<GeoPoint>) {
        // With fewer than two points there is no segment to draw, so any existing line is removed.
        if (points.size < 2) {
            drawingPolyline?.let { mapView.overlays.remove(it) }
            drawingPolyline = null
            return
        }

        val polyline = drawingPolyline ?: Polyline().also {
            // Styled once at creation; later calls only replace the points.
            it.outlinePaint.color = Color.parseColor("#007BFF")
            SegmentRenderHelper.applyToPolyline(it, SegmentRenderHelper.DRAFT_STROKE_WIDTH)
            // The line lies over the point markers: a tap on it goes on to them.
            it.setOnClickListener { _, _, _ -> false }
            mapView.overlays.add(it)
            drawingPolyline = it
        }
        polyline.setPoints(points)
    }

    /**
     * Counts only segments, keyed markers and polylines; drawing overlays and long press are not
     * included.
     */
    override fun debugMapState(): String {
        return buildString {
            appendLine("mapEngine=osmdroid")
            appendLine("segmentOverlays=${segmentOverlays.size}")
            appendLine("markers=${markers.size}")
            appendLine("polylines=${polylines.size}")
            appendLine("zoom=${getZoomLevel()}")
        }
    }

    /** Re-attach the long press overlay at the end of the list if it is no longer attached */
    fun reattachLongPressOverlay() {
        // Does nothing when long press was never set up or was cleared by clearForRefresh;
        // otherwise it appends the overlay if it is missing.
        longPressOverlay?.let { overlay ->
            if (overlay in mapView.overlays) return@let
            mapView.overlays.add(overlay)
        }
    }

    /** Re-attach markers to overlays */
    fun reattachMarkers() {
        // Missing markers are appended in key insertion order, because mutableMapOf keeps
        // insertion order.
        for (m in markers.values) {
            if (m !in mapView.overlays) mapView.overlays.add(m)
        }
    }
}
