/*
 * Runs the main map screen. It checks the session and city requirements, builds the map
 * controller, the route navigator and the panel binders, and switches among five tabs that share
 * one map view and several full-screen panels. Segments arrive as a JSON array in
 * cachedAllSegments, pass through SegmentFilterManager and are redrawn as map features; tapping
 * one opens either a moderation dialog or a details dialog. In the add tab, long presses fill
 * newSegmentPoints, which is mirrored as point markers and a line until it is submitted or
 * cleared. Location goes from a permission request to a cached or fresh fix, then to
 * applyLocationUpdate, which moves the user marker, rotates it and informs routeNavigator.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Most view fields are lateinit and are only assigned in onCreate after the session and city
 * checks pass. Code that can run before or without that setup checks isInitialized or uses
 * nullable binders.
 */
class MainActivity : LmmAppCompatActivity() {

    /**
     * Built by MapControllerFactory from the map host frame and the osmdroid MapView. onCreate may
     * return before this is assigned, which is why several callers test
     * ::mapController.isInitialized first.
     */
    internal lateinit var mapController: LmmMapController
    private lateinit var fabPencil: View
    private lateinit var menuButton: View
    private lateinit var fabMyLocation: View
    private lateinit var loadingOverlay: FrameLayout

    /**
     * Seeded from TranslateSettingsManager in onCreate. It is then overwritten by the profile
     * response and by the settings panel's translate toggle callback.
     */
    private var autoTranslateEnabled = false

    /**
     * Points of the segment being drawn, in the order they were added. Every change is followed by
     * a full rebuild of the drawing overlays. Submission works on a copy of this list.
     */
    private var newSegmentPoints = ArrayList<GeoPoint>()

    /**
     * Starts as guest. It is replaced by the role from the profile request (viewer when the field
     * is absent) or by ProfilePanelBinder's onRoleChanged. Compared as a plain string against
     * viewer, user-verified, moderator and admin to gate add mode, filter options and the details
     * dialog buttons.
     */
    internal var currentUserRole = "guest"
    /**
     * Compared with a segment's author when deciding whether a user-verified author may delete
     * their own pending segment.
     */
    private var currentUsername = ""
    /**
     * Follows add mode. switchTab is where the same state is also pushed to the map controller.
     */
    private var longPressEnabled = false

    /**
     * Every segment object from the last successful fetch, unfiltered. Filtering, diagnostics and
     * the lookup of a parent segment for a pending update all read from here without refetching.
     */
    private val cachedAllSegments = ArrayList<JSONObject>()

    /**
     * Last point given to the user marker. It outlives map clears, so refreshWholeMap and
     * redrawFilteredSegments can put the marker back.
     */
    private var myLocationPoint: GeoPoint? = null
    /**
     * Turned on by the first location request (centering, route resolution or a permitted
     * prefetch) and never turned off here. Until then startLocationUpdatesIfAllowed does nothing;
     * after it, onResume restarts continuous updates.
     */
    private var locationTrackingActive = false
    /**
     * Records why the permission dialog was launched, so the shared launcher callback knows which
     * flow to continue. It is reset to NONE before the flow continues.
     */
    private var pendingLocationAction = PendingLocationAction.NONE
    /**
     * Holds the route caller's callback only while its permission request is pending. The launcher
     * callback takes it and clears it, then passes it a location, or null on denial.
     */
    private var pendingRouteLocationCallback: ((GeoPoint?) -> Unit)? = null
    /**
     * Created lazily by ensureBearingTracker and reused after that. Every location flow starts it,
     * and stopLocationUpdates stops it.
     */
    private var bearingTracker: UserLocationBearingTracker? = null
    /**
     * Registered in a field initializer, so it exists before the activity starts, as the activity
     * result API requires. One launcher serves both location flows, and pendingLocationAction
     * selects the branch.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            when (pendingLocationAction) {
                PendingLocationAction.CENTER_ON_LOCATION -> {
                    pendingLocationAction = PendingLocationAction.NONE
                    if (granted) {
                        // Permission granted from the my-location button: the calibration dialog
                        // shows at most once per activity instance, and centering runs after it
                        // closes.
                        showCompassCalibrationIfNeeded { centerOnMyLocation() }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.location_permission_denied,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                PendingLocationAction.RESOLVE_FOR_ROUTE -> {
                    pendingLocationAction = PendingLocationAction.NONE
                    // The callback is read and cleared before it is used, so a later permission
                    // result cannot invoke it a second time.
                    val callback = pendingRouteLocationCallback
                    pendingRouteLocationCallback = null
                    if (granted) {
                        callback?.let { fetchLocationForRoute(it) }
                    } else {
                        // On denial the route caller gets null instead of being left waiting for a
                        // location.
                        callback?.invoke(null)
                    }
                }
                // A permission result with no recorded action is ignored.
                PendingLocationAction.NONE -> Unit
            }
        }
    private lateinit var fabClear: View

    private lateinit var fabLegendInfo: View
    private lateinit var settingsPanel: View
    private lateinit var profilePanel: View
    private lateinit var notificationsPanel: View
    private lateinit var tvEmailNotVerifiedBanner: TextView
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var tvAddModeHint: TextView
    internal lateinit var llLimitContainer: LinearLayout
    internal lateinit var tvSegmentsLimit: TextView
    internal lateinit var tvSegmentsReset: TextView
    internal lateinit var btnHelpLimit: TextView
    /**
     * The four binders are nullable and created in onCreate. Callers use ?. so nothing runs on
     * them before creation.
     */
    internal var settingsPanelBinder: SettingsPanelBinder? = null
    private var friendsPanelBinder: FriendsPanelBinder? = null
    private var profilePanelBinder: ProfilePanelBinder? = null
    private var notificationsPanelBinder: NotificationsPanelBinder? = null

    /**
     * Marks which flow is waiting for the location permission result.
     */
    private enum class PendingLocationAction {
        NONE,
        CENTER_ON_LOCATION,
        RESOLVE_FOR_ROUTE
    }
    /**
     * Set the first time the calibration dialog is shown; later requests skip straight to the
     * continuation. The flag lives on the instance, so recreate() shows the dialog again.
     */
    private var compassCalibrationShownThisSession = false

    /**
     * Id of the segment whose details dialog is open, or -1. It is set just before the dialog
     * shows and reset by the dialog's dismiss listener.
     */
    internal var openDetailsSegmentId: Int = -1
    private lateinit var searchCard: View
    private lateinit var filterCard: View
    private lateinit var legendCard: View
    private lateinit var tvFilterLabel: TextView
    /**
     * Stored preference from LegendVisibilityManager. The legend card shows only when this is true
     * and the map tab is active.
     */
    private var legendVisible = true

    private lateinit var mapTopBar: View
    private lateinit var tvRouteSearch: TextView
    /**
     * Saved in onSaveInstanceState under KEY_CURRENT_TAB and read back in onCreate.
     */
    internal var currentTab: MainTab = MainTab.MAP

    /**
     * MAP and ADD both show the map, and the other three hide it behind a panel. The mapping to
     * bottom nav item ids is spelled out in switchTab and restoreBottomNavSelection.
     */
    internal enum class MainTab {
        MAP,
        ADD,
        NOTIFICATIONS,
        SETTINGS,
        PROFILE
    }

    /**
     * True only while code assigns bottomNav.selectedItemId. The item-selected listener then
     * returns at once instead of calling switchTab a second time.
     */
    private var suppressNavCallback = false

