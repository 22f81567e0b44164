/*
 * Measures distances between osmdroid GeoPoints with the haversine formula in metres, and builds
 * route measures on top of it: total polyline length, the closest point on a path to a location,
 * the distance left after that point, and a thinned-out copy of the path. The usual order is
 * nearestOnPath first, then its result goes to remainingDistanceM, which measures the whole path
 * again on each call. The object holds no mutable state.
 */
package com.zenmetix.mobilitymap

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint

object RouteGeometry {
    /**
     * Mean Earth radius, so every distance returned here is in metres.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    fun distanceM(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        // h is the haversine of the central angle; atan2(sqrt(h), sqrt(1 - h)) gives half that
        // angle, hence the factor 2.
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2.0 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h))
    }

    fun pathLengthM(path: List<GeoPoint>): Double {
        // An empty or single-point path has no segments, so its length is 0.
        if (path.size < 2) return 0.0
        var total = 0.0
        for (index in 0 until path.lastIndex) {
            total += distanceM(path[index], path[index + 1])
        }
        return total
    }

    fun nearestOnPath(point: GeoPoint, path: List<GeoPoint>): NearestOnPath? {
        // A path of fewer than two points gives null, which callers must handle.
        if (path.size < 2) return null
        var bestDistance = Double.MAX_VALUE
        var bestSegment = 0
        var bestProjected = path.first()
        var bestAlong = 0.0
        var accumulated = 0.0

        for (segmentIndex in 0 until path.lastIndex) {
            val segmentStart = path[segmentIndex]
            val segmentEnd = path[segmentIndex + 1]
            val segmentLength = distanceM(segmentStart, segmentEnd)
            val projected = projectOntoSegment(point, segmentStart, segmentEnd)
            val distance = distanceM(point, projected)
            // The metres from the segment start to the projected point are added to the lengths of
            // all earlier segments.
            val along = accumulated + distanceM(segmentStart, projected)

            // A strict comparison keeps the earliest segment when two are equally close.
            if (distance < bestDistance) {
                bestDistance = distance
                bestSegment = segmentIndex
                bestProjected = projected
                bestAlong = along
            }

            accumulated += segmentLength
        }

        return NearestOnPath(
            segmentIndex = bestSegment,
            projectedPoint = bestProjected,
            distanceFromPathM = bestDistance,
            distanceAlongPathM = bestAlong
        )
    }

    fun remainingDistanceM(path: List<GeoPoint>, nearest: NearestOnPath): Int {
        val total = pathLengthM(path)
        // The result is clamped at zero, then truncated, so 1234.9 m gives 1234.
        return (total - nearest.distanceAlongPathM).coerceAtLeast(0.0).toInt()
    }

    fun sampleWaypoints(path: List<GeoPoint>, maxPoints: Int): List<GeoPoint> {
        if (path.size <= maxPoints) return path
        // This is reached only when the path is longer than maxPoints, so a maxPoints of 0 or 1
        // still yields both endpoints.
        if (maxPoints < 2) return listOf(path.first(), path.last())

        val sampled = ArrayList<GeoPoint>(maxPoints)
        for (index in 0 until maxPoints) {
            // Integer division spreads the picks evenly and includes both ends; for example,
            // lastIndex 9 with maxPoints 4 picks 0, 3, 6 and 9.
            val sourceIndex = (path.lastIndex * index) / (maxPoints - 1)
            sampled.add(path[sourceIndex.coerceIn(0, path.lastIndex)])
        }
        return sampled
    }

    // Projects in plain lon/lat space, clamped to the segment.
    private fun projectOntoSegment(point: GeoPoint, start: GeoPoint, end: GeoPoint): GeoPoint {
        val deltaLon = end.longitude - start.longitude
        val deltaLat = end.latitude - start.latitude

        // A zero-length segment would make the denominator below zero.
        if (deltaLon == 0.0 && deltaLat == 0.0) {
            return start
        }

        // t is how far along the segment the perpendicular foot lies, with degrees treated as flat
        // x/y. Clamping t to 0..1 snaps a foot that falls outside the segment to the nearer
        // endpoint.
        val t = (
            ((point.longitude - start.longitude) * deltaLon +
                (point.latitude - start.latitude) * deltaLat) /
                (deltaLon * deltaLon + deltaLat * deltaLat)
            ).coerceIn(0.0, 1.0)

        return GeoPoint(
            start.latitude + t * deltaLat,
            start.longitude + t * deltaLon
        )
    }
}
