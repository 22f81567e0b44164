package com.zenmetix.mobilitymap

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

/**
 * The server's map config: per style key ("standard", "dark") a Leaflet tile layer for osmdroid and
 * a Mapbox style URI for the beta engine. The last good copy is kept, also across starts.
 */
object MapConfigApi {
    private const val PREFS = "app_prefs"
    private const val KEY = "map_config"

    @Volatile
    private var config: JSONObject? = null

    /** Blocking, so run it off the main thread. Never throws; a failure keeps the last copy. */
    fun warmLeafletConfig(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        try {
            val request = Request.Builder()
                .url("https://mobilitymap.example/api/map-config")
                .header("Cache-Control", "no-cache")
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (ApiResponseHelper.isOk(response)) {
                    config = JSONObject(body)
                    prefs.edit().putString(KEY, body).apply()
                }
            }
        } catch (_: Exception) {
        }
        if (config == null) {
            config = runCatching { prefs.getString(KEY, null)?.let { JSONObject(it) } }.getOrNull()
        }
    }

    /** The Leaflet layer (url, subdomains, minZoom, maxZoom, attribution) of [styleKey], if known. */
    fun leafletLayer(styleKey: String): JSONObject? =
        config?.optJSONObject("leaflet")?.optJSONObject(styleKey)

    /** Mapbox style URI per style key; Mapbox's own styles where the config names none. */
    fun mapboxStyleCatalog(): Map<String, String> {
        val mapbox = config?.optJSONObject("mapbox")
        fun uri(key: String, default: String) = mapbox?.optString(key)?.takeIf { it.isNotBlank() } ?: default
        return mapOf(
            ThemeManager.STYLE_STANDARD to uri(ThemeManager.STYLE_STANDARD, "mapbox://styles/mapbox/standard"),
            ThemeManager.STYLE_DARK to uri(ThemeManager.STYLE_DARK, "mapbox://styles/mapbox/dark-v11"),
        )
    }
}
