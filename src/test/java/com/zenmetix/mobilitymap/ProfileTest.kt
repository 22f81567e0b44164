/*
 * Exercises the Profile tab and its dialogs against StubServer. It covers reading the record,
 * saving names and email, the avatar pick, crop, upload and removal, and the password change and
 * its refusals. openProfile clears the store's announcement, so sign-in lands on the map. Results
 * are checked in the UI and also in server.store, which proves each save reached the server.
 * restart() then shows the saved values come back.
 */
package com.zenmetix.mobilitymap

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenmetix.mobilitymap.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    private fun openProfile(user: String, pass: String) {
        // Must be cleared before signIn: a dialog would end signIn's wait before the map is
        // reached.
        server.store.announcement = null
        signIn(user, pass).nav("nav_profile")
        // The field is filled after the server replies, so waiting for this exact username shows
        // this account's profile has loaded.
        app.waitUntil("the profile") { view<EditText>(R.id.etUsername).text.toString() == user }
    }

    /**
     * Resolved through the running activity, so expected texts follow the locale the app uses.
     */
    private fun str(id: Int) = app.activity.getString(id)
    private fun text(id: Int) = app.view<TextView>(id).text.toString()
    /**
     * isShown is false if the view or any ancestor is hidden, unlike the view's own visibility.
     */
    private fun shown(id: Int) = app.view<View>(id).isShown

    /** The Profile tab shows the user's names, email and stats; staff also see their moderated count. */
    @Test
    fun profileTabShowsTheUsersRecord() {
        openProfile("moder", "moder123")
        // The store computes the stats, so the expected numbers follow the seed data.
        val stats = server.store.stats(server.store.user("moder")!!)
        assertEquals("Іван Мороз", text(R.id.etDisplayName))
        assertEquals("moder@mobilitymap.example", text(R.id.etEmail))
        assertEquals(stats["segmentsAdded"].toString(), text(R.id.tvStatSegments))
        assertEquals(stats["commentsPosted"].toString(), text(R.id.tvStatComments))
        assertEquals("9", text(R.id.tvStatModerated))
        assertTrue(shown(R.id.statModeratedRow))
        // The initials show the first letter of the display name.
        assertEquals("І", text(R.id.tvAvatarInitials))
    }

    /** A new display name and username, and a new email, are saved and shown after a restart. */
    @Test
    fun editedNamesAndEmailAreKeptAfterARestart() {
        openProfile("olena", "olena123")
        // A non-staff user has no moderated-count row.
        assertFalse(shown(R.id.statModeratedRow))
        app.type(R.id.etDisplayName, "Олена К.").type(R.id.etUsername, "olena_k").click(R.id.btnSaveProfile)
        // Each save is confirmed by a toast, so the next step waits for it instead of racing the
        // request.
        app.waitUntil("saved") { toast() == str(R.string.profile_saved) }
        app.type(R.id.etEmail, "olena.k@example.com").click(R.id.btnSaveEmail)
        app.waitUntil("email saved") { toast() == str(R.string.settings_email_saved) }

        // After the restart the values must come from the server again, since the old activity is
        // gone.
        app.restart().waitUntil("the map") { activity is MainActivity }.nav("nav_profile")
        app.waitUntil("the profile") { view<EditText>(R.id.etUsername).text.toString() == "olena_k" }
        assertEquals("Олена К.", text(R.id.etDisplayName))
        assertEquals("olena.k@example.com", text(R.id.etEmail))
    }

    /** A picked image goes through the crop dialog, is uploaded and shown; removing it brings the initials back. */
    @Test
    fun avatarIsPickedCroppedUploadedAndRemoved() {
        openProfile("olena", "olena123")
        val olena = server.store.user("olena")!!
        app.click(R.id.btnChangeAvatar)
        // AppDriver records outgoing intents; the avatar button must ask for content with
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, app.external.last().action)
        // Answers that request with an image made by Store.picture.
        app.pickContent(Store.picture("#3366CC"), "photo.jpg")
        // The lookup alone asserts that the crop dialog opened.
        app.view<View>(R.id.avatarCropView)
        app.click(R.id.btnCropSave).waitUntil("the avatar") { view<View>(R.id.imgAvatar).isShown }
        // The upload is checked on the server's user record, not only on the screen.
        assertNotNull(olena.avatar)
        assertFalse(shown(R.id.tvAvatarInitials))

        app.click(R.id.btnRemoveAvatar).waitUntil("the initials") { view<View>(R.id.tvAvatarInitials).isShown }
        assertNull(olena.avatar)
        assertFalse(shown(R.id.btnRemoveAvatar))
        // With no avatar the initials return, taken from the display name.
        assertEquals("О", text(R.id.tvAvatarInitials))
    }

    /** The right old password changes it; the next start signs in with the new one. */
    @Test
    fun changedPasswordSignsInAtTheNextStart() {
        openProfile("olena", "olena123")
        // This button opens the password dialog with the three inputs used below.
        app.click(R.id.btnTogglePassword)
        app.type(R.id.oldPasswordInput, "olena123").type(R.id.newPasswordInput, "newpass1")
            .type(R.id.confirmPasswordInput, "newpass1").click(R.id.dialogConfirmBtn)
        app.waitUntil("changed") { toast() == str(R.string.settings_password_changed) }
        // A successful change closes the dialog.
        assertNull(app.dialog())
        assertEquals("newpass1", server.store.user("olena")!!.password)

        // The wait also ends on a dialog, so a failed sign-in with the new password stops it; the
        // assert then requires the map.
        app.restart().waitUntil("the map") { activity is MainActivity || dialog() != null }
        assertTrue(app.activity is MainActivity)
    }

    /**
     * The profile's refusals: a taken username and a bad email bring the server's message, an email
     * without "@", empty or mismatched passwords the app's own, a wrong old password the server's.
     */
    @Test
    fun profileRefusalsShowTheirMessages() {
        openProfile("olena", "olena123")
        val store = server.store
        app.type(R.id.etUsername, "moder").click(R.id.btnSaveProfile)
        // Server messages are compared with store.text in "uk", the interface language.
        app.waitUntil("taken") { toast() == store.text("username_taken", "uk") }
        // "olena@" passes the app's own "@" check, so it reaches the server and is refused there.
        app.type(R.id.etEmail, "olena@").click(R.id.btnSaveEmail)
        app.waitUntil("bad email") { toast() == store.text("invalid_email", "uk") }
        // Without "@" the app refuses by itself: the toast is there at once, with no wait.
        app.type(R.id.etEmail, "olena.example.com").click(R.id.btnSaveEmail)
        assertEquals(str(R.string.settings_email_invalid), app.toast())
        // Neither refusal changed the stored username or email.
        assertEquals("olena", store.user("olena")?.username)
        assertEquals("olena@example.com", store.user("olena")?.email)

        app.click(R.id.btnTogglePassword).click(R.id.dialogConfirmBtn)
        // All three fields are empty, so the app refuses before sending anything.
        assertEquals(str(R.string.settings_fill_all_fields), app.toast())
        app.type(R.id.oldPasswordInput, "olena123").type(R.id.newPasswordInput, "newpass1")
            .type(R.id.confirmPasswordInput, "newpass2").click(R.id.dialogConfirmBtn)
        assertEquals(str(R.string.settings_password_mismatch), app.toast())
        // Only the old and confirm fields are retyped; new still holds "newpass1", so the two now
        // match and the request reaches the server.
        app.type(R.id.oldPasswordInput, "wrong1").type(R.id.confirmPasswordInput, "newpass1").click(R.id.dialogConfirmBtn)
        app.waitUntil("refused") { toast() == store.text("wrong_password", "uk") }
        // After the server refuses, the dialog stays open for another try.
        assertNotNull(app.dialog())
        assertEquals("olena123", store.user("olena")?.password)
    }
}
