/*
 * Runs each map feature end to end through MainActivity against the StubServer seed. The features
 * covered are: segment visibility by role, the kept filter and legend, segment details with the
 * full-screen photo, translated details, comments, location following, and the tile style.
 * Expected segments come from server.store, so drawn() compares osmdroid polylines with the
 * server's own points and colours. Most tests answer the dialog that follows sign-in before
 * touching the map.
 */
package com.zenmetix.mobilitymap

import android.Manifest
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf

/** The map jobs, each through MainActivity as the app opens it. */
class MapTest : AppTest() {
    /** A vertex of seed segment 13, "вул. Залізнична": bad, two photos, two comments. */
    private val zaliznychna = GeoPoint(50.753205, 25.342402)

    /**
     * A getter, so each use finds the map of the current activity, including after restart().
     */
    private val map get() = app.view<MapView>(R.id.mapOsmdroid)

    /** The segments drawn on the osmdroid map: (points, colour). */
    private fun drawn(): Set<Pair<List<List<Double>>, String>> = map.overlays.filterIsInstance<Polyline>()
        .map { line -> line.actualPoints.map { listOf(it.latitude, it.longitude) } to "#%06X".format(line.outlinePaint.color and 0xFFFFFF) }
        .toSet()

    /** Seed segment [id] as drawn: its points in [colour], by default its condition colour. */
    private fun seg(id: Int, colour: String? = null) = server.store.segment(id)!!.let { it.points to (colour ?: it.color) }

    /**
     * Reads any TextView by id, whether it is on the screen or in a dialog.
     */
    private fun dialogText(id: Int) = app.view<TextView>(id).text.toString()

    /**
     * Waits for the dialog that follows sign-in and presses its positive button.
     */
    private fun closeAnnouncement() = app.waitUntil("announcement") { dialog() != null }.answer("positive")

    /** Approved segments in their colours; the author sees her own pending ones, staff every pending one. */
    @Test
    fun verifiedUserSeesOwnPendingSegmentsAndStaffSeesAllPending() {
        signIn("olena", "olena123")
        closeAnnouncement()
        // 16 is olena's pending segment, 18 her pending change of 1 (drawn instead of it), 17 someone else's
        val approved = (2..15).map { seg(it) }
        // Seeds 2 to 15 appear in their condition colours. Pending segment 16 uses #007BFF, and
        // pending change 18 uses #9C27B0.
        assertEquals((approved + seg(16, "#007BFF") + seg(18, "#9C27B0")).toSet(), drawn())

        // Logout from Settings returns to the login form, which is filled directly because the
        // intro flag is already set.
        app.nav("nav_settings").click(R.id.logoutBtn)
        app.type(R.id.usernameInput, "moder").type(R.id.passwordInput, "moder123").click(R.id.loginBtn)
        // MainActivity shows before the segment list arrives, so the wait also needs at least one
        // drawn segment.
        app.waitUntil("the map") { activity is MainActivity && drawn().isNotEmpty() }
        // The staff account additionally sees segment 17, in the same pending colour.
        assertEquals((approved + seg(16, "#007BFF") + seg(17, "#007BFF") + seg(18, "#9C27B0")).toSet(), drawn())
    }

    /** The filter "bad" leaves the red segments; filter and a hidden legend stay after a restart. */
    @Test
    fun filterAndLegendAreKeptAcrossRestarts() {
        signIn("olena", "olena123")
        closeAnnouncement()
        // Clicking the filter card opens a choice that is answered by its label; "Поганий стан"
        // leaves seeds 13 to 15.
        app.click(R.id.filterCard).answer("Поганий стан")
        val bad = setOf(seg(13), seg(14), seg(15))
        assertEquals(bad, drawn())
        assertEquals(View.VISIBLE, app.view<View>(R.id.legendCard).visibility)
        app.click(R.id.fabLegendInfo)
        assertEquals(View.GONE, app.view<View>(R.id.legendCard).visibility)

        // The wait needs drawn segments again, because the comparison below must not run against
        // an empty map.
        app.restart().waitUntil("the map") { activity is MainActivity && drawn().isNotEmpty() }
        assertEquals(bad, drawn())
        assertEquals("Поганий стан", dialogText(R.id.tvFilterLabel))
        assertEquals(View.GONE, app.view<View>(R.id.legendCard).visibility)
        app.click(R.id.fabLegendInfo)
        assertEquals(View.VISIBLE, app.view<View>(R.id.legendCard).visibility)
    }

