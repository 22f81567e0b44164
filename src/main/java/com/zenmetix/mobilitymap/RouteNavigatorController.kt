/*
 * Runs the route-finding flow on the map screen. A dialog collects a start point (the device
 * location or a typed place) and a destination, with geocode suggestions for each. It waits for
 * compass calibration and a location fix, then launches the route build in a main-thread
 * coroutine. The result is drawn as polylines with A/B markers and listed as cards in a guide
 * panel, where a tap picks the active variant. `lastResponse`, `activeRouteId` and the origin
 * fields are shared by the dialog, the drawing code and route following, and `bindGuidePanel` must
 * run before results are shown or the cards and status text are skipped.
 */
package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.osmdroid.util.GeoPoint

/**
 * Route navigator: find a destination, build a route, show the variants and pick one.
 */
class RouteNavigatorController(
    internal val activity: MainActivity,
    private val mapController: LmmMapController,
    private val searchLabel: TextView,
    private val getMyLocation: () -> GeoPoint?,
    private val prefetchLocation: () -> Unit,
    private val resolveLocation: (callback: (GeoPoint?) -> Unit) -> Unit,
    private val showCompassCalibrationIfNeeded: (onCompleted: () -> Unit) -> Unit,
    private val bringUserMarkerToFront: () -> Unit = {},
) {
    // Bound to the main dispatcher, so each launched suggestion lookup and route build starts on
    // the UI thread and may touch views directly.
    private val scope = CoroutineScope(Dispatchers.Main)

    // Id of the highlighted variant. While it is null, `displayRoutes` and `showRouteResults`
    // highlight the first found route, but `getActivePath` finds no route and returns null.
    internal var activeRouteId: String? = null
    // Kept so `restoreRoutes` can redraw, and so `selectRoute` and `getActivePath` can read paths
    // after the build finishes.
    internal var lastResponse: RouteBuildResponse? = null
    // Every key passed to `setPolyline` by `drawRoutePolyline` is recorded here, so
    // `clearRouteOverlays` removes exactly the lines this controller added.
    private val routePolylineKeys = mutableSetOf<String>()
    // At most one navigator dialog is tracked; `showDestinationDialog` dismisses the previous one
    // before showing a new one.
    internal var openDialog: AlertDialog? = null

    // Set only when a suggestion is picked from a list, so typed text without a pick leaves these
    // null.
    internal var selectedOrigin: GeocodeSuggestion? = null
    internal var selectedDestination: GeocodeSuggestion? = null
    // When true the device location is the start, and the "From" text is ignored when building.
    internal var useMyLocationForA: Boolean = true
    /** True when the last route was built from a manually entered start («From»). */
    internal var routeBuiltWithManualOrigin: Boolean = false

    // Filled by `bindGuidePanel`; until then every guide-panel update is skipped through the
    // null-safe calls.
    private var guideCard: View? = null
    private var tvGuideStatus: TextView? = null
    private var btnFollow: MaterialButton? = null

    // `followPath` is a snapshot of the active path taken when following starts;
    // `onLocationUpdate` measures against it, not against `lastResponse`.
    private var isFollowingRoute: Boolean = false
    private var followPath: List<GeoPoint> = emptyList()

    // Stops following first, while `lastResponse` still holds the route, then wipes overlays and
    // all route and origin state back to the own-location default.
    fun clearRoute() {
        stopRouteFollow()
        clearRouteOverlays()
        lastResponse = null
        activeRouteId = null
        selectedOrigin = null
        selectedDestination = null
        useMyLocationForA = true
        routeBuiltWithManualOrigin = false
        updateSearchLabel(null)
        hideGuidePanel()
    }

    /** Redraws the last built route. */
    fun restoreRoutes() {
        // Nothing is drawn when the last build found no variant.
        val response = lastResponse ?: return
        if (response.routes.none { it.found }) return
        displayRoutes(response)
    }

    fun showDestinationDialog() {
        // Started before the dialog appears, so a fix may already be cached when Build is pressed.
        prefetchLocation()
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_route_navigator, null)
        val etFrom = view.findViewById<EditText>(R.id.etRouteFrom)
        val tvUseMyLocation = view.findViewById<TextView>(R.id.tvUseMyLocation)
        val rvFromSuggestions = view.findViewById<RecyclerView>(R.id.rvFromSuggestions)
        val etDest = view.findViewById<EditText>(R.id.etRouteDestination)
        val rvSuggestions = view.findViewById<RecyclerView>(R.id.rvRouteSuggestions)
        val cbAllowMedium = view.findViewById<CheckBox>(R.id.cbRouteAllowMedium)
        val cbAllowBad = view.findViewById<CheckBox>(R.id.cbRouteAllowBad)
        val progress = view.findViewById<ProgressBar>(R.id.routeProgress)
        val tvError = view.findViewById<TextView>(R.id.tvRouteError)
        val btnBuild = view.findViewById<View>(R.id.btnRouteBuild)
        val btnClear = view.findViewById<View>(R.id.btnRouteClear)
        val btnDialogClose = view.findViewById<View>(R.id.btnRouteDialogClose)

        // Restores the previous input; the "From" text is only refilled in manual-origin mode.
        if (!useMyLocationForA) {
            selectedOrigin?.let { etFrom.setText(it.title()) }
        }
        selectedDestination?.let { etDest.setText(it.title()) }
        updateFromInputMode(etFrom, useMyLocationForA)
        updateUseMyLocationStyle(tvUseMyLocation, useMyLocationForA)

        // Ref holders let the local lambdas and the watcher objects share one mutable flag and one
        // in-flight job per field. Each ignore flag is raised just before a programmatic `setText`
        // or `clear`.
        val ignoreFromTextChange = Ref.BooleanRef()
        val ignoreDestTextChange = Ref.BooleanRef()
        val fromSuggestJob = Ref.ObjectRef<Job?>()
        val toSuggestJob = Ref.ObjectRef<Job?>()

        // Does nothing if already in manual mode. Otherwise it empties the field with the ignore
        // flag raised, swaps the hint and the link colour, then focuses the field and asks for the
        // soft keyboard.
        fun switchToManualFromInput() {
            if (!useMyLocationForA) return
            useMyLocationForA = false
            ignoreFromTextChange.element = true
            etFrom.text?.clear()
            updateFromInputMode(etFrom, false)
            updateUseMyLocationStyle(tvUseMyLocation, false)
            etFrom.requestFocus()
            activity.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(etFrom, InputMethodManager.SHOW_IMPLICIT)
        }

        // Picking a start suggestion commits manual mode, writes the title without triggering a
        // lookup, moves the cursor to the end and hides the list.
        val fromAdapter = SuggestionAdapter { suggestion ->
            useMyLocationForA = false
            selectedOrigin = suggestion
            ignoreFromTextChange.element = true
            etFrom.setText(suggestion.title())
            etFrom.setSelection(etFrom.text.length)
            rvFromSuggestions.visibility = View.GONE
            updateFromInputMode(etFrom, false)
            updateUseMyLocationStyle(tvUseMyLocation, false)
        }
        rvFromSuggestions.layoutManager = LinearLayoutManager(activity)
        rvFromSuggestions.adapter = fromAdapter
        rvFromSuggestions.isNestedScrollingEnabled = false

        // Picking a destination leaves the origin mode unchanged.
        val toAdapter = SuggestionAdapter { suggestion ->
            selectedDestination = suggestion
            ignoreDestTextChange.element = true
            etDest.setText(suggestion.title())
            etDest.setSelection(etDest.text.length)
            rvSuggestions.visibility = View.GONE
        }
        rvSuggestions.layoutManager = LinearLayoutManager(activity)
        rvSuggestions.adapter = toAdapter
        rvSuggestions.isNestedScrollingEnabled = false

        // A tap also reaches a field that already has focus, where the focus listener would not
        // fire again.
        etFrom.setOnClickListener {
            switchToManualFromInput()
        }

        // Regaining focus with at least 2 typed characters reopens destination suggestions and
        // hides the start list.
        etDest.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) return@setOnFocusChangeListener
            val q = etDest.text?.toString().orEmpty()
            if (q.trim().length >= 2) {
                toSuggestJob.element = requestToSuggestions(
                    toSuggestJob.element, toAdapter, rvSuggestions, rvFromSuggestions, q,
                )
            }
        }

        // In manual mode a refocus with at least 2 characters re-runs the start lookup and
        // replaces any job still running.
        etFrom.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) return@setOnFocusChangeListener
            // Focusing "From" while the own location is used switches to manual input and starts no
            // lookup.
            if (useMyLocationForA) {
                switchToManualFromInput()
                return@setOnFocusChangeListener
            }
            val q = etFrom.text?.toString().orEmpty()
            if (q.trim().length >= 2) {
                fromSuggestJob.element = requestFromSuggestions(
                    fromSuggestJob.element, fromAdapter, rvFromSuggestions, rvSuggestions, q,
                )
            }
        }

        // Returns to own-location mode and drops any picked start. It clears focus so the focus
        // listener cannot switch back to manual, and prefetches a fix for the coming build.
        tvUseMyLocation.setOnClickListener {
            useMyLocationForA = true
            selectedOrigin = null
            ignoreFromTextChange.element = true
            etFrom.text?.clear()
            etFrom.clearFocus()
            rvFromSuggestions.visibility = View.GONE
            updateFromInputMode(etFrom, true)
            updateUseMyLocationStyle(tvUseMyLocation, true)
            prefetchLocation()
        }

        // Both watchers get the same ignore flag and job holder as the lambdas above, so typing
        // and programmatic edits share one in-flight lookup per field.
        etFrom.addTextChangedListener(
            FromTextWatcher(ignoreFromTextChange, this, fromSuggestJob, fromAdapter, rvFromSuggestions, rvSuggestions),
        )

        etDest.addTextChangedListener(
            ToTextWatcher(ignoreDestTextChange, this, toSuggestJob, toAdapter, rvSuggestions, rvFromSuggestions),
        )

        btnClear.setOnClickListener {
            // clearRoute already resets the origin mode. The flag below keeps clearing "From" from
            // starting a lookup.
            clearRoute()
            // Set here again for this dialog's fields; the flag keeps the watcher from treating
            // the clear as typing.
            useMyLocationForA = true
            ignoreFromTextChange.element = true
            etFrom.text?.clear()
            etDest.text?.clear()
            tvError.visibility = View.GONE
            rvFromSuggestions.visibility = View.GONE
            rvSuggestions.visibility = View.GONE
            updateFromInputMode(etFrom, true)
            updateUseMyLocationStyle(tvUseMyLocation, true)
        }

        // Checks the destination first, then (in manual mode only) the start text; the first
        // failing check shows its message and stops.
        btnBuild.setOnClickListener {
            val destQuery = etDest.text?.toString()?.trim().orEmpty()
            if (destQuery.isEmpty()) {
                tvError.text = activity.getString(R.string.route_enter_destination)
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            val fromQuery = etFrom.text?.toString()?.trim().orEmpty()
            if (!useMyLocationForA && fromQuery.isEmpty()) {
                tvError.text = activity.getString(R.string.route_enter_origin)
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            tvError.visibility = View.GONE
            // A typed start without a picked suggestion still reaches the build as
            // `originManualText`, with `originSuggestion` null.
            val originSuggestion = if (!useMyLocationForA) selectedOrigin else null
            val originManualText = if (useMyLocationForA) "" else fromQuery
            // The label is read here, before the calibration step, and handed on with the other
            // inputs.
            val originMyLocationLabel = activity.getString(R.string.route_use_my_location)
            // The build only begins once the calibration callback reports completion.
            showCompassCalibrationIfNeeded {
                proceedWithBuild(
                    progress,
                    btnBuild,
                    tvError,
                    destQuery,
                    originMyLocationLabel,
                    originSuggestion,
                    originManualText,
                    cbAllowMedium,
                    cbAllowBad,
                )
            }
        }

        btnDialogClose.setOnClickListener {
            openDialog?.dismiss()
            openDialog = null
        }

        // The new dialog is stored only after showing; its dismiss listener clears the reference
        // when it closes.
        openDialog?.dismiss()
        val dialog = LmmDialogs.builder(activity)
            .setView(view)
            .create()
        dialog.setOnDismissListener { openDialog = null }
        dialog.show()
        openDialog = dialog
    }

    /** Shows the suggestion list and caps its height at three rows. */
    internal fun applySuggestionList(
        recyclerView: RecyclerView,
        adapter: SuggestionAdapter,
        items: List<GeocodeSuggestion>,
        hideOther: RecyclerView,
    ) {
        // The other list is hidden even when this result is empty, so only one list is visible at
        // a time.
        adapter.submit(items)
        hideOther.visibility = View.GONE
        if (items.isEmpty()) {
            recyclerView.visibility = View.GONE
            return
        }
        // Rows are 44 dp tall and the list is capped at 132 dp. At density 2, two items give 2×88
        // = 176 px, under the 264 px cap, while five items give 440 px, which is cut to 264 px
        // (three rows, scrollable).
        val density = activity.resources.displayMetrics.density
        val itemHeightPx = (44 * density).toInt()
        val maxHeightPx = (132 * density).toInt()
        val params = recyclerView.layoutParams
        params.height = minOf(items.size * itemHeightPx, maxHeightPx)
        recyclerView.layoutParams = params
        recyclerView.visibility = View.VISIBLE
    }

    internal fun requestFromSuggestions(
        currentJob: Job?,
        adapter: SuggestionAdapter,
        rvFrom: RecyclerView,
        rvDest: RecyclerView,
        query: String,
    ): Job? {
        // Any earlier lookup is cancelled first, so a slow reply for an old query cannot overwrite
        // newer results.
        currentJob?.cancel()
        // For a query shorter than 2 characters after trimming (e.g. "a "), the list is emptied
        // and hidden, and the cancelled job is returned for the caller to store.
        if (query.trim().length < 2) {
            adapter.submit(emptyList())
            rvFrom.visibility = View.GONE
            return currentJob
        }
        // The launched job is returned so the caller can cancel it on the next keystroke or focus
        // change.
        return scope.launch {
            loadFromSuggestions(rvFrom, adapter, rvDest, query, this@RouteNavigatorController)
        }
    }

    internal fun requestToSuggestions(
        currentJob: Job?,
        adapter: SuggestionAdapter,
        rvTo: RecyclerView,
        rvFrom: RecyclerView,
        query: String,
    ): Job? {
        // Mirrors `requestFromSuggestions` for the destination field, with the same 2-character
        // threshold.
        currentJob?.cancel()
        if (query.trim().length < 2) {
            adapter.submit(emptyList())
            rvTo.visibility = View.GONE
            return currentJob
        }
        return scope.launch {
            loadToSuggestions(rvTo, adapter, rvFrom, query, this@RouteNavigatorController)
        }
    }

    private fun startBuild(
        progress: ProgressBar,
        btnBuild: View,
        tvError: TextView,
        destQuery: String,
        originMyLocationLabel: String,
        originSuggestion: GeocodeSuggestion?,
        originManualText: String,
        cbAllowMedium: CheckBox,
        cbAllowBad: CheckBox,
        myLocation: GeoPoint?,
    ) {
        // Only own-location mode needs a fix. Without one, the progress and button state set by
        // `proceedWithBuild` are undone and an error is shown.
        if (useMyLocationForA && myLocation == null) {
            progress.visibility = View.GONE
            btnBuild.isEnabled = true
            tvError.text = activity.getString(R.string.route_no_location)
            tvError.visibility = View.VISIBLE
            return
        }
        // Manual mode arrives here with `myLocation` null, and the build is handed to
        // `buildRouteInBackground` together with the controller itself.
        scope.launch {
            buildRouteInBackground(
                this@RouteNavigatorController,
                destQuery,
                progress,
                btnBuild,
                tvError,
                myLocation,
                originMyLocationLabel,
                originSuggestion,
                originManualText,
                cbAllowMedium,
                cbAllowBad,
            )
        }
    }

    private fun proceedWithBuild(
        progress: ProgressBar,
        btnBuild: View,
        tvError: TextView,
        destQuery: String,
        originMyLocationLabel: String,
        originSuggestion: GeocodeSuggestion?,
        originManualText: String,
        cbAllowMedium: CheckBox,
        cbAllowBad: CheckBox,
    ) {
        // The button is disabled before any wait for a location, so a second tap cannot start a
        // parallel build.
        progress.visibility = View.VISIBLE
        btnBuild.isEnabled = false
        // A cached fix is used at once. Otherwise `resolveLocation` is awaited and its result,
        // possibly null, goes to `startBuild`, which reports the missing fix.
        if (useMyLocationForA) {
            val cached = getMyLocation()
            if (cached != null) {
                startBuild(
                    progress, btnBuild, tvError, destQuery, originMyLocationLabel,
                    originSuggestion, originManualText, cbAllowMedium, cbAllowBad, cached,
                )
            } else {
                resolveLocation { loc ->
                    startBuild(
                        progress, btnBuild, tvError, destQuery, originMyLocationLabel,
                        originSuggestion, originManualText, cbAllowMedium, cbAllowBad, loc,
                    )
                }
            }
        } else {
            startBuild(
                progress, btnBuild, tvError, destQuery, originMyLocationLabel,
                originSuggestion, originManualText, cbAllowMedium, cbAllowBad, null,
            )
        }
    }

    // "session_expired" and a null or empty message map to localized strings; any other server
    // text is shown unchanged.
    internal fun mapRouteError(message: String?): String {
        return when (message) {
            "session_expired" -> activity.getString(R.string.route_session_expired)
            null, "" -> activity.getString(R.string.route_not_found)
            else -> message
        }
    }

    // Removes every recorded polyline plus both endpoint markers, then clears the key set so later
    // draws start fresh.
    internal fun clearRouteOverlays() {
        routePolylineKeys.forEach { key -> mapController.removePolyline(key) }
        routePolylineKeys.clear()
        mapController.removeMarker(KEY_MARKER_A)
        mapController.removeMarker(KEY_MARKER_B)
        mapController.invalidate()
    }

    internal fun displayRoutes(response: RouteBuildResponse) {
        // Overlays from an earlier build are cleared before drawing, so variants no longer
        // returned do not linger.
        clearRouteOverlays()
        val routes = response.routes.filter { it.found }
        if (routes.isEmpty()) return

        for (route in routes) {
            // With no active id yet, the first found route is drawn highlighted.
            val isActive = route.id == (activeRouteId ?: routes.first().id)
            drawRoutePolyline(route, highlight = isActive)
        }

        // Marker A is drawn small (16 dp) when the start is the device location and full size (26
        // dp) when it was typed.
        response.from?.let { from ->
            val iconA = createLetterIcon(
                activity.getString(R.string.route_marker_a),
                ContextCompat.getColor(activity, R.color.lmm_good),
                compact = !routeBuiltWithManualOrigin,
            )
            mapController.setMarker(KEY_MARKER_A, GeoPoint(from.lat, from.lng), iconA)
        }
        response.to?.let { to ->
            val iconB = createLetterIcon(
                activity.getString(R.string.route_marker_b),
                ContextCompat.getColor(activity, R.color.lmm_accent),
            )
            mapController.setMarker(KEY_MARKER_B, GeoPoint(to.lat, to.lng), iconB)
        }

        // The zoom box covers the points of every found variant, not only the active one, with 120
        // px padding.
        val allPoints = routes.flatMap { it.path }
        if (allPoints.isNotEmpty()) {
            val bounds = boundingBoxFor(allPoints)
            mapController.post {
                mapController.zoomToBoundingBox(
                    bounds.latNorth,
                    bounds.latSouth,
                    bounds.lonEast,
                    bounds.lonWest,
                    paddingPx = 120,
                )
            }
        }
        // Called after the A/B markers are set, so the user's marker is not hidden beneath them.
        bringUserMarkerToFront()
        mapController.invalidate()
        showRouteResults(routes)
        showGuidePanel()
    }

    /** A card per found route in the guide panel with its breakdown; a tap makes it the active route. */
    private fun showRouteResults(routes: List<RouteResult>) {
        // Does nothing until `bindGuidePanel` has supplied a card containing a view tagged
        // "routeResults".
        val list = guideCard?.findViewWithTag<ViewGroup>("routeResults") ?: return
        list.removeAllViews()
        for (route in routes) {
            val card = LayoutInflater.from(activity).inflate(R.layout.item_route_result_card, list, false)
            card.tag = route.id
            // Each card's tag holds its route id, which the click handler compares against to move
            // the selection.
            card.isSelected = route.id == (activeRouteId ?: routes.first().id)
            card.findViewById<TextView>(R.id.tvRouteResultTitle)
                .setText(if (route.id == "shortest") R.string.route_shortest else R.string.route_quality)
            card.findViewById<TextView>(R.id.tvRouteResultStats).text = formatBreakdown(route.breakdown)
            card.setOnClickListener {
                selectRoute(route.id)
                // After redrawing, each card is marked selected only if its tag matches the tapped
                // id, so exactly one card stays selected.
                for (i in 0 until list.childCount) list.getChildAt(i).run { isSelected = tag == route.id }
                updateGuideStatusDefault()
            }
            list.addView(card)
        }
    }

    fun bindGuidePanel(
        card: View,
        statusView: TextView,
        followButton: MaterialButton,
        closeButton: View,
    ) {
        guideCard = card
        tvGuideStatus = statusView
        btnFollow = followButton
        // One button toggles following on and off, based on `isFollowingRoute`.
        followButton.setOnClickListener {
            if (isFollowingRoute) {
                stopRouteFollow()
            } else {
                confirmAndStartRouteFollow()
            }
        }
        closeButton.setOnClickListener { clearRoute() }
    }

    fun onLocationUpdate(point: GeoPoint) {
        // Ignored unless following a path of at least 2 points, and when no nearest point can be
        // found.
        if (!isFollowingRoute || followPath.size < 2) return
        val nearest = RouteGeometry.nearestOnPath(point, followPath) ?: return
        val remaining = RouteGeometry.remainingDistanceM(followPath, nearest)
        // Off route means more than 35 m from the nearest path point.
        val offRoute = nearest.distanceFromPathM > OFF_ROUTE_THRESHOLD_M

        // Arrival wins over off-route. With 20 m left the user is "arrived" even when off the
        // path, while a point 40 m off the path with 500 m left shows the off-path text with 40.
        val statusText = when {
            remaining <= 25 -> activity.getString(R.string.route_follow_arrived)
            offRoute ->
                activity.getString(R.string.route_follow_off_path, nearest.distanceFromPathM.toInt())
            else -> activity.getString(R.string.route_follow_remaining, remaining)
        }
        tvGuideStatus?.text = statusText
        tvGuideStatus?.setTextColor(
            ContextCompat.getColor(
                activity,
                if (offRoute) R.color.lmm_accent else R.color.lmm_text,
            ),
        )

        // Only moves the map; the zoom level stays unchanged.
        mapController.setCenter(point)
    }

    // Leaving the map tab always ends following. Returning shows the panel only if an active path
    // exists.
    fun onMapTabVisibilityChanged(visible: Boolean) {
        if (!visible) {
            stopRouteFollow()
        }
        updateGuidePanelVisibility(visible)
    }

    private fun confirmAndStartRouteFollow() {
        // A route built from a typed start requires confirmation before following; otherwise
        // following begins at once.
        if (routeBuiltWithManualOrigin) {
            LmmDialogs.show(activity) {
                setMessage(R.string.route_follow_manual_origin_confirm)
                setPositiveButton(R.string.route_follow_continue) { _, _ -> startRouteFollow() }
                setNegativeButton(R.string.cancel, null)
            }
        } else {
            startRouteFollow()
        }
    }

    private fun startRouteFollow() {
        // Does nothing unless `getActivePath` yields an active found route with at least 2 points.
        val path = getActivePath() ?: return
        followPath = path
        isFollowingRoute = true
        prefetchLocation()
        btnFollow?.setText(R.string.route_follow_stop)
        // Centres on the cached fix if there is one. Otherwise it waits for `resolveLocation`, and
        // a null result skips centring until the next location update.
        getMyLocation()?.let { centerOnUserLocation(it) } ?: run {
            resolveLocation { loc -> loc?.let { centerOnUserLocation(it) } }
        }
    }

    private fun centerOnUserLocation(location: GeoPoint) {
        // Zooms to level 16 once, then feeds the fix to `onLocationUpdate` so the status appears
        // without waiting for the next update.
        mapController.animateTo(location, 16.0)
        onLocationUpdate(location)
    }

    private fun stopRouteFollow() {
        // Returns early when nothing is being followed, so `clearRoute` and tab changes do not
        // rewrite the button or status.
        if (!isFollowingRoute && followPath.isEmpty()) return
        isFollowingRoute = false
        followPath = emptyList()
        btnFollow?.setText(R.string.route_follow_start)
        tvGuideStatus?.setTextColor(ContextCompat.getColor(activity, R.color.lmm_text))
        updateGuideStatusDefault()
    }

    private fun getActivePath(): List<GeoPoint>? {
        val response = lastResponse ?: return null
        // Requires `activeRouteId` to name a found route, so a null id or a not-found variant
        // gives null.
        val route = response.routes.find { it.id == activeRouteId && it.found } ?: return null
        val path = route.path
        return if (path.size >= 2) path else null
    }

    private fun showGuidePanel() {
        updateGuideStatusDefault()
        updateGuidePanelVisibility(onMapTab = true)
    }

    private fun hideGuidePanel() {
        guideCard?.visibility = View.GONE
    }

    private fun updateGuidePanelVisibility(onMapTab: Boolean) {
        val hasRoute = getActivePath() != null
        // Shown only on the map tab and only when an active path exists; otherwise the panel is
        // hidden.
        guideCard?.visibility = if (onMapTab && hasRoute) View.VISIBLE else View.GONE
    }

    private fun updateGuideStatusDefault() {
        // Without an active path the previous status text is left as it is.
        val path = getActivePath() ?: return
        // The total path length is truncated to whole metres for the "ready" text.
        val total = RouteGeometry.pathLengthM(path).toInt()
        tvGuideStatus?.text = activity.getString(R.string.route_follow_ready, total)
        tvGuideStatus?.setTextColor(ContextCompat.getColor(activity, R.color.lmm_text))
    }

    private fun selectRoute(routeId: String) {
        // The id is stored even if no response exists yet, so the next `displayRoutes` uses it.
        activeRouteId = routeId
        val response = lastResponse ?: return
        // Every found variant is redrawn, so the new choice is highlighted and the rest are
        // dimmed.
        response.routes.filter { it.found }.forEach { route ->
            drawRoutePolyline(route, highlight = route.id == routeId)
        }
        mapController.invalidate()
    }

    private fun drawRoutePolyline(route: RouteResult, highlight: Boolean) {
        val path = route.path
        // Paths with fewer than 2 points are skipped, and their key is not recorded.
        if (path.size < 2) return
        // One key per route id, so redrawing a route on selection reuses the same key.
        val key = "route_polyline_${route.id}"
        routePolylineKeys.add(key)
        val baseColor = if (route.id == "shortest") {
            ContextCompat.getColor(activity, R.color.lmm_route_shortest)
        } else {
            ContextCompat.getColor(activity, R.color.lmm_route_quality)
        }
        // Highlighted lines keep full colour at 14 px. Other lines are 10 px and are dimmed to
        // alpha 90 of 255 only when a different route is active, so with no active id every line
        // is opaque.
        val color = if (highlight) {
            baseColor
        } else {
            val active = activeRouteId
            if (active != null && active != route.id) {
                Color.argb(90, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
            } else {
                baseColor
            }
        }
        // Only the "shortest" variant is dashed, which keeps it apart from the quality line
        // regardless of highlight.
        mapController.setPolyline(key, path, color, width = if (highlight) 14f else 10f, dashed = route.id == "shortest")
    }

    private fun createLetterIcon(
        letter: String,
        bgColor: Int,
        compact: Boolean = false,
    ): BitmapDrawable {
        val density = activity.resources.displayMetrics.density
        val desiredDp = if (compact) 16f else 26f
        val minPxWhenNonCompact = 26
        val minPxWhenCompact = 16
        // At density 2 the icon is 32 px (compact) or 52 px. At density 0.75 the results, 12 px
        // and 19 px, are raised to the 16 and 26 px floors.
        var size = (density * desiredDp).toInt()
        size = size.coerceAtLeast(if (compact) minPxWhenCompact else minPxWhenNonCompact)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bgColor
        }
        // The radius is inset by one density unit. The 2×density stroke is centred on that radius,
        // so its outer edge ends exactly at the bitmap edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, fillPaint)

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, borderPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = if (compact) 10f * density else 13f * density
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit vertically centred.
        val textY = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, textY, textPaint)

        return BitmapDrawable(activity.resources, bitmap)
    }

    private fun formatBreakdown(breakdown: RouteBreakdown?): String {
        // A null breakdown yields an empty stats line.
        if (breakdown == null) return ""
        // The total always appears; the other parts are added only when above zero. Total 1200,
        // good 800, medium 0 and bad 400 give three parts joined by a middle dot.
        val parts = mutableListOf(activity.getString(R.string.route_total_m, breakdown.totalM))
        if (breakdown.goodM > 0) {
            parts.add(activity.getString(R.string.route_good_m, breakdown.goodM))
        }
        if (breakdown.mediumM > 0) {
            parts.add(activity.getString(R.string.route_medium_m, breakdown.mediumM))
        }
        if (breakdown.badM > 0) {
            parts.add(activity.getString(R.string.route_bad_m, breakdown.badM))
        }
        return parts.joinToString(" \u00b7 ")
    }

    private fun boundingBoxFor(points: List<GeoPoint>): RouteBounds {
        // Bounds start inverted, so the first point sets all four edges and later points only
        // widen them.
        var north = -90.0
        var south = 90.0
        var east = -180.0
        var west = 180.0
        for (point in points) {
            north = maxOf(north, point.latitude)
            south = minOf(south, point.latitude)
            east = maxOf(east, point.longitude)
            west = minOf(west, point.longitude)
        }
        return RouteBounds(north, south, east, west)
    }

    // The hint changes with the mode, while the field text itself is left untouched.
    private fun updateFromInputMode(etFrom: EditText, useMyLocation: Boolean) {
        // In own-location mode the empty field names the own location as the start.
        etFrom.setHint(if (useMyLocation) R.string.route_my_location_hint else R.string.route_from_hint)
    }

    private fun updateUseMyLocationStyle(tv: TextView, active: Boolean) {
        val color = if (active) R.color.lmm_button_primary else R.color.lmm_text_secondary
        tv.setTextColor(ContextCompat.getColor(activity, color))
    }

    internal fun updateSearchLabel(destination: String?) {
        // A null or blank destination restores the hint text in the secondary colour.
        if (destination.isNullOrBlank()) {
            searchLabel.setText(R.string.route_search_hint)
            searchLabel.setTextColor(ContextCompat.getColor(activity, R.color.lmm_text_secondary))
        } else {
            searchLabel.text = destination
            searchLabel.setTextColor(ContextCompat.getColor(activity, R.color.lmm_text))
        }
    }

    internal class SuggestionAdapter(
        private val onPick: (GeocodeSuggestion) -> Unit,
    ) : RecyclerView.Adapter<SuggestionAdapter.Holder>() {
        private val items = mutableListOf<GeocodeSuggestion>()

        /**
         * Replaces the whole list and rebinds every row, with no diffing.
         */
        fun submit(list: List<GeocodeSuggestion>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_route_suggestion, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position], onPick)
        }

        override fun getItemCount(): Int = items.size

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tv: TextView = itemView.findViewById(R.id.tvSuggestion)
            /**
             * The click listener is reattached on every bind, so a recycled row reports the item
             * it now shows.
             */
            fun bind(item: GeocodeSuggestion, onPick: (GeocodeSuggestion) -> Unit) {
                tv.text = item.title()
                itemView.setOnClickListener { onPick(item) }
            }
        }
    }

    private data class RouteBounds(
        val latNorth: Double,
        val latSouth: Double,
        val lonEast: Double,
        val lonWest: Double,
    )

    private companion object {
        /**
         * These marker keys differ from the "route_polyline_" prefix, so clearing the polylines
         * leaves the markers to their own removal calls.
         */
        const val KEY_MARKER_A = "route_marker_a"
        const val KEY_MARKER_B = "route_marker_b"
        /**
         * Distance in metres from the nearest path point beyond which the follow status switches
         * to the off-path warning.
         */
        const val OFF_ROUTE_THRESHOLD_M = 35
    }
}
