package com.zenmetix.mobilitymap

import org.osmdroid.util.GeoPoint

/** The point of a path nearest to a location ([RouteGeometry.nearestOnPath]). */
data class NearestOnPath(
    val segmentIndex: Int,
    val projectedPoint: GeoPoint,
    val distanceFromPathM: Double,
    val distanceAlongPathM: Double
)
