/*
 * Binds a settings screen inside a host activity. bind() looks up the views, fills the switches,
 * theme radios and city spinner from locally stored settings, attaches their listeners, and then
 * starts a profile fetch whose server values overwrite the local ones. Each toggle writes its
 * local setting first and syncs to the server on a background coroutine, then returns to the main
 * thread to touch views. Programmatic switch changes are wrapped in suppress flags so the
 * listeners do not treat them as user input. bind() must run before updateAdminVisibility,
 * refreshLanguageDependentUi and reloadUserPreferences, which use lateinit views without an
 * initialization check.
 */
package com.zenmetix.mobilitymap

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * onThemeChanged defaults to recreating the activity so a new theme mode is applied. The nullable
 * callbacks are optional: a null onRefreshMap hides the refresh button and skips the map refresh
 * after a city save, and a null onDebugDiagnostics adds an empty extra section to the log report.
 */
class SettingsPanelBinder(
    private val activity: AppCompatActivity,
    private val root: View,
    private val onThemeChanged: () -> Unit = { activity.recreate() },
    private val onRefreshMap: (() -> Unit)? = null,
    private val onTranslateToggleChanged: ((Boolean) -> Unit)? = null,
    private val onBetaProgramChanged: (() -> Unit)? = null,
    private val onDebugDiagnostics: (() -> String)? = null
) {
    // Each flag is set true only around a programmatic change to its control. Listeners run
    // synchronously inside the isChecked assignment, so resetting the flag on the next line is
    // enough to make the matching listener return early instead of saving again or asking for
    // permission.
    private var suppressThemeCallback = false
    private var suppressTranslateCallback = false
    private var suppressPushCallback = false
    private var suppressBetaCallback = false
    // Assigned in bind(). Reading any of these before bind() throws
    // UninitializedPropertyAccessException.
    private lateinit var btnAdminPanel: View
    private lateinit var translateSection: View
    private lateinit var pushSection: View
    private lateinit var betaSection: View
    private lateinit var citySection: View
    private lateinit var spinnerSettingsCity: Spinner
    private lateinit var btnSaveCity: MaterialButton
    private lateinit var tvCitySaveStatus: TextView
    private lateinit var switchTranslateInfo: SwitchMaterial
    private lateinit var switchPushNotifications: SwitchMaterial
    private lateinit var switchBetaProgram: SwitchMaterial
    private lateinit var tvPushSystemDisabled: TextView

    // Index-aligned with the labels built in bindCitySpinner: spinner position i maps to
    // cityCodes[i]. A new city needs an entry here and a label there, in the same order.
    private val cityCodes = listOf(UserMeApi.CITY_LUTSK)
    // Uses the main looper so the delayed hide touches the status view on the UI thread. The
    // pending runnable is kept so it can be cancelled when the status is shown again.
    private val cityStatusHandler = Handler(Looper.getMainLooper())
    private var cityStatusHideRunnable: Runnable? = null

    // Tap counter and last tap time for the hidden service menu on the version label.
    private var versionTapCount = 0
    private var lastVersionTapMs = 0L
    // Holds the open service menu so that opening it again first dismisses the old dialog.
    private var serviceMenuDialog: AlertDialog? = null

    // Registered in the constructor because AndroidX only accepts registerForActivityResult before
    // the activity reaches STARTED. The binder therefore has to be created during activity setup.
    private val pushPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // On grant, the preference is stored before refreshPushUi reads it. The user
            // preference is applied only when notifications are also allowed at system level.
            PushSettingsManager.setEnabled(activity, true)
            refreshPushUi()
            if (PushNotificationManager.areSystemNotificationsEnabled(activity)) {
                PushNotificationManager.applyUserPreference(activity, true)
            }
        } else {
            // On denial, the stored preference and the switch both go back to off. The switch is
            // changed silently so onPushToggleChanged does not run again.
            PushSettingsManager.setEnabled(activity, false)
            suppressPushCallback = true
            switchPushNotifications.isChecked = false
            suppressPushCallback = false
            Toast.makeText(activity, R.string.settings_push_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    fun bind() {
        val tvAppVersion = root.findViewById<TextView>(R.id.tvAppVersion)
        tvAppVersion.text = AppVersion.settingsLabel(activity)
        // Wires the tap counter that opens the service menu.
        bindVersionEasterEgg(tvAppVersion)

        LanguageUiHelper.bindRadioGroup(
            activity,
            root.findViewById(R.id.rgLanguage),
            root.findViewById(R.id.rbLangUk),
            root.findViewById(R.id.rbLangEn)
        )
        // Every lateinit view is assigned here, before the visibility updates and refreshes below
        // read them.
        btnAdminPanel = root.findViewById(R.id.btnAdminPanel)
        translateSection = root.findViewById(R.id.translateSection)
        pushSection = root.findViewById(R.id.pushSection)
        betaSection = root.findViewById(R.id.betaSection)
        citySection = root.findViewById(R.id.citySection)
        spinnerSettingsCity = root.findViewById(R.id.spinnerSettingsCity)
        btnSaveCity = root.findViewById(R.id.btnSaveCity)
        tvCitySaveStatus = root.findViewById(R.id.tvCitySaveStatus)
        switchTranslateInfo = root.findViewById(R.id.switchTranslateInfo)
        switchPushNotifications = root.findViewById(R.id.switchPushNotifications)
        switchBetaProgram = root.findViewById(R.id.switchBetaProgram)
        tvPushSystemDisabled = root.findViewById(R.id.tvPushSystemDisabled)
        updateTranslateSectionVisibility()
        updatePushSectionVisibility()
        updateBetaSectionVisibility()
        updateCitySectionVisibility()
        bindCitySpinner()
        btnSaveCity.setOnClickListener { saveCityFromSettings() }
        // Initial states are set before the listeners are attached, so restoring them sends
        // nothing to the server. The push switch is set later, inside refreshPushUi.
        switchTranslateInfo.isChecked = TranslateSettingsManager.isEnabled(activity)
        switchBetaProgram.isChecked = BetaSettingsManager.isEnabled(activity)

        switchTranslateInfo.setOnCheckedChangeListener { _, isChecked ->
            if (suppressTranslateCallback) return@setOnCheckedChangeListener
            saveTranslateToggle(isChecked)
        }
        switchPushNotifications.setOnCheckedChangeListener { _, isChecked ->
            if (suppressPushCallback) return@setOnCheckedChangeListener
            onPushToggleChanged(isChecked)
        }
        switchBetaProgram.setOnCheckedChangeListener { _, isChecked ->
            if (suppressBetaCallback) return@setOnCheckedChangeListener
            saveBetaProgram(isChecked)
        }
        tvPushSystemDisabled.setOnClickListener { openAppNotificationSettings() }
        // Runs after the push listener exists, which is why refreshPushUi sets the switch under
        // suppressPushCallback.
        refreshPushUi()

        val rgTheme = root.findViewById<RadioGroup>(R.id.rgTheme)
        val rbThemeSystem = root.findViewById<RadioButton>(R.id.rbThemeSystem)
        val rbThemeLight = root.findViewById<RadioButton>(R.id.rbThemeLight)
        val rbThemeDark = root.findViewById<RadioButton>(R.id.rbThemeDark)
        // The stored mode is shown under the flag so that a listener already attached to the group
        // does not treat it as a new choice. Any mode other than light or dark is shown as system.
        suppressThemeCallback = true
        when (ThemeManager.getMode(activity)) {
            ThemeManager.MODE_LIGHT -> rbThemeLight.isChecked = true
            ThemeManager.MODE_DARK -> rbThemeDark.isChecked = true
            else -> rbThemeSystem.isChecked = true
        }
        suppressThemeCallback = false
        rgTheme.setOnCheckedChangeListener { _, checkedId ->
            if (suppressThemeCallback) return@setOnCheckedChangeListener
            val newMode = when (checkedId) {
                R.id.rbThemeLight -> ThemeManager.MODE_LIGHT
                R.id.rbThemeDark -> ThemeManager.MODE_DARK
                else -> ThemeManager.MODE_SYSTEM
            }
            // onThemeChanged is only called when the mode really changes, because by default it
            // recreates the activity.
            if (newMode != ThemeManager.getMode(activity)) {
                ThemeManager.setMode(activity, newMode)
                onThemeChanged()
            }
        }

        root.findViewById<Button>(R.id.logoutBtn).setOnClickListener { logout() }

        val btnRefreshMap = root.findViewById<Button>(R.id.btnRefreshMap)
        // The refresh button is visible only when the host supplies a refresh callback.
        if (onRefreshMap != null) {
            btnRefreshMap.visibility = View.VISIBLE
            btnRefreshMap.setOnClickListener { onRefreshMap.invoke() }
        } else {
            btnRefreshMap.visibility = View.GONE
        }

        btnAdminPanel.setOnClickListener {
            activity.startActivity(Intent(activity, AdminPanelActivity::class.java))
        }

        root.findViewById<Button>(R.id.btnNews).setOnClickListener {
            activity.startActivity(Intent(activity, NewsActivity::class.java))
        }

        root.findViewById<Button>(R.id.btnSupport).setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helpdesk")))
        }

        // Runs last because its main-thread block writes to the translate switch, the beta switch
        // and the spinner, so these must already be bound.
        loadProfile()
    }

    // Needs bind() to have run, since btnAdminPanel is lateinit.
    fun updateAdminVisibility(isAdmin: Boolean) {
        btnAdminPanel.visibility = if (isAdmin) View.VISIBLE else View.GONE
    }

    // Does nothing before bind(). It sets the switch silently so a value coming from the server or
    // the host is not posted back as a user change.
    fun updateBetaProgramSwitch(enabled: Boolean) {
        if (::switchBetaProgram.isInitialized) {
            suppressBetaCallback = true
            switchBetaProgram.isChecked = enabled
            suppressBetaCallback = false
        }
    }

    // Re-evaluates the parts that depend on language: the translate section, which is shown only
    // for English, the push UI, and the city labels in the current locale.
    fun refreshLanguageDependentUi() {
        updateTranslateSectionVisibility()
        refreshPushUi()
        bindCitySpinner()
    }

    // Re-checks guest status for the city section and fetches the profile again. The push and beta
    // sections are not re-evaluated here.
    fun reloadUserPreferences() {
        updateCitySectionVisibility()
        loadProfile()
    }

    // Combines the stored wish and the system-level state. For example, wants=true and
    // systemAllowed=false keeps the switch on, shows the warning link and enables nothing.
    // wants=true and systemAllowed=true with permission calls enableForLoggedInUser. wants=false
    // hides the warning and does nothing else.
    fun refreshPushUi() {
        if (!::switchPushNotifications.isInitialized) return
        val wantsPush = PushSettingsManager.isEnabled(activity)
        val systemAllowed = PushNotificationManager.areSystemNotificationsEnabled(activity)
        val showSystemWarning = wantsPush && !systemAllowed

        suppressPushCallback = true
        switchPushNotifications.isChecked = wantsPush
        suppressPushCallback = false
        tvPushSystemDisabled.visibility = if (showSystemWarning) View.VISIBLE else View.GONE

        if (wantsPush && systemAllowed) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
            // versions it is treated as granted.
            val hasPermission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
                PushNotificationManager.hasPostNotificationsPermission(activity)
            if (hasPermission) {
                PushNotificationManager.enableForLoggedInUser(activity)
            }
        }
    }

    private fun updateBetaSectionVisibility() {
        // Guests get no beta section. The push and city sections below follow the same rule.
        betaSection.visibility = if (NetworkManager.isGuest) View.GONE else View.VISIBLE
    }

    // Optimistic update: the local value changes at once, then the server is asked. A response
    // that fails ApiResponseHelper's check, or any exception, writes !enabled back to storage and
    // to the switch. On success, enabling also warns if MapboxIntegration reports the SDK missing,
    // and onBetaProgramChanged is invoked.
    private fun saveBetaProgram(enabled: Boolean) {
        BetaSettingsManager.setEnabled(activity, enabled)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject().put("betaProgram", enabled)
                val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val req = Request.Builder()
                    .url("https://api.example/api/user/save-preference")
                    .post(body)
                    .build()
                NetworkManager.client.newCall(req).execute().use { resp ->
                    val bodyStr = resp.body?.string().orEmpty()
                    withContext(Dispatchers.Main) {
                        if (ApiResponseHelper.isAuthenticatedJsonResponse(resp, bodyStr)) {
                            Toast.makeText(activity, R.string.settings_beta_saved, Toast.LENGTH_SHORT).show()
                            if (enabled && !MapboxIntegration.isSdkIncluded()) {
                                Toast.makeText(activity, R.string.mapbox_sdk_not_included, Toast.LENGTH_LONG).show()
                            }
                            onBetaProgramChanged?.invoke()
                        } else {
                            // Rollback: storage and switch go back to the previous value. The
                            // switch change is suppressed so it does not start another save.
                            BetaSettingsManager.setEnabled(activity, !enabled)
                            suppressBetaCallback = true
                            switchBetaProgram.isChecked = !enabled
                            suppressBetaCallback = false
                            Toast.makeText(activity, R.string.settings_save_error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // A network or parse failure is rolled back the same way, with a network error
                // toast instead.
                withContext(Dispatchers.Main) {
                    BetaSettingsManager.setEnabled(activity, !enabled)
                    suppressBetaCallback = true
                    switchBetaProgram.isChecked = !enabled
                    suppressBetaCallback = false
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updatePushSectionVisibility() {
        pushSection.visibility = if (NetworkManager.isGuest) View.GONE else View.VISIBLE
    }

    private fun updateCitySectionVisibility() {
        citySection.visibility = if (NetworkManager.isGuest) View.GONE else View.VISIBLE
    }

    // Guarded because refreshLanguageDependentUi can call it before bind(). Builds one label per
    // cityCodes entry, in the same order.
    private fun bindCitySpinner() {
        if (!::spinnerSettingsCity.isInitialized) return
        val labels = listOf(activity.getString(R.string.city_lutsk))
        spinnerSettingsCity.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            labels
        )
    }

    private fun applyCitySelection(cityCode: String?) {
        // A null code falls back to the default city. An unknown code gives indexOf -1, which is
        // coerced to position 0; for example, "other" maps to -1 and then to 0.
        val idx = cityCodes.indexOf(cityCode ?: UserMeApi.CITY_LUTSK).coerceAtLeast(0)
        spinnerSettingsCity.setSelection(idx)
    }

    private fun showCitySavedStatusBriefly() {
        // Any pending hide is cancelled first so each save gets a full 3 s. For example, saves at
        // 0 s and 2 s leave the label visible until 5 s, not 3 s.
        cityStatusHideRunnable?.let(cityStatusHandler::removeCallbacks)
        tvCitySaveStatus.setText(R.string.settings_city_saved)
        tvCitySaveStatus.visibility = View.VISIBLE
        val hide = Runnable { tvCitySaveStatus.visibility = View.GONE }
        cityStatusHideRunnable = hide
        cityStatusHandler.postDelayed(hide, 3000L)
    }

    private fun saveCityFromSettings() {
        // A position outside cityCodes, such as -1 when nothing is selected, gives null and the
        // save is skipped.
        val cityCode = cityCodes.getOrNull(spinnerSettingsCity.selectedItemPosition) ?: return
        tvCitySaveStatus.visibility = View.GONE
        // Disabled so repeat taps cannot start parallel saves. It is re-enabled on both success
        // and failure.
        btnSaveCity.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch {
            // The network call runs on IO and its (ok, message) result comes back to Main. A null
            // message falls back to the generic city error text.
            val (ok, message) = withContext(Dispatchers.IO) { UserMeApi.saveCity(cityCode) }
            btnSaveCity.isEnabled = true
            when {
                ok -> {
                    showCitySavedStatusBriefly()
                    // After a successful save the map is refreshed, if the host supplied a
                    // callback.
                    onRefreshMap?.invoke()
                }
                else -> {
                    Toast.makeText(
                        activity,
                        message ?: activity.getString(R.string.city_select_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    // Turning off applies the preference at once. Turning on stores the wish first and then has
    // three outcomes: system notifications off shows the warning, missing permission on API 33+
    // launches the request, and otherwise the preference is applied.
    private fun onPushToggleChanged(enabled: Boolean) {
        if (!enabled) {
            PushNotificationManager.applyUserPreference(activity, false)
            refreshPushUi()
            return
        }

        PushSettingsManager.setEnabled(activity, true)
        // Re-asserts the checked state silently, because the later branches may return before
        // refreshPushUi runs.
        suppressPushCallback = true
        switchPushNotifications.isChecked = true
        suppressPushCallback = false

        // System-level notifications are off, so the stored wish stays on and refreshPushUi shows
        // the warning that links to settings.
        if (!PushNotificationManager.areSystemNotificationsEnabled(activity)) {
            refreshPushUi()
            return
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            !PushNotificationManager.hasPostNotificationsPermission(activity)
        ) {
            // The result arrives in pushPermissionLauncher, which stores the final state.
            pushPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        PushNotificationManager.applyUserPreference(activity, true)
        refreshPushUi()
    }

    private fun openAppNotificationSettings() {
        val intent = Intent().apply {
            // From API 26 (O) this opens the app's notification settings by package extra. Older
            // versions open the app details screen through a package URI.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", activity.packageName, null)
            }
        }
        activity.startActivity(intent)
    }

    private fun updateTranslateSectionVisibility() {
        // The translate section is shown only when the current app language is English.
        val show = LocaleManager.getLanguage(activity) == LocaleManager.LANG_EN
        translateSection.visibility = if (show) View.VISIBLE else View.GONE
    }

    // The local value and the callback apply at once. A failed server sync is reported, since the
    // next profile load brings the server's value back; nothing is reverted here.
    private fun saveTranslateToggle(enabled: Boolean) {
        TranslateSettingsManager.setEnabled(activity, enabled)
        onTranslateToggleChanged?.invoke(enabled)
        CoroutineScope(Dispatchers.IO).launch {
            val saved = try {
                val json = JSONObject().put("autoTranslate", enabled)
                val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val req = Request.Builder()
                    .url("https://api.example/api/user/save-translate-toggle")
                    .post(body)
                    .build()
                // Only the status matters here; the body is not read.
                NetworkManager.client.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
            if (!saved) withContext(Dispatchers.Main) { Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show() }
        }
    }

    private fun loadProfile() {
        // Guests have no profile, so nothing is fetched.
        if (NetworkManager.isGuest) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val req = Request.Builder()
                    .url("https://api.example/api/me")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
                NetworkManager.client.newCall(req).execute().use { resp ->
                    val bodyStr = resp.body?.string() ?: "{}"
                    // Responses that fail ApiResponseHelper's check are ignored, and the local
                    // values stay on screen.
                    if (!ApiResponseHelper.isAuthenticatedJsonResponse(resp, bodyStr)) return@use
                    val obj = JSONObject(bodyStr)
                    // Missing keys default to false.
                    val autoTranslate = obj.optBoolean("autoTranslate", false)
                    val betaProgram = obj.optBoolean("betaProgram", false)
                    // optString gives "" for a missing key and "null" for a JSON null. Both become
                    // null here, which applyCitySelection turns into the default city.
                    val city = obj.optString("city").takeIf { it.isNotBlank() && it != "null" }
                    // Storage is updated on the IO thread before the views, so the stored settings
                    // match the server even if the UI step does not run.
                    TranslateSettingsManager.setEnabled(activity, autoTranslate)
                    BetaSettingsManager.setEnabled(activity, betaProgram)
                    withContext(Dispatchers.Main) {
                        // Set under suppression so the server value is not posted back through
                        // saveTranslateToggle.
                        suppressTranslateCallback = true
                        switchTranslateInfo.isChecked = autoTranslate
                        suppressTranslateCallback = false
                        updateBetaProgramSwitch(betaProgram)
                        applyCitySelection(city)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    // Tapping the version label repeatedly within the time window opens the service menu.
    private fun bindVersionEasterEgg(tvAppVersion: TextView) {
        // Made clickable and focusable so the label receives the taps.
        tvAppVersion.isClickable = true
        tvAppVersion.isFocusable = true
        tvAppVersion.setOnClickListener {
            val now = System.currentTimeMillis()
            // The window applies between consecutive taps, not to the whole sequence. Taps at 0,
            // 2, 4, 6, 8 and 10 s all fall within 2.5 s of the previous one and open the menu on
            // the sixth, while a 3 s gap starts counting again from one.
            if (now - lastVersionTapMs > VERSION_TAP_WINDOW_MS) {
                versionTapCount = 0
            }
            lastVersionTapMs = now
            versionTapCount++
            if (versionTapCount >= VERSION_TAP_REQUIRED) {
                // Reset so the next opening needs a full new run of taps.
                versionTapCount = 0
                showServiceMenu()
            }
        }
    }

    private fun showServiceMenu() {
        // Showing a dialog on a finishing or destroyed activity fails for lack of a valid window,
        // so those cases are skipped.
        if (activity.isFinishing || activity.isDestroyed) return
        val panel = LayoutInflater.from(activity).inflate(R.layout.dialog_service_menu, null)
        val progress = panel.findViewById<ProgressBar>(R.id.serviceMenuProgress)
        val tvStatus = panel.findViewById<TextView>(R.id.tvServiceMenuStatus)
        val btnShare = panel.findViewById<MaterialButton>(R.id.btnShareLogs)
        val btnClose = panel.findViewById<MaterialButton>(R.id.btnServiceMenuClose)

        // Dismisses any earlier menu so at most one is shown by this binder.
        serviceMenuDialog?.dismiss()
        serviceMenuDialog = LmmDialogs.builder(activity)
            .setView(panel)
            .create()
            .also { dialog ->
                dialog.show()
                btnClose.setOnClickListener { serviceMenuDialog?.dismiss() }
                // Share passes the menu's own views so progress and errors appear inside the
                // dialog.
                btnShare.setOnClickListener { shareDebugLogs(progress, tvStatus, btnShare) }
            }
    }

    private fun shareDebugLogs(progress: ProgressBar, tvStatus: TextView, btnShare: MaterialButton) {
        // Shows progress and disables share until the report is ready. The button is re-enabled
        // whether the report succeeds or fails.
        progress.visibility = View.VISIBLE
        tvStatus.visibility = View.GONE
        btnShare.isEnabled = false
        tvStatus.text = activity.getString(R.string.service_menu_preparing)
        CoroutineScope(Dispatchers.Main).launch {
            // The host diagnostics run on the main thread. Any exception is turned into a
            // "diagnosticsError=<message>" line, and a missing callback gives an empty string.
            val extra = runCatching { onDebugDiagnostics?.invoke().orEmpty() }
                .getOrElse { "diagnosticsError=${it.message}" }
            // Building and writing the report happen on IO. Any exception yields a null file,
            // which shows the failure text inside the dialog.
            val file = withContext(Dispatchers.IO) {
                try {
                    val report = DebugLogCollector.buildReport(activity.applicationContext, extra)
                    DebugLogCollector.writeToCacheFile(activity.applicationContext, report)
                } catch (_: Exception) {
                    null
                }
            }
            progress.visibility = View.GONE
            btnShare.isEnabled = true
            if (file == null) {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = activity.getString(R.string.service_menu_share_failed)
                return@launch
            }
            shareLogFile(file)
        }
    }

    private fun shareLogFile(file: File) {
        try {
            // The authority is the package name plus ".fileprovider" and has to match the
            // FileProvider declared for the app. getUriForFile throws if the file is outside its
            // configured paths, and the catch below turns that into a toast.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Mobility Map logs")
                // Grants the chosen app read access to the content URI; without it the receiver
                // cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(
                Intent.createChooser(intent, activity.getString(R.string.service_menu_share_chooser))
            )
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.service_menu_share_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun logout() {
        // Push disabling is awaited on IO before the session is cleared, so it finishes while the
        // session still exists. The beta setting is then cleared locally.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                PushNotificationManager.disableAwait(activity)
            }
            BetaSettingsManager.setEnabled(activity, false)
            NetworkManager.clearSession()
            activity.startActivity(
                Intent(activity, LoginActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the existing activities, so Back from login
                    // does not return to the signed-in screens.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            )
            activity.finish()
        }
    }

    // Six taps, each within 2500 ms of the previous one, open the service menu.
    private companion object {
        const val VERSION_TAP_REQUIRED = 6
        const val VERSION_TAP_WINDOW_MS = 2500L
    }
}
