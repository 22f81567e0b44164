/*
 * Sends a POST to the approve endpoint with the JSON body {"id": id} through the shared
 * NetworkManager client. It then switches to the main dispatcher to show a toast and, on a 2xx
 * answer, refresh the map. Any exception on the way ends in the same network-error toast.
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
 * Approves a pending segment as it is. execute() blocks, so call this off the main thread.
 */
suspend fun approveSegment(id: Int, activity: MainActivity) {
    try {
        val json = JSONObject().put("id", id).toString()
        val req = Request.Builder()
            .url("https://segments-api.example/api/segments/approve")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        // use closes the response only after the main-thread block returns, so response.code is
        // still readable inside it.
        NetworkManager.client.newCall(req).execute().use { response ->
            withContext(Dispatchers.Main) {
                if (response.isSuccessful) {
                    Toast.makeText(activity, R.string.segment_approved, Toast.LENGTH_SHORT).show()
                    // The map is refreshed only on success; a failed status shows its code, e.g.
                    // "error 403", and leaves the map as it was.
                    activity.refreshWholeMap(false)
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show() }
    }
}
