/*
 * Sends a moderator's edits of a map segment to the server as form posts: one call for a direct
 * update, and one for an update proposal tied to a parent segment. Each call builds a form, runs
 * the request synchronously, then switches to the main thread to show a toast and, on success,
 * reload the map. Any thrown exception ends in a generic network-error toast.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray

suspend fun MainActivity.moderateUpdate(id: Int, name: String, note: String, colorHex: String, uploadedFilenames: List<String>) {
    try {
        val formBuilder = FormBody.Builder()
            .add("id", id.toString())
            .add("name", name)
            .add("note", note)
            .add("color", colorHex)

        // uploaded_photos is added only for a non-empty list, so an empty list leaves the field
        // out instead of sending []. For example, a.jpg and b.jpg become the JSON text
        // ["a.jpg","b.jpg"].
        if (uploadedFilenames.isNotEmpty()) {
            formBuilder.add("uploaded_photos", JSONArray(uploadedFilenames).toString())
        }

        val request = Request.Builder()
            .url("https://mobilitymap.example/api/segments/moderate-update")
            .post(formBuilder.build())
            .build()

        // use closes the response after the main-thread block returns; only the status code is
        // read, never the body.
        NetworkManager.client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                // isSuccessful means a status from 200 to 299; any other status, such as 403, is
                // shown as its number through the error_code string.
                if (response.isSuccessful) {
                    Toast.makeText(this@moderateUpdate, R.string.approved_with_changes, Toast.LENGTH_SHORT).show()
                    refreshWholeMap(false)
                } else {
                    Toast.makeText(this@moderateUpdate, getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        // Reached for exceptions such as a failed connection or timeout from execute; HTTP error
        // statuses are handled above instead.
        withContext(Dispatchers.Main) {
            Toast.makeText(this@moderateUpdate, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }
}

suspend fun MainActivity.moderateUpdateProposal(id: Int, parentId: Int, name: String, note: String, colorHex: String, finalPhotos: List<String>, uploadedFilenames: List<String>) {
    try {
        // final_photos is always sent, even as [] when the list is empty, unlike uploaded_photos.
        val formBuilder = FormBody.Builder()
            .add("id", id.toString())
            .add("parent_id", parentId.toString())
            .add("name", name)
            .add("note", note)
            .add("color", colorHex)
            .add("final_photos", JSONArray(finalPhotos).toString())

        if (uploadedFilenames.isNotEmpty()) {
            formBuilder.add("uploaded_photos", JSONArray(uploadedFilenames).toString())
        }

        val request = Request.Builder()
            .url("https://mobilitymap.example/api/segments/moderate-update-proposal")
            .post(formBuilder.build())
            .build()

        // This blocks the calling thread in the same way as moderateUpdate.
        NetworkManager.client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                // Same status handling as moderateUpdate, with a different success message.
                if (response.isSuccessful) {
                    Toast.makeText(this@moderateUpdateProposal, R.string.proposal_approved, Toast.LENGTH_SHORT).show()
                    refreshWholeMap(false)
                } else {
                    Toast.makeText(this@moderateUpdateProposal, getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@moderateUpdateProposal, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }
}