    /** A tap on a segment shows its details; a photo opens full screen (zoom, rotate, close). */
    @Test
    fun tapOnSegmentShowsDetailsAndPhotoOpensFullScreen() {
        signIn("olena", "olena123")
        closeAnnouncement()
        app.tapMap(zaliznychna)
        assertEquals("вул. Залізнична", dialogText(R.id.tvDetailName))
        assertEquals("Стан: Поганий стан", dialogText(R.id.tvDetailCondition))
        assertEquals("Примітка: Розбитий тротуар, немає пандусів", dialogText(R.id.tvDetailNote))
        // Only the shape dd.MM.yyyy HH:mm is checked, not the time itself.
        assertTrue(dialogText(R.id.tvDetailLastModified).matches(Regex("Оновлено: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertEquals("Фото: 2", dialogText(R.id.tvDetailPhotosCount))
        assertEquals("Коментарі (2)", dialogText(R.id.btnSegmentComments))
        val photo = app.view("photosContainer/0") as ImageView
        // The thumbnail gets its drawable later than the details text, so the click waits for it.
        app.waitUntil("the photo") { photo.drawable != null }

        photo.performClick()
        app.settle()
        val full = app.view<ZoomableImageView>(R.id.fullScreenImageView)
        app.waitUntil("the full-size photo") { full.drawable != null }
        // Element 0 of the 3×3 image matrix is the x scale, the fitted scale before any zoom.
        val fit = FloatArray(9).also { full.imageMatrix.getValues(it) }[0]
        doubleTap(full)
        // One double tap must exactly double the fitted scale.
        assertEquals(2 * fit, FloatArray(9).also { full.imageMatrix.getValues(it) }[0], 0.001f)
        app.click(R.id.btnRotateFullScreen)
        // Each rotate click turns the view itself, so its rotation property reads 90 after one
        // click.
        assertEquals(90f, full.rotation)
        app.click(R.id.btnCloseFullScreen)
        // Closing the photo returns to the details, which are still open.
        assertEquals("вул. Залізнична", dialogText(R.id.tvDetailName))
    }

    /**
     * Sends two down/up pairs at the view's centre, each held 30 ms.
     */
    private fun doubleTap(v: View) {
        val x = v.width / 2f
        val y = v.height / 2f
        for (i in 0..1) {
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0))
            // Robolectric's clock only advances when the main looper is idled. Idling 80 ms spaces
            // the taps well inside the platform double-tap timeout, so the view sees a double tap.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(80))
        }
        app.settle()
    }

    /** With the English UI and auto-translate on, the details show the name and note translated. */
    @Test
    fun englishUiWithAutoTranslateShowsTranslatedDetails() {
        skipIntro()
        // The language button on the login screen switches the interface to English before
        // sign-in.
        app.launch().click(R.id.btnLangEn)
        app.type(R.id.usernameInput, "olena").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        closeAnnouncement()
        // Auto-translate is a Settings switch; going back to the map tab makes the next tap use
        // it.
        app.nav("nav_settings").click(R.id.switchTranslateInfo).nav("nav_map")
        // The detail name first reads "Loading…" while the translation is fetched, so the asserts
        // wait until it changes.
        app.tapMap(zaliznychna).waitUntil("the translation") { !dialogText(R.id.tvDetailName).startsWith("Loading") }
        assertEquals("vul. Zaliznychna", dialogText(R.id.tvDetailName))
        assertEquals("Note: Rozbytyi trotuar, nemaie pandusiv", dialogText(R.id.tvDetailNote))
        assertEquals("Condition: Bad", dialogText(R.id.tvDetailCondition))
    }

    /** A guest reads comments only; a user posts one, deletes it, and opens an author's profile. */
    @Test
    fun commentsAreReadByGuestsAndPostedAndDeletedByTheirAuthor() {
        skipIntro()
        // A guest enters without an account, so commenting must be disabled.
        app.launch().click(R.id.guestBtn)
        app.tapMap(zaliznychna).click(R.id.btnSegmentComments)
        // Seed segment 13 has two comments, so two rows mean the list has loaded.
        app.waitUntil("the comments") { app.view<RecyclerView>(R.id.rvComments).childCount == 2 }
        assertFalse(app.view<EditText>(R.id.etComment).isEnabled)
        assertEquals("Увійдіть, щоб коментувати", dialogText(R.id.tvCommentsDisabled))

        // For a guest the menu button leads to the login form filled below.
        app.click(R.id.btnCloseComments).click(R.id.btnCloseDetails).click(R.id.menuButton)
        app.type(R.id.usernameInput, "olena").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        closeAnnouncement()
        app.tapMap(zaliznychna).click(R.id.btnSegmentComments)
        val list = app.view<RecyclerView>(R.id.rvComments)
        app.type(R.id.etComment, "Тут поставили пандус").click(R.id.btnSendComment)
        app.waitUntil("the new comment") { list.childCount == 3 }
        assertEquals("Коментарі (3)", dialogText(R.id.tvCommentsTitle))
        // The new comment is appended last, at index 2.
        val mine = list.getChildAt(2)
        assertEquals("Тут поставили пандус", mine.findViewById<TextView>(R.id.tvCommentBody).text.toString())
        // only her own comments can be deleted, not the admin's
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.btnDeleteComment).visibility)
        mine.findViewById<View>(R.id.btnDeleteComment).performClick()
        // Deletion asks for confirmation. After the positive answer, the store itself must hold
        // only the two original comments for segment 13.
        app.settle().answer("positive").waitUntil("the deletion") { list.childCount == 2 }
        assertEquals(2, server.store.comments.count { it.segmentId == 13 })

