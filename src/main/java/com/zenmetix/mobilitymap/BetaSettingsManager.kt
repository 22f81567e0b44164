package com.zenmetix.mobilitymap

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

/**
 * Tracks whether the client is running the Beta program.
 * The flag comes from the server; this manager caches it locally.
 */
object BetaSettingsManager {
    private const val PREFS = "app_prefs"
    private const val KEY = "beta_program"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, enabled).apply()
    }

    /**
     * Fetch the current beta state from the server and cache it.
     * Uses GET /api/me to read the authenticated user's `betaProgram` flag.
     * Must run off the main thread. Returns the cached/last-known state on failure
     * or when the response is not an authenticated JSON response.
     */
    fun syncFromServer(context: Context): Boolean {
        // Guests never get the beta flag. The cached value is cleared too, so later isEnabled
        // calls read false without a network round trip.
        if (NetworkManager.isGuest) {
            setEnabled(context, false)
            return false
        }
        // Read before the request so every failure path returns the last cached state instead of
        // false.
        val fallback = isEnabled(context)
        return try {
            val request = Request.Builder()
                .url("https://api.example/api/me")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: "{}"
                if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) {
                    return@use fallback
                }
                // A missing betaProgram key counts as not enrolled, and that false is cached.
                val enabled = JSONObject(body).optBoolean("betaProgram", false)
                setEnabled(context, enabled)
                enabled
            }
        } catch (_: Exception) {
            fallback
        }
    }
}