    /**
     * The order of steps matters. The session and city checks run before setContentView, so a
     * redirect never inflates the map. The map controller, routeNavigator and every binder must
     * exist before switchTab, because switchTab calls into all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because both session checks below read its flags.
        NetworkManager.init(this)
        // With neither a login nor guest mode, the user is sent to login and the method returns,
        // leaving every lateinit view unset.
        if (!NetworkManager.isLoggedIn && !NetworkManager.isGuest) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        if (NetworkManager.isLoggedIn && !NetworkManager.isGuest) {
            // runBlocking waits for the check on the IO dispatcher before anything else runs, so
            // the redirect decision is made before any layout is set. Guests skip the check.
            val needCity = runBlocking(Dispatchers.IO) {
                CityRequirementChecker.needsCity()
            }
            if (needCity) {
                startActivity(Intent(this, CitySelectionActivity::class.java))
                finish()
                return
            }
        }
        setContentView(R.layout.activity_main)
        SystemBars.enable(this)
        autoTranslateEnabled = TranslateSettingsManager.isEnabled(this)
        legendVisible = LegendVisibilityManager.isVisible(this)
        // Also waits synchronously: beta settings are synced and the map config is warmed before
        // the map controller is created below.
        runBlocking(Dispatchers.IO) {
            BetaSettingsManager.syncFromServer(this@MainActivity)
            MapConfigApi.warmLeafletConfig(applicationContext)
        }

        val mapView = findViewById<MapView>(R.id.mapOsmdroid)
        val mapHost = findViewById<FrameLayout>(R.id.mapContainer)
        mapController = MapControllerFactory.create(this, mapHost, mapView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        // Redraws segments every time the map reports its style as ready. The guard skips the
        // redraw while the activity is finishing or destroyed.
        mapController.setOnStyleReadyListener {
            if (!::mapController.isInitialized || isFinishing || isDestroyed) return@setOnStyleReadyListener
            redrawFilteredSegments()
        }
        // Opens on MapDefaults' center at zoom 13. The style comes from ThemeManager right after.
        mapController.initialize(center = MapDefaults.lutskCenter(), zoom = 13.0)
        mapController.applyMapStyle(ThemeManager.getMapStyle(this))
        // The user marker size depends on zoom, so every zoom change resizes it.
        mapController.setZoomChangeListener { refreshMyLocationMarkerSize() }
        fabPencil = findViewById(R.id.fabPencil)
        menuButton = findViewById(R.id.menuButton)
        fabMyLocation = findViewById(R.id.fabMyLocation)
        fabLegendInfo = findViewById(R.id.fabLegendInfo)
        val tvGuestBanner = findViewById<TextView>(R.id.tvGuestBanner)

        legendCard = findViewById(R.id.legendCard)
        mapTopBar = findViewById(R.id.mapTopBar)
        filterCard = findViewById(R.id.filterCard)
        searchCard = findViewById(R.id.searchCard)
        tvRouteSearch = findViewById(R.id.tvRouteSearch)
        tvFilterLabel = findViewById(R.id.tvFilterLabel)
        fabClear = findViewById(R.id.fabClear)
        settingsPanel = findViewById(R.id.settingsPanel)
        profilePanel = findViewById(R.id.profilePanel)
        notificationsPanel = findViewById(R.id.notificationsPanel)
        bottomNav = findViewById(R.id.bottomNav)
        tvAddModeHint = findViewById(R.id.tvAddModeHint)
        tvEmailNotVerifiedBanner = findViewById(R.id.tvEmailNotVerifiedBanner)
        // Tapping the banner opens the profile tab and scrolls it to the email section.
        tvEmailNotVerifiedBanner.setOnClickListener { openProfileToEmailSection() }

        // The panels cover the screen, so each header applies the top inset itself.
        SystemBars.applyHeaderTopInset(profilePanel.findViewById(R.id.profileTabLayout))
        SystemBars.applyHeaderTopInset(settingsPanel.findViewById(R.id.settingsTitle))
        SystemBars.applyHeaderTopInset(notificationsPanel.findViewById(R.id.notificationsHeader))
        SystemBars.applyTopMarginInset(tvAddModeHint)

        llLimitContainer = findViewById(R.id.llLimitContainer)
        tvSegmentsLimit = findViewById(R.id.tvSegmentsLimit)
        tvSegmentsReset = findViewById(R.id.tvSegmentsReset)
        btnHelpLimit = findViewById(R.id.btnHelpLimit)

        val isGuest = NetworkManager.isGuest
        // Guests get null for bottomNav because it is hidden for them further down.
        SystemBars.applyMapScreenInsets(
            root = findViewById(R.id.mainRoot),
            guestBanner = tvGuestBanner,
            menuButton = menuButton,
            mapTopBar = mapTopBar,
            legendCard = legendCard,
            bottomActions = listOf(fabMyLocation, fabLegendInfo, fabPencil, fabClear),
            bottomNav = if (!isGuest) bottomNav else null
        )

        // The navigator reaches location only through these lambdas. Permission handling, the
        // location listener and the user marker therefore stay in this activity.
        routeNavigator = RouteNavigatorController(
            activity = this,
            mapController = mapController,
            searchLabel = tvRouteSearch,
            getMyLocation = { myLocationPoint },
            prefetchLocation = { prefetchLocationQuietly() },
            resolveLocation = { resolveLocationForRoute(it) },
            showCompassCalibrationIfNeeded = { showCompassCalibrationIfNeeded(it) },
            bringUserMarkerToFront = { bringMyLocationMarkerToFront() }
        )
        routeNavigator?.bindGuidePanel(
            card = findViewById(R.id.routeGuideCard),
            statusView = findViewById(R.id.tvRouteGuideStatus),
            followButton = findViewById(R.id.btnRouteFollow),
            closeButton = findViewById(R.id.btnRouteClose)
        )

        val settingsScroll = settingsPanel.findViewById<View>(R.id.settingsScroll)
        // Settings callbacks lead back here. Refresh and beta changes reload the map, with beta
        // also refreshing the unread badge. The translate toggle updates the local flag, a theme
        // change recreates the activity, and the debug action reads buildDebugDiagnostics.
        settingsPanelBinder = SettingsPanelBinder(
            activity = this,
            root = settingsScroll,
            onRefreshMap = { refreshWholeMap(showLoadingAnim = true) },
            onBetaProgramChanged = {
                refreshWholeMap(showLoadingAnim = true)
                refreshUnreadBadge()
            },
            onTranslateToggleChanged = { autoTranslateEnabled = it },
            onThemeChanged = { recreate() },
            onDebugDiagnostics = { buildDebugDiagnostics() }
        )
        settingsPanelBinder?.bind()

        val profileRoot = profilePanel.findViewById<View>(R.id.profileRoot)
        val friendsScroll = profilePanel.findViewById<View>(R.id.friendsScroll)
        // Created before the profile binder because the profile's friends tab callback loads it.
        friendsPanelBinder = FriendsPanelBinder(this, friendsScroll)
        friendsPanelBinder?.bind()
        // A role change from the profile panel updates currentUserRole, and with it the add-mode
        // gate and the email banner.
        profilePanelBinder = ProfilePanelBinder(
            this,
            profileRoot,
            onFriendsTabSelected = { friendsPanelBinder?.load() },
            onRoleChanged = { role ->
                currentUserRole = role
                updateEmailVerifyBannerVisibility()
            }
        )
        profilePanelBinder?.bind()
        notificationsPanelBinder = NotificationsPanelBinder(this, notificationsPanel) {
            refreshUnreadBadge()
        }
        notificationsPanelBinder?.bind()

        // Guests have no bottom nav, so they stay on the map tab. menuButton is their way to the
        // login screen.
        if (isGuest) {
            bottomNav.visibility = View.GONE
            menuButton.visibility = View.VISIBLE
        } else {
            bottomNav.setOnItemSelectedListener { onBottomNavItemSelected(it) }
        }
        tvGuestBanner.visibility = if (isGuest) View.VISIBLE else View.GONE
        // The guest banner clears the whole session before opening login.
        tvGuestBanner.setOnClickListener {
            NetworkManager.clearSession()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        fabMyLocation.setOnClickListener { requestLocationAndCenter() }
        fabLegendInfo.setOnClickListener {
            legendVisible = !legendVisible
            LegendVisibilityManager.setVisible(this, legendVisible)
            updateLegendVisibility()
        }

        // Guests never fetch a profile and never get long-press drawing.
        if (!isGuest) {
            fetchUserProfile()
            ensureLongPressOverlay()
        }

        btnHelpLimit.setOnClickListener {
            LmmDialogs.show(this) {
                setTitle(R.string.segment_limit_title)
                setMessage(R.string.segment_limit_message)
                setPositiveButton(R.string.got_it, null)
            }
        }

        // A segment needs at least two points. With fewer, the pencil only shows a toast.
        fabPencil.setOnClickListener {
            if (newSegmentPoints.size < 2) {
                Toast.makeText(this, R.string.min_two_points, Toast.LENGTH_LONG).show()
            } else {
                showCreateSegmentDialog()
            }
        }
        fabClear.setOnClickListener {
            clearDrawing()
            Toast.makeText(this, R.string.segment_cancelled, Toast.LENGTH_SHORT).show()
        }

        filterCard.setOnClickListener { showFilterDialog() }
        searchCard.setOnClickListener { routeNavigator?.showDestinationDialog() }
        updateFilterLabel()

        // Leaves guest mode and starts login as a new task, clearing the back stack.
        menuButton.setOnClickListener {
            NetworkManager.isGuest = false
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // Restores the saved tab. A missing or unrecognised name falls back to MAP.
        val startTab = if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_CURRENT_TAB)
                ?.let { name -> runCatching { MainTab.valueOf(name) }.getOrDefault(MainTab.MAP) }
                ?: MainTab.MAP
        } else {
            MainTab.MAP
        }
        // Called after every view and binder above is assigned, since switchTab touches all of
        // them.
        switchTab(startTab)
        // Segments load for every user, guests included.
        fetchAndDrawSegments()

        if (!isGuest) {
            PushNotificationManager.enableForLoggedInUser(this)
            refreshUnreadBadge()
        }
        // Handles an open_tab extra on a cold start. onNewIntent covers intents that arrive later.
        handleOpenTabIntent(intent)
    }

    /**
     * Returning false leaves the tapped item unselected. Guests and viewer-role users are stopped
     * here before switchTab is reached, and the highlight goes back to the current tab.
     */
    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        // Selection made by switchTab itself also lands here. Returning true without acting
        // prevents a loop.
        if (suppressNavCallback) return true
        when (item.itemId) {
            R.id.nav_map -> switchTab(MainTab.MAP)
            R.id.nav_add -> {
                if (NetworkManager.isGuest) {
                    Toast.makeText(this, R.string.add_mode_guest, Toast.LENGTH_LONG).show()
                    restoreBottomNavSelection()
                    return false
                }
                if (isViewerRole()) {
                    showEmailVerificationRequiredDialog()
                    restoreBottomNavSelection()
                    return false
                }
                switchTab(MainTab.ADD)
            }
            R.id.nav_notifications -> switchTab(MainTab.NOTIFICATIONS)
            R.id.nav_settings -> switchTab(MainTab.SETTINGS)
            R.id.nav_profile -> switchTab(MainTab.PROFILE)
            else -> return false
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOpenTabIntent(intent)
    }

