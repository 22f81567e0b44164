/*
 * Sends the edited display name and username as a JSON PUT and applies the server's reply to the
 * profile panel. The blocking call and body read run on the calling dispatcher, and every UI
 * change then moves to the main thread. A rejected reply shows a toast with the server's message
 * or a fallback.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Performs a blocking execute(), so callers must invoke it off the main thread.
 */
internal suspend fun ProfilePanelBinder.saveProfileRequest(displayName: String, username: String) {
    try {
        val body = JSONObject()
            .put("displayName", displayName)
            .put("username", username)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        NetworkManager.client.newCall(
            Request.Builder().url("https://mobilitymap.example/api/user/profile").put(body).build()
        ).execute().use {
            // The body is read inside use, before the response is closed; a missing body becomes
            // an empty string.
            val responseBody = it.body?.string().orEmpty()
            withContext(Dispatchers.Main) {
                if (!ApiResponseHelper.isAuthenticatedJsonResponse(it, responseBody)) {
                    // runCatching covers a non-JSON body; a null or blank message falls back to
                    // the generic save error.
                    val message = runCatching { JSONObject(responseBody).optString("message") }.getOrNull()
                    Toast.makeText(
                        activity,
                        if (message.isNullOrBlank()) activity.getString(R.string.profile_save_error) else message,
                        Toast.LENGTH_LONG
                    ).show()
                    return@withContext
                }

                val json = JSONObject(responseBody)
                // Fields take the server's values, keeping the submitted ones when a key is
                // absent.
                etUsername.setText(json.optString("username", username))
                etDisplayName.setText(json.optString("displayName", displayName))
                json.optString("avatarUrl", null)?.takeIf { url -> url.isNotBlank() }?.let { url -> avatarUrl = url }
                // The session is restored at start by signing in with the saved name, so it follows the change.
                NetworkManager.savedPassword?.let { NetworkManager.saveCredentials(etUsername.text.toString(), it) }
                Toast.makeText(activity, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                // Reads the fields after they were reset, so the avatar reflects the server's
                // values.
                updateAvatarUi(etDisplayName.text.toString(), etUsername.text.toString())
            }
        }
    } catch (e: Exception) {
        // Any failure while sending or handling the request is reported as a network error.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }
}
