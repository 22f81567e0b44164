package com.zenmetix.mobilitymap

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The site's admin page in a WebView, signed in with the app's session. */
class AdminWebActivity : LmmAppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        SystemBars.enable(this)
        SystemBars.applyContentInsets(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        CoroutineScope(Dispatchers.IO).launch {
            val signedIn = WebCookieSync.hasAuthenticatedSession(this@AdminWebActivity)
            withContext(Dispatchers.Main) {
                if (isDestroyed) return@withContext
                if (!signedIn) {
                    Toast.makeText(this@AdminWebActivity, R.string.admin_session_expired, Toast.LENGTH_LONG).show()
                    finish()
                    return@withContext
                }
                WebCookieSync.pushSessionToWebView(this@AdminWebActivity)
                webView.loadUrl("https://mobilitymap.example/admin")
            }
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
