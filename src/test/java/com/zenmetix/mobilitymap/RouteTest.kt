/*
 * Drives route search, building, following and errors through MainActivity against StubServer's
 * routing. The private routeNavigator field is read by reflection, so asserts can use the last
 * response and the active route id. Drawn routes are found by their colour resource. Each test
 * signs in, opens the search card, picks or types From and To, and builds. build() answers the
 * compass hint when it appears.
 */
package com.zenmetix.mobilitymap

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import kotlin.math.abs

class RouteTest : AppTest() {
    /** The middle point of вул. Залізнична, the seed's bad street between Київський майдан and Вокзал. */
    private val badStreet = GeoPoint(50.753205, 25.342402)

    /**
     * Read by reflection on every access, so it always belongs to the current activity.
     */
    private val navigator: RouteNavigatorController
        get() = MainActivity::class.java.getDeclaredField("routeNavigator").apply { isAccessible = true }
            .get(app.activity) as RouteNavigatorController
    private val map: MapView get() = app.activity.findViewById(R.id.mapOsmdroid)

    private fun text(id: Int) = app.view<TextView>(id).text.toString()
    /**
     * Each id must occur exactly once in the last response, or single throws.
     */
    private fun route(id: String) = navigator.lastResponse!!.routes.single { it.id == id }
    /**
     * Coordinates must match exactly, so the path has to contain the seed vertex itself.
     */
    private fun RouteResult.passes(p: GeoPoint) = path.any { it.latitude == p.latitude && it.longitude == p.longitude }

    /** The route polyline drawn in the colour of [colorRes] (any alpha). */
    private fun line(colorRes: Int): Polyline? = map.overlays.filterIsInstance<Polyline>()
        .firstOrNull { it.outlinePaint.color and 0xFFFFFF == context.getColor(colorRes) and 0xFFFFFF }

    private fun openSearch() {
        // The dialog after sign-in is answered first, so the search card can be clicked.
        signIn("olena", "olena123").waitUntil("the announcement") { dialog() != null }.answer("positive")
        app.click(R.id.searchCard)
    }

    /**
     * Waits 300 ms for the suggestions, then clicks the suggestion row.
     */
    private fun pick(field: Int, text: String) = app.type(field, text).wait(300).click(R.id.tvSuggestion)

    /** Build; the compass hint shows before the first build of a session. */
    private fun build() {
        app.click(R.id.btnRouteBuild)
        // The compass hint shows only before a session's first build, so it is answered only when
        // its image is present.
        if (app.dialog()?.findViewById<View>(R.id.ivCompassCalibr) != null) app.answer("positive")
    }

