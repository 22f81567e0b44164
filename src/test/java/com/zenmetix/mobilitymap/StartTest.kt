/*
 * Checks a first launch: the intro shows, Continue opens the login form with an empty username,
 * and the intro is not shown again after a restart.
 */
package com.zenmetix.mobilitymap

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** The first run shows the intro; Continue leads to the login form, and the intro stays seen. */
    @Test
    fun firstRunShowsTheIntroThenTheLoginForm() {
        app.launch()
        assertTrue(app.activity is IntroActivity)
        app.click(R.id.btnIntroContinue)
        assertTrue(app.activity is LoginActivity)
        assertEquals("", app.view<EditText>(R.id.usernameInput).text.toString())
        app.view<EditText>(R.id.passwordInput)

        app.restart()
        // IntroActivity appears only once in the record of started activities.
        assertEquals(listOf("LoginActivity", "IntroActivity", "LoginActivity"), app.started)
    }
}
