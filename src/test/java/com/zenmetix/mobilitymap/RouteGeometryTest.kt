/*
 * Checks RouteGeometry's pure functions on hand-made paths. It projects a point onto the nearest
 * leg, giving the distance from the path and the distance along it. It then derives the metres
 * left from that projection, and thins a point list to a chosen count. No Android or server is
 * involved, so plain JUnit runs it.
 */
package com.zenmetix.mobilitymap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.osmdroid.util.GeoPoint

class RouteGeometryTest {
    // Three points along one street, about 111 m apart (0.001 degree of latitude).
    private val path = listOf(GeoPoint(50.740, 25.320), GeoPoint(50.741, 25.320), GeoPoint(50.742, 25.320))

    @Test
    fun nearestPointIsProjectedOntoTheClosestSegment() {
        // The point is 0.0005° east of the second leg's middle. It projects onto leg 1 at
        // (50.7415, 25.320). Its distance is 0.0005° of longitude at about 50.74° latitude,
        // roughly 35 m. Along the path it is 111.2 m plus 55.6 m, 166.8 m.
        val nearest = RouteGeometry.nearestOnPath(GeoPoint(50.7415, 25.3205), path)!!
        assertEquals(1, nearest.segmentIndex)
        assertEquals(50.7415, nearest.projectedPoint.latitude, 1e-9)
        assertEquals(25.320, nearest.projectedPoint.longitude, 1e-9)
        assertEquals(35.3, nearest.distanceFromPathM, 0.5)
        assertEquals(166.8, nearest.distanceAlongPathM, 0.5)
        // The path is 222.4 m long, and 222.4 minus 166.8 leaves 55.6 m, returned as 55.
        assertEquals(55, RouteGeometry.remainingDistanceM(path, nearest))
    }

    @Test
    fun beyondTheEndClampsToTheLastPointAndNothingRemains() {
        val nearest = RouteGeometry.nearestOnPath(GeoPoint(50.750, 25.320), path)!!
        // A point past the end projects onto the last point, not beyond it.
        assertEquals(50.742, nearest.projectedPoint.latitude, 1e-9)
        assertEquals(0, RouteGeometry.remainingDistanceM(path, nearest))
        // A one-point path has no leg, so there is nothing to project onto.
        assertNull(RouteGeometry.nearestOnPath(GeoPoint(50.740, 25.320), path.take(1)))
    }

    @Test
    fun samplingKeepsBothEndsAndSpreadsTheRest() {
        val ten = (0 until 10).map { GeoPoint(50.0 + it, 25.0) }
        // Four of ten points are taken at indices 0, 3, 6 and 9, so both ends are kept and the
        // gaps are even.
        assertEquals(listOf(50.0, 53.0, 56.0, 59.0), RouteGeometry.sampleWaypoints(ten, 4).map { it.latitude })
        // Asking for a single point still returns both ends.
        assertEquals(listOf(50.0, 59.0), RouteGeometry.sampleWaypoints(ten, 1).map { it.latitude })
    }
}
