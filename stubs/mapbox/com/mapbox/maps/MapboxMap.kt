// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Camera, style and queries of one [MapView]. The view is seen from straight above in Web Mercator
 * with 256 px tiles: the camera center is the view's middle, bearing turns the map (pitch is kept
 * but not drawn). Styles are not fetched: a loaded style starts empty and holds what the app adds.
 * Style loads and query results are handed over on the main looper.
 */
class MapboxMap internal constructor(private val view: View) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var style: Style? = null
    private var styleLoad = 0
    private var camera = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
    private val cameraCallbacks = mutableListOf<CameraChangedCallback>()
    private val loadingErrorCallbacks = mutableListOf<MapLoadingErrorCallback>()

    /** Null while a style is loading. */
    fun getStyle(): Style? = style

    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded) {
        val load = ++styleLoad
        style = null
        mainHandler.post {
            // A newer load supersedes this one.
            if (load != styleLoad) return@post
            if (Uri.parse(styleUri).scheme !in STYLE_SCHEMES) {
                val error = MapLoadingError(MapLoadingErrorType.STYLE, "Unsupported style URI: $styleUri")
                loadingErrorCallbacks.toList().forEach { it.run(error) }
                return@post
            }
            val loaded = Style(styleUri)
            style = loaded
            onStyleLoaded.onStyleLoaded(loaded)
        }
    }

    fun subscribeMapLoadingError(callback: MapLoadingErrorCallback) {
        loadingErrorCallbacks += callback
    }

    fun subscribeCameraChanged(callback: CameraChangedCallback) {
        cameraCallbacks += callback
    }

    fun getCameraState(): CameraState = camera

    fun setCamera(cameraOptions: CameraOptions) {
        val center = cameraOptions.center ?: camera.center
        camera = CameraState(
            Point.fromLngLat(center.longitude(), center.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE)),
            (cameraOptions.zoom ?: camera.zoom).coerceIn(MIN_ZOOM, MAX_ZOOM),
            cameraOptions.bearing ?: camera.bearing,
            cameraOptions.pitch ?: camera.pitch,
        )
        val event = CameraChanged(camera)
        cameraCallbacks.toList().forEach { it.run(event) }
    }

    /**
     * The camera that shows [bounds] whole inside the view less [padding]; null [bearing] keeps the
     * current one, [offset] moves the bounds' middle away from the padded area's middle.
     */
    fun cameraForCoordinateBounds(
        bounds: CoordinateBounds,
        padding: EdgeInsets?,
        bearing: Double?,
        pitch: Double?,
        maxZoom: Double?,
        offset: ScreenCoordinate?,
    ): CameraOptions {
        val sw = worldPixel(bounds.southwest, 0.0)
        val ne = worldPixel(bounds.northeast, 0.0)
        val b = Math.toRadians(bearing ?: camera.bearing)
        val width = abs(ne[0] - sw[0])
        val height = abs(ne[1] - sw[1])
        val edges = padding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        // The fit ignores pitch, which only passes through to the result; the SDK fits the bounds
        // as seen at that pitch.
        val scale = min(
            (view.width - edges.left - edges.right) / (width * abs(cos(b)) + height * abs(sin(b))),
            (view.height - edges.top - edges.bottom) / (width * abs(sin(b)) + height * abs(cos(b))),
        )
        val zoom = (if (scale > 0) log2(scale) else MIN_ZOOM).coerceIn(MIN_ZOOM, maxZoom ?: MAX_ZOOM)
        // Screen shift of the bounds' middle from the view's middle, turned back into world pixels.
        val sx = (edges.left - edges.right) / 2 + (offset?.x ?: 0.0)
        val sy = (edges.top - edges.bottom) / 2 + (offset?.y ?: 0.0)
        val k = 2.0.pow(zoom)
        val cx = (sw[0] + ne[0]) / 2 - (sx * cos(b) - sy * sin(b)) / k
        val cy = (sw[1] + ne[1]) / 2 - (sx * sin(b) + sy * cos(b)) / k
        val center = Point.fromLngLat(
            cx / TILE_SIZE * 360.0 - 180.0,
            Math.toDegrees(atan(sinh(PI * (1 - 2 * cy / TILE_SIZE)))),
        )
        return CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing ?: camera.bearing).pitch(pitch).build()
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val p = worldPixel(coordinate, camera.zoom)
        val c = worldPixel(camera.center, camera.zoom)
        val dx = p[0] - c[0]
        val dy = p[1] - c[1]
        val b = Math.toRadians(camera.bearing)
        return ScreenCoordinate(
            view.width / 2.0 + dx * cos(b) + dy * sin(b),
            view.height / 2.0 - dx * sin(b) + dy * cos(b),
        )
    }

    /**
     * The features of the queried layers' GeoJSON sources drawn under the pixel, topmost first:
     * later layers over earlier ones, later features over earlier ones; a feature drawn by several
     * of the layers comes once, with all of them.
     */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: QueryRenderedFeaturesCallback,
    ) {
        val style = style
        val at = geometry.screenCoordinate
        val result = if (style == null) {
            Expected<String, List<QueriedRenderedFeature>>("Style is not loaded", null)
        } else {
            val hits = LinkedHashMap<Pair<GeoJsonSource, Int>, MutableList<String>>()
            for (layer in style.layers.asReversed()) {
                if (options.layerIds != null && layer.layerId !in options.layerIds) continue
                val source = style.sources[layer.sourceId] as? GeoJsonSource ?: continue
                val features = source.data.features().orEmpty()
                for (i in features.indices.reversed()) {
                    if (options.filter?.isTrueFor(features[i]) == false) continue
                    if (layer.covers(features[i].geometry(), at, ::pixelForCoordinate)) {
                        hits.getOrPut(source to i) { mutableListOf() } += layer.layerId
                    }
                }
            }
            Expected<String, List<QueriedRenderedFeature>>(null, hits.map { (hit, layers) ->
                val (source, i) = hit
                QueriedRenderedFeature(QueriedFeature(source.queried(source.data.features().orEmpty()[i]), source.sourceId), layers)
            })
        }
        mainHandler.post { callback.run(result) }
    }

    private fun worldPixel(point: Point, zoom: Double): DoubleArray {
        val size = TILE_SIZE * 2.0.pow(zoom)
        val lat = Math.toRadians(point.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return doubleArrayOf(
            (point.longitude() + 180.0) / 360.0 * size,
            (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * size,
        )
    }

    private companion object {
        const val TILE_SIZE = 256.0
        const val MIN_ZOOM = 0.0
        const val MAX_ZOOM = 22.0
        const val MAX_LATITUDE = 85.051128779806604
        val STYLE_SCHEMES = setOf("mapbox", "https", "http", "file", "asset")
    }
}
