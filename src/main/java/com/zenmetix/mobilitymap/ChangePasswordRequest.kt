/*
 * Sends a password change to the server as a JSON POST, blocking on the call, then hands the
 * result to the profile panel on the main thread. On success it saves the new password for the
 * saved username. An exception from building, sending or handling the request shows the binder's
 * network error instead, including one thrown by handleChangePasswordResponse.
 */
package com.zenmetix.mobilitymap

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun changePasswordRequest(
    oldPass: String,
    newPass: String,
    confirmPass: String,
    binder: ProfilePanelBinder,
    dialog: AlertDialog,
) {
    try {
        val jsonBody = JSONObject()
            .put("currentPassword", oldPass)
            .put("newPassword", newPass)
            .put("confirmPassword", confirmPass)
        val body = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request = Request.Builder()
            .url("https://mobilitymap.example/api/user/change-password")
            .post(body)
            .build()
        // The response is handled inside use, so the body stays open until
        // handleChangePasswordResponse returns. An error body is read here, off the main thread.
        NetworkManager.client.newCall(request).execute().use { response ->
            val errorBody = if (response.isSuccessful) null else response.body?.string()
            // Skipped when no username is saved, so credentials are only rewritten for a known
            // account.
            if (response.isSuccessful) NetworkManager.savedUsername?.let { NetworkManager.saveCredentials(it, newPass) }
            withContext(Dispatchers.Main) { binder.handleChangePasswordResponse(response, dialog, errorBody) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { binder.showChangePasswordNetworkError() }
    }
}