        // The first comment's author is the admin; clicking the name opens PublicUserActivity for
        // that account.
        list.getChildAt(0).findViewById<View>(R.id.tvCommentAuthor).performClick()
        app.settle()
        assertTrue(app.activity is PublicUserActivity)
        app.waitUntil("the profile") { dialogText(R.id.tvPublicUserUsername) == "@admin" }
    }

    /** "My location" asks for the permission, shows the calibration once, then follows the fixes. */
    @Test
    fun myLocationAsksPermissionCalibratesOnceAndFollowsTheFixes() {
        signIn("olena", "olena123")
        closeAnnouncement()
        app.click(R.id.fabMyLocation)
        // Only fine location is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        app.answerPermissions(grant = true)
        // The calibration dialog is found by scanning its window's views for the title text.
        assertNotNull(app.dialog()?.window?.decorView?.let { app.views(it) }?.find {
            it is TextView && it.text.toString() == "Калібрування компаса"
        })
        app.answer("positive")

        val here = GeoPoint(50.7440, 25.3250)
        // app.fix delivers a location fix; the map must place exactly one marker there and centre
        // on it.
        app.fix(here)
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals(here, marker.position)
        // 1e-4 degrees is about 11 m, so the centring is checked loosely.
        assertEquals(here.latitude, map.mapCenter.latitude, 1e-4)
        assertEquals(here.longitude, map.mapCenter.longitude, 1e-4)
        // walking north-east turns the heading marker to the course
        val next = GeoPoint(50.7445, 25.3258)
        app.fix(next)
        assertEquals(next, marker.position)
        // The second fix lies north-east of the first, so the course-based rotation cannot stay 0.
        assertNotEquals(0f, marker.rotation)

        app.click(R.id.fabMyLocation)
        // A second tap shows no dialog, so the calibration appears only once.
        assertEquals(null, app.dialog())
    }

    /** The map config is there when the map is built; the style follows the theme; beta brings Mapbox. */
    @Test
    fun mapStyleFollowsTheThemeAndBetaBringsTheMapboxEngine() {
        signIn("olena", "olena123")
        closeAnnouncement()
        // The light theme uses the lmm-standard tile source.
        assertEquals("© OpenStreetMap contributors © CARTO", map.tileProvider.tileSource.copyrightNotice)
        assertEquals("lmm-standard", map.tileProvider.tileSource.name())
        app.nav("nav_settings").click(R.id.rbThemeDark).nav("nav_map")
        // Switching to the dark theme changes the osmdroid tile source on return to the map.
        assertEquals("lmm-dark", map.tileProvider.tileSource.name())

        // The beta switch adds a Mapbox MapView and hides the osmdroid one; the wait polls until
        // the Mapbox view exists.
        app.nav("nav_settings").click(R.id.switchBetaProgram)
        val mapbox = app.waitUntil("the Mapbox engine") { views(activity.window.decorView).any { it is com.mapbox.maps.MapView } }
            .views(app.activity.window.decorView).filterIsInstance<com.mapbox.maps.MapView>().single()
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.mapOsmdroid).visibility)
        app.nav("nav_map")
        // The dark theme chosen earlier carries over to the Mapbox style.
        assertEquals("mapbox://styles/mapbox/dark-v11", mapbox.getMapboxMap().getStyle()?.styleURI)
        app.tapMap(zaliznychna)
        // A tap on the Mapbox engine still opens the segment details.
        assertEquals("вул. Залізнична", dialogText(R.id.tvDetailName))
    }
}
