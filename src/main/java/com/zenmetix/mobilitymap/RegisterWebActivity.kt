/*
 * Runs the site's login page inside a WebView, switches it to the page's register mode, and maps
 * what the user does there to one activity result: logged in, registered or guest. Page loads and
 * link navigations both pass through handleUrl. Scripts injected after each login-page load call
 * back through a JavaScript bridge to report form submits and guest clicks. The boolean flags
 * record which form was submitted and whether an outcome has already been taken. Startup clears
 * the cache, history and site session before the first load, so the page always opens signed out.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import com.google.android.material.appbar.MaterialToolbar

/**
 * Registration on the web site in a WebView — the site's own pages, unchanged.
 * After registering, the site session is cleared and the user returns to the login screen.
 */
class RegisterWebActivity : LmmAppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    /**
     * Set by whichever completion path runs first. Every completion path and handleUrl return
     * early once it is set, so a page load and a bridge call arriving close together still produce
     * only one result. Only a failed guest login resets it.
     */
    private var authCompletionHandled = false
    /**
     * This flag is true after either form submits, and registerFormSubmitted tells which form it
     * was. A later /map navigation counts as a sign-in only when the login form was the one
     * submitted.
     */
    private var authFormSubmitted = false
    private var registerFormSubmitted = false
    /**
     * Set together with authCompletionHandled when a guest login starts, and cleared together with
     * it when that login fails.
     */
    private var guestLoginRequested = false
    /**
     * Register mode is injected only on the first login-page load. Later loads of that page only
     * re-attach the form hooks.
     */
    private var registerTabOpened = false

    companion object {
        const val EXTRA_LANGUAGE = "extra_language"
        /**
         * These result codes are passed to setResult so the caller can tell the three outcomes
         * apart.
         */
        const val RESULT_LOGGED_IN = 2
        const val RESULT_REGISTERED = 3
        const val RESULT_GUEST = 5

        /**
         * The injected scripts call AndroidRegister by this exact name, so the constant and the
         * script text must stay in step.
         */
        private const val JS_BRIDGE = "AndroidRegister"

        fun createIntent(context: Context, language: String) =
            Intent(context, RegisterWebActivity::class.java)
                .putExtra(EXTRA_LANGUAGE, language)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_web)

        // When the caller passed no language, LocaleManager.LANG_UK is used.
        val language = intent.getStringExtra(EXTRA_LANGUAGE) ?: LocaleManager.LANG_UK
        val toolbar = findViewById<MaterialToolbar>(R.id.registerToolbar)
        webView = findViewById(R.id.registerWebView)
        progress = findViewById(R.id.registerWebProgress)

        SystemBars.enable(this)
        SystemBars.applyToolbarTopInset(toolbar)
        SystemBars.applyBottomInset(findViewById(R.id.registerWebContainer))

        toolbar.setNavigationOnClickListener { finish() }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(RegisterBridge(), JS_BRIDGE)
        // onPageFinished handles only the login page. An empty path, for example a bare site root
        // URL, is treated as the login page as well.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                url?.let {
                    handleUrl(it)
                    val path = Uri.parse(it).path ?: ""
                    if (path == "/login" || path.isEmpty()) {
                        if (!registerTabOpened) {
                            injectRegisterMode(language)
                        } else {
                            injectFormHooks()
                        }
                    }
                }
            }

            // Guest-login links are cancelled and replaced by the in-app guest flow. Every other
            // URL is checked by handleUrl and still loads in the WebView, because the method
            // returns false.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                if (isGuestLoginUrl(url)) {
                    startGuestLoginInApp()
                    return true
                }
                handleUrl(url)
                return false
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back moves through the WebView's history first and closes the activity only when
                // that history is empty.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // The first page load waits for clearSiteSession's callback and then runs on the UI
        // thread, because WebView may only be used from that thread.
        webView.clearCache(true)
        webView.clearHistory()
        progress.visibility = View.VISIBLE
        WebCookieSync.clearSiteSession {
            runOnUiThread {
                webView.loadUrl("https://mobilitymap.example/login")
            }
        }
    }

    override fun onDestroy() {
        // The guard prevents an UninitializedPropertyAccessException if the activity is destroyed
        // before onCreate has assigned webView.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    private fun injectRegisterMode(language: String) {
        registerTabOpened = true
        // The language is inserted into a single-quoted JavaScript string, so quotes are escaped
        // first; for example, it's becomes it\'s.
        val safeLang = language.replace("'", "\\'")
        // The script clears the page's storage and sets the language field. It clicks the register
        // toggle only when the form is not already in register-mode, so the form is never switched
        // back to login.
        webView.evaluateJavascript(
            """
            (function() {
                try { localStorage.clear(); sessionStorage.clear(); } catch (e) {}
                var langInput = document.getElementById('languageInput');
                if (langInput) langInput.value = '$safeLang';
                var btn = document.getElementById('registerModeBtn');
                if (btn && !document.getElementById('formContainer').classList.contains('register-mode')) {
                    btn.click();
                }
            })();
            """.trimIndent(),
            null
        )
        injectFormHooks()
    }

    /**
     * Each hooked element is marked with dataset.androidHooked, so running this again on a later
     * page load adds no duplicate listeners.
     */
    private fun injectFormHooks() {
        webView.evaluateJavascript(
            """
            (function() {
                var form = document.getElementById('authForm');
                if (form && !form.dataset.androidHooked) {
                    form.dataset.androidHooked = '1';
                    form.addEventListener('submit', function() {
                        var isRegister = document.getElementById('formContainer').classList.contains('register-mode');
                        if (isRegister) {
                            AndroidRegister.onRegisterSubmit();
                        } else {
                            AndroidRegister.onLoginSubmit();
                        }
                    });
                }
                var guestLink = document.querySelector('a[href*="guest-login"]');
                if (guestLink && !guestLink.dataset.androidHooked) {
                    guestLink.dataset.androidHooked = '1';
                    guestLink.addEventListener('click', function(e) {
                        e.preventDefault();
                        AndroidRegister.onGuestClick();
                    });
                }
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * JavascriptInterface methods run on a WebView background thread. Each one therefore posts its
     * work to the UI thread, where the flags and views are read.
     */
    private inner class RegisterBridge {
        @JavascriptInterface
        fun onRegisterSubmit() {
            runOnUiThread {
                registerFormSubmitted = true
                authFormSubmitted = true
            }
        }

        @JavascriptInterface
        fun onRegisterSuccess() {
            runOnUiThread { finishRegistrationRequiresNativeLogin() }
        }

        @JavascriptInterface
        fun onLoginSubmit() {
            runOnUiThread {
                registerFormSubmitted = false
                authFormSubmitted = true
            }
        }

        @JavascriptInterface
        fun onGuestClick() {
            runOnUiThread { startGuestLoginInApp() }
        }
    }

    /**
     * The cases are checked in order: guest, then sign-in, then registration. For example, after a
     * register submit, a navigation to /login or /login?registered=1 ends registration, while
     * /login?error=x keeps the page open. Off-site URLs are ignored.
     */
    private fun handleUrl(url: String) {
        if (authCompletionHandled) return
        if (!url.startsWith("https://mobilitymap.example")) return

        val uri = Uri.parse(url)
        val path = uri.path ?: ""
        val error = uri.getQueryParameter("error")

        when {
            isGuestLoginUrl(url) || (guestLoginRequested && path.contains("/map")) ->
                startGuestLoginInApp()
            // With the login form submitted, /map gives RESULT_LOGGED_IN. With the register form
            // submitted, /map matches no case and nothing happens.
            path.contains("/map") && authFormSubmitted && !registerFormSubmitted ->
                completeAuthenticated()
            path == "/login" -> {
                if (error.isNullOrBlank() &&
                    (registerFormSubmitted || uri.getQueryParameter("registered") == "1")
                ) {
                    finishRegistrationRequiresNativeLogin()
                }
            }
        }
    }

    /** Moves the WebView session into the app after a sign-in (navigation to /map). */
    private fun completeAuthenticated() {
        // Reachable from both onPageFinished and shouldOverrideUrlLoading (through handleUrl), so
        // the flag keeps it one-shot.
        if (authCompletionHandled) return
        authCompletionHandled = true
        // Cookies are copied out of the WebView before NetworkManager is initialised and marked as
        // logged in, not as a guest.
        WebCookieSync.syncFromWebView(this)
        NetworkManager.init(this)
        NetworkManager.isLoggedIn = true
        NetworkManager.isGuest = false
        setResult(RESULT_LOGGED_IN)
        finish()
    }

    private fun isGuestLoginUrl(url: String) = url.contains("/guest-login")

    private fun startGuestLoginInApp() {
        if (authCompletionHandled) return
        authCompletionHandled = true
        guestLoginRequested = true
        // stopLoading halts the WebView's navigation while the native guest login runs.
        webView.stopLoading()
        progress.visibility = View.VISIBLE

        // Both failure callbacks clear the two flags so the user can try again, hide the progress
        // bar and show a toast. On success the activity finishes with RESULT_GUEST.
        GuestLoginHelper.perform(
            onSuccess = {
                progress.visibility = View.GONE
                setResult(RESULT_GUEST)
                finish()
            },
            onNetworkError = {
                authCompletionHandled = false
                guestLoginRequested = false
                progress.visibility = View.GONE
                Toast.makeText(
                    this,
                    R.string.login_network_error,
                    Toast.LENGTH_LONG
                ).show()
            },
            onRejected = {
                authCompletionHandled = false
                guestLoginRequested = false
                progress.visibility = View.GONE
                Toast.makeText(
                    this,
                    R.string.login_guest_rejected,
                    Toast.LENGTH_LONG
                ).show()
            }
        )
    }

    /**
     * After registering on the site, clears the site session and the auth state,
     * so the user returns to the usual login screen.
     */
    private fun finishRegistrationRequiresNativeLogin() {
        if (authCompletionHandled) return
        authCompletionHandled = true
        // Unlike a failed guest login, this path never resets the flag, so the activity always
        // finishes once the session has been cleared.
        webView.stopLoading()
        progress.visibility = View.VISIBLE

        // NetworkManager is initialised and its auth state cleared only after the site session is
        // gone. This work runs on the UI thread because it touches views and finishes the
        // activity.
        WebCookieSync.clearSiteSession {
            runOnUiThread {
                NetworkManager.init(this)
                NetworkManager.clearAuthState()
                progress.visibility = View.GONE
                setResult(RESULT_REGISTERED)
                finish()
            }
        }
    }
}
