/*
 * Checks two rules the map depends on. The first is how SegmentFilterManager.getSegmentsToDraw
 * picks segments for each filter key, tested on plain JSONObjects. The second is how MainActivity
 * turns a raw segment body into overlays. That test signs in, waits until the server's own
 * segments are drawn, then feeds parseAndCacheSegments a crafted string and calls
 * redrawFilteredSegments. Overlays counted afterwards therefore come only from that string, and a
 * non-array body must leave none.
 */
package com.zenmetix.mobilitymap

import com.zenmetix.mobilitymap.SegmentFilterManager.ALL
import com.zenmetix.mobilitymap.SegmentFilterManager.BAD
import com.zenmetix.mobilitymap.SegmentFilterManager.GOOD
import com.zenmetix.mobilitymap.SegmentFilterManager.PENDING
import com.zenmetix.mobilitymap.SegmentFilterManager.PENDING_UPDATE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/** The rules the map jobs rest on: which segments a filter shows, and how a segment list is read. */
class MapRulesTest : AppTest() {
    /**
     * parent_id is put only when given, so the other segments have no such key at all.
     */
    private fun segment(id: Int, color: String, status: String, parentId: Int? = null) =
        JSONObject().put("id", id).put("color", color).put("status", status).apply { parentId?.let { put("parent_id", it) } }

    @Test
    fun filtersShowApprovedByColourPendingByStatusAndHideParentsOfPendingChanges() {
        val segments = listOf(
            segment(1, GOOD, "approved"),
            segment(2, BAD, "approved"),
            segment(3, BAD, "pending"),
            segment(4, GOOD, PENDING_UPDATE, parentId = 1),
            segment(5, GOOD, "approved"),
            segment(6, GOOD, PENDING_UPDATE, parentId = 0),
        )
        fun ids(filter: String) = SegmentFilterManager.getSegmentsToDraw(segments, filter).map { it.getInt("id") }
        // Segment 1 is left out because pending update 4 names it as parent. Segment 6 names
        // parent 0, which matches no segment, so nothing else is hidden.
        assertEquals(listOf(2, 3, 4, 5, 6), ids(ALL))
        assertEquals(listOf(2), ids(BAD))
        assertEquals(listOf(5), ids(GOOD))
        assertEquals(listOf(3), ids(PENDING))
        // PENDING_UPDATE selects by status: 4 and 6 are GOOD-coloured yet stay out of GOOD, which
        // holds only approved segment 5.
        assertEquals(listOf(4, 6), ids(PENDING_UPDATE))
        // An unknown key yields an empty list, not every segment.
        assertEquals(emptyList<Int>(), ids("unknown"))
    }

    @Test
    fun segmentListIsReadAsLatLonPointsWithFilledAreasAndBrokenEntriesSkipped() {
        signIn("olena", "olena123")
        val activity = app.activity as MainActivity
        val map = app.view<MapView>(R.id.mapOsmdroid)
        app.waitUntil("the server's segments") { map.overlays.any { it is Polyline } }
        // The index is appended as a digit, so pts(2) gives [[50.70, 25.30],[50.71, 25.31]]; n
        // must stay below 10 for the coordinates to stay in order.
        fun pts(n: Int) = (0 until n).joinToString(",", "[", "]") { "[50.7${it}, 25.3${it}]" }
        activity.parseAndCacheSegments(
            """[{"id":1,"color":"#00C853","status":"approved","points":${pts(2)}},
                {"id":2,"color":"#FF8C00","status":"approved","is_filled":true,"points":${pts(3)}},
                {"id":3,"color":"#FF8C00","status":"approved","is_filled":"true","points":${pts(3)}},
                {"id":4,"color":"#FF8C00","status":"approved","is_filled":1,"points":${pts(3)}},
                {"id":5,"color":"#E63946","status":"approved","is_filled":true,"points":${pts(2)}},
                {"color":"#E63946","status":"approved","points":${pts(2)}},
                {"id":6,"color":"#E63946","status":"approved","points":[]}]"""
        )
        activity.redrawFilteredSegments()
        val lines = map.overlays.filterIsInstance<Polyline>()
        // The three polygons match entries 2, 3 and 4, so is_filled given as true, "true" or 1 all
        // count. Entry 5 is filled but has two points, so it stays a line with entry 1. The
        // id-less entry and entry 6, which has no points, draw nothing.
        assertEquals(3, map.overlays.filterIsInstance<Polygon>().size)
        assertEquals(2, lines.size)
        // The first line's first point is 50.70, 25.30, so each pair is read as latitude then
        // longitude.
        assertEquals(50.70, lines[0].actualPoints[0].latitude, 1e-9)
        assertEquals(25.30, lines[0].actualPoints[0].longitude, 1e-9)

        // An object body instead of an array must also replace the cached list, leaving no segment
        // overlays after the redraw.
        activity.parseAndCacheSegments("""{"error":"unauthorized"}""")
        activity.redrawFilteredSegments()
        assertEquals(0, map.overlays.count { it is Polyline || it is Polygon })
    }
}
