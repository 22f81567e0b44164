/*
 * Reads the signed-in user's city state from the server and posts a chosen city. Both calls are
 * blocking OkHttp calls on the shared NetworkManager.client, moved onto the IO dispatcher. fetchMe
 * returns null on any exception, and also on any response that ApiResponseHelper does not accept
 * as authenticated JSON; needsCitySelection builds on it and turns every such null into false.
 * saveCity judges success by HTTP status alone, and on failure it passes back the body's non-blank
 * message field when that field parses.
 */
package com.zenmetix.mobilitymap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the endpoints /api/me ([fetchMe]) and /api/user/city ([saveCity]).
 */
object UserMeApi {
    const val CITY_LUTSK = "lutsk"

    data class MeInfo(
        val needsCitySelection: Boolean,
        val city: String?
    )

    suspend fun fetchMe(): MeInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://mobilitymap.example/api/me")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) {
                    return@withContext null
                }
                val json = JSONObject(body)
                // optString gives an empty string for a missing key and can give the text "null"
                // for a JSON null, so both checks are needed to map either case to a null city; a
                // missing needsCitySelection counts as false.
                MeInfo(
                    needsCitySelection = json.optBoolean("needsCitySelection", false),
                    city = json.optString("city").takeIf { it.isNotBlank() && it != "null" }
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun needsCitySelection(): Boolean {
        // Not logged in, or guest mode, answers false without any network call.
        if (!NetworkManager.isLoggedIn || NetworkManager.isGuest) return false
        // A null from fetchMe, whether from failure or no authentication, counts as no selection
        // needed.
        return fetchMe()?.needsCitySelection == true
    }

    /**
     * @return (success, the server's message on failure or null)
     */
    suspend fun saveCity(city: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().put("city", city)
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://mobilitymap.example/api/user/city")
                .post(body)
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    return@withContext true to null
                }
                // runCatching turns a non-JSON error body, such as an HTML page, into a null hint
                // instead of an exception.
                val msg = runCatching { JSONObject(responseBody).optString("message") }.getOrNull()
                val hint = msg?.takeIf { it.isNotBlank() }
                false to hint
            }
        } catch (e: Exception) {
            // Network and parsing exceptions give (false, null), the same shape as a failure
            // without a message.
            false to null
        }
    }
}
