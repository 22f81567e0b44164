/*
 * Builds routes between two places by asking a remote route server and turning its JSON reply into
 * RouteBuildResponse values. buildRoute first resolves free text through GeocodeService where no
 * point or suggestion was given, then posts a JSON body with the endpoints and the
 * allowMedium/allowBad flags. The HTTP status decides how the reply is handled, and the parse
 * helpers read the reply into endpoints, routes with paths and breakdowns, and an error message.
 * Any thrown exception makes buildRoute return null, while server-reported problems come back as a
 * response with errorMessage set.
 */
package com.zenmetix.mobilitymap

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

object RouteApi {

    suspend fun suggest(query: String): List<GeocodeSuggestion> =
        GeocodeService.suggest(query)

    suspend fun buildRoute(
        fromPoint: GeoPoint?,
        fromLabel: String?,
        fromSuggestion: GeocodeSuggestion?,
        fromText: String,
        to: GeocodeSuggestion?,
        toText: String,
        allowMedium: Boolean,
        allowBad: Boolean,
    ): RouteBuildResponse? = withContext(Dispatchers.IO) {
        try {
            // Text is geocoded only when neither a suggestion nor a map point exists, e.g.
            // fromPoint = null, fromSuggestion = null, fromText = "Main St" calls resolvePoint,
            // whereas a non-null fromPoint skips geocoding.
            val resolvedFrom = fromSuggestion
                ?: if (fromPoint == null && fromText.isNotBlank()) GeocodeService.resolvePoint(fromText) else null
            val resolvedTo = to
                ?: if (toText.isNotBlank()) GeocodeService.resolvePoint(toText) else null

            val json = JSONObject().apply {
                put("allowMedium", allowMedium)
                put("allowBad", allowBad)
                // A map point takes precedence over any resolved suggestion; if neither exists,
                // the raw trimmed text is sent and the server must resolve it.
                if (fromPoint != null) {
                    put("from", JSONObject().apply {
                        put("lat", fromPoint.latitude); put("lng", fromPoint.longitude)
                        put("label", fromLabel)
                    })
                } else if (resolvedFrom != null) {
                    put("from", JSONObject().apply {
                        put("lat", resolvedFrom.lat); put("lng", resolvedFrom.lng)
                        put("label", resolvedFrom.title())
                    })
                } else {
                    put("from", fromText.trim())
                }
                if (resolvedTo != null) {
                    put("to", JSONObject().apply {
                        put("lat", resolvedTo.lat); put("lng", resolvedTo.lng)
                        put("label", resolvedTo.title())
                    })
                } else {
                    put("to", toText.trim())
                }
            }.toString()

            val request = Request.Builder()
                .url("https://route-server.example/api/route")
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()
            // execute() blocks, which is why the whole call runs on Dispatchers.IO; use closes the
            // response after the body is read.
            routeClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> parseRouteResponse(body, null)
                    // Unauthorized or redirected to login: the session is no longer valid
                    response.code in listOf(401, 302, 303) ->
                        RouteBuildResponse(null, null, emptyList(), parseErrorMessage(body) ?: "session_expired")
                    // A failed response with a body may still carry routes, so it is parsed fully,
                    // with the body's message attached as the error.
                    body.isNotBlank() ->
                        parseRouteResponse(body, parseErrorMessage(body))
                    else ->
                        RouteBuildResponse(null, null, emptyList(), "HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Network, geocoding and other thrown failures all end here, so null means no answer
            // at all, unlike a response carrying errorMessage.
            null
        }
    }

    /**
     * newBuilder keeps the shared client's configuration and only lengthens the timeouts for route
     * requests.
     */
    private val routeClient: OkHttpClient by lazy {
        NetworkManager.client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns null for blank bodies, non-JSON bodies, or a missing or empty "message" field.
     */
    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            JSONObject(body.trim()).optString("message", "").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Malformed JSON never throws from here; it degrades to an empty response that keeps the given
     * error message.
     */
    private fun parseRouteResponse(body: String, errorMessage: String?): RouteBuildResponse {
        if (body.isBlank()) return RouteBuildResponse(null, null, emptyList(), errorMessage)
        return try {
            parseRouteResponseJson(body, errorMessage)
        } catch (e: Exception) {
            RouteBuildResponse(null, null, emptyList(), errorMessage)
        }
    }

    private fun parseRouteResponseJson(body: String, errorMessage: String?): RouteBuildResponse {
        val json = JSONObject(body.trim())
        fun parsePoint(obj: JSONObject?): GeocodeSuggestion? {
            if (obj == null) return null
            return GeocodeSuggestion(
                lat = obj.optDouble("lat"),
                lng = obj.optDouble("lng"),
                label = obj.optString("label", ""),
                displayLabel = obj.optString("shortLabel", obj.optString("displayLabel", obj.optString("label", ""))),
            )
        }

        val from = parsePoint(json.optJSONObject("from"))
        val to = parsePoint(json.optJSONObject("to"))
        val routesArray = json.optJSONArray("routes") ?: JSONArray()
        val routes = buildList {
            for (i in 0 until routesArray.length()) {
                val routeJson = routesArray.getJSONObject(i)
                val pathArray = routeJson.optJSONArray("path") ?: JSONArray()
                val points = ArrayList<GeoPoint>(pathArray.length())
                for (j in 0 until pathArray.length()) {
                    // Each path entry is a [lat, lng] array, e.g. [52.5, 13.4] becomes
                    // GeoPoint(52.5, 13.4); non-array or shorter entries are skipped.
                    val latLng = pathArray.optJSONArray(j) ?: continue
                    if (latLng.length() >= 2) points.add(GeoPoint(latLng.optDouble(0), latLng.optDouble(1)))
                }
                val breakdownJson = routeJson.optJSONObject("breakdown")
                val breakdown = if (breakdownJson != null) {
                    RouteBreakdown(
                        goodM = breakdownJson.optInt("goodM"),
                        mediumM = breakdownJson.optInt("mediumM"),
                        badM = breakdownJson.optInt("badM"),
                        totalM = breakdownJson.optInt("totalM"),
                    )
                } else null
                add(
                    RouteResult(
                        id = routeJson.optString("id", "quality"),
                        found = routeJson.optBoolean("found", false),
                        message = routeJson.optString("message", null)?.takeIf { it.isNotEmpty() && it != "null" },
                        path = points,
                        breakdown = breakdown,
                    )
                )
            }
        }
        // An error passed in from the HTTP status handling takes precedence over the body's
        // top-level message.
        return RouteBuildResponse(from, to, routes, errorMessage ?: json.optString("message", null)?.takeIf { it.isNotEmpty() && it != "null" })
    }

}
