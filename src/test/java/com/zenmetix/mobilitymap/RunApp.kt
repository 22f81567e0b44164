/*
 * Lets a person drive the app by hand inside Robolectric. run starts StubServer and launches the
 * app through AppDriver. It then reads the semicolon-separated app.actions property, dispatches
 * each action by its verb, and prints the started activities, any intents sent out of the app, and
 * the screen after every step. After the last action it tries to save a PNG of the window and any
 * open dialog, and only then stops the server, so the server answers requests for the whole run.
 */
package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.graphics.Canvas
import com.zenmetix.mobilitymap.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the stand-in server on a loopback port, the app pointed at it, the manifest's
 * launcher activity on the Robolectric host. Then applies the actions of -Dapp.actions, separated by
 * ';', and prints the screen after each step:
 *   click:<view id>   type:<view id>=<text> (type:=<text>: the dialog's first text field)   nav:<bottom-nav item id>   answer:<button text|positive|negative|neutral>
 *   tap:<lat>,<lon>   longpress:<lat>,<lon>   fix:<lat>,<lon> (a GPS fix)   back   restart   wait:<ms>
 *   pick:<image file> (answers the gallery picker)   permission:grant|deny (answers the system prompt)
 *   open:<activity class name> (started as the system would, e.g. open:NotificationsActivity)
 *   js:<interface>.<method> (the WebView's page calls the app)   submit:<form action>?<field>=<value>&... (the page posts)
 *   select:<spinner id>=<item>
 * A PNG of the last screen goes to target/app/screen.png where native graphics work.
 * Run: mvn -q test -Dtest=RunApp -Dapp.actions='click:btnIntroContinue;type:usernameInput=olena'
 * (JUnit is only the way into Robolectric's sandbox; the normal test run leaves this class out.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val server = StubServer.start()
        println("stand-in server: ${server.baseUrl}")
        val app = AppDriver().launch()
        println(app.screen())
        // Blank entries are dropped, so an unset property or a trailing ';' gives zero actions and
        // only the launch screen is printed.
        for (action in System.getProperty("app.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // The size of the external list is taken before the step so that only intents added by
            // this step are printed. With 2 entries before and 3 after, drop(2) shows just the new
            // one.
            val outside = app.external.size
            val verb = action.substringBefore(':')
            // Only the first ':' splits. "type:usernameInput=olena" gives verb "type" and arg
            // "usernameInput=olena". "back" has no ':', so the verb is the whole action and the
            // arg falls back to the empty default.
            val arg = action.substringAfter(':', "")
            println("> $action")
            when (verb) {
                "click" -> app.click(arg)
                "type" -> app.type(arg.substringBefore('='), arg.substringAfter('='))
                "nav" -> app.nav(arg)
                "select" -> app.select(arg.substringBefore('='), arg.substringAfter('='))
                "answer" -> app.answer(arg)
                "tap", "longpress" -> {
                    val (lat, lon) = arg.split(',').map { it.trim().toDouble() }
                    app.tapMap(GeoPoint(lat, lon), long = verb == "longpress")
                }
                "permission" -> app.answerPermissions(arg == "grant")
                "fix" -> arg.split(',').map { it.trim().toDouble() }.let { (lat, lon) -> app.fix(GeoPoint(lat, lon)) }
                "open" -> app.open(Class.forName("com.zenmetix.mobilitymap.$arg").asSubclass(android.app.Activity::class.java))
                "pick" -> app.pickContent(File(arg).readBytes(), File(arg).name)
                "back" -> app.back()
                "js" -> app.webCall(arg)
                "submit" -> app.webSubmit(arg.substringBefore('?'), arg.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
                    .associate { it.substringBefore('=') to it.substringAfter('=', "") })
                "restart" -> app.restart()
                "wait" -> app.wait(arg.toLong())
                else -> error("unknown action $action")
            }
            println("started: ${app.started.joinToString(" -> ")}")
            if (app.external.size > outside) println("outside the app: ${app.external.drop(outside).joinToString(" | ") { it.describe() }}")
            println(app.screen())
        }
        // Any failure while drawing or writing is caught and printed, so a machine without native
        // graphics still reaches server.stop().
        runCatching {
            val root = app.activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // The dialog has its own window, so its decor view is drawn separately over the same
            // bitmap.
            app.dialog()?.window?.decorView?.let { it.draw(Canvas(bmp)) }
            // The app.screenshot property overrides the path. absoluteFile gives a relative name a
            // non-null parent directory to create.
            val out = File(System.getProperty("app.screenshot", "target/app/screen.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${root.width}x${root.height} -> $out")
        }.onFailure { println("no PNG on this machine: $it") }
        server.stop()
    }

    /**
     * Renders an intent as its action, data, type, wrapped EXTRA_INTENT and EXTRA_STREAM uri,
     * skipping nulls. The wrapped intent is described recursively in brackets, so a chooser prints
     * its own action followed by the send intent it carries.
     */
    private fun android.content.Intent.describe(): String {
        val inner = getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)
        return listOfNotNull(action, data?.toString(), type, inner?.let { "[" + it.describe() + "]" },
            getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)?.let { "stream=$it" }).joinToString(" ")
    }
}
