package com.zenmetix.mobilitymap

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.maps.plugin.gestures.gestures
import org.osmdroid.util.GeoPoint
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Plays the part of the Android host for the app on Robolectric: starts the launcher activity,
 * follows the activities the app starts (results included), and acts as a user would (type, click,
 * bottom-nav, dialog buttons, map taps, back). Used by the tests and by [RunApp].
 */
class AppDriver {
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int?)

    private val stack = ArrayList<Entry>()
    val activity: Activity get() = stack.last().controller.get()
    /** Activity names in start order, for "what was started" checks. */
    val started = ArrayList<String>()
    /** Intents the app started that go outside it (share sheet, browser, picker), in order. */
    val external = ArrayList<Intent>()
    private var externalRequestCode: Int? = null

    fun launch(): AppDriver {
        val launcher = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)
            ?: Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
        push(launcher, null)
        return settle()
    }

    /** Starts one of the app's activities on top, as the system would (from a notification, a shortcut). */
    fun open(cls: Class<out Activity>): AppDriver {
        push(Intent(RuntimeEnvironment.getApplication(), cls), null)
        return settle()
    }

    /** Ends every activity (the process stays, with its stored preferences) and launches again. */
    fun restart(): AppDriver {
        while (stack.isNotEmpty()) pop(deliver = false)
        ShadowDialog.reset()
        return launch()
    }

    private fun push(intent: Intent, requestCode: Int?) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) pop(deliver = false)
        stack.lastOrNull()?.controller?.pause()?.stop()
        started += cls.simpleName
        stack += Entry(Robolectric.buildActivity(cls, intent).setup().visible(), requestCode)
    }

    private fun pop(deliver: Boolean) {
        val top = stack.removeAt(stack.lastIndex)
        val finished = top.controller.get()
        top.controller.pause().stop().destroy()
        val below = stack.lastOrNull() ?: return
        if (deliver && top.requestCode != null) {
            val shadow = shadowOf(finished)
            shadowOf(below.controller.get()).callOnActivityResult(top.requestCode, shadow.resultCode, shadow.resultIntent)
        }
        if (deliver) below.controller.restart().resume().visible()
    }

    /** Runs the main looper and the app's background work until nothing changes for [quietMs]. */
    fun settle(timeoutMs: Long = 10_000, quietMs: Long = 400): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val busy = step()
            if (busy) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMs) break
            Thread.sleep(15)
        }
        return this
    }

    /** Waits for [condition], running the app meanwhile; fails after [timeoutMs]. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: AppDriver.() -> Boolean): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n${screen()}" }
            step()
            Thread.sleep(15)
        }
        return this
    }

    private fun step(): Boolean {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        var busy = !looper.isIdle
        ShadowLooper.idleMainLooper()
        if (stack.isEmpty()) return busy
        val shadow = shadowOf(activity)
        val forResult = shadow.nextStartedActivityForResult
        val next = forResult?.intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (forResult != null) shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next?.component != null) {
            val finishing = activity.isFinishing
            val starter = stack.last()
            push(next, forResult?.requestCode?.takeIf { it >= 0 })
            if (finishing && stack.remove(starter)) starter.controller.pause().stop().destroy()
            busy = true
        } else if (next != null) {
            external += next
            externalRequestCode = forResult?.requestCode?.takeIf { it >= 0 }
        } else if (activity.isFinishing) {
            pop(deliver = true)
            busy = true
        }
        return busy
    }

    fun view(idName: String): View {
        val id = idOf(idName)
        return dialog()?.findViewById<View>(id) ?: activity.findViewById(id) ?: error("no view #$idName on screen:\n${screen()}")
    }

    inline fun <reified T : View> view(id: Int): T =
        (dialog()?.findViewById<T>(id) ?: activity.findViewById<T>(id)) ?: error("no view $id on screen:\n${screen()}")

    fun idOf(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
        .also { require(it != 0) { "no id named $name" } }

    /** Clicks the view with that id, or else the first shown view with that text (a tab, a list row's title). */
    fun click(idName: String): AppDriver =
        if (activity.resources.getIdentifier(idName, "id", activity.packageName) != 0) tap(view(idName))
        else tap(listOfNotNull(dialog()?.window?.decorView, activity.window.decorView).flatMap { views(it) }
            .firstOrNull { it is TextView && it.isShown && it.text.toString() == idName } ?: error("no view #$idName or text '$idName' on screen:\n${screen()}"))
    fun click(id: Int): AppDriver = tap(view<View>(id))

    /** A tap on [v]: like a finger, it reaches the nearest clickable view at that spot (v or a parent). */
    fun tap(v: View): AppDriver {
        var target = v
        while (!target.isClickable && target.parent is View) target = target.parent as View
        (if (target.isClickable) target else v).performClick()
        return settle()
    }

    /** Answers the outside activity the app last started for a result (a gallery picker) with [data]. */
    fun answerExternal(data: Intent?, resultCode: Int = Activity.RESULT_OK): AppDriver {
        val code = externalRequestCode ?: error("no outside activity awaits a result")
        externalRequestCode = null
        shadowOf(activity).callOnActivityResult(code, resultCode, data)
        return settle()
    }

    /** Picks [bytes] as a content Uri in the outside picker the app opened (ACTION_GET_CONTENT). */
    fun pickContent(bytes: ByteArray, name: String = "picked.png"): AppDriver {
        val uri = android.net.Uri.parse("content://com.example.gallery/$name")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return answerExternal(Intent().setData(uri))
    }

    /** Answers the app's pending runtime permission request as the system prompt would. */
    fun answerPermissions(grant: Boolean): AppDriver {
        val ask = external.lastOrNull()?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        val code = externalRequestCode?.takeIf { ask != null } ?: error("no permission request pending")
        externalRequestCode = null
        val names = ask!!.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val result = if (grant) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data)
        return settle()
    }

    fun type(idName: String, text: String): AppDriver { (view(idName) as EditText).setText(text); return settle() }
    fun type(id: Int, text: String): AppDriver { view<EditText>(id).setText(text); return settle() }

    fun nav(itemIdName: String): AppDriver {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = idOf(itemIdName)
        return settle()
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Clicks the open dialog's button by its text (or "positive" / "negative" / "neutral"). */
    fun answer(button: String): AppDriver {
        val d = dialog() ?: error("no dialog open; screen:\n${screen()}")
        val which = mapOf("positive" to -1, "negative" to -2, "neutral" to -3)[button]
        val target = if (which != null && d is androidx.appcompat.app.AlertDialog) d.getButton(which)
        else views(d.window!!.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(button, true) }
        (target ?: error("no button '$button' in dialog:\n${describe(d.window!!.decorView)}")).performClick()
        return settle()
    }

    fun back(): AppDriver {
        val d = dialog()
        if (d != null) d.onBackPressed() else activity.onBackPressed()
        return settle()
    }

    /** A tap (or a long press) on the map at a coordinate, through the map engine's touch handling. */
    fun tapMap(point: GeoPoint, long: Boolean = false): AppDriver {
        val mapView = activity.findViewById<org.osmdroid.views.MapView>(R.id.mapOsmdroid)
        if (mapView != null && mapView.isShown) {
            val px = mapView.projection.toPixels(point, null)
            val loc = IntArray(2).also { mapView.getLocationInWindow(it) }
            val x = (px.x + loc[0]).toFloat(); val y = (px.y + loc[1]).toFloat()
            val t = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            if (long) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            else shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val up = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0))
            // a single tap is confirmed once the double-tap timeout has passed
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        } else {
            val mapbox = views(activity.window.decorView).filterIsInstance<com.mapbox.maps.MapView>().first()
            val p = com.mapbox.geojson.Point.fromLngLat(point.longitude, point.latitude)
            if (long) mapbox.gestures.performMapLongClick(p) else mapbox.gestures.performMapClick(p)
        }
        return settle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The visible views with ids and texts, an open dialog, the last toast, the activity. */
    fun screen(): String = buildString {
        if (stack.isEmpty()) return "(no activity)"
        appendLine("== ${activity.javaClass.simpleName}")
        append(describe(activity.findViewById(android.R.id.content)))
        dialog()?.let { appendLine("== dialog"); append(describe(it.findViewById(android.R.id.content) ?: it.window!!.decorView)) }
        toast()?.let { appendLine("== last toast: $it") }
    }

    fun texts(): String = screen()

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun describe(root: View, depth: Int = 0): String = buildString {
        if (!root.isVisible) return@buildString
        val name = if (root.id > 0) runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull() else null
        val text = (root as? TextView)?.let { tv ->
            val t = tv.text?.toString().orEmpty()
            when {
                t.isNotEmpty() -> " \"$t\""
                tv is EditText && !tv.hint.isNullOrEmpty() -> " (hint \"${tv.hint}\")"
                else -> ""
            } + if (tv is CompoundButton) (if (tv.isChecked) " [on]" else " [off]") else ""
        } ?: ""
        val items = (root as? BottomNavigationView)?.menu?.let { m ->
            (0 until m.size()).joinToString(" ", " ") { m.getItem(it).let { i -> (if (i.isChecked) "[${i.title}]" else "${i.title}") +
                (if (root.getBadge(i.itemId)?.isVisible == true) "(•)" else "") } }
        } ?: ""
        val tiles = (root as? org.osmdroid.views.MapView)?.let { " (tiles ${it.tileProvider.tileSource.name()})" } ?: ""
        if (name != null || text.isNotEmpty() || root is ViewGroup) {
            appendLine("  ".repeat(depth) + root.javaClass.simpleName + (name?.let { " #$it" } ?: "") + text + items + tiles)
        }
        if (root is ViewGroup && root !is BottomNavigationView) for (i in 0 until root.childCount) append(describe(root.getChildAt(i), depth + 1))
    }
}