    /** Two picked places -> both routes drawn with A/B, map fitted; bad streets only when allowed; Clear resets. */
    @Test
    fun routeBetweenTwoPickedPlaces() {
        openSearch()
        app.click(R.id.etRouteFrom)
        pick(R.id.etRouteFrom, "Київський")
        pick(R.id.etRouteDestination, "Вокзал")
        build()

        // A successful build leaves no dialog.
        assertNull(app.dialog())
        assertEquals("Вокзал", text(R.id.tvRouteSearch))
        for (r in navigator.lastResponse!!.routes) {
            assertTrue(r.found)
            assertFalse(r.passes(badStreet))
            val b = r.breakdown!!
            // The breakdown's parts sum exactly to its total, and the total is within 2 m of the
            // path's own length.
            assertEquals(b.totalM, b.goodM + b.mediumM + b.badM)
            assertTrue(abs(b.totalM - RouteGeometry.pathLengthM(r.path)) < 2)
        }
        val quality = line(R.color.lmm_route_quality)!!
        val shortest = line(R.color.lmm_route_shortest)!!
        assertNull(quality.outlinePaint.pathEffect)
        // The quality route is drawn solid and the shortest one with a path effect, so the two
        // lines can be told apart.
        assertNotNull(shortest.outlinePaint.pathEffect)
        assertEquals(route("quality").path, quality.actualPoints)
        val ends = navigator.lastResponse!!.let { listOf(it.from!!, it.to!!) }.map { GeoPoint(it.lat, it.lng) }
        assertTrue(map.overlays.filterIsInstance<Marker>().map { it.position }.containsAll(ends))
        // The map is fitted so that every point of the quality route is inside the visible box.
        assertTrue(route("quality").path.all { map.boundingBox.contains(it) })
        // the breakdown card of each route; a tap on one makes it the route to follow
        val cards = app.activity.findViewById<View>(R.id.routeGuideCard).findViewWithTag<android.view.ViewGroup>("routeResults")
        // Cards are tagged with route ids, quality first; quality starts selected.
        assertEquals(listOf("quality", "shortest"), (0 until cards.childCount).map { cards.getChildAt(it).tag })
        assertTrue(cards.findViewWithTag<View>("quality").isSelected)
        val total = route("shortest").breakdown!!.totalM
        assertTrue(cards.findViewWithTag<View>("shortest").findViewById<TextView>(R.id.tvRouteResultStats).text
            .startsWith(app.activity.getString(R.string.route_total_m, total)))
        cards.findViewWithTag<View>("shortest").performClick()
        assertEquals("shortest", navigator.activeRouteId)
        // Picking a card makes that route the one to follow, and the status shows its length as
        // whole metres.
        assertEquals(app.activity.getString(R.string.route_follow_ready, RouteGeometry.pathLengthM(route("shortest").path).toInt()),
            text(R.id.tvRouteGuideStatus))

        // Allowing bad streets and building again lets only the shortest route use the bad street.
        app.click(R.id.searchCard).click(R.id.cbRouteAllowBad)
        build()
        assertTrue(route("shortest").passes(badStreet))
        assertTrue(route("shortest").breakdown!!.badM > 0)
        assertFalse(route("quality").passes(badStreet))

        // Clear resets the summary, both fields, both lines and the guide card.
        app.click(R.id.searchCard).click(R.id.btnRouteClear)
        assertEquals(app.activity.getString(R.string.route_search_hint), text(R.id.tvRouteSearch))
        assertEquals("", text(R.id.etRouteFrom) + text(R.id.etRouteDestination))
        assertNull(line(R.color.lmm_route_quality))
        assertNull(line(R.color.lmm_route_shortest))
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.routeGuideCard).visibility)
    }

    /** A route from my location; Follow -> metres left, off path over 35 m, arrived within 25 m; Stop; Close. */
    @Test
    fun followARouteFromMyLocation() {
        signIn("olena", "olena123").waitUntil("the announcement") { dialog() != null }.answer("positive")
        // A fix is sent first, so a build from my location has a position.
        app.fix(GeoPoint(50.75033, 25.33843))
        app.click(R.id.searchCard)
        pick(R.id.etRouteDestination, "Вокзал")
        build()
        // From that fix the route to the station is 1357 m.
        assertEquals(app.activity.getString(R.string.route_follow_ready, 1357), text(R.id.tvRouteGuideStatus))

        app.click(R.id.btnRouteFollow)
        assertEquals(app.activity.getString(R.string.route_follow_stop), text(R.id.btnRouteFollow))
        assertEquals(app.activity.getString(R.string.route_follow_remaining, 1357), text(R.id.tvRouteGuideStatus))
        app.fix(GeoPoint(50.7505, 25.3407)) // 31 m beside вул. Карпенка-Карого
        // This fix is 31 m from the path, under the 35 m limit, so the metres left are shown.
        assertEquals(app.activity.getString(R.string.route_follow_remaining, 1198), text(R.id.tvRouteGuideStatus))
        app.fix(GeoPoint(50.75058, 25.3407)) // 40 m beside it
        // At about 40 m the 35 m limit is passed, so the off-path message shows the computed 39 m.
        assertEquals(app.activity.getString(R.string.route_follow_off_path, 39), text(R.id.tvRouteGuideStatus))
        app.fix(GeoPoint(50.7559, 25.34631))
        // With 30 m left the arrival radius of 25 m is not reached yet.
        assertEquals(app.activity.getString(R.string.route_follow_remaining, 30), text(R.id.tvRouteGuideStatus))
        app.fix(GeoPoint(50.755992, 25.346284))
        assertEquals(app.activity.getString(R.string.route_follow_arrived), text(R.id.tvRouteGuideStatus))

        app.click(R.id.btnRouteFollow)
        // After Stop the button offers Start again, and later fixes leave the status at the
        // route's full length.
        assertEquals(app.activity.getString(R.string.route_follow_start), text(R.id.btnRouteFollow))
        app.fix(GeoPoint(50.7525, 25.3410))
        assertEquals(app.activity.getString(R.string.route_follow_ready, 1357), text(R.id.tvRouteGuideStatus))

        // Close hides the guide card, removes the route line and resets the search summary.
        app.click(R.id.btnRouteClose)
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.routeGuideCard).visibility)
        assertNull(line(R.color.lmm_route_quality))
        assertEquals(app.activity.getString(R.string.route_search_hint), text(R.id.tvRouteSearch))
    }

    /** No location, a place that matches nothing, an expired session, no network: each its message. */
    @Test
    fun buildErrors() {
        openSearch()
        pick(R.id.etRouteDestination, "Вокзал")
        // With From empty the route starts at my location, so a permission request follows.
        build() // from my location, which the user does not share
        app.answerPermissions(grant = false)
        assertEquals(app.activity.getString(R.string.route_no_location), text(R.id.tvRouteError))

        app.click(R.id.etRouteFrom)
        pick(R.id.etRouteFrom, "Театр")
        // The destination is typed without a pick; it matches nothing, so no route is found.
        app.type(R.id.etRouteDestination, "Ґрунвальд")
        build()
        assertEquals(app.activity.getString(R.string.route_not_found), text(R.id.tvRouteError))

        pick(R.id.etRouteDestination, "Вокзал")
        // Clearing the sessions makes the server refuse the build; its own message is shown.
        server.store.sessions.clear()
        build()
        assertEquals("Потрібно увійти", text(R.id.tvRouteError))

        // With the server stopped the build fails with a network error, after which the button is
        // usable again and the summary is reset.
        server.stop()
        build()
        assertEquals(app.activity.getString(R.string.route_network_error), text(R.id.tvRouteError))
        assertTrue(app.view<View>(R.id.btnRouteBuild).isEnabled)
        assertEquals(app.activity.getString(R.string.route_search_hint), text(R.id.tvRouteSearch))
    }

    /** From and To text typed over a picked place (or a built route) is what gets routed. */
    @Test
    fun editedTextAfterAPickIsRouted() {
        openSearch()
        app.click(R.id.etRouteFrom)
        pick(R.id.etRouteFrom, "Театр")
        pick(R.id.etRouteDestination, "Вокзал")
        build()
        // A picked place is routed by its title.
        assertEquals("Театральний майдан", navigator.lastResponse!!.from!!.title())

        app.click(R.id.searchCard)
        // Text typed over earlier picks replaces them, so the typed From and To are what gets
        // routed.
        app.type(R.id.etRouteFrom, "ЦУМ").type(R.id.etRouteDestination, "Університет")
        build()
        assertEquals("ЦУМ", navigator.lastResponse!!.from!!.title())
        assertEquals("Університет", text(R.id.tvRouteSearch))
        // The quality route ends at the point the server resolves for the typed destination.
        assertEquals(GeoPoint(50.751678, 25.329908), route("quality").path.last())
    }
}
