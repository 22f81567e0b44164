/*
 * Saves edits to a map segment on the server. editSegment first sends one delete-photo request for
 * each filename in photosToDelete, in list order. It then posts the segment's id, name, note and
 * color, plus any newly uploaded filenames, as a form to the update endpoint. The update's status
 * is shown as a toast on the main thread, and a success also refreshes the map. An exception in
 * the update stage shows a generic network error toast.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainActivity.editSegment(
    photosToDelete: List<String>,
    id: Int,
    name: String,
    note: String,
    colorHex: String,
    uploadedFilenames: List<String>
) {
    try {
        // Each deletion's response is closed without being read, so its status code has no effect
        // on the update.
        photosToDelete.forEach { filename ->
            val jsonBody = JSONObject().apply { put("segmentId", id.toString()); put("filename", filename) }
            val req = Request.Builder()
                .url("https://backend.example/api/segments/delete-photo")
                .post(jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // A failed photo deletion does not stop the update
            try {
                NetworkManager.client.newCall(req).execute().close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val formBuilder = FormBody.Builder()
            .add("id", id.toString())
            .add("name", name)
            .add("note", note)
            .add("color", colorHex)

        // With no uploads this field is left out. Otherwise it holds a JSON array string, e.g.
        // ["a.jpg","b.jpg"].
        if (uploadedFilenames.isNotEmpty()) {
            formBuilder.add("uploaded_photos", JSONArray(uploadedFilenames).toString())
        }

        val request = Request.Builder()
            .url("https://backend.example/api/segments/update")
            .post(formBuilder.build())
            .build()

        NetworkManager.client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                if (response.isSuccessful || response.code == 200) {
                    Toast.makeText(
                        this@editSegment,
                        R.string.changes_saved,
                        Toast.LENGTH_SHORT
                    ).show()
                    refreshWholeMap(false)
                } else if (response.code == 403) {
                    Toast.makeText(
                        this@editSegment,
                        R.string.no_edit_permission,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@editSegment,
                        getString(R.string.error_code, response.code),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    } catch (e: Exception) {
        // Photo deletion errors never reach this handler, because each one is caught inside the
        // loop.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@editSegment,
                R.string.network_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
