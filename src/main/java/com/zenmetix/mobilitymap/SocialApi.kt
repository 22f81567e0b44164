/*
 * Sends answers to friend requests to the social server and reads notification metadata.
 * respondFriendRequest blocks on a synchronous OkHttp call and returns true on success. On an HTTP
 * failure it returns false with the server's non-blank "message", if there is one.
 */
package com.zenmetix.mobilitymap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SocialApi {
    fun respondFriendRequest(friendshipId: Int, accept: Boolean): Pair<Boolean, String?> {
        return try {
            val json = JSONObject()
                .put("friendshipId", friendshipId)
                .put("accept", accept)
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("https://social-server.example/api/friends/respond")
                .post(body)
                .build()
            NetworkManager.client.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    true to null
                } else {
                    // A non-JSON error body throws here, which lands in the catch and gives false
                    // with no message.
                    val msg = JSONObject(raw).optString("message")
                        .takeIf { it.isNotBlank() }
                    false to msg
                }
            }
        } catch (e: Exception) {
            false to null
        }
    }

    fun parseNotificationMetadata(item: JSONObject): JSONObject? {
        if (!item.has("metadata") || item.isNull("metadata")) return null
        // Metadata may arrive as an object or as JSON text; text that fails to parse gives null.
        return when (val m = item.get("metadata")) {
            is JSONObject -> m
            is String -> runCatching { JSONObject(m) }.getOrNull()
            else -> null
        }
    }
}
