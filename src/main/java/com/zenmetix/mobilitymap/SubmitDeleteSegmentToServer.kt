/*
 * Deletes a map segment on the server and tells the user the outcome. deleteSegment sends a
 * blocking JSON POST with the segment id and reads the reply on the calling thread. It then
 * switches to the main thread, where handleDeleteResponse hides the loading indicator and either
 * refreshes the map or shows why the server refused. Any exception also hides the indicator and
 * shows the exception message in a long toast.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MainActivity.deleteSegment(
    id: Int,
    isOwnPending: Boolean
) {
    try {
        // The same id is sent under both "id" and "segmentId".
        val jsonBody = JSONObject().apply {
            put("id", id)
            put("segmentId", id)
        }
        val body = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // Own pending segments are removed through a separate endpoint
        val endpoint = if (isOwnPending) "/api/segments/delete-own-pending" else "/api/segments/delete"
        val request = Request.Builder().url("https://backend.example$endpoint").post(body).build()

        NetworkManager.client.newCall(request).execute().use { response ->
            val responseText = response.body?.string() ?: getString(R.string.no_response)
            withContext(Dispatchers.Main) {
                handleDeleteResponse(response, responseText)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Hiding the indicator here as well keeps it from staying on screen after a failed
            // call.
            hideLoading()
            Toast.makeText(
                this@deleteSegment,
                getString(R.string.network_failure, e.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Runs on the main thread. A refusal shows the server's "message", else the status code.
 */
private fun MainActivity.handleDeleteResponse(response: Response, responseText: String) {
    hideLoading()
    if (response.isSuccessful) {
        Toast.makeText(this, R.string.segment_deleted, Toast.LENGTH_SHORT).show()
        refreshWholeMap(false)
    } else {
        val message = ApiResponseHelper.parseErrorMessage(responseText, getString(R.string.error_code, response.code))
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