    /**
     * Only the value NOTIFICATIONS is acted on. The extra is removed from the intent so it is
     * handled once. Guests stay on their current tab, and other values leave the extra in place.
     */
    private fun handleOpenTabIntent(intent: Intent?) {
        val target = intent?.getStringExtra("open_tab") ?: return
        if (target == "NOTIFICATIONS") {
            intent.removeExtra("open_tab")
            if (!NetworkManager.isGuest) {
                switchTab(MainTab.NOTIFICATIONS)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CURRENT_TAB, currentTab.name)
    }

    /**
     * The default argument reads currentTab. switchTab passes its new isMap value explicitly,
     * because it calls this with the new tab's state.
     */
    private fun updateLegendVisibility(onMap: Boolean = currentTab == MainTab.MAP) {
        legendCard.visibility = if (onMap && legendVisible) View.VISIBLE else View.GONE
    }

    /**
     * Sets visibility for every tab-dependent view, pauses or resumes the map, sets the long-press
     * state, loads the selected panel and selects the matching nav item. Leaving ADD while points
     * are drawn discards them.
     */
    internal fun switchTab(tab: MainTab) {
        // The viewer role is refused ADD even when this is called directly, not only from the nav
        // bar.
        if (tab == MainTab.ADD && isViewerRole()) {
            showEmailVerificationRequiredDialog()
            return
        }
        // Drawing is cleared on leaving ADD, so returning to ADD starts with an empty segment.
        if (tab != MainTab.ADD && currentTab == MainTab.ADD && newSegmentPoints.isNotEmpty()) {
            clearDrawing()
        }
        currentTab = tab
        val isMap = tab == MainTab.MAP
        val isAdd = tab == MainTab.ADD

        val mapVisible = isMap || isAdd
        // Hidden tabs pause the map. Each time it becomes visible again it is resumed, its style
        // is reapplied from ThemeManager and it is redrawn.
        if (::mapController.isInitialized) {
            if (mapVisible) {
                mapController.setVisible(true)
                mapController.onResume()
                mapController.applyMapStyle(ThemeManager.getMapStyle(this))
                mapController.invalidate()
            } else {
                mapController.onPause()
                mapController.setVisible(false)
            }
        }
        settingsPanel.visibility = if (tab == MainTab.SETTINGS) View.VISIBLE else View.GONE
        profilePanel.visibility = if (tab == MainTab.PROFILE) View.VISIBLE else View.GONE
        notificationsPanel.visibility = if (tab == MainTab.NOTIFICATIONS) View.VISIBLE else View.GONE

        // Add mode needs both the ADD tab and a non-guest session. It controls long press, the
        // pencil and clear buttons, the hint and the limit row.
        val inAddMode = isAdd && !NetworkManager.isGuest
        longPressEnabled = inAddMode
        mapController.setLongPressEnabled(inAddMode)
        fabPencil.visibility = if (inAddMode) View.VISIBLE else View.GONE
        if (!inAddMode) {
            fabClear.visibility = View.GONE
        } else {
            updateClearButtonVisibility()
        }
        fabMyLocation.visibility = if (mapVisible) View.VISIBLE else View.GONE
        fabLegendInfo.visibility = if (isMap) View.VISIBLE else View.GONE
        updateLegendVisibility(isMap)
        mapTopBar.visibility = if (isMap) View.VISIBLE else View.GONE
        routeNavigator?.onMapTabVisibilityChanged(isMap)
        menuButton.visibility = if (NetworkManager.isGuest && mapVisible) View.VISIBLE else View.GONE

        tvAddModeHint.visibility = if (inAddMode) View.VISIBLE else View.GONE
        // The limit row shows only to user-verified users in add mode, and the help button copies
        // its visibility.
        llLimitContainer.visibility = if (inAddMode && currentUserRole == "user-verified") View.VISIBLE else View.GONE
        btnHelpLimit.visibility = llLimitContainer.visibility

        // Each visit to settings refreshes the admin controls, language-dependent text, push state
        // and user preferences.
        if (tab == MainTab.SETTINGS) {
            settingsPanelBinder?.updateAdminVisibility(currentUserRole == "admin")
            settingsPanelBinder?.refreshLanguageDependentUi()
            settingsPanelBinder?.refreshPushUi()
            settingsPanelBinder?.reloadUserPreferences()
        }
        if (tab == MainTab.NOTIFICATIONS) {
            notificationsPanelBinder?.load()
        }
        if (tab == MainTab.PROFILE) {
            profilePanelBinder?.load()
        }
        updateEmailVerifyBannerVisibility()

        // Keeps the nav highlight in step when the tab changes from code, such as an intent, the
        // email banner or a restored state.
        if (::bottomNav.isInitialized && bottomNav.visibility == View.VISIBLE) {
            suppressNavCallback = true
            val navItemId = when (tab) {
                MainTab.MAP -> R.id.nav_map
                MainTab.ADD -> R.id.nav_add
                MainTab.NOTIFICATIONS -> R.id.nav_notifications
                MainTab.SETTINGS -> R.id.nav_settings
                MainTab.PROFILE -> R.id.nav_profile
            }
            bottomNav.selectedItemId = navItemId
            suppressNavCallback = false
        }
    }

    /**
     * Guests are never treated as viewers, even though fetchUserProfile falls back to viewer when
     * the role is missing.
     */
    private fun isViewerRole(): Boolean =
        !NetworkManager.isGuest && currentUserRole == "viewer"

    /**
     * ADD maps to the map item here, whereas switchTab selects the add item for ADD.
     */
    private fun restoreBottomNavSelection() {
        if (!::bottomNav.isInitialized || bottomNav.visibility != View.VISIBLE) return
        suppressNavCallback = true
        val navItemId = when (currentTab) {
            MainTab.ADD -> R.id.nav_map
            MainTab.MAP -> R.id.nav_map
            MainTab.SETTINGS -> R.id.nav_settings
            MainTab.PROFILE -> R.id.nav_profile
            MainTab.NOTIFICATIONS -> R.id.nav_notifications
        }
        bottomNav.selectedItemId = navItemId
        suppressNavCallback = false
    }

    /**
     * The banner appears only on the map tab and only for the viewer role. Other tabs hide it.
     */
    internal fun updateEmailVerifyBannerVisibility() {
        if (!::tvEmailNotVerifiedBanner.isInitialized) return
        val showOnMap = currentTab == MainTab.MAP && isViewerRole()
        tvEmailNotVerifiedBanner.visibility = if (showOnMap) View.VISIBLE else View.GONE
    }

    /**
     * The OK button leads to the email section of the profile. Cancelling just closes the dialog.
     */
    private fun showEmailVerificationRequiredDialog() {
        LmmDialogs.show(this) {
            setTitle(R.string.dialog_attention)
            setMessage(R.string.add_mode_email_verify)
            setPositiveButton(R.string.dialog_ok) { _, _ ->
                openProfileToEmailSection()
            }
            setCancelable(true)
        }
    }

    private fun openProfileToEmailSection() {
        switchTab(MainTab.PROFILE)
        profilePanelBinder?.scrollToEmailSection()
    }

    /**
     * Shows an announcement once per distinct text. The dismiss key is built from text.hashCode(),
     * so changed text shows again. Only the OK button stores the dismissal; closing the dialog any
     * other way lets it show next time.
     */
    fun maybeShowAnnouncement(text: String) {
        if (isFinishing || isDestroyed) return

        val sharedPref = getSharedPreferences("announcements", MODE_PRIVATE)
        val dismissKey = "dismissed_${text.hashCode()}"

        if (sharedPref.getBoolean(dismissKey, false)) return

        LmmDialogs.show(this) {
            setTitle(R.string.announcement_title)
            setMessage(text)
            setPositiveButton(R.string.dialog_ok) { _, _ ->
                sharedPref.edit().putBoolean(dismissKey, true).apply()
            }
        }
    }

    /**
     * The map resumes only if its view is visible, since panel tabs keep it paused. Location
     * updates restart only if tracking was started earlier, because onPause removed them.
     */
    override fun onResume() {
        super.onResume()
        if (::mapController.isInitialized &&
            mapController.view.visibility == View.VISIBLE
        ) {
            mapController.onResume()
            // Display settings are reapplied only on the osmdroid MapView path, not when
            // isMapbox() is true.
            if (!mapController.isMapbox() && mapController.view is MapView) {
                MapStyleHelper.configureDisplaySettings(mapController.view as MapView)
            }
        }
        startLocationUpdatesIfAllowed()
        refreshUnreadBadge()
        if (currentTab == MainTab.SETTINGS) {
            settingsPanelBinder?.refreshPushUi()
        }
    }

    /**
     * Reapplies the map style on a configuration change only when ThemeManager's mode is
     * MODE_SYSTEM. The map style then follows the system setting, and fixed modes are left alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::mapController.isInitialized && ThemeManager.getMode(this) == ThemeManager.MODE_SYSTEM) {
            mapController.applyMapStyle(ThemeManager.getMapStyle(this))
        }
    }

    private fun showLoading() { loadingOverlay.visibility = View.VISIBLE }
    fun hideLoading() { loadingOverlay.visibility = View.GONE }

    /**
     * Reads the current user on IO. For an authenticated JSON response it updates role, username
     * and the translate setting, then passes remaining posts (-1 if absent) and the formatted
     * reset time to applyFetchedUserProfile on the main thread. Any other response, or any
     * exception, leaves the state unchanged.
     */
    fun fetchUserProfile() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://api-host.example/api/me")
                    .header("Cache-Control", "no-cache")
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val bodyStr = response.body?.string() ?: "{}"
                    if (ApiResponseHelper.isAuthenticatedJsonResponse(response, bodyStr)) {
                        val json = JSONObject(bodyStr)

                        currentUserRole = json.optString("role", "viewer")
                        currentUsername = json.optString("username", "")
                        autoTranslateEnabled = json.optBoolean("autoTranslate", false)
                        TranslateSettingsManager.setEnabled(this@MainActivity, autoTranslateEnabled)
                        val remaining = json.optInt("remainingPosts", -1)
                        val resetTimeRaw = json.optString("limitResetTime", "")

                        // Both an empty string and the literal text null mean there is no reset
                        // time, and the unknown label is used.
                        val resetTimeFormatted = if (resetTimeRaw.isNotEmpty() && resetTimeRaw != "null") {
                            formatDate(resetTimeRaw)
                        } else getString(R.string.unknown)

                        withContext(Dispatchers.Main) {
                            applyFetchedUserProfile(this@MainActivity, json, remaining, resetTimeFormatted)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clear is offered only once at least two points exist. One point alone shows no clear button.
     */
    private fun updateClearButtonVisibility() {
        fabClear.visibility = if (newSegmentPoints.size >= 2) View.VISIBLE else View.GONE
    }

    /**
     * Wipes map content through clearForRefresh and puts the user marker back straight away.
     * Signed-in users also get long press re-registered and the profile refetched. Segments are
     * then reloaded.
     */
    fun refreshWholeMap(showLoadingAnim: Boolean = false) {
        mapController.clearForRefresh()
        myLocationPoint?.let { showMyLocationMarker(it) }

        if (!NetworkManager.isGuest) {
            ensureLongPressOverlay()
            fetchUserProfile()
        }
        fetchAndDrawSegments(showLoadingAnim = showLoadingAnim)
        // Only the local flag is set here. The controller's long-press state stays as switchTab
        // last set it.
        if (currentTab == MainTab.ADD) {
            longPressEnabled = true
        }
    }

    /**
     * Each long press on the map becomes a new drawing point.
     */
    private fun ensureLongPressOverlay() {
        mapController.setupLongPress { point -> addPointToMap(point) }
    }

    private fun addPointToMap(point: GeoPoint) {
        newSegmentPoints.add(point)
        rebuildDrawingFromPoints()
        updateClearButtonVisibility()
    }

    private fun removeDrawingPoint(point: GeoPoint) {
        // Match the tapped point against the drawn ones with a small coordinate tolerance.
        val idx = newSegmentPoints.indexOfFirst {
            abs(it.latitude - point.latitude) < 0.00000001 &&
                abs(it.longitude - point.longitude) < 0.00000001
        }
        if (idx >= 0) {
            newSegmentPoints.removeAt(idx)
        }
        // With no match the list stays as it is, but the overlays are still rebuilt.
        rebuildDrawingFromPoints()
        updateClearButtonVisibility()
    }

    /**
     * Clears the drawing overlays and redraws every point marker, each with a tap handler that
     * removes its own point, then redraws the line. The loop walks a copy of the list.
     */
    private fun rebuildDrawingFromPoints() {
        mapController.clearDrawingOverlays()
        val pts = ArrayList(newSegmentPoints)
        for (pt in pts) {
            mapController.addDrawingPoint(pt) { removeDrawingPoint(pt) }
        }
        syncDrawingLine()
    }

    private fun syncDrawingLine() {
        // The controller receives a copy, so later edits to newSegmentPoints reach it only on the
        // next sync.
        mapController.setDrawingLine(ArrayList(newSegmentPoints))
    }

    /**
     * Passes the point count and whether the user is an admin.
     */
    private fun showCreateSegmentDialog() {
        CreateAreaDialog(newSegmentPoints.size, currentUserRole == "admin")
            .show(supportFragmentManager, "CreateAreaDialog")
    }

    /**
     * Empties the point list and the drawing overlays. With zero points, the clear button hides.
     */
    fun clearDrawing() {
        newSegmentPoints.clear()
        mapController.clearDrawingOverlays()
        mapController.invalidate()

        updateClearButtonVisibility()
    }

    /**
     * Tries four patterns in order and returns the first successful parse, reading each as UTC. A
     * value with milliseconds and a trailing Z matches the first pattern, while one with a space
     * between date and time fails the first three and matches the last. Empty input, the text
     * null, or no match gives null.
     */
    private fun parseDateObj(isoString: String): Date? {
        if (isoString.isEmpty() || isoString == "null") return null
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (format in formats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val parsed = sdf.parse(isoString)
                if (parsed != null) return parsed
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Prints a parsed time as dd.MM.yyyy HH:mm in the device time zone. Unparseable non-empty
     * input is returned unchanged, and empty input becomes the unknown label.
     */
    private fun formatDate(isoString: String): String {
        val parsed = parseDateObj(isoString)
        if (parsed == null) return isoString.ifEmpty { getString(R.string.unknown) }
        val outputSdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        outputSdf.timeZone = TimeZone.getDefault()
        return outputSdf.format(parsed)
    }

    /**
     * Copies the drawn points on the calling thread before launching. Clearing the drawing
     * afterwards therefore does not change what is saved.
     */
    fun submitNewSegmentToServer(name: String, note: String, colorHex: String, uploadedFilenames: List<String>, filled: Boolean = false) {
        val pointsCopy = ArrayList(newSegmentPoints)
        CoroutineScope(Dispatchers.IO).launch {
            saveNewSegment(pointsCopy, name, note, colorHex, uploadedFilenames, filled)
        }
    }

    /**
     * This and the other submit methods return at once. Each runs its request in a new IO
     * coroutine scope created for that call, and nothing is handed back to the caller.
     */
    fun submitApproveSegment(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            approveSegment(id, this@MainActivity)
        }
    }

    fun submitModerateUpdate(
        id: Int, name: String, note: String, colorHex: String, uploadedFilenames: List<String>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            moderateUpdate(id, name, note, colorHex, uploadedFilenames)
        }
    }

    fun submitModerateUpdateProposal(
        id: Int,
        parentId: Int,
        name: String,
        note: String,
        colorHex: String,
        finalPhotos: List<String>,
        uploadedFilenames: List<String>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            moderateUpdateProposal(
                id, parentId, name, note, colorHex,
                finalPhotos, uploadedFilenames
            )
        }
    }

    fun submitRejectSegment(id: Int, reason: String, isProposal: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            rejectSegment(this@MainActivity, id, reason, isProposal)
        }
    }

    fun submitProposeUpdateToServer(parentId: Int, name: String, note: String, colorHex: String, uploadedFilenames: List<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            proposeUpdate(this@MainActivity, parentId, name, note, colorHex, uploadedFilenames)
        }
    }

