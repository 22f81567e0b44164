/*
 * Keeps the site's session cookies in step, in both directions, between the CookiePrefs
 * preferences and the WebView's CookieManager. pushSessionToWebView copies stored cookie strings
 * into the WebView, and syncFromWebView parses the WebView's cookie header back into preferences
 * keyed by cookie name. clearSiteSession wipes the WebView store. The push and sync paths call
 * NetworkManager.init first. hasAuthenticatedSession blocks the calling thread on a request to
 * /api/me.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.webkit.CookieManager
import androidx.core.content.edit
import okhttp3.Cookie
import okhttp3.Request

object WebCookieSync {
    /**
     * These keys share the CookiePrefs file with the cookies but hold login flags or saved
     * credentials, so they are skipped when pushing.
     */
    private val skipPrefKeys = setOf("isLoggedIn", "isGuest", "savedUsername", "savedPassword")

    fun clearSiteSession(onCleared: (() -> Unit)? = null) {
        val cm = CookieManager.getInstance()
        // removeAllCookies is asynchronous, so flush and the callback run only once removal has
        // finished.
        cm.removeAllCookies {
            cm.flush()
            onCleared?.invoke()
        }
    }

    /**
     * Copies the cookies saved in the app into the WebView's [CookieManager].
     */
    fun pushSessionToWebView(context: Context) {
        NetworkManager.init(context)
        val prefs = context.getSharedPreferences("CookiePrefs", Context.MODE_PRIVATE)
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        prefs.all.forEach { (key, value) ->
            if (key in skipPrefKeys) return@forEach
            // Non-string values are dropped, then boolean-like strings and anything without '=',
            // so only name=value cookie strings reach setCookie.
            val cookieStr = value as? String ?: return@forEach
            if (cookieStr == "true" || cookieStr == "false" || !cookieStr.contains("=")) {
                return@forEach
            }
            cm.setCookie("https://mobilitymap.example", cookieStr)
        }
        cm.flush()
    }

    /**
     * Moves the site's cookies from the WebView's CookieManager into the CookiePrefs preferences.
     */
    fun syncFromWebView(context: Context) {
        NetworkManager.init(context)
        val prefs = context.getSharedPreferences("CookiePrefs", Context.MODE_PRIVATE)
        val cm = CookieManager.getInstance()
        cm.flush()
        // getCookie returns one header such as "a=1; b=2", or null when nothing is stored for the
        // site.
        val cookieHeader = cm.getCookie("https://mobilitymap.example") ?: return
        if (cookieHeader.isBlank()) return
        // Cookie.parse needs an HttpUrl for its domain and path defaults; a throwaway Request
        // supplies one.
        val url = Request.Builder().url("https://mobilitymap.example").build().url
        prefs.edit {
            cookieHeader.split(";").forEach { raw ->
                val trimmed = raw.trim()
                if (trimmed.isEmpty()) return@forEach
                val parsed = Cookie.parse(url, trimmed) ?: return@forEach
                // Keying by cookie name means a later sync overwrites the same entry instead of
                // adding a duplicate; for example "sid=abc" is stored under sid as the parsed
                // cookie's full string form, which pushSessionToWebView later passes to setCookie.
                putString(parsed.name, parsed.toString())
            }
        }
    }

    fun hasAuthenticatedSession(context: Context): Boolean {
        NetworkManager.init(context)
        return try {
            val request = Request.Builder()
                .url("https://mobilitymap.example/api/me")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            // True only when ApiResponseHelper accepts the response; any exception, including
            // network errors, yields false.
            NetworkManager.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                ApiResponseHelper.isAuthenticatedJsonResponse(response, body)
            }
        } catch (_: Exception) {
            false
        }
    }
}
