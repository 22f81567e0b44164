package com.zenmetix.mobilitymap

import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object ApiResponseHelper {

    /** 2xx, not a redirect, and a body that is a JSON object or array (a login page is neither). */
    fun isAuthenticatedJsonResponse(response: Response, body: String): Boolean {
        if (!isOk(response)) return false
        val text = body.trim()
        return try {
            when {
                text.startsWith("{") -> { JSONObject(text); true }
                text.startsWith("[") -> { JSONArray(text); true }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    fun isOk(response: Response): Boolean = response.isSuccessful && !response.isRedirect

    /** The JSON "message" of an error body, else [fallback]. */
    fun parseErrorMessage(body: String?, fallback: String = ""): String = try {
        JSONObject(body.orEmpty()).optString("message").takeIf { it.isNotBlank() } ?: fallback
    } catch (_: Exception) {
        fallback
    }

    /** The non-blank [field] of an OK JSON reply, else null. */
    fun parseOkJsonField(response: Response, body: String, field: String): String? {
        if (!isAuthenticatedJsonResponse(response, body)) return null
        return try {
            JSONObject(body).optString(field).takeIf { it.isNotBlank() && it != "null" }
        } catch (_: Exception) {
            null
        }
    }
}
