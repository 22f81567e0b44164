/*
 * Turns the notifications endpoint's JSON array into AppNotification objects. fetch builds a GET
 * request, runs it on NetworkManager.client, checks the response with ApiResponseHelper, and then
 * hands the body to parseList. execute() blocks the calling thread until the response arrives.
 * Every failure comes back as null.
 */
package com.zenmetix.mobilitymap

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

object NotificationApi {

    @Throws(JSONException::class)
    fun parseList(body: String): List<AppNotification> {
        val arr = JSONArray(body.trim())
        val notifications = ArrayList<AppNotification>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            // Entries with no id or a negative id are skipped, so {"message":"x"} reads as -1 and
            // is dropped.
            val id = item.optInt("id", -1)
            if (id < 0) continue
            notifications.add(
                AppNotification(
                    id = id,
                    text = item.optString("message", ""),
                    typeRaw = item.optString("type", "info"),
                    createdAt = item.optString("created_at", "")
                )
            )
        }
        return notifications
    }

    /**
     * Fetches notifications from `/api/notifications` using the default client ([NetworkManager.client]).
     * Returns null when the response is not authenticated JSON or the request fails.
     */
    fun fetch(): List<AppNotification>? {
        return try {
            val request = Request.Builder()
                .url("https://api.example/api/notifications")
                .get()
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: "[]"
                if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) return null
                parseList(body)
            }
        } catch (e: Exception) {
            // Any exception, including a JSONException from parseList, gives null, so callers
            // cannot tell a network failure from malformed JSON.
            null
        }
    }
}
