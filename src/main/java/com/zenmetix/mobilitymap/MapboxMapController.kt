/*
 * Drives a Mapbox MapView behind the LmmMapController interface. It keeps every overlay the caller
 * sets in plain Kotlin caches, covering segments, markers, polylines, drawing points and the
 * drawing line, so each style load can rebuild them. Calls made before a style is ready are queued
 * in pendingStyleActions or only cached. loadStyle creates the GeoJSON sources and layers,
 * replaces the annotation managers, replays the caches and then runs the queue. No style loads
 * until both initialize and onResume have run, styleLoadGeneration makes superseded load callbacks
 * return early, and segment taps are resolved by querying rendered features and looking up the
 * segmentId property.
 */
package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedRenderedFeature
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.fillLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.gestures.gestures

import org.osmdroid.util.GeoPoint

/** Wrapper around [MapView] of the Mapbox Maps SDK + annotation plugin. */
class MapboxMapController(
    private val mapView: MapView,
    private val styleCatalog: Map<String, String>,
) : LmmMapController {

    /**
     * Reports true unconditionally, marking this controller as the Mapbox-backed one.
     */
    override fun isMapbox(): Boolean = true

    /**
     * Live annotations keyed by the caller's key. Each is deleted from its manager before being
     * replaced, so there is at most one annotation per key on the map.
     */
    private val pointAnnotations = LinkedHashMap<String, PointAnnotation>()
    private val polylineAnnotations = LinkedHashMap<String, PolylineAnnotation>()

    /**
     * Everything needed to recreate a marker, kept so markers can be redrawn after a style load
     * replaces the annotation managers.
     */
    private data class MarkerSnapshot(
        val point: GeoPoint,
        val icon: Drawable?,
        val rotation: Float,
        val flat: Boolean,
    )

    /**
     * Everything needed to recreate a polyline annotation after a style load.
     */
    private data class PolylineSnapshot(
        val points: List<GeoPoint>,
        val color: Int,
        val width: Float,
        val dashed: Boolean,
    )

    /**
     * A drawing point the caller added, and the callback to run when the user taps it.
     */
    private data class DrawingPointEntry(
        val point: GeoPoint,
        val onRemove: () -> Unit,
    )

    /**
     * Source of truth for markers and polylines. The annotation maps above are rebuilt from these
     * by reapplyAllOverlays after each style load.
     */
    private val markerCache = LinkedHashMap<String, MarkerSnapshot>()
    private val polylineCache = LinkedHashMap<String, PolylineSnapshot>()
    /**
     * Entries outlive style loads. The two collections below hold only the annotations of the
     * current drawing manager and are cleared with it.
     */
    private val drawingPointEntries = mutableListOf<DrawingPointEntry>()
    private val drawingPointAnnotations = mutableListOf<PointAnnotation>()
    /**
     * Maps each drawing annotation to its entry's onRemove. The click listener in
     * ensureDrawingPointManager looks callbacks up here.
     */
    private val drawingPointCallbacks = LinkedHashMap<PointAnnotation, () -> Unit>()

    /**
     * resetAnnotationManagers creates these after each style load, and they are null before the
     * first load. The drawing manager is created lazily by ensureDrawingPointManager.
     */
    private var pointAnnotationManager: PointAnnotationManager? = null
    private var polylineAnnotationManager: PolylineAnnotationManager? = null
    private var drawingPointAnnotationManager: PointAnnotationManager? = null
    /**
     * Built once by drawingPointBitmap and reused for every drawing point.
     */
    private var drawingPointIcon: Bitmap? = null

    /**
     * Last list passed to drawSegments, or null after clearSegments. It is replayed on each style
     * load.
     */
    private var cachedSegments: List<SegmentMapFeature>? = null
    /**
     * segmentId string to click handler. applySegmentsToSources fills it and
     * handleSegmentQueryResult reads it.
     */
    private val segmentClickHandlers = LinkedHashMap<String, () -> Boolean>()
    private var segmentClickHandlerRegistered = false

    /**
     * Set independently. The gesture listener installed in initialize acts only while
     * longPressEnabled is true, and then calls longPressCallback if one is set.
     */
    private var longPressCallback: ((GeoPoint) -> Unit)? = null
    private var longPressEnabled = false

    /**
     * currentStyleKey is the requested style and loadedStyleKey the one whose load finished setup.
     * ensureStyleLoaded compares them to decide whether a load is needed.
     */
    private var currentStyleKey = ThemeManager.STYLE_STANDARD
    private var loadedStyleKey: String? = null
    /**
     * mapStarted is set by onResume and mapInitialized by initialize. No style loads until both
     * are true.
     */
    private var mapStarted = false
    private var mapInitialized = false
    private var mapObserversRegistered = false
    private var mapLoadingErrorSubscribed = false
    /**
     * styleReady is false from the start of a load until its callback finishes setup.
     * styleLoadInProgress is true while a loadStyleUri request is outstanding.
     */
    private var styleReady = false
    private var styleLoadInProgress = false
    /**
     * Incremented for each load. A callback whose captured generation no longer matches returns
     * early.
     */
    private var styleLoadGeneration = 0
    /**
     * Camera target applied by applyInitialCamera. Zoom defaults to 13 until initialize sets it.
     */
    private var pendingCenter: GeoPoint? = null
    private var pendingZoom: Double = 13.0
    /**
     * Actions deferred by runWhenStyleReady. flushPendingStyleActions runs them in order once a
     * style is ready.
     */
    private val pendingStyleActions = mutableListOf<() -> Unit>()
    private var zoomListener: (() -> Unit)? = null
    private var styleReadyListener: (() -> Unit)? = null

    /**
     * The current drawing line as a one-feature collection, or null when fewer than two points
     * were given.
     */
    private var drawingLineFeature: FeatureCollection? = null

    override val view: View
        get() = mapView

    /**
     * Runs the listener at once if a style is already ready, so a listener set late still fires.
     * loadStyle calls it again after each later successful load.
     */
    override fun setOnStyleReadyListener(listener: (() -> Unit)?) {
        styleReadyListener = listener
        if (styleReady) listener?.invoke()
    }

    /**
     * Builds a multi-line key=value dump of the flags and cache sizes. It then appends the camera
     * zoom and whether the segment sources and layers exist; any failure in that part is appended
     * as mapboxQueryError instead of thrown.
     */
    override fun debugMapState(): String = buildString {
        appendLine("mapEngine=mapbox")
        appendLine("styleReady=$styleReady")
        appendLine("styleLoadInProgress=$styleLoadInProgress")
        appendLine("loadedStyleKey=$loadedStyleKey")
        appendLine("currentStyleKey=$currentStyleKey")
        appendLine("mapStarted=$mapStarted")
        appendLine("mapInitialized=$mapInitialized")
        appendLine("cachedSegments=${cachedSegments?.size ?: 0}")
        appendLine("markerCache=${markerCache.size}")
        appendLine("polylineCache=${polylineCache.size}")
        // Coordinates of the cached snapshot, which is written before the annotation is drawn.
        markerCache[MapControllerFactory.userLocationMarkerKey()]?.let {
            appendLine("userLocationMarkerLat=${it.point.latitude}")
            appendLine("userLocationMarkerLng=${it.point.longitude}")
        }
        runCatching {
            appendLine("zoom=${getZoomLevel()}")
            val style = getMapboxMap().getStyle()
            if (style != null) {
                appendLine("layer_fills=${style.styleLayerExists(FILLS_LAYER)}")
                appendLine("layer_lines=${style.styleLayerExists(LINES_LAYER)}")
                appendLine("source_lines=${style.styleSourceExists(LINES_SOURCE)}")
                appendLine("source_fills=${style.styleSourceExists(FILLS_SOURCE)}")
            } else {
                appendLine("style=null")
            }
        }.onFailure { appendLine("mapboxQueryError=${it.javaClass.simpleName}: ${it.message}") }
    }

    /**
     * Stores the camera to apply on style load and installs the gesture listeners. The style load
     * starts here only if onResume already ran; otherwise onResume starts it.
     */
    override fun initialize(center: GeoPoint, zoom: Double) {
        // Rotation gestures are turned off, matching the zero bearing that applyInitialCamera
        // sets.
        mapView.gestures.rotateEnabled = false
        pendingCenter = center
        pendingZoom = zoom
        mapInitialized = true
        setupLongPressInternal()
        setupSegmentClickHandler()
        if (mapStarted) {
            registerMapObserversOnce()
            ensureStyleLoaded()
        }
    }

    /**
     * Subscribes once, so every camera change, not only a zoom, calls the current zoomListener.
     * The flag is set before subscribing, so a failed subscription is not retried.
     */
    private fun registerMapObserversOnce() {
        if (mapObserversRegistered) return
        mapObserversRegistered = true
        runCatching {
            getMapboxMap().subscribeCameraChanged {
                zoomListener?.invoke()
            }
        }.onFailure { Log.e(TAG, "subscribeCameraChanged failed", it) }
    }

    /**
     * Subscribed once, from onResume. The flag is set first, as above.
     */
    private fun registerMapLoadingErrorOnce() {
        if (mapLoadingErrorSubscribed) return
        mapLoadingErrorSubscribed = true
        runCatching {
            getMapboxMap().subscribeMapLoadingError { e ->
                Log.w(TAG, "Map loading error: type=${e.type} message=${e.message.orEmpty()}")
                // A style that fails to load ends its load, so the next resume or style switch
                // loads again.
                if (e.type == MapLoadingErrorType.STYLE) styleLoadInProgress = false
            }
        }.onFailure { Log.e(TAG, "subscribeMapLoadingError failed", it) }
    }

    /**
     * Starts the MapView and tries to load the style, since initialize may already have run. The
     * guarded subscriptions add nothing on repeated resumes.
     */
    override fun onResume() {
        mapView.onStart()
        mapStarted = true
        registerMapObserversOnce()
        registerMapLoadingErrorOnce()
        ensureStyleLoaded()
    }

    /**
     * Only stops the MapView; mapStarted stays true.
     */
    override fun onPause() {
        mapView.onStop()
    }

    override fun setVisible(visible: Boolean) {
        mapView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Records the requested key even when no load can start yet, so the next ensureStyleLoaded
     * picks it up. Returns early when that key is already loaded and ready.
     */
    override fun applyMapStyle(styleKey: String) {
        currentStyleKey = styleKey
        if (!mapInitialized || !mapStarted) return
        if (styleKey == loadedStyleKey && styleReady) return
        ensureStyleLoaded()
    }

    override fun invalidate() {
        mapView.invalidate()
    }

    override fun post(action: () -> Unit) {
        mapView.post { action() }
    }

    override fun getZoomLevel(): Double =
        getMapboxMap().getCameraState().zoom

    /**
     * Flies to the point and keeps the current zoom when zoom is null.
     */
    override fun animateTo(point: GeoPoint, zoom: Double?) {
        val options = CameraOptions.Builder()
            .center(geoToPoint(point))
            .zoom(zoom ?: getMapboxMap().getCameraState().zoom)
            .build()
        getMapboxMap().flyTo(options)
    }

    /**
     * Moves the camera instantly, passing the current zoom again so only the center changes.
     */
    override fun setCenter(point: GeoPoint) {
        getMapboxMap().setCamera(
            CameraOptions.Builder()
                .center(geoToPoint(point))
                .zoom(getZoomLevel())
                .build(),
        )
    }

    /**
     * Builds bounds from the south-west and north-east corners, with longitude first in each
     * Point. Mapbox then computes a camera that fits them with equal padding on all four sides;
     * the four null arguments leave the remaining camera options unset.
     */
    override fun zoomToBoundingBox(north: Double, south: Double, east: Double, west: Double, paddingPx: Int) {
        val bounds = CoordinateBounds(
            Point.fromLngLat(west, south),
            Point.fromLngLat(east, north),
        )
        val camera = getMapboxMap().cameraForCoordinateBounds(
            bounds,
            EdgeInsets(paddingPx.toDouble(), paddingPx.toDouble(), paddingPx.toDouble(), paddingPx.toDouble()),
            null,
            null,
            null,
            null,
        )
        getMapboxMap().setCamera(camera)
    }

    /**
     * Removes every overlay from both the caches and the map, so none returns on the next style
     * load. Segment sources are emptied now or once the style is ready, annotations are deleted
     * and the drawing line source is emptied.
     */
    override fun clearForRefresh() {
        clearSegments()
        markerCache.clear()
        polylineCache.clear()
        drawingPointEntries.clear()
        clearAnnotationManagers()
        drawingLineFeature = null
        updateDrawingLineLayer()
    }

    /**
     * Only stores the callback; initialize installs the gesture listener itself.
     */
    override fun setupLongPress(onLongPress: (GeoPoint) -> Unit) {
        longPressCallback = onLongPress
    }

    override fun setLongPressEnabled(enabled: Boolean) {
        longPressEnabled = enabled
    }

    override fun setZoomChangeListener(listener: (() -> Unit)?) {
        zoomListener = listener
    }

    /**
     * Caches the list first so style loads replay it, then pushes it to the sources now or once
     * the style is ready.
     */
    override fun drawSegments(segments: List<SegmentMapFeature>) {
        cachedSegments = segments
        runWhenStyleReady { applySegmentsToSources(segments) }
    }

    /**
     * Click handlers are cleared immediately so taps stop resolving, while emptying the sources
     * waits for a ready style.
     */
    override fun clearSegments() {
        cachedSegments = null
        segmentClickHandlers.clear()
        runWhenStyleReady { updateSegmentSources(emptyList(), emptyList()) }
    }

    /**
     * Turns each segment into one GeoJSON feature whose id and segmentId property are the segment
     * id, plus a color property. Filled segments with at least 3 points become polygons, other
     * segments with at least 2 points become lines, and shorter ones are dropped but still get a
     * click handler.
     */
    private fun applySegmentsToSources(segments: List<SegmentMapFeature>) {
        segmentClickHandlers.clear()

        val lineFeatures = mutableListOf<Feature>()
        val fillFeatures = mutableListOf<Feature>()

        for (segment in segments) {
            val segmentId = segment.id.toString()
            segmentClickHandlers[segmentId] = segment.onClick
            val points = segment.points.map { geoToPoint(it) }
            val props = JsonObject().apply {
                addProperty("segmentId", segmentId)
                addProperty("color", segment.color)
            }
            if (segment.filled && points.size >= 3) {
                // Closes the ring by repeating the first point, as GeoJSON polygons require; for
                // example, points A, B, C give the ring A, B, C, A.
                val ring = points.toMutableList().apply { add(points.first()) }
                fillFeatures += Feature.fromGeometry(
                    Polygon.fromLngLats(listOf(ring)),
                    props,
                    segmentId,
                )
            } else if (points.size >= 2) {
                lineFeatures += Feature.fromGeometry(LineString.fromLngLats(points), props, segmentId)
            }
        }

        Log.i(TAG, "Applying segments: lines=${lineFeatures.size} fills=${fillFeatures.size}")
        updateSegmentSources(lineFeatures, fillFeatures)
    }

    /**
     * Replaces both segment sources in full. If the lines layer is missing from the current style,
     * the sources and layers are created again first.
     */
    private fun updateSegmentSources(lineFeatures: List<Feature>, fillFeatures: List<Feature>) {
        val style = style() ?: run {
            Log.w(TAG, "Segment update skipped: style is null")
            return
        }
        if (!style.styleLayerExists(LINES_LAYER)) {
            Log.w(TAG, "Segment layers missing, re-initializing")
            initSegmentLayers(style)
        }
        val linesSource = style.getSourceAs<GeoJsonSource>(LINES_SOURCE)
        val fillsSource = style.getSourceAs<GeoJsonSource>(FILLS_SOURCE)
        if (linesSource == null || fillsSource == null) {
            Log.e(TAG, "Segment GeoJSON sources unavailable after init")
            return
        }
        linesSource.featureCollection(FeatureCollection.fromFeatures(lineFeatures))
        fillsSource.featureCollection(FeatureCollection.fromFeatures(fillFeatures))
        Log.d(TAG, "Segment sources updated")
    }

    /**
     * Data-driven color read from each feature's color property, which applySegmentsToSources
     * sets.
     */
    private fun segmentColorExpression(): Expression = Expression.get("color")

    /**
     * Caches the snapshot under the key, replacing any previous one, and draws it now or once the
     * style is ready.
     */
    override fun setMarker(
        key: String,
        point: GeoPoint,
        icon: Drawable?,
        rotation: Float,
        flat: Boolean,
    ) {
        markerCache[key] = MarkerSnapshot(point, icon, rotation, flat)
        runWhenStyleReady { applyMarker(key) }
    }

    /**
     * Ignores keys that were never set. The annotation is recreated from the updated snapshot
     * rather than moved.
     */
    override fun updateMarkerPosition(key: String, point: GeoPoint) {
        val snapshot = markerCache[key] ?: return
        markerCache[key] = snapshot.copy(point = point)
        runWhenStyleReady { applyMarker(key) }
    }

    override fun updateMarkerRotation(key: String, rotation: Float) {
        val snapshot = markerCache[key] ?: return
        markerCache[key] = snapshot.copy(rotation = rotation)
        runWhenStyleReady { applyMarker(key) }
    }

    /**
     * A null icon removes the marker entirely, including its cache entry, instead of drawing it
     * without an image.
     */
    override fun updateMarkerIcon(key: String, icon: Drawable?) {
        val snapshot = markerCache[key] ?: return
        markerCache[key] = snapshot.copy(icon = icon)
        if (icon == null) removeMarker(key) else runWhenStyleReady { applyMarker(key) }
    }

    /**
     * Removes both the snapshot and the live annotation, so the marker does not come back after a
     * style load.
     */
    override fun removeMarker(key: String) {
        markerCache.remove(key)
        pointAnnotations.remove(key)?.let { pointAnnotationManager?.delete(it) }
    }

    /**
     * Recreates the annotation so it becomes the manager's newest one. Does nothing for keys that
     * were never set.
     */
    override fun bringMarkerToFront(key: String) {
        markerCache[key] ?: return
        pointAnnotations.remove(key)?.let { pointAnnotationManager?.delete(it) }
        runWhenStyleReady { applyMarker(key) }
    }

    override fun hasMarker(key: String): Boolean = key in markerCache

    /**
     * Updates the size of the existing annotation in place. If no annotation exists yet,
     * applyMarker sizes it when it creates it.
     */
    override fun refreshUserLocationMarkerScale() {
        val key = MapControllerFactory.userLocationMarkerKey()
        if (!markerCache.containsKey(key)) return
        runWhenStyleReady {
            val annotation = pointAnnotations[key] ?: return@runWhenStyleReady
            annotation.iconSize = userLocationIconScale()
            pointAnnotationManager?.update(annotation)
        }
    }

    override fun setPolyline(
        key: String,
        points: List<GeoPoint>,
        color: Int,
        width: Float,
        dashed: Boolean,
    ) {
        // Caches the snapshot, replacing any previous one under the key, and draws it now or after
        // the style is ready.
        polylineCache[key] = PolylineSnapshot(points, color, width, dashed)
        runWhenStyleReady { applyPolyline(key) }
    }

    override fun removePolyline(key: String) {
        polylineCache.remove(key)
        polylineAnnotations.remove(key)?.let { polylineAnnotationManager?.delete(it) }
    }

    override fun addDrawingPoint(point: GeoPoint, onRemove: () -> Unit) {
        drawingPointEntries += DrawingPointEntry(point, onRemove)
        // Nothing is queued before the style is ready: the style load draws every entry.
        if (styleReady) applyDrawingPointAt(drawingPointEntries.lastIndex)
    }

    /**
     * Forgets all drawing points and the drawing line. The drawing manager stays alive for new
     * points.
     */
    override fun clearDrawingOverlays() {
        drawingPointEntries.clear()
        clearDrawingPointAnnotations()
        drawingLineFeature = null
        updateDrawingLineLayer()
    }

    /**
     * Deletes the current drawing annotations and their callbacks but leaves drawingPointEntries
     * untouched.
     */
    private fun clearDrawingPointAnnotations() {
        drawingPointCallbacks.clear()
        drawingPointAnnotations.forEach { drawingPointAnnotationManager?.delete(it) }
        drawingPointAnnotations.clear()
    }

    /**
     * Fewer than two points clear the line. Coordinates go through geoToPoint, so the GeoJSON has
     * longitude first.
     */
    override fun setDrawingLine(points: List<GeoPoint>) {
        drawingLineFeature = if (points.size >= 2) {
            FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(points.map { geoToPoint(it) })))
        } else {
            null
        }
        runWhenStyleReady { updateDrawingLineLayer() }
    }

    /**
     * Returning true consumes the long press. While disabled the listener returns false, leaving
     * the press to other listeners.
     */
    private fun setupLongPressInternal() {
        mapView.gestures.addOnMapLongClickListener { point ->
            if (longPressEnabled) {
                longPressCallback?.invoke(GeoPoint(point.latitude(), point.longitude()))
                true
            } else {
                false
            }
        }
    }

    /**
     * Starts a load only when initialized and started, when no load is running, and when the ready
     * style differs from the requested key. Every load started here applies the initial camera
     * again once it is ready.
     */
    private fun ensureStyleLoaded() {
        if (!mapInitialized || !mapStarted) return
        // A load already in flight is never restarted. A key change made during it is picked up
        // when that load ends.
        if (styleLoadInProgress) return
        if (styleReady && loadedStyleKey == currentStyleKey) return
        loadStyle(currentStyleKey) { applyInitialCamera() }
    }

    /**
     * Falls back to the STYLE_STANDARD URI when the key is missing from the catalog. If neither
     * gives a non-blank URI, it logs an error and returns with all flags unchanged.
     */
    private fun loadStyle(styleKey: String, onReady: (() -> Unit)? = null) {
        val styleUri = styleCatalog[styleKey] ?: styleCatalog[ThemeManager.STYLE_STANDARD]
        if (styleUri.isNullOrBlank()) {
            Log.e(TAG, "No style URI for key=$styleKey catalog=$styleCatalog")
            return
        }
        // Bumping the generation before the request makes any earlier pending callback see a
        // mismatch; for example, loads 1 and 2 started back to back leave the generation at 2, so
        // load 1's callback returns early.
        val generation = ++styleLoadGeneration
        styleReady = false
        styleLoadInProgress = true
        Log.i(TAG, "Loading style key=$styleKey uri=$styleUri")
        // styleLoadInProgress is cleared before the generation check, so a stale callback clears
        // it as well.
        getMapboxMap().loadStyleUri(styleUri) { style ->
            styleLoadInProgress = false
            if (generation != styleLoadGeneration) {
                Log.w(TAG, "Ignoring stale style callback gen=$generation current=$styleLoadGeneration")
                return@loadStyleUri
            }
            // Sources and layers are created before overlays are replayed, and managers are
            // replaced before annotations are recreated. Caches are replayed before queued actions
            // run, and the ready listener runs last.
            runCatching {
                initSegmentLayers(style)
                initDrawingLineLayer(style)
                clearAnnotationManagers()
                resetAnnotationManagers()
                loadedStyleKey = styleKey
                styleReady = true
                val segmentLayers = listOf(FILLS_LAYER, LINES_LAYER).filter { style.styleLayerExists(it) }
                Log.i(TAG, "Style loaded: $styleKey layers=$segmentLayers")
                reapplyAllOverlays()
                flushPendingStyleActions()
                onReady?.invoke()
                styleReadyListener?.invoke()
                // A key switched to during this load is loaded now.
                ensureStyleLoaded()
            }.onFailure {
                // clearing loadedStyleKey makes the next ensureStyleLoaded load this key again.
                Log.e(TAG, "Style setup failed for $styleKey", it)
                loadedStyleKey = null
            }
        }
    }

    /**
     * Rebuilds every overlay from the caches after a style load, when the sources are empty and
     * the annotation managers are new.
     */
    private fun reapplyAllOverlays() {
        cachedSegments?.let { applySegmentsToSources(it) }
        markerCache.keys.toList().forEach { applyMarker(it) }
        polylineCache.keys.toList().forEach { applyPolyline(it) }
        reapplyDrawingPoints()
        updateDrawingLineLayer()
    }

    /**
     * Creates one annotation per entry, in list order.
     */
    private fun reapplyDrawingPoints() {
        if (drawingPointEntries.isEmpty()) return
        drawingPointEntries.indices.forEach { applyDrawingPointAt(it) }
    }

    /**
     * An index outside the list is ignored. The drawing manager is created on first use, and the
     * new annotation's callback is registered for taps.
     */
    private fun applyDrawingPointAt(index: Int) {
        val entry = drawingPointEntries.getOrNull(index) ?: return
        ensureDrawingPointManager()
        val manager = drawingPointAnnotationManager ?: return
        val annotation = manager.create(
            PointAnnotationOptions()
                .withPoint(geoToPoint(entry.point))
                .withIconImage(drawingPointBitmap())
                .withIconAnchor(IconAnchor.CENTER),
        )
        drawingPointAnnotations += annotation
        drawingPointCallbacks[annotation] = entry.onRemove
    }

    /**
     * Created lazily. resetAnnotationManagers and clearAnnotationManagers set it back to null, so
     * a new one is made after each of those.
     */
    private fun ensureDrawingPointManager() {
        if (drawingPointAnnotationManager != null) return
        drawingPointAnnotationManager = mapView.annotations.createPointAnnotationManager().apply {
            iconAnchor = IconAnchor.CENTER
            // Tapping a drawing point removes it and notifies its owner.
            addClickListener(OnPointAnnotationClickListener { tapped ->
                val callback = drawingPointCallbacks.remove(tapped) ?: return@OnPointAnnotationClickListener false
                drawingPointAnnotations.remove(tapped)
                delete(tapped)
                callback()
                true
            })
        }
    }

    /**
     * Falls back to a transparent 1x1 bitmap when the drawable cannot be loaded, and caches
     * whichever bitmap results.
     */
    private fun drawingPointBitmap(): Bitmap {
        drawingPointIcon?.let { return it }
        val drawable = ContextCompat.getDrawable(mapView.context, R.drawable.ic_drawing_point)
        val bitmap = drawable?.let { drawableToBitmap(it) } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        drawingPointIcon = bitmap
        return bitmap
    }

    /**
     * Uses the center from initialize, or MapDefaults.lutskCenter() when none was stored, and
     * resets pitch and bearing to 0.
     */
    private fun applyInitialCamera() {
        val center = pendingCenter ?: MapDefaults.lutskCenter()
        getMapboxMap().setCamera(
            CameraOptions.Builder()
                .center(geoToPoint(center))
                .zoom(pendingZoom)
                .pitch(0.0)
                .bearing(0.0)
                .build(),
        )
    }

    /**
     * Each source and layer is added only if absent, so repeated calls on the same style add
     * nothing. Layers without a position are added on top, so the order fills, fill outline, hit
     * line, visible line puts visible lines above fills.
     */
    private fun initSegmentLayers(style: com.mapbox.maps.Style) {
        if (!style.styleSourceExists(LINES_SOURCE)) {
            style.addSource(
                geoJsonSource(LINES_SOURCE) {
                    featureCollection(FeatureCollection.fromFeatures(emptyList()))
                    // promoteId makes the segmentId property the renderer's feature id.
                    promoteId(com.mapbox.maps.extension.style.types.PromoteId("segmentId"))
                },
            )
        }
        if (!style.styleSourceExists(FILLS_SOURCE)) {
            style.addSource(
                geoJsonSource(FILLS_SOURCE) {
                    featureCollection(FeatureCollection.fromFeatures(emptyList()))
                    promoteId(com.mapbox.maps.extension.style.types.PromoteId("segmentId"))
                },
            )
        }

        val colorExpr = segmentColorExpression()
        if (!style.styleLayerExists(FILLS_LAYER)) {
            style.addLayer(
                fillLayer(FILLS_LAYER, FILLS_SOURCE) {
                    fillColor(colorExpr)
                    fillOpacity(0.35)
                },
            )
        }
        if (!style.styleLayerExists(FILLS_OUTLINE)) {
            style.addLayer(
                lineLayer(FILLS_OUTLINE, FILLS_SOURCE) {
                    lineColor(colorExpr)
                    lineWidth(6.0)
                    lineOpacity(1.0)
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                },
            )
        }
        if (!style.styleLayerExists(LINES_HIT_LAYER)) {
            // Invisible wide line that enlarges the tap target of segments.
            style.addLayer(
                lineLayer(LINES_HIT_LAYER, LINES_SOURCE) {
                    lineColor("#000000")
                    // A 16 px hit line against the 6 px visible line adds 5 px of tap width on
                    // each side.
                    lineWidth(16.0)
                    lineOpacity(0.0)
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                },
            )
        }
        if (!style.styleLayerExists(LINES_LAYER)) {
            style.addLayer(
                lineLayer(LINES_LAYER, LINES_SOURCE) {
                    lineColor(colorExpr)
                    lineWidth(6.0)
                    lineOpacity(1.0)
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                },
            )
        }
    }

    /**
     * Creates the drawing line source and layer if absent, then fills the source with
     * drawingLineFeature, so a line set before the load appears.
     */
    private fun initDrawingLineLayer(style: com.mapbox.maps.Style) {
        if (!style.styleSourceExists(DRAWING_LINE_SOURCE)) {
            style.addSource(
                geoJsonSource(DRAWING_LINE_SOURCE) {
                    featureCollection(FeatureCollection.fromFeatures(emptyList()))
                },
            )
        }
        if (!style.styleLayerExists(DRAWING_LINE_LAYER)) {
            style.addLayer(
                lineLayer(DRAWING_LINE_LAYER, DRAWING_LINE_SOURCE) {
                    lineColor("#007BFF")
                    lineWidth(4.0)
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                },
            )
        }
        updateDrawingLineLayer()
    }

    /**
     * Writes the current line, or an empty collection, to the source. Without a style or source it
     * does nothing, and the next style load writes the line through initDrawingLineLayer.
     */
    private fun updateDrawingLineLayer() {
        val style = style() ?: return
        val source = style.getSourceAs<GeoJsonSource>(DRAWING_LINE_SOURCE) ?: return
        source.featureCollection(drawingLineFeature ?: FeatureCollection.fromFeatures(emptyList()))
    }

    /**
     * Installed at most once. The listener returns false on every path, so other click listeners
     * still see the tap, and the query result is handled in its callback.
     */
    private fun setupSegmentClickHandler() {
        if (segmentClickHandlerRegistered) return
        segmentClickHandlerRegistered = true
        mapView.gestures.addOnMapClickListener { point ->
            val style = style() ?: return@addOnMapClickListener false
            // Layers missing from the current style are filtered out. With none left, the tap is
            // ignored.
            val clickLayers = listOf(
                LINES_HIT_LAYER,
                LINES_LAYER,
                FILLS_LAYER,
                FILLS_OUTLINE,
            ).filter { style.styleLayerExists(it) }
            if (clickLayers.isEmpty()) return@addOnMapClickListener false
            val screenPoint = getMapboxMap().pixelForCoordinate(point)
            getMapboxMap().queryRenderedFeatures(
                RenderedQueryGeometry(screenPoint),
                RenderedQueryOptions(clickLayers, null),
            ) { result -> handleSegmentQueryResult(result) }
            false
        }
    }

    /**
     * Takes only the first queried feature and posts its handler to the view's message queue
     * instead of running it inside the query callback. Query errors and taps without a segmentId
     * are ignored.
     */
    private fun handleSegmentQueryResult(result: Expected<String, List<QueriedRenderedFeature>>) {
        if (!result.isValue) return
        val first = result.value?.firstOrNull() ?: return
        val feature = first.queriedFeature?.feature ?: return
        val segmentId = feature.getStringProperty("segmentId") ?: return
        mapView.post { segmentClickHandlers[segmentId]?.invoke() }
    }

    /**
     * Recreates the marker's annotation from its snapshot, deleting any previous one first. The
     * user location marker gets the zoom-based size, and a snapshot without an icon is created
     * without an image.
     */
    private fun applyMarker(key: String) {
        val snapshot = markerCache[key] ?: return
        ensureAnnotationManagers()
        pointAnnotations.remove(key)?.let { pointAnnotationManager?.delete(it) }

        val options = PointAnnotationOptions()
            .withPoint(geoToPoint(snapshot.point))
            .withIconAnchor(IconAnchor.CENTER)
            .withIconRotate(snapshot.rotation.toDouble())
        if (key == MapControllerFactory.userLocationMarkerKey()) {
            options.withIconSize(userLocationIconScale())
        }
        snapshot.icon?.let { options.withIconImage(drawableToBitmap(it)) }
        // ensureAnnotationManagers has just made sure this manager exists.
        pointAnnotations[key] = pointAnnotationManager!!.create(options)
        if (key == MapControllerFactory.userLocationMarkerKey()) {
            Log.d(TAG, "User location marker at lat=${snapshot.point.latitude} lng=${snapshot.point.longitude}")
        }
    }

    /**
     * GeoJSON points take longitude first, so the order is swapped from GeoPoint's latitude and
     * longitude.
     */
    private fun geoToPoint(point: GeoPoint): Point =
        Point.fromLngLat(point.longitude, point.latitude)

    /**
     * Scale is 1.0 up to zoom 15, then grows linearly to 1.4 at zoom 19 and stays there; for
     * example, zoom 17 gives t = 0.5 and a scale of 1.2.
     */
    private fun userLocationIconScale(): Double {
        val zoom = getZoomLevel()
        if (zoom <= 15.0) return 1.0
        val t = ((zoom - 15.0) / 4.0).coerceIn(0.0, 1.0)
        return 1.0 + 0.4 * t
    }

    /**
     * The old annotation is deleted before the length check, so a polyline updated to fewer than 2
     * points leaves the map but stays cached.
     */
    private fun applyPolyline(key: String) {
        val snapshot = polylineCache[key] ?: return
        ensureAnnotationManagers()
        polylineAnnotations.remove(key)?.let { polylineAnnotationManager?.delete(it) }
        if (snapshot.points.size < 2) return
        val options = PolylineAnnotationOptions()
            .withPoints(snapshot.points.map { geoToPoint(it) })
            .withLineColor(snapshot.color)
            .withLineWidth(snapshot.width.toDouble())
        polylineAnnotations[key] = polylineAnnotationManager!!.create(options)
    }

    private fun resetAnnotationManagers() {
        // The replaced managers are removed from the plugin, with their layers and click listeners.
        listOfNotNull(pointAnnotationManager, polylineAnnotationManager, drawingPointAnnotationManager)
            .forEach { mapView.annotations.removeAnnotationManager(it) }
        // The new point manager anchors icons at their center. The drawing manager is left null
        // for ensureDrawingPointManager to create on demand.
        pointAnnotationManager = mapView.annotations.createPointAnnotationManager().apply {
            iconAnchor = IconAnchor.CENTER
        }
        drawingPointAnnotationManager = null
        polylineAnnotationManager = mapView.annotations.createPolylineAnnotationManager()
    }

    /**
     * Creates new managers only when either is missing, replacing both together.
     */
    private fun ensureAnnotationManagers() {
        if (pointAnnotationManager != null && polylineAnnotationManager != null) return
        resetAnnotationManagers()
    }

    /**
     * Deletes every live annotation and removes the drawing manager, but keeps the point and
     * polyline managers and all caches.
     */
    private fun clearAnnotationManagers() {
        pointAnnotations.values.forEach { pointAnnotationManager?.delete(it) }
        pointAnnotations.clear()
        polylineAnnotations.values.forEach { polylineAnnotationManager?.delete(it) }
        polylineAnnotations.clear()
        clearDrawingPointAnnotations()
        drawingPointAnnotationManager?.let { mapView.annotations.removeAnnotationManager(it) }
        drawingPointAnnotationManager = null
    }

    /**
     * Runs the action now when a style is ready; otherwise it runs at the end of the next
     * successful style load.
     */
    private fun runWhenStyleReady(action: () -> Unit) {
        if (styleReady) action() else pendingStyleActions += action
    }

    /**
     * Copies and clears the queue before running, so the list is not changed while it is being
     * iterated.
     */
    private fun flushPendingStyleActions() {
        if (pendingStyleActions.isEmpty()) return
        val actions = pendingStyleActions.toList()
        pendingStyleActions.clear()
        actions.forEach { it() }
    }

    private fun style(): com.mapbox.maps.Style? =
        getMapboxMap().getStyle()

    /**
     * Returns a BitmapDrawable's own bitmap. Any other drawable is drawn into a new ARGB bitmap at
     * its intrinsic size, at least 1x1, since drawables without an intrinsic size report -1.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun getMapboxMap(): MapboxMap = mapView.getMapboxMap()

    /**
     * Source and layer ids shared by the setup, update, query and debug code. If a loaded style
     * already has one of these ids, the init methods reuse it instead of adding their own.
     */
    private companion object {
        private const val TAG = "MapboxMapController"
        private const val FILLS_SOURCE = "segments-batch-fills-src"
        private const val LINES_SOURCE = "segments-batch-lines-src"
        private const val DRAWING_LINE_SOURCE = "drawing-line-src"
        private const val FILLS_LAYER = "segments-batch-fills"
        private const val FILLS_OUTLINE = "segments-batch-fills-outline"
        private const val LINES_HIT_LAYER = "segments-batch-lines-hit"
        private const val LINES_LAYER = "segments-batch-lines"
        private const val DRAWING_LINE_LAYER = "drawing-line-layer"
    }
}