    fun submitEditSegmentToServer(id: Int, name: String, note: String, colorHex: String, uploadedFilenames: List<String>, photosToDelete: List<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            editSegment(photosToDelete, id, name, note, colorHex, uploadedFilenames)
        }
    }

    /**
     * Shows the loading overlay before the delete starts. isOwnPending is true when the details
     * dialog's delete is used by a user-verified user.
     */
    private fun submitDeleteSegmentToServer(id: Int, isOwnPending: Boolean = false) {
        showLoading()
        CoroutineScope(Dispatchers.IO).launch {
            deleteSegment(id, isOwnPending)
        }
    }

    /**
     * Downloads the segment list on IO. Status and body are read inside use, so the response is
     * closed before switching to the main thread. Success parses and redraws. A failed status or
     * an exception only hides the overlay, leaving the previous drawing on the map.
     */
    private fun fetchAndDrawSegments(showLoadingAnim: Boolean = false) {
        if (showLoadingAnim) showLoading()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val req = Request.Builder()
                    .url("https://api-host.example/api/segments")
                    .build()

                val (isSuccess, bodyStr) = NetworkManager.client.newCall(req).execute().use { response ->
                    Pair(response.isSuccessful, response.body?.string() ?: "")
                }

                if (isSuccess) {
                    withContext(Dispatchers.Main) {
                        applySegmentsResponse(bodyStr, showLoadingAnim)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        handleSegmentsFailure(showLoadingAnim)
                    }
                }
            } catch (e: Exception) {
                Log.e("LMM", "Fetch error")
                withContext(Dispatchers.Main) {
                    handleSegmentsFailure(showLoadingAnim)
                }
            }
        }
    }

    /**
     * The cache is refilled before the redraw, because redrawFilteredSegments reads only the
     * cache.
     */
    private fun applySegmentsResponse(bodyStr: String, showLoadingAnim: Boolean) {
        parseAndCacheSegments(bodyStr)
        redrawFilteredSegments()
        if (showLoadingAnim) hideLoading()
    }

    private fun handleSegmentsFailure(showLoadingAnim: Boolean) {
        if (showLoadingAnim) hideLoading()
    }

    /**
     * Replaces the cache with the objects of a JSON array. A parse error is logged and keeps
     * whatever was added before it, so a body that is not an array leaves the cache empty.
     */
    fun parseAndCacheSegments(data: String) {
        cachedAllSegments.clear()
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                cachedAllSegments.add(jsonArray.getJSONObject(i))
            }
        } catch (e: Exception) {
            Log.e("LMM", "JSON parse error: ${e.message}")
        }
    }

    private fun clearSegmentPolylines() {
        mapController.clearSegments()
    }

    /**
     * Skipped for guests and whenever the nav bar is hidden or not yet assigned. Fetches
     * notifications on IO, asks NotificationReadStore whether any id is unread, and updates the
     * badge on the main thread. A null fetch or an exception leaves the badge unchanged.
     */
    private fun refreshUnreadBadge() {
        if (NetworkManager.isGuest || !::bottomNav.isInitialized || bottomNav.visibility != View.VISIBLE) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val items = NotificationApi.fetch() ?: return@launch
                val hasUnread = NotificationReadStore
                    .hasUnread(this@MainActivity, items.map { it.id })
                withContext(Dispatchers.Main) {
                    updateUnreadBadgeUi(hasUnread)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Unread items show a dot badge on the notifications item, and none unread removes the badge
     * completely.
     */
    private fun updateUnreadBadgeUi(hasUnread: Boolean) {
        if (hasUnread) {
            bottomNav.getOrCreateBadge(R.id.nav_notifications).isVisible = true
        } else {
            bottomNav.removeBadge(R.id.nav_notifications)
        }
    }

    /**
     * Rebuilds every feature from the cache under the current filter and hands them to the map.
     * Objects with no usable id or points are dropped by mapNotNull. It then restores the user
     * marker if it is missing and asks routeNavigator to restore its routes.
     */
    fun redrawFilteredSegments() {
        val filter = SegmentFilterManager.getFilter(this)
        val toDraw = SegmentFilterManager.getSegmentsToDraw(cachedAllSegments, filter)

        val features = toDraw.mapNotNull { obj ->
            buildSegmentFeature(obj, cachedAllSegments)
        }
        mapController.drawSegments(features)
        restoreMyLocationMarker()
        routeNavigator?.restoreRoutes()
        mapController.invalidate()
    }

    /**
     * One key=value line per fact for the settings debug action. It only reads state.
     */
    private fun buildDebugDiagnostics(): String {
        val builder = StringBuilder()
        builder.appendLine("currentTab=$currentTab")
        builder.appendLine("cachedAllSegments=${cachedAllSegments.size}")
        if (::mapController.isInitialized) {
            builder.appendLine(mapController.debugMapState())
        } else {
            builder.appendLine("mapController=not_initialized")
        }
        val filter = SegmentFilterManager.getFilter(this)
        val visible = SegmentFilterManager.getSegmentsToDraw(cachedAllSegments, filter).size
        builder.appendLine("segmentFilter=$filter")
        builder.appendLine("visibleSegments=$visible")
        builder.appendLine("myLocationSet=${myLocationPoint != null}")
        myLocationPoint?.let {
            builder.appendLine("myLocationLat=${it.latitude} myLocationLng=${it.longitude}")
        }
        builder.appendLine("locationTrackingActive=$locationTrackingActive")
        return builder.toString()
    }

    /**
     * Accepts boolean true, the string true or the number 1 for is_filled. An absent field or any
     * other value counts as not filled.
     */
    private fun isSegmentFilled(obj: JSONObject): Boolean {
        return obj.opt("is_filled") == true || obj.opt("is_filled") == "true" || obj.opt("is_filled") == 1
    }

    /**
     * Returns null when id is absent or negative, or when points is an empty array. Otherwise it
     * builds a feature whose click handler captures this object's fields and the full segment
     * list.
     */
    private fun buildSegmentFeature(
        obj: JSONObject,
        allSegments: List<JSONObject>
    ): SegmentMapFeature? {
        val id = obj.optInt("id", -1)
        if (id < 0) return null

        val name = obj.optString("name", getString(R.string.untitled))
        val baseColor = obj.optString("color", "#E63946")
        val note = obj.optString("note", "")

        // The author is looked up under username, then author, then user, and is empty if none is
        // present.
        val authorUsername = obj.optString("username", obj.optString("author", obj.optString("user", "")))
        val status = obj.optString("status", "")
        val parentId = obj.optInt("parent_id", -1)

        // The two moderation states override the stored color for drawing. The moderation dialog
        // still receives baseColor, while the details dialog receives drawColor.
        val drawColor = when (status) {
            "pending" -> "#007BFF"
            "pending_update" -> "#9C27B0"
            else -> baseColor
        }
        val isModerationSegment = status == "pending" || status == "pending_update"

        // Accepts both snake_case and camelCase keys. lastModified falls back to createdAt when it
        // is empty or the text null.
        val createdAt = obj.optString("created_at", obj.optString("createdAt", ""))
        val lastModified = obj.optString("last_modified", obj.optString("lastModified", ""))
            .let { if (it.isEmpty() || it == "null") createdAt else it }

        val imagesList = ArrayList<String>()
        val imgArr = obj.optJSONArray("photo_filenames")
        if (imgArr != null) {
            for (j in 0 until imgArr.length()) imagesList.add(imgArr.getString(j))
        }

        // Each entry is a two-element array read as latitude, then longitude.
        val pointsArray = obj.getJSONArray("points")
        val geoPoints = ArrayList<GeoPoint>()
        for (i in 0 until pointsArray.length()) {
            val latLng = pointsArray.getJSONArray(i)
            geoPoints.add(GeoPoint(latLng.getDouble(0), latLng.getDouble(1)))
        }
        if (geoPoints.isEmpty()) return null

        val filled = isSegmentFilled(obj)
        // The click lambda returns true for every tap. Staff tapping a moderation segment get
        // ModerationDialog, and every other case opens the details dialog.
        return SegmentMapFeature(
            id = id,
            points = geoPoints,
            color = drawColor,
            filled = filled,
            onClick = {
                if (isModerationSegment && (currentUserRole == "admin" || currentUserRole == "moderator")) {
                    var parentName: String? = null
                    var parentNote: String? = null

                    // For a pending update, the parent's current name and note come from the
                    // cache. A parent that is missing from the cache leaves both null.
                    if (status == "pending_update" && parentId > 0) {
                        val parent = allSegments.find { it.optInt("id") == parentId }
                        if (parent != null) {
                            parentName = parent.optString("name")
                            parentNote = parent.optString("note")
                        }
                    }

                    ModerationDialog.newInstance(
                        id, parentId, status, name, note, baseColor, imagesList, parentName, parentNote
                    ).show(supportFragmentManager, "ModerationDialog")
                } else {
                    showSegmentDetailsDialog(
                        id, name, note, drawColor, imagesList, lastModified,
                        isModerationSegment, status, authorUsername, createdAt
                    )
                }
                true
            }
        )
    }

    /**
     * Any unrecognised filter value is labelled as the all filter.
     */
    private fun filterLabelRes(filter: String): Int = when (filter) {
        SegmentFilterManager.ALL -> R.string.filter_all
        SegmentFilterManager.GOOD -> R.string.legend_good
        SegmentFilterManager.BAD -> R.string.legend_bad
        SegmentFilterManager.MEDIUM -> R.string.legend_medium
        SegmentFilterManager.PENDING -> R.string.legend_moderation
        SegmentFilterManager.PENDING_UPDATE -> R.string.legend_moderation_update
        else -> R.string.filter_all
    }

    private fun updateFilterLabel() {
        if (::tvFilterLabel.isInitialized) {
            val filter = SegmentFilterManager.getFilter(this)
            tvFilterLabel.setText(filterLabelRes(filter))
        }
    }

    /**
     * Staff also get the two pending filters. If the saved filter is not in the list, for example
     * a pending filter saved by a moderator and now viewed by a plain user, indexOf gives -1,
     * which coerceAtLeast turns into 0, so ALL is highlighted.
     */
    private fun showFilterDialog() {
        val current = SegmentFilterManager.getFilter(this)
        val isStaff = currentUserRole == "admin" || currentUserRole == "moderator"

        val optionList = mutableListOf(
            SegmentFilterManager.ALL, SegmentFilterManager.GOOD, SegmentFilterManager.MEDIUM, SegmentFilterManager.BAD
        )
        if (isStaff) {
            optionList.add(SegmentFilterManager.PENDING)
            optionList.add(SegmentFilterManager.PENDING_UPDATE)
        }

        val optionLabels = optionList.map { getString(filterLabelRes(it)) }.toTypedArray()

        val selected = optionList.indexOf(current).coerceAtLeast(0)

        LmmDialogs.builder(this)
            .setTitle(R.string.filter_title)
            .setSingleChoiceItems(optionLabels, selected) { dialog, which ->
                SegmentFilterManager.setFilter(this, optionList[which])
                updateFilterLabel()
                redrawFilteredSegments()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Translation applies only when the app language is English and TranslateSettingsManager
     * reports it enabled. The autoTranslateEnabled field is not consulted.
     */
    private fun shouldTranslateSegmentInfo(): Boolean =
        LocaleManager.getLanguage(this) == LocaleManager.LANG_EN &&
            TranslateSettingsManager.isEnabled(this)

    private fun applySegmentInfoTranslation(
        segmentId: Int,
        tvName: TextView,
        tvNote: TextView,
        name: String,
        note: String
    ) {
        // Loading placeholders replace the name, and the note unless it is blank or the text null,
        // while translateSegmentInfo runs on IO.
        if (!shouldTranslateSegmentInfo()) return
        tvName.text = getString(R.string.loading)
        if (note.isNotBlank() && note != "null") {
            tvNote.text = getString(R.string.loading)
        }
        CoroutineScope(Dispatchers.IO).launch {
            translateSegmentInfo(name, note, this@MainActivity, segmentId, tvName, tvNote)
        }
    }

    /**
     * Builds the details view and decides which of edit, propose and delete apply to the role.
     * Photos load asynchronously and the comments button is wired up. The segment id is recorded
     * as open until the dialog is dismissed.
     */
    private fun showSegmentDetailsDialog(
        id: Int, name: String, note: String, colorHex: String,
        images: List<String>, lastModifiedStr: String, isModerationSegment: Boolean,
        status: String, authorUsername: String, createdAtStr: String
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_segment_details, null)
        val tvName = view.findViewById<TextView>(R.id.tvDetailName)
        val tvStatus = view.findViewById<TextView>(R.id.tvDetailCondition)
        val tvNote = view.findViewById<TextView>(R.id.tvDetailNote)
        val tvImagesCount = view.findViewById<TextView>(R.id.tvDetailPhotosCount)
        val tvDate = view.findViewById<TextView>(R.id.tvDetailLastModified)
        val imagesContainer = view.findViewById<LinearLayout>(R.id.photosContainer)
        val btnComments = view.findViewById<MaterialButton>(R.id.btnSegmentComments)
        val btnClose = view.findViewById<Button>(R.id.btnCloseDetails)

        val btnEdit = view.findViewById<Button>(R.id.btnEditDetails)
        val btnPropose = view.findViewById<Button>(R.id.btnProposeDetails)
        val btnDelete = view.findViewById<Button>(R.id.btnDeleteDetails)

        var showEdit = false
        var showPropose = false
        var showDelete = false

        // An empty author name counts as the current user.
        val isAuthor = authorUsername.isEmpty() || authorUsername == currentUsername

        // Admins and moderators may edit and delete any segment. A user-verified user may propose
        // changes only to an approved segment that is not under moderation. A user-verified author
        // of a pending segment may delete it within the time window. Every other role sees none of
        // the three buttons.
        if (currentUserRole == "admin" || currentUserRole == "moderator") {
            showEdit = true
            showDelete = true
        } else if (currentUserRole == "user-verified" && !isModerationSegment && status == "approved") {
            showPropose = true
        } else if (currentUserRole == "user-verified" && isModerationSegment && isAuthor) {
            // Authors may delete their own pending segment only within five minutes of creating it.
            val createdDate = parseDateObj(createdAtStr)
            if (createdDate != null) {
                // Integer division rounds down: a segment created 5 min 59 s ago gives 5 and keeps
                // delete, while 6 min gives 6 and hides it. A creation time in the future gives a
                // negative number and also keeps delete.
                val diffMins = (System.currentTimeMillis() - createdDate.time) / DateUtils.MINUTE_IN_MILLIS
                if (diffMins <= 5) showDelete = true
            } else {
                // An unparseable creation time does not block deletion.
                showDelete = true
            }
        }

        btnEdit.visibility = if (showEdit) View.VISIBLE else View.GONE
        btnPropose.visibility = if (showPropose) View.VISIBLE else View.GONE
        btnDelete.visibility = if (showDelete) View.VISIBLE else View.GONE
        tvName.text = name

        // Blank notes and the text null both show the missing-note label.
        tvNote.text = if (note.isNotBlank() && note != "null") getString(R.string.note_with_value, note) else getString(R.string.note_missing)
        // Runs after the original text is set, so the original stays shown when translation is
        // off.
        applySegmentInfoTranslation(id, tvName, tvNote, name, note)

        if (isModerationSegment) {
            if (status == "pending_update") {
                tvStatus.text = getString(R.string.condition_prefix, getString(R.string.condition_proposal_moderation))
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.lmm_moderation_update))
            } else {
                tvStatus.text = getString(R.string.condition_prefix, getString(R.string.condition_on_moderation))
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.lmm_moderation))
            }
        } else {
            // The condition is inferred from the color. The uppercased hex is compared with
            // SegmentFilterManager's GOOD, MEDIUM and BAD values, which serve as both filter keys
            // and color strings. Any other color is labelled unknown in grey.
            when (colorHex.uppercase()) {
                SegmentFilterManager.GOOD -> {
                    tvStatus.text = getString(R.string.condition_prefix, getString(R.string.legend_good))
                    tvStatus.setTextColor(Color.parseColor(SegmentFilterManager.GOOD))
                }
                SegmentFilterManager.MEDIUM -> {
                    tvStatus.text = getString(R.string.condition_prefix, getString(R.string.legend_medium))
                    tvStatus.setTextColor(Color.parseColor(SegmentFilterManager.MEDIUM))
                }
                SegmentFilterManager.BAD -> {
                    tvStatus.text = getString(R.string.condition_prefix, getString(R.string.legend_bad))
                    tvStatus.setTextColor(Color.parseColor(SegmentFilterManager.BAD))
                }
                else -> {
                    tvStatus.text = getString(R.string.condition_prefix, getString(R.string.unknown))
                    tvStatus.setTextColor(Color.GRAY)
                }
            }
        }

        tvDate.text = getString(R.string.updated_at, formatDate(lastModifiedStr))

        imagesContainer.removeAllViews()
        if (images.isEmpty()) {
            tvImagesCount.visibility = View.VISIBLE
            tvImagesCount.text = getString(R.string.no_photos_attached)
            tvImagesCount.setTextColor(ContextCompat.getColor(this, R.color.lmm_text_secondary))
            imagesContainer.visibility = View.GONE
        } else {
            tvImagesCount.visibility = View.VISIBLE
            tvImagesCount.text = getString(R.string.photos_attached, images.size)
            tvImagesCount.setTextColor(Color.parseColor("#007BFF"))
            imagesContainer.visibility = View.VISIBLE

            // Thumbnails are 100 dp square with an 8 dp right margin. At density 2.0 that is 200
            // px and 16 px.
            val size = (100 * resources.displayMetrics.density).toInt()
            val margin = (8 * resources.displayMetrics.density).toInt()

            for (filename in images) {
                val photoUrl = "https://api-host.example/api/segments/photo/$filename"
                val iv = ImageView(this)
                val lp = LinearLayout.LayoutParams(size, size)
                lp.setMargins(0, 0, margin, 0)
                iv.layoutParams = lp
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.setBackgroundColor(Color.LTGRAY)

                iv.setOnClickListener { FullScreenImageHelper.show(this, photoUrl) }
                imagesContainer.addView(iv)
                // Each photo loads in its own coroutine. The grey background stays until the
                // bitmap arrives, and a tap opens the full image.
                CoroutineScope(Dispatchers.IO).launch { loadPhotoInto(photoUrl, iv) }
            }
        }

        val dialog = LmmDialogs.builder(this)
            .setView(view)
            .create()
        // Buttons are styled on the created dialog before it is shown.
        LmmDialogs.styleButtons(dialog)

        btnEdit.setOnClickListener {
            dialog.dismiss()
            // false opens the editor as a direct edit. Only admins and moderators see this button.
            EditAreaDialog(id, name, note, colorHex, images, false)
                .show(supportFragmentManager, "EditAreaDialog")
        }

        btnPropose.setOnClickListener {
            dialog.dismiss()
            // true opens the same editor as a proposal against this segment's id.
            EditAreaDialog(id, name, note, colorHex, images, true)
                .show(supportFragmentManager, "ProposeAreaDialog")
        }

        btnDelete.setOnClickListener {
            LmmDialogs.show(this) {
                setTitle(R.string.delete_segment_title)
                setMessage(getString(R.string.delete_segment_message, name))
                // Confirming sends the delete, flagged as own-pending for user-verified users, and
                // closes the details dialog as well.
                setPositiveButton(R.string.delete) { _, _ ->
                    submitDeleteSegmentToServer(id, currentUserRole == "user-verified")
                    dialog.dismiss()
                }
                setNegativeButton(R.string.cancel, null)
            }
        }

        // commentCount is shared by the local functions below. It is updated both by the initial
        // fetch and by the comments dialog callback.
        var commentCount = 0
        fun updateCommentsButton() {
            btnComments.text = getString(R.string.info_comments_btn_count, commentCount)
        }

        fun refreshCommentCount() {
            SegmentCommentsDialog.fetchCommentCount(id) { count ->
                commentCount = count
                updateCommentsButton()
            }
        }
        // The button shows a count of 0 first, then the fetched count replaces it.
        updateCommentsButton()
        refreshCommentCount()
        btnComments.setOnClickListener {
            // The current count is passed in, and the dialog reports back any changed total.
            SegmentCommentsDialog.show(this, id, commentCount) { count ->
                commentCount = count
                updateCommentsButton()
            }
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        // Set just before show, so the id is valid only while this dialog is on screen.
        openDetailsSegmentId = id
        dialog.setOnDismissListener {
            openDetailsSegmentId = -1
        }
        dialog.show()
    }

    /**
     * Runs on IO. A failed or unreadable photo leaves the grey placeholder.
     */
    private suspend fun loadPhotoInto(photoUrl: String, imageView: ImageView) {
        try {
            val request = Request.Builder().url(photoUrl).build()
            NetworkManager.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
                    withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * With permission already granted, this goes straight to calibration and centering. Otherwise
     * it records the action and asks for fine location permission; the launcher callback then
     * resumes the flow.
     */
    private fun requestLocationAndCenter() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            showCompassCalibrationIfNeeded { centerOnMyLocation() }
        } else {
            pendingLocationAction = PendingLocationAction.CENTER_ON_LOCATION
            locationPermissionLauncher.launch(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Used by the route navigator and never prompts. Without permission it does nothing. With
     * permission it turns tracking on, shows a cached fix if there is one, and starts continuous
     * updates.
     */
    private fun prefetchLocationQuietly() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        locationTrackingActive = true
        val cached = readBestLastKnownLocationRaw()
        if (cached != null) {
            startBearingTracking()
            applyLocationUpdate(cached)
        }
        startLocationUpdatesIfAllowed()
    }

    /**
     * onDismiss runs once in either case. The OK button calls it after dismiss, and back or an
     * outside tap calls it through the cancel listener, since dismiss does not fire that listener.
     * If the asset cannot be read, the image is hidden and the text still shows.
     */
    private fun showCompassCalibrationIfNeeded(onDismiss: () -> Unit) {
        if (compassCalibrationShownThisSession) {
            onDismiss()
            return
        }
        compassCalibrationShownThisSession = true

        val dialogView = layoutInflater.inflate(R.layout.dialog_compass_calibration, null)
        val iv = dialogView.findViewById<ImageView>(R.id.ivCompassCalibr)
        try {
            assets.open("compass_calibr.jpg").use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                iv.setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            iv.visibility = View.GONE
        }

        val dialog = LmmDialogs.builder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.got_it) { d, _ ->
                d.dismiss()
                onDismiss()
            }
            .setCancelable(true)
            .create()
        dialog.setOnCancelListener { onDismiss() }
        LmmDialogs.styleButtons(dialog)
        dialog.show()
    }

    /**
     * A cached fix centers the map immediately at zoom 16. With no cached fix it waits for a fresh
     * one, and if none comes it shows a toast and the camera stays where it is.
     */
    private fun centerOnMyLocation() {
        locationTrackingActive = true
        val loc = readBestLastKnownLocationRaw()
        if (loc != null) {
            startBearingTracking()
            applyLocationUpdate(loc)
            mapController.animateTo(GeoPoint(loc.latitude, loc.longitude), 16.0)
            startLocationUpdatesIfAllowed()
            return
        }
        awaitFreshLocation { fresh ->
            if (isFinishing || isDestroyed) return@awaitFreshLocation
            if (fresh != null) {
                startBearingTracking()
                applyLocationUpdate(fresh)
                mapController.animateTo(GeoPoint(fresh.latitude, fresh.longitude), 16.0)
                startLocationUpdatesIfAllowed()
            } else {
                Toast.makeText(this, R.string.location_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Permission is asked only when missing, and the callback is kept until the launcher returns.
     * When permission is held, the fetch starts immediately.
     */
    fun resolveLocationForRoute(onResult: (GeoPoint?) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pendingLocationAction = PendingLocationAction.RESOLVE_FOR_ROUTE
            pendingRouteLocationCallback = onResult
            locationPermissionLauncher.launch(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            fetchLocationForRoute(onResult)
        }
    }

    /**
     * Same steps as centering, but the camera stays still and the caller gets a GeoPoint, or null
     * when no fix arrives.
     */
    private fun fetchLocationForRoute(onResult: (GeoPoint?) -> Unit) {
        locationTrackingActive = true
        val loc = readBestLastKnownLocationRaw()
        if (loc != null) {
            startBearingTracking()
            applyLocationUpdate(loc)
            startLocationUpdatesIfAllowed()
            onResult(GeoPoint(loc.latitude, loc.longitude))
            return
        }
        awaitFreshLocation { fresh ->
            if (fresh != null) {
                startBearingTracking()
                applyLocationUpdate(fresh)
                startLocationUpdatesIfAllowed()
                onResult(GeoPoint(fresh.latitude, fresh.longitude))
            } else {
                onResult(null)
            }
        }
    }

    /**
     * Delivers at most one result: the first fix, or the cached fallback after the timeout,
     * whichever comes first. The done flag makes the other path a no-op. If no provider accepted
     * the listener, the cached location is returned straight away.
     */
    private fun awaitFreshLocation(onResult: (Location?) -> Unit) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var done = false
        // Declared lateinit so the listener's own body can unregister it.
        lateinit var listener: LocationListenerCompat
        listener = LocationListenerCompat { location ->
            if (done) return@LocationListenerCompat
            // Set before unregistering, so a second callback already queued does nothing.
            done = true
            try {
                lm.removeUpdates(listener)
            } catch (e: Exception) {
            }
            runOnUiThread { onResult(location) }
        }

        if (!requestProviderUpdates(lm, listener, 0L, 0f)) {
            onResult(readBestLastKnownLocationRaw())
            return
        }

        // Without a fresh fix within 12 s, fall back to the best cached location.
        Handler(Looper.getMainLooper()).postDelayed({
            // The listener fired first, so nothing is left to do.
            if (done) return@postDelayed
            done = true
            try {
                lm.removeUpdates(listener)
            } catch (e: Exception) {
            }
            onResult(readBestLastKnownLocationRaw())
        }, 12_000L)
    }

    /**
     * Registers one listener with each enabled provider, and with the passive provider whatever
     * its enabled flag says. Callbacks arrive on the main looper. An exception from one provider
     * skips only that provider. Returns true if any registration succeeded.
     */
    private fun requestProviderUpdates(
        lm: LocationManager,
        listener: LocationListenerCompat,
        minTimeMs: Long,
        minDistanceM: Float
    ): Boolean {
        var started = false
        for (provider in locationProviders()) {
            try {
                if (provider == LocationManager.PASSIVE_PROVIDER || lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(
                        provider,
                        minTimeMs,
                        minDistanceM,
                        listener,
                        Looper.getMainLooper()
                    )
                    started = true
                }
            } catch (e: Exception) {
            }
        }
        return started
    }

    /**
     * The same three providers are used to register listeners and to read cached fixes.
     */
    private fun locationProviders(): List<String> = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
    )

    /**
     * Keeps the cached fix with the smallest accuracy radius: GPS at 20 m beats network at 50 m. A
     * SecurityException from any provider returns null for the whole read.
     */
    private fun readBestLastKnownLocationRaw(): Location? {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        for (provider in locationProviders()) {
            try {
                lm.getLastKnownLocation(provider)?.let { loc ->
                    if (best == null || loc.accuracy < best.accuracy) best = loc
                }
            } catch (e: SecurityException) {
                return null
            }
        }
        return best
    }

    /**
     * Same lookup as above, reduced to a GeoPoint.
     */
    private fun readBestLastKnownLocation(): GeoPoint? {
        val loc = readBestLastKnownLocationRaw()
        return loc?.let { GeoPoint(it.latitude, it.longitude) }
    }

    /**
     * The size stays at 34 dp up to zoom 15, then grows linearly by up to 14 dp over the next four
     * zoom levels. Zoom 17 gives t = 0.5 and 41 dp; zoom 19 or above gives 48 dp.
     */
    private fun userLocationMarkerSizeDp(): Float {
        if (!::mapController.isInitialized) return 34f
        val zoom = mapController.getZoomLevel()
        val base = 34f
        val maxAdd = 14f
        if (zoom <= 15.0) return base
        val t = ((zoom - 15.0) / 4.0).coerceIn(0.0, 1.0)
        return base + maxAdd * t.toFloat()
    }

    /**
     * Returns a mutated copy of the icon with square bounds. The size is a fixed 34 dp when
     * isMapbox() is true and depends on zoom otherwise. At density 2.0, 41 dp becomes 82 px.
     */
    private fun userLocationDrawable(): Drawable? {
        val source = ContextCompat.getDrawable(this, R.drawable.ic_user_location)
            ?: return null
        val d = source.mutate() ?: return null
        val sizeDp = if (::mapController.isInitialized && mapController.isMapbox()) {
            34f
        } else {
            userLocationMarkerSizeDp()
        }
        val px = (sizeDp * resources.displayMetrics.density).toInt()
        d.setBounds(0, 0, px, px)
        return d
    }

    /**
     * Does nothing until the user marker exists. When isMapbox() is true the controller rescales
     * the marker itself; otherwise a resized drawable replaces the icon.
     */
    private fun refreshMyLocationMarkerSize() {
        val key = MapControllerFactory.userLocationMarkerKey()
        if (!mapController.hasMarker(key)) return
        if (mapController.isMapbox()) {
            mapController.refreshUserLocationMarkerScale()
            mapController.invalidate()
            return
        }
        userLocationDrawable()?.let { icon ->
            mapController.updateMarkerIcon(key, icon)
        }
        mapController.invalidate()
    }

    /**
     * Turns a compass bearing into a marker rotation in the range [0, 360). For example, bearing
     * 90 gives -90, then 270, and bearing 450 gives -450 % 360 = -90, then 270.
     */
    private fun bearingToMarkerRotation(bearing: Float): Float {
        var rotation = -bearing % 360f
        if (rotation < 0f) rotation += 360f
        return rotation
    }

    /**
     * Stores the point before anything else, so it is kept even when the icon cannot be loaded.
     * The rotation comes from the given bearing, then the tracker's current bearing, then 0. An
     * existing marker is updated in place rather than re-added, and routeNavigator is told the new
     * position.
     */
    private fun showMyLocationMarker(point: GeoPoint, bearingDegrees: Float? = null) {
        myLocationPoint = point
        val icon = userLocationDrawable() ?: return
        val key = MapControllerFactory.userLocationMarkerKey()

        val bearing = bearingDegrees ?: bearingTracker?.currentBearing()
        val rotation = bearing?.let { bearingToMarkerRotation(it) } ?: 0f

        if (mapController.hasMarker(key)) {
            mapController.updateMarkerPosition(key, point)
            mapController.updateMarkerIcon(key, icon)
            mapController.updateMarkerRotation(key, rotation)
        } else {
            mapController.setMarker(
                key = key,
                point = point,
                icon = icon,
                rotation = rotation,
                flat = true
            )
        }
        routeNavigator?.onLocationUpdate(point)
        mapController.invalidate()
    }

    /**
     * The tracker callback only rotates the existing marker and never moves it. It is ignored
     * while the activity is going away.
     */
    private fun ensureBearingTracker() {
        if (bearingTracker != null) return
        bearingTracker = UserLocationBearingTracker(this) { bearing ->
            if (isFinishing || isDestroyed || !::mapController.isInitialized) return@UserLocationBearingTracker
            val key = MapControllerFactory.userLocationMarkerKey()
            mapController.updateMarkerRotation(key, bearingToMarkerRotation(bearing))
            mapController.invalidate()
        }
    }

    private fun startBearingTracking() {
        ensureBearingTracker()
        // Creates the tracker on first use, then starts it. Several flows call this.
        bearingTracker?.start()
    }

    private fun stopBearingTracking() {
        bearingTracker?.stop()
    }

    /**
     * The tracker may derive a bearing from the fix. A null bearing makes showMyLocationMarker
     * fall back to the tracker's current bearing.
     */
    private fun applyLocationUpdate(location: Location) {
        val point = GeoPoint(location.latitude, location.longitude)
        val bearing = bearingTracker?.updateFromLocation(location)
        showMyLocationMarker(point, bearing)
    }

    /**
     * Re-adds the marker only when a point is known and the marker is gone, for example after
     * segments are redrawn.
     */
    private fun restoreMyLocationMarker() {
        val point = myLocationPoint ?: return
        if (mapController.hasMarker(MapControllerFactory.userLocationMarkerKey())) {
            return
        }
        showMyLocationMarker(point)
    }

    private fun bringMyLocationMarkerToFront() {
        mapController.bringMarkerToFront(MapControllerFactory.userLocationMarkerKey())
    }

    /**
     * Location listeners and the compass stop before super.onPause. locationTrackingActive stays
     * true, so onResume restarts them.
     */
    override fun onPause() {
        stopLocationUpdates()
        super.onPause()
        if (::mapController.isInitialized) {
            mapController.onPause()
        }
    }

    /**
     * Non-null while continuous updates are registered, and it doubles as the already-started
     * check.
     */
    private var locationListener: LocationListenerCompat? = null

    /**
     * Needs tracking on, fine location permission and no listener already registered. Updates are
     * throttled to 3 s and 5 m. If no provider accepted the listener, the field is cleared so a
     * later call can try again.
     */
    private fun startLocationUpdatesIfAllowed() {
        if (!locationTrackingActive) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (locationListener != null) return

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListenerCompat { location ->
            if (!locationTrackingActive) return@LocationListenerCompat
            // Provider callbacks are applied on the UI thread because they move the map marker.
            runOnUiThread { applyLocationUpdate(location) }
        }
        locationListener = listener
        startBearingTracking()
        if (!requestProviderUpdates(lm, listener, 3_000L, 5f)) {
            locationListener = null
        }
    }

    /**
     * Unregisters the listener from all providers at once and clears the field so the next start
     * registers a new listener. Stops the compass too.
     */
    private fun stopLocationUpdates() {
        locationListener?.let { listener ->
            try {
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm.removeUpdates(listener)
            } catch (e: Exception) {
            }
        }
        locationListener = null
        stopBearingTracking()
    }

    /**
     * Assigned in onCreate. It stays null if onCreate returns early, which is why calls use ?.
     */
    private var routeNavigator: RouteNavigatorController? = null

    companion object {
        /**
         * Bundle key for the tab name used by onSaveInstanceState and onCreate.
         */
        private const val KEY_CURRENT_TAB = "current_tab"
    }
}
