/*
 * Rejects a segment by POSTing its id and reason as JSON, then shows a toast on the main thread
 * and reloads the map only on success. isProposal only chooses the wording of the success message;
 * the request is identical either way.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun rejectSegment(activity: MainActivity, id: Int, reason: String, isProposal: Boolean) {
    try {
        val url = "https://app-server.example/api/segments/reject"
        // For example, id 7 with reason "dup" gives {"id":7,"reason":"dup"}.
        val json = JSONObject().put("id", id).put("reason", reason).toString()
        val req = Request.Builder().url(url).post(json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())).build()
        val response = NetworkManager.client.newCall(req).execute()
        
        response.use {
            // The response stays open until this block returns, because use closes it afterwards.
            withContext(Dispatchers.Main) {
                // isSuccessful is true for codes 200 to 299, so a 3xx or 4xx reply counts as
                // failure.
                if (response.isSuccessful) {
                    Toast.makeText(activity, activity.getString(if (isProposal) R.string.proposal_rejected else R.string.application_rejected), Toast.LENGTH_SHORT).show()
                    activity.refreshWholeMap(false)
                } else {
                    // The HTTP status code, such as 403, is shown to the user, and the map is not
                    // refreshed.
                    Toast.makeText(activity, activity.getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        // A connection failure or other exception shows a generic network error and skips the
        // refresh.
        withContext(Dispatchers.Main) { Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show() }
    }
}
