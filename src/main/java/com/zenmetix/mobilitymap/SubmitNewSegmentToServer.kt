/*
 * Sends a drawn segment to the server as a form POST and reports the outcome on the main thread.
 * The blocking execute call runs on the caller's dispatcher, and only the UI work switches to
 * Main. Success clears the drawing and reloads the map, a non-success status shows its code in a
 * toast, and any exception shows the network-error toast.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.osmdroid.util.GeoPoint

internal suspend fun MainActivity.saveNewSegment(
    geoPoints: ArrayList<GeoPoint>,
    name: String,
    note: String,
    colorHex: String,
    uploadedFilenames: List<String>,
    filled: Boolean
) {
    try {
        val pointsArray = JSONArray()
        // Points are sent as a JSON array of [latitude, longitude] pairs, e.g.
        // [[50.75,25.33],[50.76,25.34]].
        geoPoints.forEach { pt ->
            val arr = JSONArray()
            arr.put(pt.latitude)
            arr.put(pt.longitude)
            pointsArray.put(arr)
        }

        val formBody = FormBody.Builder()
            .add("name", name).add("note", note).add("color", colorHex)
            .add("points", pointsArray.toString())

        if (uploadedFilenames.isNotEmpty()) formBody.add("uploaded_photos", JSONArray(uploadedFilenames).toString())
        // is_filled is sent only when it is requested and the role is exactly "admin"; otherwise
        // the field is left out.
        if (filled && currentUserRole == "admin") formBody.add("is_filled", "true")

        val request = Request.Builder()
            .url("https://app-server.example/api/segments")
            .post(formBody.build()).build()

        NetworkManager.client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                if (response.isSuccessful || response.code == 201) {
                    // Verified users get a confirmation dialog, and every other role gets a short
                    // toast.
                    if (currentUserRole == "user-verified") {
                        LmmDialogs.show(this@saveNewSegment) {
                            setTitle(R.string.segment_submitted_title)
                            setMessage(R.string.segment_submitted_message)
                            setPositiveButton(R.string.dialog_ok, null)
                        }
                    } else {
                        Toast.makeText(this@saveNewSegment, R.string.segment_added_success, Toast.LENGTH_SHORT).show()
                    }
                    // The drawing is cleared only on success, so after a failure the points stay
                    // for another try.
                    clearDrawing()
                    refreshWholeMap(false)
                } else {
                    Toast.makeText(this@saveNewSegment, getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from building the form, sending it or running the UI block all end up here,
        // and the toast must be posted on Main.
        withContext(Dispatchers.Main) { Toast.makeText(this@saveNewSegment, R.string.network_error, Toast.LENGTH_SHORT).show() }
    }
}
