/*
 * Covers how a session starts, is restored or is refused. That includes the login form and its
 * error dialogs, banned and deactivated accounts, guest mode, registration through the web page,
 * session restore on restart, the update offer and download, language and city choice. Tests
 * change the Store of the stub server under its monitor, then sign in or restart through
 * AppDriver. Expected texts come from resources resolved in a chosen locale, so the checks do not
 * depend on the JVM's own locale. serverGone repoints the app's base URL for the rest of a test.
 */
package com.zenmetix.mobilitymap

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenmetix.mobilitymap.stubserver.AppVersionInfo
import com.zenmetix.mobilitymap.stubserver.ForceUpdate
import com.zenmetix.mobilitymap.stubserver.Store
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.Locale

/** Sign-in, account states, guest mode, web registration, session restore, update, language, city. */
class SignInTest : AppTest() {
    /**
     * Builds a configuration context for the language tag, uk by default, and reads the string
     * there; pass "en" to expect the English text.
     */
    private fun str(id: Int, lang: String = "uk") =
        context.createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag(lang)) }).getString(id)
    /**
     * Reads the message view of the open dialog and throws if no dialog is showing.
     */
    private fun message() = app.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
    private fun text(id: Int) = app.view<TextView>(id).text.toString()
    private fun store(change: Store.() -> Unit) = synchronized(server.store) { server.store.change() }
    /** Points the app at a port where nothing listens. */
    private fun serverGone() =
        System.setProperty(NetworkManager.BASE_URL_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")

    /** A verified user signs in and lands on the map, with the session kept. */
    @Test
    fun signInOpensTheMap() {
        signIn("olena", "olena123")
        assertTrue(app.activity is MainActivity)
        assertEquals(str(R.string.login_success), app.toast())
        assertTrue(NetworkManager.isLoggedIn && !NetworkManager.isGuest)
    }

    /** Sign-in errors: empty field, wrong password, server unreachable, each as a dialog on the form. */
    @Test
    fun signInErrorsShowDialogs() {
        // A password made only of spaces counts as empty, and the form refuses it before any
        // request is sent.
        signIn("olena", "  ")
        assertEquals(str(R.string.login_fill_credentials), message())
        app.answer("positive").type(R.id.passwordInput, "wrong").click(R.id.loginBtn)
        app.waitUntil { dialog() != null }
        assertEquals(str(R.string.login_invalid_credentials), message())
        // The base URL changes between two attempts, so the correct password now gets the network
        // error and the app stays signed out on the form.
        serverGone()
        app.answer("positive").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        app.waitUntil { dialog() != null }
        assertEquals(str(R.string.login_network_error), message())
        assertTrue(app.activity is LoginActivity)
        assertFalse(NetworkManager.isLoggedIn)
    }

    /** The banned account gets its reason and days left; the deactivated one its own dialog. */
    @Test
    fun bannedAndDeactivatedAccountsEndInDialogs() {
        signIn("banned", "banned123")
        val banned = server.store.user("banned")!!
        // The ban dialog carries the reason and the days left, as the Store computes them with
        // daysRemaining.
        assertEquals(str(R.string.login_banned_title), app.dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertTrue(message(), message().contains("${str(R.string.admin_ban_reason)} ${banned.banReason}"))
        assertTrue(message(), message().contains("${str(R.string.admin_ban_days_left)} ${server.store.daysRemaining(banned)}"))
        // Unlike a ban, a deactivated account gets a fixed message with no details.
        app.answer("positive").type(R.id.usernameInput, "inactive").type(R.id.passwordInput, "inactive123").click(R.id.loginBtn)
        app.waitUntil { dialog() != null }
        assertEquals(str(R.string.login_account_deactivated), message())
        assertTrue(app.activity is LoginActivity)
    }

    /** The guest sees the map with a banner and no bottom nav; banner and menu button lead back to login. */
    @Test
    fun guestModeAndBackToLogin() {
        skipIntro()
        app.launch().click(R.id.guestBtn)
        assertTrue(app.activity is MainActivity)
        assertEquals(View.VISIBLE, app.view<View>(R.id.tvGuestBanner).visibility)
        assertEquals(View.GONE, app.view<View>(R.id.bottomNav).visibility)
        // Both the banner and the menu button lead from the guest map back to the form, and both
        // clear the guest flag.
        app.click(R.id.tvGuestBanner)
        assertTrue(app.activity is LoginActivity)
        assertFalse(NetworkManager.isGuest)
        app.click(R.id.guestBtn).click(R.id.menuButton)
        assertTrue(app.activity is LoginActivity)
        assertFalse(NetworkManager.isGuest)
    }

    /**
     * Registration on the site's page. The WebView loads nothing on Robolectric, so the driver plays
     * the page: its form posts to the stand-in's /register and the WebView lands on the redirect, which
     * the activity's own web client handles. Then the new account signs in on the form.
     */
    @Test
    fun registerOnTheWebThenSignIn() {
        skipIntro()
        app.launch().click(R.id.registerBtn)
        assertTrue(app.activity is RegisterWebActivity)
        // The form posts straight to /register. The activity's web client then handles the
        // redirect and ends on the login form with the success dialog.
        app.webSubmit("/register", mapOf("username" to "nina", "password" to "nina123", "confirm" to "nina123", "email" to "nina@example.com"))
        assertTrue(app.activity is LoginActivity)
        assertEquals(str(R.string.register_success_sign_in), message())
        // A new account is created with the viewer role. It has no city yet, so its first sign-in
        // lands on city selection rather than the map.
        assertEquals("viewer", server.store.user("nina")!!.role)
        app.answer("positive").type(R.id.usernameInput, "nina").type(R.id.passwordInput, "nina123").click(R.id.loginBtn)
        assertTrue(app.activity is CitySelectionActivity)
    }

    /** The web page's other ways out: a refused registration stays, the guest link and an in-page sign-in reach the map. */
    @Test
    fun webPageGuestLinkAndSignInLeadToTheMap() {
        skipIntro()
        app.launch().click(R.id.registerBtn)
        // The username is already taken, so the page refuses the registration: the activity stays
        // and no dialog opens.
        app.webSubmit("/register", mapOf("username" to "olena", "password" to "secret1", "email" to "o2@example.com"))
        assertTrue(app.activity is RegisterWebActivity)
        assertNull(app.dialog())
        // the app's hook on the page's guest link
        app.webCall("AndroidRegister.onGuestClick")
        assertTrue(app.activity is MainActivity)
        assertTrue(NetworkManager.isGuest)
        app.click(R.id.tvGuestBanner).click(R.id.registerBtn)
        // the app's hook on the page's form submit, then the form posts
        app.webCall("AndroidRegister.onLoginSubmit")
        app.webSubmit("/login", mapOf("username" to "olena", "password" to "olena123"))
        assertTrue(app.activity is MainActivity)
        assertTrue(NetworkManager.isLoggedIn && !NetworkManager.isGuest)
        // the page's session reached the app: its requests are signed in (the user's announcement)
        app.waitUntil("the signed-in announcement") { dialog() != null }
    }

    /** After a sign-in, the next start goes straight to the map. */
    @Test
    fun restartAfterSignInGoesStraightToTheMap() {
        signIn("olena", "olena123")
        app.restart()
        assertTrue(app.activity is MainActivity)
        // A restart still begins at LoginActivity, which forwards to MainActivity without the form
        // once a session is kept.
        assertEquals(listOf("LoginActivity", "MainActivity"), app.started.takeLast(2))
    }

    /**
     * Dismisses the open dialog first, so call it only while a dialog is showing.
     */
    private fun formSignIn() {
        app.answer("positive").type(R.id.usernameInput, "olena").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        app.waitUntil { activity is MainActivity }
    }

    /** Session-restore refusals at start: changed password, a ban meanwhile, no server; each back to the form, signed out. */
    @Test
    fun refusedSessionReturnsToTheLoginForm() {
        signIn("olena", "olena123")
        // The stored session is checked again at every start. A changed password ends the restore
        // with the invalid-credentials dialog and signs the app out.
        store { user("olena")!!.password = "changed1" }
        app.restart().waitUntil { dialog() != null }
        assertTrue(app.activity is LoginActivity)
        assertEquals(str(R.string.login_invalid_credentials), message())
        assertFalse(NetworkManager.isLoggedIn)

        store { user("olena")!!.password = "olena123" }
        formSignIn()
        // The ban runs 3 days ahead (86_400_000 ms per day), and the restore shows its reason.
        store { user("olena")!!.run { bannedUntil = System.currentTimeMillis() + 3 * 86_400_000L; banReason = "spam" } }
        app.restart().waitUntil { dialog() != null }
        assertTrue(message(), message().contains("${str(R.string.admin_ban_reason)} spam"))

        store { user("olena")!!.bannedUntil = null }
        formSignIn()
        // With no server listening, a restart falls back to the form with the network error
        // instead of trusting the stored session.
        serverGone()
        app.restart().waitUntil { dialog() != null }
        assertTrue(app.activity is LoginActivity)
        assertEquals(str(R.string.login_network_error), message())
    }

    /** A newer version offers Later/Update; Update downloads with progress, asks for the permission, then installs. */
    @Test
    fun newerVersionDownloadsAndAsksToInstall() {
        store { appVersion = AppVersionInfo("2.6.0", 26) }
        skipIntro()
        app.launch().waitUntil { dialog() != null }
        val offer = app.dialog() as AlertDialog
        assertEquals(str(R.string.update_later_btn), offer.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // store holds the monitor of server.store, so the server cannot send the download while
        // the click and the looper idle run. The progress message must be visible in that gap.
        store {
            // the stand-in holds the download while the test holds its state: the progress shows meanwhile
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(str(R.string.update_downloading_message), text(R.id.tvUpdateProgressMessage))
        }
        app.settle()
        // The downloaded bytes must equal the Store's apk, saved as update.apk in cacheDir.
        assertArrayEquals(server.store.apk, File(context.cacheDir, "update.apk").readBytes())
        val ask = app.external.last()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)

        // the user allows installs from this source and comes back
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // The returned result code is RESULT_CANCELED, yet the install still follows. The app
        // therefore acts on the granted permission, not on the result code.
        shadowOf(app.activity).receiveResult(ask, Activity.RESULT_CANCELED, null)
        app.settle()
        val install = app.external.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over through the app's file provider, with the package-archive MIME
        // type.
        assertEquals("${context.packageName}.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    /** Update-check branches: Later lets a restored session reach the map; a forced update has no Later and stays. */
    @Test
    fun laterContinuesButForcedUpdateCannotBePutOff() {
        signIn("olena", "olena123")
        store { appVersion = AppVersionInfo("2.6.0", 26) }
        app.restart().waitUntil { dialog() != null }
        // Later (the negative button) lets the restored session continue to the map.
        app.answer("negative")
        assertTrue(app.activity is MainActivity)

        // Once a forced update is listed for 2.5.3, the offer must be taken.
        store { appVersion.forceUpdates.add(ForceUpdate("2.5.3")) }
        app.restart().waitUntil { dialog() != null }
        val offer = app.dialog() as AlertDialog
        // takeIf turns a hidden negative button into null, so the assertion passes whether the
        // button is missing or merely not visible.
        assertNull(offer.getButton(AlertDialog.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
        // Back does not dismiss a forced offer; the dialog stays and the app remains on the login
        // screen.
        app.back()
        assertTrue(offer.isShowing)
        assertTrue(app.activity is LoginActivity)
    }

    /** Uk/En on the login screen and in Settings change the screen's texts. */
    @Test
    fun languageSwitchChangesTheTexts() {
        skipIntro()
        app.launch().click(R.id.btnLangEn)
        assertEquals(str(R.string.login_btn, "en"), text(R.id.loginBtn))
        app.type(R.id.usernameInput, "olena").type(R.id.passwordInput, "olena123").click(R.id.loginBtn)
        // The announcement dialog after sign-in is dismissed before the Settings tab is opened.
        app.answer("positive").nav("nav_settings")
        assertEquals(str(R.string.settings_title, "en"), text(R.id.settingsTitle))
        app.click(R.id.rbLangUk)
        // Switching to uk in Settings changes the texts at once and stores LANG_UK as the app's
        // language.
        assertEquals(str(R.string.settings_title), text(R.id.settingsTitle))
        assertEquals(LocaleManager.LANG_UK, LocaleManager.getLanguage(context))
    }

    /** A user without a city picks Lutsk and reaches the map; the server keeps the city. */
    @Test
    fun userWithoutCityPicksLutsk() {
        signIn("nocity", "nocity123")
        assertTrue(app.activity is CitySelectionActivity)
        // Confirming without picking another city keeps the default, and the server saves "lutsk"
        // for the account.
        app.click(R.id.btnConfirmCity)
        assertTrue(app.activity is MainActivity)
        assertEquals("lutsk", server.store.user("nocity")!!.city)
    }
}
