/*
 * Sends text to a translation endpoint as a JSON body with a "text" field, using the shared
 * NetworkManager client, and returns the response's "translated" field. Every failure path returns
 * the input unchanged, so callers always get a displayable string.
 */
package com.zenmetix.mobilitymap

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TranslateHelper {

    suspend fun translateToEnglish(text: String): String {
        // Blank text and single-dash placeholders return without a network call.
        if (text.isBlank() || text == "—" || text == "-") return text
        return try {
            val body = JSONObject().put("text", text).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val response = NetworkManager.client.newCall(
                Request.Builder()
                    .url("https://api.example/api/translate")
                    .post(body)
                    .build()
            ).execute()

            response.use {
                // A non-success status returns the original text, and `use` still closes the
                // response.
                if (!response.isSuccessful) return text
                val json = JSONObject(response.body?.string() ?: "{}")
                // A missing or blank "translated" field falls back to the input.
                json.optString("translated", text).ifBlank { text }
            }
        } catch (_: Exception) {
            text
        }
    }
}
