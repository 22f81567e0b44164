// Stand-in for the Mapbox Maps SDK, written for this app's MapboxMapController.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import kotlin.math.hypot

/** Fills polygons. */
class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    /**
     * There are just these setters, each taking one argument type; the SDK's FillLayer has many
     * more properties and overloads.
     */
    fun fillColor(color: Expression) = apply { properties["fill-color"] = color }
    fun fillOpacity(opacity: Double) = apply { properties["fill-opacity"] = opacity }

    override fun covers(geometry: Geometry?, at: ScreenCoordinate, project: (Point) -> ScreenCoordinate): Boolean {
        // Only a Polygon can be hit here; the SDK's fill layer also draws MultiPolygon features.
        val rings = (geometry as? Polygon)?.coordinates()?.map { ring -> ring.map(project) } ?: return false
        // Inside the outer ring and in none of the holes.
        return rings.isNotEmpty() && inside(at, rings[0]) && rings.drop(1).none { inside(at, it) }
    }

    private fun inside(p: ScreenCoordinate, ring: List<ScreenCoordinate>): Boolean {
        var inside = false
        var j = ring.lastIndex
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
            j = i
        }
        return inside
    }
}

/** Strokes lines and polygon rings, [lineWidth] px wide (1 unless set) with round caps and joins. */
class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun lineColor(color: Expression) = apply { properties["line-color"] = color }
    fun lineColor(color: String) = apply { properties["line-color"] = color }
    fun lineWidth(width: Double) = apply { properties["line-width"] = width }
    fun lineOpacity(opacity: Double) = apply { properties["line-opacity"] = opacity }
    fun lineCap(cap: LineCap) = apply { properties["line-cap"] = cap }
    fun lineJoin(join: LineJoin) = apply { properties["line-join"] = join }

    override fun covers(geometry: Geometry?, at: ScreenCoordinate, project: (Point) -> ScreenCoordinate): Boolean {
        // Points and multi-part geometries hit nothing here, while the SDK's line layer also draws
        // MultiLineString and MultiPolygon features.
        val lines = when (geometry) {
            is LineString -> listOf(geometry.coordinates())
            is Polygon -> geometry.coordinates()
            else -> return false
        }
        val halfWidth = (properties["line-width"] as? Double ?: 1.0) / 2
        return lines.any { line ->
            line.map(project).zipWithNext().any { (a, b) -> distance(at, a, b) <= halfWidth }
        }
    }

    /** Pixel distance from [p] to the segment [a]-[b]. */
    private fun distance(p: ScreenCoordinate, a: ScreenCoordinate, b: ScreenCoordinate): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val length2 = dx * dx + dy * dy
        val t = if (length2 == 0.0) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / length2).coerceIn(0.0, 1.0)
        return hypot(p.x - a.x - t * dx, p.y - a.y - t * dy)
    }
}

fun fillLayer(layerId: String, sourceId: String, block: FillLayer.() -> Unit): FillLayer =
    FillLayer(layerId, sourceId).apply(block)

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)
