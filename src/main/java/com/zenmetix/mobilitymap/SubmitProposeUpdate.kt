/*
 * Sends a proposed update for a segment as a form POST, then passes the server's reply, or a
 * network failure, back to the activity on the main thread. The call to execute blocks whichever
 * thread runs this suspend function, so callers need to run it off the main thread. Only the UI
 * callbacks switch to Dispatchers.Main.
 */
package com.zenmetix.mobilitymap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray

suspend fun proposeUpdate(activity: MainActivity, parentId: Int, name: String, note: String, colorHex: String, uploadedFilenames: List<String>) {
    try {
        val url = "https://app-server.example/api/segments/propose-update"
        val formBuilder = FormBody.Builder()
            .add("parent_id", parentId.toString())
            .add("name", name)
            .add("note", note)
            .add("color", colorHex)

        // Photo filenames go as one field holding a JSON array string, for example
        // ["a.jpg","b.jpg"], and the field is left out when the list is empty.
        if (uploadedFilenames.isNotEmpty()) {
            formBuilder.add("uploaded_photos", JSONArray(uploadedFilenames).toString())
        }

        val req = Request.Builder().url(url).post(formBuilder.build()).build()
        val response = NetworkManager.client.newCall(req).execute()

        // The body is read here, off the main thread; the response is closed only after
        // showProposeUpdateResult returns on the main thread.
        response.use {
            // A missing body becomes "{}", so the result handler gets a JSON-shaped string instead
            // of null.
            val body = response.body?.string() ?: "{}"
            withContext(Dispatchers.Main) { activity.showProposeUpdateResult(response, body) }
        }
    } catch (e: Exception) {
        // Any exception from sending, reading or the result handler ends up here.
        withContext(Dispatchers.Main) { activity.showProposeUpdateNetworkError() }
    }
}
