package com.zenmetix.mobilitymap

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP clients and sign-in state. The session is a cookie: every cookie is kept in the
 * SharedPreferences file "CookiePrefs" under its name (value [Cookie.toString], the form
 * [WebCookieSync] reads and writes) and sent to every host. The flags and saved credentials live in
 * the same file under [KEY_LOGGED_IN], [KEY_GUEST], [KEY_USERNAME], [KEY_PASSWORD].
 * Redirects are not followed: callers read the 3xx and its Location.
 */
object NetworkManager {
    private const val PREFS = "CookiePrefs"
    private const val KEY_LOGGED_IN = "isLoggedIn"
    private const val KEY_GUEST = "isGuest"
    private const val KEY_USERNAME = "savedUsername"
    private const val KEY_PASSWORD = "savedPassword"
    private val flagKeys = setOf(KEY_LOGGED_IN, KEY_GUEST, KEY_USERNAME, KEY_PASSWORD)

    /**
     * The setting that points the app at another server: when the system property is set (e.g.
     * http://127.0.0.1:8080), every request goes to that scheme, host and port with its path and
     * query kept. Unset, URLs go out as written.
     */
    const val BASE_URL_PROPERTY = "mobilitymap.baseUrl"

    private var prefs: SharedPreferences? = null

    var isGuest: Boolean = false
        set(value) {
            field = value
            prefs?.edit { putBoolean(KEY_GUEST, value) }
        }

    var isLoggedIn: Boolean = false
        set(value) {
            field = value
            prefs?.edit { putBoolean(KEY_LOGGED_IN, value) }
        }

    val savedUsername: String? get() = prefs?.getString(KEY_USERNAME, null)
    val savedPassword: String? get() = prefs?.getString(KEY_PASSWORD, null)

    fun init(context: Context) {
        val stored = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = stored
        isGuest = stored.getBoolean(KEY_GUEST, false)
        isLoggedIn = stored.getBoolean(KEY_LOGGED_IN, false)
    }

    fun saveCredentials(username: String, password: String) {
        prefs?.edit { putString(KEY_USERNAME, username); putString(KEY_PASSWORD, password) }
    }

    /** Signed out: flags, saved credentials and session cookies are gone. */
    fun clearAuthState() {
        prefs?.edit { clear() }
        isGuest = false
        isLoggedIn = false
    }

    /** Full logout: also the web pages' session. */
    fun clearSession() {
        clearAuthState()
        WebCookieSync.clearSiteSession()
    }

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            prefs?.edit {
                for (cookie in cookies) {
                    if (cookie.name in flagKeys) continue
                    if (cookie.expiresAt < System.currentTimeMillis()) remove(cookie.name)
                    else putString(cookie.name, cookie.toString())
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            return prefs?.all.orEmpty().mapNotNull { (name, value) ->
                if (name in flagKeys || value !is String) return@mapNotNull null
                val stored = Cookie.parse(url, value)
                if (stored != null && stored.expiresAt < now) return@mapNotNull null
                // Sent to every host, whatever domain it was set for.
                Cookie.Builder().name(name).value(stored?.value ?: value.substringAfter('=').substringBefore(';'))
                    .domain(url.host).build()
            }
        }
    }

    private fun OkHttpClient.Builder.toConfiguredServer() = addInterceptor { chain ->
        val base = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl()
        val request = chain.request()
        if (base == null) chain.proceed(request)
        else chain.proceed(
            request.newBuilder()
                .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                .build()
        )
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .toConfiguredServer()
            .build()
    }

    /** The same session, with room for photo uploads. */
    val uploadClient: OkHttpClient by lazy {
        client.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }
}
