/*
 * Base for whole-app Robolectric tests. Before each test it clears FileProvider's cached roots and
 * starts a fresh StubServer. After each test it closes the shared AppDriver before stopping the
 * server. Subclasses start from the launcher, or call signIn to begin from the signed-in state.
 * signIn first writes the intro flag, then fills the login form.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import androidx.core.content.FileProvider
import com.zenmetix.mobilitymap.stubserver.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A test of the whole app: the stand-in server runs, [app] drives the app from its launcher. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app = AppDriver()
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Each test is a new process on a device: FileProvider's static cache of roots would keep an
        // earlier test's directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StubServer.start()
    }

    @After
    fun stopServer() {
        app.close()
        server.stop()
    }

    fun skipIntro() {
        // commit writes synchronously, unlike apply, so the flag is stored before the app is
        // launched and reads it.
        context.getSharedPreferences("app_intro", Context.MODE_PRIVATE).edit().putBoolean("seen_before_login", true).commit()
    }

    /** Signs in through the login form; the app ends on the map (or wherever sign-in leads). */
    fun signIn(username: String, password: String): AppDriver {
        skipIntro()
        app.launch()
        app.type(R.id.usernameInput, username).type(R.id.passwordInput, password).click(R.id.loginBtn)
        // Sign-in may end on a dialog instead of a new screen, so the wait also stops when any
        // dialog is up; callers decide what that dialog means.
        return app.waitUntil("sign-in to finish") { activity !is LoginActivity || dialog() != null }
    }
}
