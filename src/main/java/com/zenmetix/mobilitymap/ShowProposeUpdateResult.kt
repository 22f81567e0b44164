package com.zenmetix.mobilitymap

import android.widget.Toast
import okhttp3.Response
import org.json.JSONObject

/**
 * Call this on the main thread with the response and its body, read beforehand off the main thread.
 */
fun MainActivity.showProposeUpdateResult(response: Response, body: String) {
    if (response.isSuccessful || response.code == 201) {
        LmmDialogs.show(this) {
            setTitle(R.string.segment_propose_sent_title)
            setMessage(R.string.segment_propose_sent_message)
            setPositiveButton(R.string.dialog_ok, null)
        }
        fetchUserProfile()
        refreshWholeMap(false)
    } else {
        // Shows the server's "message", or the status code if the body lacks one or isn't JSON.
        val errorMsg = try { JSONObject(body).optString("message") } catch (e: Exception) { "" }
        Toast.makeText(this, if (errorMsg.isNotBlank()) errorMsg else getString(R.string.error_code, response.code), Toast.LENGTH_SHORT).show()
    }
}
