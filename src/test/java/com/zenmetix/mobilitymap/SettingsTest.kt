/*
 * Checks the Settings tab and the places it leads to: theme and map tiles, push permission, city,
 * map refresh, support link, admin panel, news, the hidden service menu and logout. Each test
 * starts through settings(), which clears the server's announcement before signing in, so no
 * dialog covers the tab. The tests then work the screen through AppDriver and read back views,
 * preferences, the Store, or the intents the app sent outside.
 */
package com.zenmetix.mobilitymap

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * The password is the username plus "123", so "admin" signs in with "admin123". The
     * announcement is cleared first so that no dialog sits over the tab.
     */
    private fun settings(user: String): AppDriver {
        server.store.announcement = null
        return signIn(user, "${user}123").nav("nav_settings")
    }

    private fun str(id: Int) = app.activity.getString(id)
    private fun text(id: Int) = app.view<TextView>(id).text.toString()
    private fun checked(id: Int) = app.view<CompoundButton>(id).isChecked
    private fun map() = app.activity.findViewById<org.osmdroid.views.MapView>(R.id.mapOsmdroid)

    /** The dark theme applies to the screens at once and to the map's tiles; it stays after a restart. */
    @Test
    fun darkThemeFollowsToScreensAndMap() {
        settings("olena")
        // The map's tile source name tells the light tiles from the dark ones, and the dark tiles
        // must survive a restart.
        assertEquals("lmm-standard", map().tileProvider.tileSource.name())
        app.click(R.id.rbThemeDark)
        // Night mode is read from uiMode masked with UI_MODE_NIGHT_MASK, which must equal
        // UI_MODE_NIGHT_YES.
        app.waitUntil("night mode") { activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES }
        app.nav("nav_map")
        assertEquals("lmm-dark", map().tileProvider.tileSource.name())

        app.restart().waitUntil("the map") { activity is MainActivity }
        assertEquals("lmm-dark", map().tileProvider.tileSource.name())
        app.nav("nav_settings")
        assertTrue(checked(R.id.rbThemeDark))
    }

    /** The push switch asks for the permission and keeps the answer; city, refresh map, support link; no admin button. */
    @Test
    fun pushCityRefreshAndSupport() {
        settings("olena")
        assertFalse(app.view<View>(R.id.btnAdminPanel).isShown)
        // The switch starts on, so the first click turns push off without any prompt.
        app.click(R.id.switchPushNotifications)
        assertFalse(PushSettingsManager.isEnabled(context))
        app.click(R.id.switchPushNotifications)
        // Turning push back on asks the system for POST_NOTIFICATIONS and nothing else.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // A denial shows the toast and leaves both the switch and the stored setting off. A grant
        // turns both on, and the switch is still checked after a restart.
        app.answerPermissions(grant = false)
        assertEquals(str(R.string.settings_push_permission_denied), app.toast())
        assertFalse(checked(R.id.switchPushNotifications) || PushSettingsManager.isEnabled(context))
        app.click(R.id.switchPushNotifications).answerPermissions(grant = true)
        assertTrue(checked(R.id.switchPushNotifications) && PushSettingsManager.isEnabled(context))
        app.restart().waitUntil("the map") { activity is MainActivity }.nav("nav_settings")
        assertTrue(checked(R.id.switchPushNotifications))

        app.click(R.id.btnSaveCity).waitUntil("saved") { view<View>(R.id.tvCitySaveStatus).isShown }
        assertEquals(str(R.string.settings_city_saved), text(R.id.tvCitySaveStatus))

        // Segments are drawn as Polyline overlays. Emptying the Store and refreshing must remove
        // every one of them.
        assertTrue(map().overlays.any { it is Polyline })
        synchronized(server.store) { server.store.segments.clear() }
        app.click(R.id.btnRefreshMap).waitUntil("reloaded") { map().overlays.none { it is Polyline } }

        app.click(R.id.btnSupport)
        // Support opens outside the app as a view intent with a fixed address.
        assertEquals(Intent.ACTION_VIEW, app.external.last().action)
        assertEquals("https://t.me/example_helpdesk", app.external.last().dataString)
    }

    /** An admin sees the admin panel button, which opens the panel; SettingsActivity shows the same panel. */
    @Test
    fun adminButtonForAdminsAndSettingsActivity() {
        settings("admin").waitUntil("the admin button") { view<View>(R.id.btnAdminPanel).isShown }
        app.click(R.id.btnAdminPanel)
        // started records activity simple names, and the last one must be the admin panel.
        assertEquals("AdminPanelActivity", app.started.last())
        app.open(SettingsActivity::class.java)
        assertEquals(AppVersion.settingsLabel(app.activity), text(R.id.tvAppVersion))
        assertTrue(app.view<View>(R.id.pushSection).isShown && app.view<View>(R.id.logoutBtn).isShown)
    }

    /** News list, a post's detail, back to the list, back out. */
    @Test
    fun newsListAndDetail() {
        settings("olena").click(R.id.btnNews)
        val news = server.store.news.single()
        // The list holds exactly one entry because the Store holds exactly one news item; single()
        // throws otherwise.
        app.waitUntil("the list") { activity is NewsActivity && activity.findViewById<LinearLayout>(R.id.newsListContainer).childCount == 1 }
        app.click(news.title)
        assertEquals(news.body, text(R.id.tvNewsDetailBody))
        assertEquals(news.title, text(R.id.tvNewsHeaderTitle))
        // The first back returns from the post to the list inside NewsActivity, and the second
        // leaves it for the map.
        app.back()
        assertTrue(app.view<View>(R.id.newsListScroll).isShown)
        assertFalse(app.view<View>(R.id.newsDetailScroll).isShown)
        app.back()
        assertTrue(app.activity is MainActivity)
    }

    /** Five taps on the version do nothing, the sixth opens the service menu; share offers the report file. */
    @Test
    fun sixTapsOpenTheServiceMenuThatSharesTheReport() {
        settings("olena")
        // Five taps on the version open nothing; the sixth opens the service menu.
        repeat(5) { app.click(R.id.tvAppVersion) }
        assertNull(app.dialog())
        // Sharing goes out as a chooser that wraps a send intent. Its EXTRA_STREAM is a
        // file-provider uri.
        app.click(R.id.tvAppVersion).click(R.id.btnShareLogs).waitUntil("the share sheet") { external.isNotEmpty() }
        val chooser = app.external.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zenmetix.mobilitymap.fileprovider", uri.authority)
        // The uri path starts with /cache/, which maps to a file under cacheDir, so the test can
        // read the report that was shared.
        val file = java.io.File(context.cacheDir, uri.path!!.removePrefix("/cache/"))
        assertTrue(file.readText().startsWith("Mobility Map debug report"))
    }

    /** Log out leads to the login form with the session and flags gone; starting again stays there. */
    @Test
    fun logOutLeadsToTheLoginFormAndStaysThere() {
        settings("olena").click(R.id.logoutBtn).waitUntil("the login form") { activity is LoginActivity }
        assertEquals("", text(R.id.usernameInput))
        assertFalse(NetworkManager.isLoggedIn || NetworkManager.isGuest)
        // After logout, CookiePrefs keeps only the isLoggedIn and isGuest keys, and both flags
        // read false.
        assertEquals(setOf("isLoggedIn", "isGuest"), context.getSharedPreferences("CookiePrefs", Context.MODE_PRIVATE).all.keys)
        assertFalse(BetaSettingsManager.isEnabled(context))

        app.restart()
        // A restart opens the login form again and stays on it, with no dialog.
        assertEquals("LoginActivity", app.started.last())
        assertTrue(app.activity is LoginActivity && app.dialog() == null)
    }
}
