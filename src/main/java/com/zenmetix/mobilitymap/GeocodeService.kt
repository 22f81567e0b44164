/*
 * Turns free-text place queries into coordinate suggestions for Lutsk. suggest trims the query and
 * asks the app's own geocode endpoint first. It falls back to the public Photon service only when
 * that endpoint yields nothing. Every network or parse failure becomes an empty list instead of an
 * exception. Photon results are filtered to the city, deduplicated by rounded coordinates and
 * labelled from their properties, while server results are taken as they come. Both paths share
 * one lazily built client derived from NetworkManager.client.
 */
package com.zenmetix.mobilitymap

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object GeocodeService {
    private const val PHOTON_BASE = "https://photon.komoot.io/api/"

    /** Bbox: Lutsk and its surroundings. */
    private const val LUTSK_BBOX = "25.15,50.68,25.48,50.81"

    /**
     * Derived with newBuilder so it keeps the base client's settings but gets longer timeouts; it
     * is built on first use.
     */
    private val geocodeClient: OkHttpClient by lazy {
        NetworkManager.client.newBuilder()
            .readTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Runs on the IO dispatcher because both fetches make blocking execute calls.
     */
    suspend fun suggest(query: String): List<GeocodeSuggestion> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // Queries shorter than two characters after trimming, such as "a ", return empty without
        // any request.
        if (q.length < 2) return@withContext emptyList()
        val server = fetchFromServer(q)
        // An empty server list covers both no matches and any failure, so either one triggers the
        // Photon fallback.
        if (server.isNotEmpty()) return@withContext server
        fetchFromPhoton(q)
    }

    /**
     * Takes the first suggestion in returned order, or null when there is none.
     */
    suspend fun resolvePoint(text: String): GeocodeSuggestion? =
        suggest(text).firstOrNull()

    private fun fetchFromServer(query: String): List<GeocodeSuggestion> {
        return try {
            // URLEncoder turns spaces into +, so they are rewritten to %20; "Main St" becomes
            // Main%20St.
            val encoded = java.net.URLEncoder.encode(query, Charsets.UTF_8.name()).replace("+", "%20")
            val req = Request.Builder()
                .url("https://geo.example/api/geocode/suggest?q=$encoded")
                .get()
                .build()
            geocodeClient.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The body has already been read, but any non-2xx status yields an empty list.
                if (!resp.isSuccessful) return@use emptyList()
                parseServerSuggestions(raw)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun fetchFromPhoton(query: String): List<GeocodeSuggestion> {
        return try {
            // Appends the city unless the query already names it in either spelling, so
            // "Teatralna" becomes "Teatralna, Lutsk".
            val q = if (
                query.contains("Луцьк", ignoreCase = true) ||
                query.contains("Lutsk", ignoreCase = true)
            ) {
                query
            } else {
                "$query, Lutsk"
            }
            val url = PHOTON_BASE.toHttpUrl().newBuilder()
                .addQueryParameter("q", q)
                .addQueryParameter("limit", "6")
                .addQueryParameter("bbox", LUTSK_BBOX)
                .build()
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "MobilityMap/1.0 (Lutsk road map)")
                .get()
                .build()
            geocodeClient.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@use emptyList()
                // The unmodified query, not the augmented one, is passed on for display labelling.
                parsePhotonSuggestions(query, raw)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseServerSuggestions(body: String): List<GeocodeSuggestion> {
        if (body.isBlank()) return emptyList()
        return try {
            val root = JSONObject(body.trim())
            // A body with a message but no suggestions is treated as an error reply.
            if (root.has("message") && !root.has("suggestions")) return emptyList()
            val arr = root.optJSONArray("suggestions") ?: JSONArray()
            parseSuggestionArray(arr)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parsePhotonSuggestions(query: String, body: String): List<GeocodeSuggestion> {
        if (body.isBlank()) return emptyList()
        return try {
            val root = JSONObject(body.trim())
            val features = root.optJSONArray("features") ?: JSONArray()
            val out = mutableListOf<GeocodeSuggestion>()
            val seen = mutableSetOf<String>()
            for (i in 0 until features.length()) {
                val feat = features.optJSONObject(i) ?: continue
                val geom = feat.optJSONObject("geometry") ?: continue
                val coords = geom.optJSONArray("coordinates") ?: continue
                // Coordinates are in GeoJSON order, longitude first.
                if (coords.length() < 2) continue
                val lng = coords.optDouble(0)
                val lat = coords.optDouble(1)
                if (lat == 0.0 && lng == 0.0) continue
                val props = feat.optJSONObject("properties") ?: JSONObject()
                val city = props.optString("city", "")
                // Features naming a city other than Lutsk are dropped; features with no city are
                // kept.
                if (city.isNotBlank() &&
                    !city.equals("Луцьк", ignoreCase = true) &&
                    !city.equals("Lutsk", ignoreCase = true)
                ) {
                    continue
                }
                // Falls back to the street when there is no name; features with neither are
                // skipped.
                val name = props.optString("name", "").ifBlank {
                    props.optString("street", "")
                }
                if (name.isBlank()) continue
                val label = buildPhotonLabel(props)
                // Rounding to five decimals merges features that share those digits; the first in
                // response order wins.
                val key = "${lat.format5()},${lng.format5()}"
                if (!seen.add(key)) continue
                out.add(
                    GeocodeSuggestion(
                        lat = lat,
                        lng = lng,
                        label = label,
                        displayLabel = LutskPlaceAliases.displayLabel(query, name),
                    ),
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Joins name, street with house number, and city with commas; distinct drops exact repeats, so
     * name "Lutsk" with city "Lutsk" gives just "Lutsk".
     */
    private fun buildPhotonLabel(props: JSONObject): String {
        val parts = mutableListOf<String>()
        props.optString("name", "").takeIf { it.isNotBlank() }?.let { parts.add(it) }
        val street = props.optString("street", "")
        val house = props.optString("housenumber", "")
        if (street.isNotBlank()) {
            parts.add(listOf(street, house).filter { it.isNotBlank() }.joinToString(" "))
        }
        props.optString("city", "").takeIf { it.isNotBlank() }?.let { parts.add(it) }
        return parts.distinct().joinToString(", ")
    }

    /**
     * Entries are neither filtered nor deduplicated here; a non-object element makes getJSONObject
     * throw, which the caller's catch turns into an empty list.
     */
    private fun parseSuggestionArray(arr: JSONArray): List<GeocodeSuggestion> {
        val out = ArrayList<GeocodeSuggestion>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            out.add(
                GeocodeSuggestion(
                    lat = item.optDouble("lat"),
                    lng = item.optDouble("lng"),
                    label = item.optString("label", ""),
                    displayLabel = item.optString("displayLabel", item.optString("shortLabel", "")),
                ),
            )
        }
        return out
    }

    /**
     * Locale.US keeps the decimal separator a dot, so keys do not vary with the device locale.
     */
    private fun Double.format5(): String = String.format(java.util.Locale.US, "%.5f", this)
}
