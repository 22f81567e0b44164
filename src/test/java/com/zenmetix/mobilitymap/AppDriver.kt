/*
 * Keeps its own stack of Robolectric activity controllers and, on each step, runs the main looper
 * and then looks at what the top activity asked for. An in-app start pushes a new controller, and
 * the starter is dropped if it was finishing. An outside intent is recorded in external along with
 * its request code. A finishing activity is popped and its result is delivered to the one below,
 * and a change of app locales recreates the top. settle and waitUntil repeat that step, and every
 * user action ends in settle, so callers always see the app after its work has gone quiet. view,
 * find, dialog and screen read only the top activity and its own dialogs, and most calls need a
 * non-empty stack.
 */
package com.zenmetix.mobilitymap

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.maps.plugin.gestures.gestures
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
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
    /**
     * A null requestCode means the activity was not started for a result, so popping it delivers
     * nothing.
     */
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int?)

    private val stack = ArrayList<Entry>()
    /**
     * Throws if the stack is empty, e.g. after close().
     */
    val activity: Activity get() = stack.last().controller.get()
    /** Activity names in start order, for "what was started" checks. */
    val started = ArrayList<String>()
    /** Intents the app started that go outside it (share sheet, browser, picker, settings, installer), in order. */
    val external = ArrayList<Intent>()
    /**
     * Request code of the last outside start awaiting a result. answerExternal and
     * answerPermissions consume it and set it back to null, so each request is answered at most
     * once.
     */
    private var externalRequestCode: Int? = null
    /**
     * The app locales the top activity was built with; step compares against them to notice a
     * change.
     */
    private var locales = LocaleListCompat.getEmptyLocaleList()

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

    /** Ends every activity, as the system does when the app's process goes (AppCompat forgets them too). */
    fun close() {
        while (stack.isNotEmpty()) pop(deliver = false)
    }

    /** Ends every activity (the process stays, with its stored preferences) and launches again. */
    fun restart(): AppDriver {
        close()
        ShadowDialog.reset()
        return launch()
    }

    /** The system recreates the shown activity (a rotation, a restored process): its saved state comes back. */
    fun recreate(): AppDriver {
        stack.last().controller.recreate()
        return settle()
    }

    private fun push(intent: Intent, requestCode: Int?) {
        // Requires an explicit component; step only pushes intents that have one.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // With CLEAR_TASK, every activity already on the stack ends first, without delivering
        // results, as a new task would.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) pop(deliver = false)
        // The previous top is paused and stopped but not destroyed, so back can return to it.
        stack.lastOrNull()?.controller?.pause()?.stop()
        started += cls.simpleName
        // setup() takes the new activity through create, start and resume; visible() attaches its
        // window so its views report isShown.
        stack += Entry(Robolectric.buildActivity(cls, intent).setup().visible(), requestCode)
        // Read after the build, so locales set during the new activity's startup are not taken for
        // a change on the next step.
        locales = AppCompatDelegate.getApplicationLocales() // those the new activity was built with
    }

    private fun pop(deliver: Boolean) {
        val top = stack.removeAt(stack.lastIndex)
        val finished = top.controller.get()
        top.controller.pause().stop().destroy()
        // Popping the last activity stops here: no result is delivered and nothing is resumed.
        val below = stack.lastOrNull() ?: return
        if (deliver && top.requestCode != null) {
            val shadow = shadowOf(finished)
            // The result is delivered before the activity below restarts, the order Android uses
            // (onActivityResult before onResume).
            shadowOf(below.controller.get()).callOnActivityResult(top.requestCode, shadow.resultCode, shadow.resultIntent)
        }
        // With deliver false (close or clear task), the activity below stays stopped.
        if (deliver) below.controller.restart().resume().visible()
    }

    /** Runs the main looper and the app's background work until nothing changes for [quietMs]. */
    fun settle(timeoutMs: Long = 10_000, quietMs: Long = 400): AppDriver {
        // Returns once no step has been busy for quietMs. With the defaults, that is about 400 ms
        // after the last busy step, checked every 15 ms. If the app never goes quiet, it returns
        // at the timeout without failing, unlike waitUntil.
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
            // The deadline is checked before each step, so a condition already true on entry
            // returns at once without running the app.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n${screen()}" }
            step()
            Thread.sleep(15)
        }
        return this
    }

    private fun step(): Boolean {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // The step counts as busy if the looper had queued work before it was drained.
        var busy = !looper.isIdle
        ShadowLooper.idleMainLooper()
        if (stack.isEmpty()) return busy
        val shadow = shadowOf(activity)
        // Reading the next started activity for a result also takes it off the activity's queue,
        // so each start is handled only once.
        val forResult = shadow.nextStartedActivityForResult
        val next = forResult?.intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The same start is also queued on the application; reading it here drops it, so a later
        // step does not push it a second time.
        if (forResult != null) shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next?.component != null) {
            val finishing = activity.isFinishing
            val starter = stack.last()
            // Negative request codes mean no result was asked for, so the start is pushed as a
            // plain start.
            push(next, forResult?.requestCode?.takeIf { it >= 0 })
            // A starter that finished right after starting is removed and destroyed without
            // delivering a result.
            if (finishing && stack.remove(starter)) starter.controller.pause().stop().destroy()
            busy = true
        } else if (next != null) {
            // An intent with no component goes outside the app. It is only recorded, nothing is
            // launched, and the app stays on top.
            external += next
            externalRequestCode = forResult?.requestCode?.takeIf { it >= 0 }
        } else if (activity.isFinishing) {
            pop(deliver = true)
            busy = true
        } else if (AppCompatDelegate.getApplicationLocales() != locales) {
            // As the system does (Android 13+): new app locales are a configuration change that recreates the screen.
            locales = AppCompatDelegate.getApplicationLocales()
            stack.last().controller.recreate()
            busy = true
        }
        return busy
    }

    /** The view with id [idName]; "id/n" is that view's n-th child (a row or photo without an id). */
    fun view(idName: String): View =
        if ('/' in idName) (view(idName.substringBefore('/')) as ViewGroup).getChildAt(idName.substringAfter('/').toInt())
        else view(idOf(idName))

    /** The first shown view with [id] (a list row, say), the dialog's before the activity's; else any. */
    inline fun <reified T : View> view(id: Int): T = find(id) as T? ?: error("no view $id on screen:\n${screen()}")

    /**
     * Shown views win, searching the dialog before the activity. The findViewById fallback can
     * return a hidden view, or null.
     */
    fun find(id: Int): View? = listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)
        .firstNotNullOfOrNull { root -> views(root).firstOrNull { it.id == id && it.isShown } }
        ?: dialog()?.findViewById(id) ?: activity.findViewById(id)

    /**
     * Fails on an unknown name instead of returning 0, which would silently match no view.
     */
    fun idOf(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
        .also { require(it != 0) { "no id named $name" } }

    /** Clicks the view with that id, or else the first shown view with that text (a tab, a list row's title). */
    fun click(idName: String): AppDriver =
        if (activity.resources.getIdentifier(idName.substringBefore('/'), "id", activity.packageName) != 0) tap(view(idName))
        else tap(listOfNotNull(dialog()?.window?.decorView, activity.window.decorView).flatMap { views(it) }
            .firstOrNull { it is TextView && it.isShown && it.text.toString() == idName } ?: error("no view #$idName or text '$idName' on screen:\n${screen()}"))
    fun click(id: Int): AppDriver = tap(view<View>(id))

    /** A tap on [v]: like a finger, it reaches the nearest clickable view at that spot (v or a parent). */
    fun tap(v: View): AppDriver {
        var target = v
        // Walks up through the parents until a clickable view is found. If none is clickable, v
        // itself receives performClick.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        (if (target.isClickable) target else v).performClick()
        return settle()
    }

    /** Answers the outside activity the app last started for a result (a gallery picker) with [data]. */
    fun answerExternal(data: Intent?, resultCode: Int = Activity.RESULT_OK): AppDriver {
        // Fails if no outside activity is waiting for a result.
        val code = externalRequestCode ?: error("no outside activity awaits a result")
        externalRequestCode = null
        shadowOf(activity).callOnActivityResult(code, resultCode, data)
        return settle()
    }

    /** Picks [bytes] as a content Uri in the outside picker the app opened (ACTION_GET_CONTENT). */
    fun pickContent(bytes: ByteArray, name: String = "picked.png"): AppDriver {
        val uri = android.net.Uri.parse("content://com.example.gallery/$name")
        // Makes the app's ContentResolver serve these bytes when it opens this Uri.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return answerExternal(Intent().setData(uri))
    }

    /** An empty [idName] types into the open dialog's first text field (fields made in code have no id). */
    fun type(idName: String, text: String): AppDriver =
        if (idName.isNotEmpty()) type(idOf(idName), text)
        else keys(dialog()?.window?.decorView?.let(::views)?.firstOrNull { it is EditText && it.isShown } as EditText?
            ?: error("no text field in a dialog:\n${screen()}"), text)

    /** Clears the field, then types [text] a character at a time as a keyboard does. */
    fun type(id: Int, text: String): AppDriver = keys(view<EditText>(id), text)

    private fun keys(field: EditText, text: String): AppDriver {
        // Clears the field and then appends one character at a time, so text watchers fire once
        // per character, as they would with typing.
        field.text.clear()
        text.forEach { field.text.append(it) }
        return settle()
    }

    /** Chooses the item shown as [item] in a spinner. */
    fun select(idName: String, item: String): AppDriver {
        val spinner = view(idName) as android.widget.Spinner
        // Items are matched by their adapter's toString, not by position.
        val index = (0 until spinner.count).firstOrNull { spinner.getItemAtPosition(it).toString() == item }
        spinner.setSelection(index ?: error("no item '$item' in #$idName"))
        return settle()
    }

    fun nav(itemIdName: String): AppDriver {
        // Setting selectedItemId runs the same selection listener that a tap on the item would.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = idOf(itemIdName)
        return settle()
    }

    /** The top activity's open dialog: on a device only its dialogs show and take input. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === activity }

    /**
     * Unwraps wrapper contexts such as a dialog's theme wrapper. It stops at an Activity, since an
     * Activity is itself a ContextWrapper.
     */
    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    /** Clicks the open dialog's button by its text (or "positive" / "negative" / "neutral"). */
    fun answer(button: String): AppDriver {
        val d = dialog() ?: error("no dialog open; screen:\n${screen()}")
        // -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
        val which = mapOf("positive" to -1, "negative" to -2, "neutral" to -3)[button]
        val target = if (which != null && d is androidx.appcompat.app.AlertDialog) d.getButton(which)
        else views(d.window!!.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(button, true) }
        // Dialogs that are not AppCompat, and named buttons, fall back to the first shown TextView
        // whose text matches the name, ignoring case.
        target ?: error("no button '$button' in dialog:\n${describe(d.window!!.decorView)}")
        // a row of a choice list is picked through its list, as a touch would
        val list = target.parent as? android.widget.AbsListView
        if (list != null) list.performItemClick(target, list.getPositionForView(target), 0) else target.performClick()
        return settle()
    }

    fun back(): AppDriver {
        val d = dialog()
        // An open dialog takes back first, as on a device; only without one does the activity
        // handle it.
        if (d != null) d.onBackPressed() else activity.onBackPressed()
        return settle()
    }

    /** A tap (or a long press) on the map at a coordinate, through the map engine's touch handling. */
    fun tapMap(point: GeoPoint, long: Boolean = false): AppDriver {
        val mapView = activity.findViewById<org.osmdroid.views.MapView>(R.id.mapOsmdroid)
        // Uses the osmdroid map while it is shown; otherwise the first Mapbox MapView on screen
        // gets the click through its gestures plugin.
        if (mapView != null && mapView.isShown) {
            // a frame as the screen shows it: overlays (markers) hit-test what they last drew
            mapView.draw(Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)))
            // Pixels are relative to the map view, and the window position is added because the
            // touch goes to the decor view. E.g. px (100, 200) with the map at (0, 80) becomes
            // (100, 280).
            val px = mapView.projection.toPixels(point, null)
            val loc = IntArray(2).also { mapView.getLocationInWindow(it) }
            val x = (px.x + loc[0]).toFloat(); val y = (px.y + loc[1]).toFloat()
            val t = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            // Holding the touch down for 1000 ms of looper time lets a long-press fire; 50 ms
            // stays a plain tap.
            if (long) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            else shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val up = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0))
            // a single tap is confirmed once the double-tap timeout has passed
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        } else {
            // Throws if no Mapbox map is present either.
            val mapbox = views(activity.window.decorView).filterIsInstance<com.mapbox.maps.MapView>().first()
            val p = com.mapbox.geojson.Point.fromLngLat(point.longitude, point.latitude)
            if (long) mapbox.gestures.performMapLongClick(p) else mapbox.gestures.performMapClick(p)
        }
        return settle()
    }

    /**
     * The first WebView in the top activity; throws if there is none.
     */
    private fun webView() = views(activity.window.decorView).filterIsInstance<WebView>().first()

    /** A script in the WebView's page calls the app's JavaScript interface: [call] is "name.method". */
    fun webCall(call: String): AppDriver {
        val bridge = shadowOf(webView()).getJavascriptInterface(call.substringBefore('.'))
        // The method is looked up by name with no parameters, so only no-argument interface
        // methods can be called this way.
        bridge.javaClass.getMethod(call.substringAfter('.')).apply { isAccessible = true }.invoke(bridge)
        return settle()
    }

    /**
     * Stands in for the web page in the activity's WebView, which Robolectric does not load: the page at
     * the WebView's URL submits a form to [action] with [fields]; the stand-in answers as it would a
     * browser (cookies through CookieManager), and the WebView lands on the redirect's target, which
     * its client sees finish loading.
     */
    fun webSubmit(action: String, fields: Map<String, String>): AppDriver {
        val webView = webView()
        val target = shadowOf(webView).lastLoadedUrl.toHttpUrl().resolve(action)!!
        // Scheme, host and port are replaced by the test server's base URL from the system
        // property; path and query stay as resolved.
        val base = System.getProperty(NetworkManager.BASE_URL_PROPERTY).toHttpUrl()
        val cookies = CookieManager.getInstance()
        val request = Request.Builder().url(target.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
            .post(FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build())
            .apply { cookies.getCookie(target.toString())?.let { header("Cookie", it) } }.build()
        // Redirects are not followed, so the Location header can be read and the Set-Cookie
        // headers stored. Only this one hop is fetched.
        val landing = OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute().use { r ->
            r.headers("Set-Cookie").forEach { cookies.setCookie(target.toString(), it) }
            // Without a Location header, the WebView lands on the form's own target.
            r.header("Location")?.let { target.resolve(it) } ?: target
        }
        // Runs the WebView client's successful page-load callbacks before the landing URL is
        // loaded.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(landing.toString())
        return settle()
    }

    /**
     * Answers the picker the app opened with images at content Uris, as a gallery would: one JPEG
     * per name, readable through the app's ContentResolver.
     */
    fun pickImages(vararg names: String): AppDriver {
        val uris = names.map { name ->
            val out = java.io.ByteArrayOutputStream()
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
            Uri.parse("content://picker.test/$name.jpg").also { uri ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { out.toByteArray().inputStream() }
            }
        }
        val data = Intent().setData(uris.first())
        // With several images, the first one is in data and is also the first ClipData item,
        // followed by the rest in order.
        if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        return answerExternal(data)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Lets [ms] of the app's clock pass (delayed work such as debounces and timeouts runs). */
    fun wait(ms: Long): AppDriver {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return settle()
    }

    /** Answers the app's pending runtime permission request as the system prompt would. */
    fun answerPermissions(grant: Boolean): AppDriver {
        // Only a permission-request intent, if it is the last outside intent recorded, can be
        // answered; anything else fails.
        val ask = external.lastOrNull()?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        val code = externalRequestCode?.takeIf { ask != null } ?: error("no permission request pending")
        externalRequestCode = null
        val names = ask!!.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // A grant is recorded on the application, so later permission checks pass; a denial grants
        // nothing.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val result = if (grant) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        // The result goes back through the activity-result path under the request code that was
        // recorded, carrying the names and one result per name.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data)
        return settle()
    }

    /**
     * Starts at the wall-clock time of construction and moves 5000 ms per fix, so successive fix
     * times always increase.
     */
    private var fixTime = System.currentTimeMillis()

    /** A location fix from the device's GPS; the app holds the location permission from then on. */
    fun fix(point: GeoPoint): AppDriver {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric keeps location state per context: the fix goes to the shown activity's service.
        val lm = activity.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        // fixes come some seconds apart, as a GPS gives them (listeners ask for a minimum interval)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        fixTime += 5_000
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = point.latitude; longitude = point.longitude; accuracy = 5f; time = fixTime
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        return settle()
    }

    /** The visible views with ids and texts, an open dialog, the last toast, the activity. */
    fun screen(): String = buildString {
        // Returns from screen() itself with this text while no activity exists.
        if (stack.isEmpty()) return "(no activity)"
        appendLine("== ${activity.javaClass.simpleName}")
        append(describe(activity.findViewById(android.R.id.content)))
        dialog()?.let { appendLine("== dialog"); append(describe(it.findViewById(android.R.id.content) ?: it.window!!.decorView)) }
        toast()?.let { appendLine("== last toast: $it") }
        // The permission line is shown only while that request is still unanswered.
        external.lastOrNull()?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" && externalRequestCode != null }
            ?.let { appendLine("== permission asked: ${it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.joinToString()}") }
    }

    fun texts(): String = screen()

    /**
     * Pre-order, with the root first; hidden views are included, and callers filter on isShown.
     */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun describe(root: View, depth: Int = 0): String = buildString {
        // Views that are GONE or INVISIBLE are skipped together with their whole subtree.
        if (!root.isVisible) return@buildString
        // NO_ID is -1 and is skipped. runCatching covers ids that have no resource entry name.
        val name = if (root.id > 0) runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull() else null
        val text = (root as? TextView)?.let { tv ->
            val t = tv.text?.toString().orEmpty()
            when {
                t.isNotEmpty() -> " \"$t\""
                tv is EditText && !tv.hint.isNullOrEmpty() -> " (hint \"${tv.hint}\")"
                else -> ""
            } + if (tv is CompoundButton) (if (tv.isChecked) " [on]" else " [off]") else ""
        } ?: ""
        // Checked tabs are shown in brackets, and a visible badge adds "(•)", e.g. "Map
        // [Settings](•)".
        val items = (root as? BottomNavigationView)?.menu?.let { m ->
            (0 until m.size()).joinToString(" ", " ") { m.getItem(it).let { i -> (if (i.isChecked) "[${i.title}]" else "${i.title}") +
                (if (root.getBadge(i.itemId)?.isVisible == true) "(•)" else "") } }
        } ?: ""
        val tiles = (root as? org.osmdroid.views.MapView)?.let { " (tiles ${it.tileProvider.tileSource.name()})" } ?: ""
        // Leaf views with neither a name nor text are left out, but groups are always printed so
        // the indentation still shows nesting.
        if (name != null || text.isNotEmpty() || root is ViewGroup) {
            appendLine("  ".repeat(depth) + root.javaClass.simpleName + (name?.let { " #$it" } ?: "") + text + items + tiles)
        }
        // The bottom navigation's children are not walked, because its items are already listed on
        // its own line.
        if (root is ViewGroup && root !is BottomNavigationView) for (i in 0 until root.childCount) append(describe(root.getChildAt(i), depth + 1))
    }
}
