/*
 * Handles the server's reply to an avatar upload on the profile panel. Loading is cleared first.
 * On success it stores the new avatar URL and redraws the avatar; otherwise it shows an error
 * toast.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import okhttp3.Response
import org.json.JSONObject

internal fun applyUploadResponse(
    binder: ProfilePanelBinder,
    response: Response,
    responseBody: String,
) {
    binder.setAvatarLoading(false)
    if (ApiResponseHelper.isAuthenticatedJsonResponse(response, responseBody)) {
        val json = JSONObject(responseBody)
        // A missing or blank URL is stored as null.
        binder.avatarUrl = json.optString("avatarUrl", null)?.takeIf { it.isNotBlank() }
        Toast.makeText(binder.activity, R.string.profile_avatar_updated, Toast.LENGTH_SHORT).show()
        binder.updateAvatarUi(binder.etDisplayName.text.toString(), binder.etUsername.text.toString())
    } else {
        Toast.makeText(binder.activity, R.string.profile_avatar_error, Toast.LENGTH_SHORT).show()
    }
}
