/*
 * Runs the login screen: it shows an intro first when a preference flag is unset, then builds the
 * form and either checks a stored session or only runs the update check. Three entry paths lead on
 * from the form: a credential POST over OkHttp on the IO dispatcher, a guest login through
 * GuestLoginHelper, and registration through RegisterWebActivity, whose result codes are handled
 * by a launcher. Each successful path ends in goToMap, which picks the city-selection or main
 * screen and finishes this activity. setLoadingState dims and disables the form while any request
 * is pending, and needs setupLoginUi to have run because the views are lateinit.
 */
package com.zenmetix.mobilitymap

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

class LoginActivity : LmmAppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginForm: View
    private lateinit var loader: ProgressBar

    /**
     * Set when the intro is started from onCreate, so that onResume knows the form still has to be
     * built once the intro flag is written.
     */
    private var deferLoginForIntro = false
    /**
     * Guards setupLoginUi so that a second call, such as one from onResume, does not inflate the
     * layout or attach listeners again.
     */
    private var loginUiReady = false

    /**
     * Activity result launchers have to be registered before the activity starts, which is why
     * this one is a property initializer. The result is handed straight back to ApkSelfUpdater.
     */
    private val installPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ApkSelfUpdater.onInstallPermissionResult(this)
        }

    // Result codes come back from RegisterWebActivity
    private val registerWebLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // Logged in and guest both run the update check and then open the map. Registered
                // only shows the success dialog, and any other code is ignored.
                RegisterWebActivity.RESULT_LOGGED_IN -> UpdateChecker.check(this) { goToMap() }
                RegisterWebActivity.RESULT_REGISTERED -> showRegisterSuccessDialog()
                RegisterWebActivity.RESULT_GUEST -> UpdateChecker.check(this) { goToMap() }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gives ApkSelfUpdater the launcher declared above, whose callback reports the permission
        // result back to it.
        ApkSelfUpdater.registerInstallPermissionLauncher(installPermissionLauncher)
        NetworkManager.init(this)

        val introPrefs = getSharedPreferences("app_intro", MODE_PRIVATE)
        // A missing flag reads as false, so a first launch shows the intro. The return skips
        // setupLoginUi, which leaves every lateinit view unset until onResume builds the form.
        if (!introPrefs.getBoolean("seen_before_login", false)) {
            deferLoginForIntro = true
            startActivity(Intent(this, IntroActivity::class.java))
            return
        }

        setupLoginUi()
    }

    override fun onResume() {
        super.onResume()
        // This runs after the first onCreate and again on return from IntroActivity. The form is
        // built only once the flag reads true, and otherwise this waits for a later resume.
        if (deferLoginForIntro && !loginUiReady) {
            val introPrefs = getSharedPreferences("app_intro", MODE_PRIVATE)
            if (introPrefs.getBoolean("seen_before_login", false)) {
                deferLoginForIntro = false
                setupLoginUi()
            }
        }
    }

    private fun setupLoginUi() {
        if (loginUiReady) return
        loginUiReady = true

        // The layout must be set before any of the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_login)
        SystemBars.enable(this)
        SystemBars.applyContentInsets(findViewById(R.id.loginRoot))

        loginForm = findViewById(R.id.loginForm)
        loader = findViewById(R.id.loginLoader)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        val loginBtn = findViewById<MaterialButton>(R.id.loginBtn)
        val registerBtn = findViewById<MaterialButton>(R.id.registerBtn)
        val guestBtn = findViewById<MaterialButton>(R.id.guestBtn)

        LanguageUiHelper.bindToggle(
            this,
            findViewById(R.id.btnLangUk),
            findViewById(R.id.btnLangEn)
        )

        // Only the username is restored, and the password field is left empty.
        prefillCredentials()

        registerBtn.setOnClickListener {
            // The current LocaleManager language is passed along to
            // RegisterWebActivity.createIntent.
            registerWebLauncher.launch(
                RegisterWebActivity.createIntent(this, LocaleManager.getLanguage(this))
            )
        }

        guestBtn.setOnClickListener { performGuestLogin() }

        loginBtn.setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty and no request
            // is sent. The trimmed password is also the one sent and later saved.
            val user = usernameInput.text.toString().trim()
            val pass = passwordInput.text.toString().trim()
            if (user.isEmpty() || pass.isEmpty()) {
                showErrorDialog(getString(R.string.login_fill_credentials))
                return@setOnClickListener
            }
            performLogin(user, pass)
        }

        // With no stored login or guest state, only the update check runs, with no follow-up
        // callback, so the user stays on the form.
        val shouldValidateSession = NetworkManager.isLoggedIn || NetworkManager.isGuest
        if (shouldValidateSession) {
            attemptSessionRestore()
        } else {
            UpdateChecker.check(this)
        }
    }

    /**
     * The loader stays visible on SUCCESS because goToMap finishes the activity. Each failure
     * clears the loader and shows a dialog for that result, and banInfo is used only for
     * ACCOUNT_BANNED.
     */
    private fun attemptSessionRestore() {
        setLoadingState(true)
        AuthRestoreHelper.restore(this) { result, banInfo ->
            when (result) {
                AuthRestoreHelper.RestoreResult.SUCCESS -> {
                    UpdateChecker.check(this) { goToMap() }
                }
                AuthRestoreHelper.RestoreResult.NETWORK_ERROR -> {
                    setLoadingState(false)
                    showErrorDialog(getString(R.string.login_network_error))
                }
                AuthRestoreHelper.RestoreResult.INVALID_CREDENTIALS -> {
                    setLoadingState(false)
                    showErrorDialog(getString(R.string.login_invalid_credentials))
                }
                AuthRestoreHelper.RestoreResult.GUEST_REJECTED -> {
                    setLoadingState(false)
                    showErrorDialog(getString(R.string.login_guest_rejected))
                }
                AuthRestoreHelper.RestoreResult.ACCOUNT_BANNED -> {
                    setLoadingState(false)
                    showBanDialog(banInfo)
                }
                AuthRestoreHelper.RestoreResult.ACCOUNT_DEACTIVATED -> {
                    setLoadingState(false)
                    showErrorDialog(getString(R.string.login_account_deactivated))
                }
            }
        }
    }

    private fun prefillCredentials() {
        // A null saved username leaves the field untouched.
        NetworkManager.savedUsername?.let { usernameInput.setText(it) }
    }

    private fun performGuestLogin() {
        setLoadingState(true)
        // On success this goes straight to goToMap, without the UpdateChecker step used for the
        // guest result from RegisterWebActivity.
        GuestLoginHelper.perform(
            onSuccess = {
                setLoadingState(false)
                goToMap()
            },
            onNetworkError = {
                setLoadingState(false)
                showErrorDialog(getString(R.string.login_network_error))
            },
            onRejected = {
                setLoadingState(false)
                showErrorDialog(getString(R.string.login_guest_rejected))
            }
        )
    }

    private fun performLogin(user: String, pass: String) {
        setLoadingState(true)

        // The request runs on the IO dispatcher, and every view or dialog call is switched back
        // with withContext(Dispatchers.Main). The checks run in a fixed order: success, then ban,
        // then deactivation, and anything else counts as invalid credentials.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val formBody = FormBody.Builder()
                    .add("username", user)
                    .add("password", pass)
                    .add("language", LocaleManager.getLanguage(this@LoginActivity))
                    .build()

                val request = Request.Builder()
                    .url("https://mobilitymap.example/login")
                    .post(formBody)
                    .build()

                // use closes the response on every exit, including the return@launch branches.
                NetworkManager.client.newCall(request).execute().use { response ->
                    val statusCode = response.code
                    // A missing header becomes "", so that contains and the BanHelper checks
                    // always get a non-null string.
                    val location = response.header("Location") ?: ""
                    // A redirect to the map or a plain 200 means the login worked
                    val loginOk = (statusCode in 300..399 && location.contains("/map")) ||
                        statusCode == 200

                    // For example, a 302 response with Location "/map" and a 200 response both
                    // succeed. A 302 response to "/login" falls through to the BanHelper checks
                    // and ends as invalid credentials unless one of them matches.
                    if (loginOk) {
                        withContext(Dispatchers.Main) {
                            setLoadingState(false)
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.login_success),
                                Toast.LENGTH_SHORT
                            ).show()

                            // Credentials and flags are written before goToMap, because goToMap
                            // reads isLoggedIn and isGuest to decide on push notifications and the
                            // city check.
                            NetworkManager.saveCredentials(user, pass)
                            NetworkManager.isLoggedIn = true
                            NetworkManager.isGuest = false
                            goToMap()
                        }
                        return@launch
                    }

                    if (BanHelper.isBannedLoginRedirect(location)) {
                        // The ban details are fetched while still on the IO thread. A null result
                        // still works, since showBanDialog then shows a fallback text.
                        val banInfo = BanHelper.fetchAuthBanInfo()
                        withContext(Dispatchers.Main) {
                            setLoadingState(false)
                            // Stored auth state is cleared for banned and deactivated accounts,
                            // but not for plain invalid credentials.
                            NetworkManager.clearAuthState()
                            showBanDialog(banInfo)
                        }
                        return@launch
                    }

                    if (BanHelper.isDeactivatedLoginRedirect(location)) {
                        withContext(Dispatchers.Main) {
                            setLoadingState(false)
                            NetworkManager.clearAuthState()
                            showErrorDialog(getString(R.string.login_account_deactivated))
                        }
                        return@launch
                    }

                    withContext(Dispatchers.Main) {
                        setLoadingState(false)
                        showErrorDialog(getString(R.string.login_invalid_credentials))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setLoadingState(false)
                    showErrorDialog(getString(R.string.login_network_error))
                }
            }
        }
    }

    private fun showRegisterSuccessDialog() {
        LmmDialogs.show(this) {
            setTitle(R.string.register_success_title)
            setMessage(getString(R.string.register_success_sign_in))
            setPositiveButton(R.string.dialog_ok, null)
            setCancelable(true)
        }
    }

    /**
     * The dialog can't be cancelled, so onDismiss runs only through the OK button.
     */
    private fun showRegisterRememberDialog(onDismiss: () -> Unit) {
        LmmDialogs.show(this) {
            setTitle(R.string.register_success_title)
            setMessage(getString(R.string.register_success_remember))
            setPositiveButton(R.string.dialog_ok) { _, _ -> onDismiss() }
            setCancelable(false)
        }
    }
    /**
     * This touches lateinit views, so it may only be called after setupLoginUi has run.
     */
    private fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            loader.visibility = View.VISIBLE
            loginForm.alpha = 0.5f
            loginForm.isEnabled = false
        } else {
            loader.visibility = View.GONE
            loginForm.alpha = 1.0f
            loginForm.isEnabled = true
        }
        // The form's buttons take clicks of their own, so they are disabled with it.
        for (id in intArrayOf(R.id.loginBtn, R.id.registerBtn, R.id.guestBtn)) findViewById<View>(id).isEnabled = !isLoading
    }

    private fun showErrorDialog(message: String) {
        LmmDialogs.show(this) {
            setTitle(R.string.dialog_attention)
            setMessage(message)
            setPositiveButton(R.string.dialog_ok, null)
            setCancelable(false)
        }
    }

    private fun showBanDialog(banInfo: BanHelper.BanInfo?) {
        // A null banInfo falls back to the generic banned string.
        val message = banInfo?.let { BanHelper.formatBanMessage(this, it) }
            ?: getString(R.string.login_banned_fallback)
        LmmDialogs.show(this) {
            setTitle(R.string.login_banned_title)
            setMessage(message)
            setPositiveButton(R.string.dialog_ok, null)
            setCancelable(false)
        }
    }

    /**
     * This launches on lifecycleScope on the main thread. If the activity is destroyed while the
     * IO call is pending, the coroutine is cancelled and no screen is started.
     */
    private fun goToMap() = lifecycleScope.launch {
        if (NetworkManager.isLoggedIn && !NetworkManager.isGuest) {
            // Push notifications are enabled only for an account login and not for guests.
            PushNotificationManager.enableForLoggedInUser(this@LoginActivity)
        }
        // The && short-circuits, so guests and logged-out users never trigger the city-selection
        // request. It runs off the main thread, which stays free meanwhile.
        val needsCity = NetworkManager.isLoggedIn && !NetworkManager.isGuest &&
            withContext(Dispatchers.IO) { UserMeApi.needsCitySelection() }

        if (needsCity) {
            startActivity(Intent(this@LoginActivity, CitySelectionActivity::class.java))
        } else {
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        }
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish()
    }
}
