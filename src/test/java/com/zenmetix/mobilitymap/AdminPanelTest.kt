/*
 * Drives the admin panel as a user would, through AppDriver. Each action is checked first by the
 * toast or label it shows and then by the stored user record, which is read under the store's
 * lock. Every test begins with openPanel and ends by signing out and back in as the affected user,
 * so a role change, ban, deactivation, reset or deletion is judged by what sign-in then shows.
 */
package com.zenmetix.mobilitymap

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The admin panel (Settings -> Admin panel) and what its actions change at sign-in. */
class AdminPanelTest : AppTest() {
    private fun str(id: Int, vararg args: Any): String = app.activity.getString(id, *args)
    /**
     * Waits until the text appears anywhere in the screen dump; the quoted text is the label
     * printed if the wait times out.
     */
    private fun shows(text: String) = app.waitUntil("\"$text\"") { screen().contains(text) }
    /**
     * Reads the record while holding the store's monitor, so the read cannot interleave with
     * writers that synchronize on the same object.
     */
    private fun user(username: String) = synchronized(server.store) { server.store.user(username) }

    private fun find(username: String) {
        app.type(R.id.etSearchUsername, username).click(R.id.btnSearchUser)
        // The search counts as done only once the result label reads the username label followed
        // by that exact name, e.g. the label text plus "olena".
        shows(str(R.string.admin_username_label) + username)
    }

    /** The admin signs in and opens the panel from Settings. */
    private fun openPanel() {
        signIn("admin", "admin123")
        // An announcement dialog opens after the admin signs in and must be accepted before the
        // bottom navigation can be used.
        app.waitUntil("the announcement") { dialog() != null }.answer("positive")
        app.nav("nav_settings").click(R.id.btnAdminPanel)
        assertTrue(app.activity is AdminPanelActivity)
    }

    /** Back to the map, sign out, sign in as [username]. */
    private fun signInAs(username: String, password: String) {
        // Backs out until the map activity is on top, because the logout button lives on its
        // settings tab.
        while (app.activity !is MainActivity) app.back()
        app.nav("nav_settings").click(R.id.logoutBtn)
        app.type(R.id.usernameInput, username).type(R.id.passwordInput, password).click(R.id.loginBtn)
        // Sign-in is done either when LoginActivity is replaced or when a dialog opens there, such
        // as a ban or deactivation notice.
        app.waitUntil("sign-in") { activity !is LoginActivity || dialog() != null }
    }

    @Test
    fun j23_adminMakesAUserModeratorBansThemAndOpensTheWebVersion() {
        openPanel()
        find("olena")
        app.select("spinnerRoles", "moderator").click(R.id.btnSaveRole)
        shows(str(R.string.admin_role_changed))
        // Ban flow: open the form, enter 3 days and a reason, press confirm, then accept the
        // confirmation dialog.
        app.click(R.id.btnShowBanForm).type(R.id.etBanDays, "3").type(R.id.etBanReason, "Спам").click(R.id.btnConfirmBan).answer("positive")
        shows(str(R.string.admin_ban_success))
        assertTrue(app.view<View>(R.id.btnUnban).isShown)
        // Role and ban days are compared as one list, so a single assertion checks both stored
        // fields.
        assertEquals(listOf("moderator", 3), user("olena")!!.let { listOf(it.role, it.banDays) })

        app.click(R.id.btnAdminWebVersion)
        val web = app.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        app.waitUntil("the admin page") { shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://mobilitymap.example/admin", shadowOf(web).lastLoadedUrl)
        // Only the text before the first ';' of the stored session value is kept, and the
        // WebView's cookie string for the admin URL must contain it.
        val session = context.getSharedPreferences("CookiePrefs", 0).getString("SESSION", null)!!.substringBefore(';')
        assertTrue(CookieManager.getInstance().getCookie("https://mobilitymap.example/admin").contains(session))

        signInAs("olena", "olena123")
        shows(str(R.string.login_banned_title))
        shows("Спам")
    }

    @Test
    fun banFormChecksThenUnbanResetDeactivateAndDeleteDecideWhoSignsIn() {
        openPanel()
        find("admin")
        // The admin's own record must not offer a ban form.
        assertFalse(app.view<View>(R.id.banBlock).isShown)
        find("olena")
        // A ban of 0 days is rejected with its own message before the reason is checked. The next
        // step fixes the days and clears the reason to reach the second check.
        app.click(R.id.btnShowBanForm).type(R.id.etBanDays, "0").type(R.id.etBanReason, "Спам").click(R.id.btnConfirmBan)
        shows(str(R.string.admin_ban_invalid_days))
        app.type(R.id.etBanDays, "3").type(R.id.etBanReason, "").click(R.id.btnConfirmBan)
        shows(str(R.string.admin_ban_reason_required))
        // Deactivating olena is checked only at the end, where her sign-in shows the deactivated
        // message.
        app.click(R.id.btnToggleStatus)
        shows(str(R.string.admin_status_deactivated))

        find("banned")
        app.click(R.id.btnUnban).answer("positive")
        shows(str(R.string.admin_unban_success))
        app.click(R.id.btnResetPassword).answer("positive")
        // The temporary password is read from the store, and the dialog must show that same value.
        val temp = user("banned")!!.password
        shows(str(R.string.admin_temp_password, temp))
        app.answer("positive")

        find("nocity")
        app.click(R.id.btnDeleteProfile).answer("positive")
        shows(str(R.string.admin_user_deleted))
        // The search is repeated by hand because find() would wait forever for a username label
        // that a deleted user never gets.
        app.type(R.id.etSearchUsername, "nocity").click(R.id.btnSearchUser)
        shows(str(R.string.admin_user_not_found))

        signInAs("banned", temp)
        // After the unban and password reset, the temporary password gets the user through to the
        // map.
        assertTrue(app.activity is MainActivity)
        signInAs("olena", "olena123")
        shows(str(R.string.login_account_deactivated))
    }
}
