/*
 * Runs segment work end to end against the Store of the stub server. Each test signs in, acts on
 * the map and dialogs through AppDriver, and then checks both what the screen shows and what the
 * Store now holds. Map taps aim at fixed coordinates: free points for drawing new segments, or the
 * middles of seeded segments whose ids the assertions read back. Reads and changes of the Store
 * take the monitor of server.store. Some tests hold that same monitor on purpose to keep the
 * server from answering until a dialog has been closed.
 */
package com.zenmetix.mobilitymap

import android.view.View
import android.widget.TextView
import com.zenmetix.mobilitymap.stubserver.BAD
import com.zenmetix.mobilitymap.stubserver.MEDIUM
import com.zenmetix.mobilitymap.stubserver.MINUTE
import com.zenmetix.mobilitymap.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Adding, editing, proposing, deleting and moderating segments; limits and notices. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SegmentEditingTest : AppTest() {
    // three points clear of the seed's segments
    private val a = GeoPoint(50.7600, 25.3100)
    /**
     * Each point is 0.0010° north and 0.0030° east of the one before, so b lies exactly halfway
     * between a and c.
     */
    private val b = GeoPoint(50.7610, 25.3130)
    private val c = GeoPoint(50.7620, 25.3160)
    // middles of seed segments: 3 (olena's), 13 (two photos), 15, 16 (olena's pending), 17 (pending), 18 (olena's proposal on 1)
    private val seg3 = GeoPoint(50.750106, 25.343112)
    private val seg13 = GeoPoint(50.753205, 25.342402)
    private val seg15 = GeoPoint(50.744492, 25.340557)
    private val seg16 = GeoPoint(50.749432, 25.330618)
    private val seg17 = GeoPoint(50.749432, 25.351915)
    private val seg18 = GeoPoint(50.747321, 25.328062)

    /**
     * Resolves through the current activity, so the expected text follows whatever locale the app
     * is showing.
     */
    private fun str(id: Int, vararg args: Any): String = app.activity.getString(id, *args)
    private fun text(id: Int) = app.view<TextView>(id).text.toString()
    /**
     * The quoted text only labels the wait. The condition searches the whole screen dump for the
     * text, so any view or dialog that shows it satisfies the wait.
     */
    private fun shows(text: String) = app.waitUntil("\"$text\"") { screen().contains(text) }
    /**
     * Runs the block under the monitor of server.store and returns its result. Tests lean on this
     * same monitor when they want the server to wait.
     */
    private fun <T> store(read: Store.() -> T): T = synchronized(server.store) { server.store.read() }
    private fun segment(id: Int) = store { segment(id) }
    /**
     * The username is resolved to its id first, and a missing user throws through !!. The result
     * is the messages of that user's notifications, in Store order.
     */
    private fun notices(user: String) = store { notifications.filter { it.userId == user(user)!!.id }.map { it.message } }

    /** Signs in and closes the server's announcement. */
    private fun enter(user: String, password: String): AppDriver {
        // Waits for the announcement dialog and confirms it. The driver is returned so that
        // navigation can be chained on.
        signIn(user, password)
        return app.waitUntil("the announcement") { dialog() != null }.answer("positive")
    }

    /** A picked photo is uploaded once its remove mark shows. */
    private fun uploaded() = app.waitUntil("the upload") { screen().contains("TextView \"X\"") }

    /**
     * Long-presses each point in the given order. In add mode the tests count these presses as
     * added points.
     */
    private fun addPoints(vararg points: GeoPoint) = points.forEach { app.tapMap(it, long = true) }

    @Test
    fun j17_verifiedUserDrawsASegmentAndSubmitsItForModeration() {
        enter("olena", "olena123").nav("nav_add")
        // The verified account starts with 4 posts left, and a successful submit brings it to 3
        // (checked below).
        assertEquals(str(R.string.segments_remaining, 4), text(R.id.tvSegmentsLimit))
        // The extra short tap and long-press on b must leave the count at three, as the pencil's
        // dialog reports.
        addPoints(a, b, c)
        app.tapMap(b)
        addPoints(b)
        app.click(R.id.fabPencil)
        assertEquals(str(R.string.points_count, 3), text(R.id.tvPointsCount))
        app.type(R.id.etName, "Нова ділянка").type(R.id.etNote, "Вузько").click(R.id.colorOrange)
        app.click(R.id.btnPickPhotos).pickImages("p1")
        uploaded()
        app.click(R.id.btnSaveArea)
        shows(str(R.string.segment_submitted_title))
        shows(str(R.string.segments_remaining, 3))
        val s = store { segments.single { it.name == "Нова ділянка" } }
        // The orange colour is stored as MEDIUM. A verified user's new segment stays pending and
        // keeps all 3 points and the 1 uploaded photo.
        assertEquals(listOf("pending", MEDIUM, "Вузько", 3, 1), listOf(s.status, s.color, s.note, s.points.size, s.photos.size))
    }

    @Test
    fun j18_staffRenamesASegmentAndRemovesAPhoto() {
        enter("moder", "moder123")
        // Segment 13 is seeded with two photos. answer("X") presses one remove mark, so the saved
        // segment keeps 1.
        app.tapMap(seg13).click(R.id.btnEditDetails)
        app.type(R.id.etName, "вул. Залізнична (ремонт)").answer("X").click(R.id.btnSaveArea)
        shows(str(R.string.changes_saved))
        assertEquals(listOf("вул. Залізнична (ремонт)", 1), segment(13)!!.let { listOf(it.name, it.photos.size) })
    }

    @Test
    fun j19_verifiedUserProposesAChangeWithAPhoto() {
        enter("olena", "olena123")
        app.tapMap(seg3).click(R.id.btnProposeDetails)
        app.type(R.id.etName, "вул. Карпенка-Карого (ремонт)").click(R.id.colorRed)
        app.click(R.id.btnPickPhotos).pickImages("p1")
        uploaded()
        app.click(R.id.btnSaveArea)
        shows(str(R.string.segment_propose_sent_title))
        // A proposal is stored as a separate segment whose parentId is 3 and whose status is
        // pending_update. The parent keeps its old name until a moderator approves the proposal.
        val p = store { segments.single { it.parentId == 3 } }
        assertEquals(listOf("pending_update", "вул. Карпенка-Карого (ремонт)", BAD, 1), listOf(p.status, p.name, p.color, p.photos.size))
        assertEquals("вул. Карпенка-Карого", segment(3)!!.name)
    }

    @Test
    fun j20_staffDeletesASegment() {
        enter("moder", "moder123")
        // Delete asks for confirmation first, and the segment leaves the Store only after the
        // positive answer.
        app.tapMap(seg15).click(R.id.btnDeleteDetails).answer("positive")
        shows(str(R.string.segment_deleted))
        assertNull(segment(15))
    }

    @Test
    fun j21_moderatorApprovesRejectsWithAReasonAndApprovesAProposalWithChanges() {
        enter("moder", "moder123")
        app.tapMap(seg16).click(R.id.btnApproveAsIs)
        shows(str(R.string.segment_approved))
        // An empty view id types into the first text field of the rejection dialog, which carries
        // the reason that later reaches the author.
        app.tapMap(seg17).click(R.id.btnReject).type("", "Дублікат").answer("positive")
        shows(str(R.string.application_rejected))
        // Opening a proposal also shows its parent's original values. The moderator can edit the
        // name before approving it with changes.
        app.tapMap(seg18)
        assertEquals(View.VISIBLE, app.view<View>(R.id.llOriginalParent).visibility)
        app.type(R.id.etModName, "вул. Лесі Українки (нова)").click(R.id.btnApproveChanges)
        shows(str(R.string.proposal_approved))
        assertEquals("approved", segment(16)!!.status)
        // Rejecting removes segment 17. Approving proposal 18 merges it into parent 1 and removes
        // it, so both lookups return null while 1 takes the edited name.
        assertEquals(listOf(null, null), listOf(segment(17), segment(18)))
        assertEquals("вул. Лесі Українки (нова)", segment(1)!!.name)
        // Each outcome notifies the author of that segment: approval and merge go to the verified
        // user, and the rejection with its reason goes to the author of 17.
        assertTrue(notices("olena").any { "вул. Словацького" in it })
        assertTrue(notices("nocity").any { "Дублікат" in it })
        assertTrue(notices("olena").any { "вул. Лесі Українки (нова)" in it })
    }

    @Test
    fun j22_viewerGetsTheBannerAndTheAnnouncementShowsOncePerText() {
        signIn("viewer", "viewer123")
        shows(store { announcement!! })
        app.answer("positive").nav("nav_add")
        // A viewer whose email is unverified is refused add mode. Confirming the prompt opens the
        // profile panel, and the map's banner leads to the email field.
        shows(str(R.string.add_mode_email_verify))
        app.answer("positive")
        assertEquals(View.VISIBLE, app.view<View>(R.id.profilePanel).visibility)
        app.nav("nav_map").click(R.id.tvEmailNotVerifiedBanner)
        assertTrue(app.view<View>(R.id.etEmail).isShown)

        // The announcement already shown is not shown again after a restart, so no dialog appears.
        // Only a changed text brings the dialog back on the next start.
        app.restart()
        assertTrue(app.activity is MainActivity)
        assertNull(app.dialog())
        store { announcement = "Нове оголошення" }
        app.restart()
        shows("Нове оголошення")
    }

    @Test
    fun roleGatesWhoMayAddEditProposeAndSeePending() {
        skipIntro()
        app.launch().click(R.id.guestBtn).waitUntil("the guest map") { activity is MainActivity }
        // A guest gets no bottom navigation at all.
        assertFalse(app.view<View>(R.id.bottomNav).isShown)

        app.click(R.id.menuButton).type(R.id.usernameInput, "olena").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        app.waitUntil("the announcement") { dialog() != null }.answer("positive")
        // Someone else's pending segment opens no dialog for a verified user.
        app.tapMap(seg17)
        assertNull(app.dialog())
        app.tapMap(seg3)
        // On an approved segment a verified user may only propose, while the admin (below) gets
        // edit and delete instead, plus the admin panel button.
        assertEquals(listOf(true, false, false), listOf(R.id.btnProposeDetails, R.id.btnEditDetails, R.id.btnDeleteDetails).map { app.view<View>(it).isShown })
        app.click(R.id.btnCloseDetails).nav("nav_settings")
        assertFalse(app.view<View>(R.id.btnAdminPanel).isShown)

        app.click(R.id.logoutBtn).type(R.id.usernameInput, "admin").type(R.id.passwordInput, "admin123").click(R.id.loginBtn)
        app.waitUntil("the map") { activity is MainActivity }
        app.tapMap(seg3)
        assertEquals(listOf(false, true, true), listOf(R.id.btnProposeDetails, R.id.btnEditDetails, R.id.btnDeleteDetails).map { app.view<View>(it).isShown })
        app.click(R.id.btnCloseDetails).nav("nav_settings")
        assertTrue(app.view<View>(R.id.btnAdminPanel).isShown)
    }

    @Test
    fun pointRulesPencilClearAndTheAdminsFilledArea() {
        enter("admin", "admin123").nav("nav_add")
        addPoints(a)
        // One point is too few, so the pencil shows min_two_points and opens no dialog.
        app.click(R.id.fabPencil)
        shows(str(R.string.min_two_points))
        addPoints(b)
        // Clear drops every point, which is why the pencil refuses again after it although two
        // points had been added.
        app.click(R.id.fabClear)
        shows(str(R.string.segment_cancelled))
        app.click(R.id.fabPencil)
        shows(str(R.string.min_two_points))
        assertNull(app.dialog())

        addPoints(a, b)
        app.click(R.id.fabPencil).type(R.id.etName, "Площа").click(R.id.cbFillSegment).click(R.id.btnSaveArea)
        // A filled area needs at least three points, so two points are refused, and the drawing
        // survives the cancelled dialog for c to be added.
        shows(str(R.string.fill_segment_min_points))
        app.click(R.id.dialogCancelSegmentBtn)
        addPoints(c)
        app.click(R.id.fabPencil).type(R.id.etName, "Площа").click(R.id.cbFillSegment).click(R.id.btnSaveArea)
        shows(str(R.string.segment_added_success))
        val s = store { segments.single { it.name == "Площа" } }
        // An admin's segment skips moderation: it is stored approved, with the fill flag set.
        assertEquals(listOf("approved", true, 3), listOf(s.status, s.filled, s.points.size))
    }

    @Test
    fun aSegmentTakesAtMostThreePhotos() {
        enter("olena", "olena123").nav("nav_add")
        addPoints(a, b)
        app.click(R.id.fabPencil).type(R.id.etName, "З фото")
        app.click(R.id.btnPickPhotos).pickImages("p1", "p2")
        // Two photos plus two more would make four. The limit message shows, and the next press on
        // the picker is refused outright.
        app.click(R.id.btnPickPhotos).pickImages("p3", "p4")
        shows(str(R.string.photo_max_3))
        app.click(R.id.btnPickPhotos)
        shows(str(R.string.already_3_photos))
        // Three remove marks split the screen dump into 4 pieces, so this waits for all three
        // uploads to finish.
        app.waitUntil("the uploads") { screen().split("TextView \"X\"").size == 4 }
        app.click(R.id.btnSaveArea)
        shows(str(R.string.segment_submitted_title))
        assertEquals(3, store { segments.single { it.name == "З фото" }.photos.size })

        // Segment 13 already has two photos, so picking two more trips the limit. The next press
        // on the picker is refused with the message that counts the existing photos.
        app.answer("positive").nav("nav_map").tapMap(seg13).click(R.id.btnProposeDetails)
        app.click(R.id.btnPickPhotos).pickImages("p5", "p6")
        shows(str(R.string.photo_limit_3))
        app.click(R.id.btnPickPhotos)
        shows(str(R.string.photo_max_with_existing))
    }

    @Test
    fun openSegmentDialogsComeBackWhenTheScreenIsRecreated() {
        enter("moder", "moder123").nav("nav_add")
        addPoints(a, b)
        // The activity is recreated while the new-segment dialog is open. The dialog must come
        // back with its point count of 2.
        app.click(R.id.fabPencil).recreate()
        assertEquals(str(R.string.points_count, 2), text(R.id.tvPointsCount))
        // The edit dialog for segment 13 must also come back after recreation with the seeded name
        // in its field.
        app.click(R.id.dialogCancelSegmentBtn).nav("nav_map").tapMap(seg13).click(R.id.btnEditDetails).recreate()
        assertEquals("вул. Залізнична", text(R.id.etName))
    }

    @Test
    fun aPhotoUploadEndingAfterItsDialogClosedCrashesNothingAndLeavesNoFile() {
        // Any uncaught exception on any thread is collected here instead of ending the process. A
        // late upload callback would otherwise fail unseen; the old handler comes back in finally.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            enter("moder", "moder123").nav("nav_add")
            addPoints(a, b)
            // the server answers each upload only once its dialog is closed
            app.click(R.id.fabPencil).click(R.id.btnPickPhotos)
            // Holding the monitor keeps the server from answering the upload until the dialog is
            // cancelled and the block exits.
            synchronized(server.store) { app.pickImages("p1").click(R.id.dialogCancelSegmentBtn) }
            app.click(R.id.fabClear).nav("nav_map").tapMap(seg13).click(R.id.btnEditDetails).click(R.id.btnPickPhotos)
            synchronized(server.store) { app.pickImages("p2").click(R.id.dialogCancelSegmentBtn) }
            // Uploaded copies are keyed with a tmp_ prefix. The wait ends only when no such key is
            // left in the Store.
            app.waitUntil("the uploaded copies deleted") { store { photos.keys.none { it.startsWith("tmp_") } } }
            app.tapMap(seg16).click(R.id.btnModAddPhoto)
            synchronized(server.store) { app.pickImages("p3").click(R.id.btnModClose) }
            app.settle()
            // After settle, not a single exception may have been caught from the three uploads
            // that finished after their dialogs closed.
            assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun ownPendingSegmentIsDeletableOnlyWithinFiveMinutes() {
        // Segment 17 is made the verified user's own and 6 minutes old. That puts it past the
        // five-minute window, so it shows no delete button, while own pending segment 16 can still
        // be deleted.
        store { segment(17)!!.apply { authorId = user("olena")!!.id; createdAt = System.currentTimeMillis() - 6 * MINUTE } }
        enter("olena", "olena123")
        app.tapMap(seg17)
        assertFalse(app.view<View>(R.id.btnDeleteDetails).isShown)
        app.click(R.id.btnCloseDetails).tapMap(seg16).click(R.id.btnDeleteDetails).answer("positive")
        shows(str(R.string.segment_deleted))
        assertNull(segment(16))
    }

    @Test
    fun dailyLimitCountsDownShowsTheResetTimeAndRefusesAtZero() {
        // With one post left, the first submit succeeds and the counter reads 0.
        store { user("olena")!!.remainingPosts = 1 }
        enter("olena", "olena123").nav("nav_add")
        // The reset time is formatted the way the app shows it, with pattern dd.MM.yyyy HH:mm and
        // the default locale, from limitResetAt in the Store.
        val reset = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(store { user("olena")!!.limitResetAt }))
        assertEquals(listOf(str(R.string.segments_remaining, 1), str(R.string.segments_reset_at, reset)), listOf(text(R.id.tvSegmentsLimit), text(R.id.tvSegmentsReset)))
        addPoints(a, b)
        app.click(R.id.fabPencil).type(R.id.etName, "Перша").click(R.id.btnSaveArea)
        shows(str(R.string.segment_submitted_title))
        app.answer("positive")
        shows(str(R.string.segments_remaining, 0))

        addPoints(a, b)
        app.click(R.id.fabPencil).type(R.id.etName, "Друга").click(R.id.btnSaveArea)
        // At zero posts the server answers 429, which the app shows as error_code. The drawing
        // stays on the map, as fabClear is still visible.
        shows(str(R.string.error_code, 429))
        assertTrue(app.view<View>(R.id.fabClear).isShown)
        app.nav("nav_map").tapMap(seg3).click(R.id.btnProposeDetails).click(R.id.btnSaveArea)
        // A proposal at zero posts shows the server's own uk text for limit_reached instead of a
        // bare code.
        shows(store { text("limit_reached", "uk") })
    }
}
