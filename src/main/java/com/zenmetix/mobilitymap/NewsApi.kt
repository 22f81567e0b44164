package com.zenmetix.mobilitymap

import okhttp3.Request

import org.json.JSONArray

/** Fetches the current news posts. */
object NewsApi {

    /**
     * Fetches /api/news. Returns the parsed posts,
     * or null on a network or parse error or an unsuccessful response.
     */
    fun fetch(): List<NewsItem>? {
        return try {
            val request = Request.Builder()
                .url("https://api.example/api/news")
                .get()
                .build()
            NetworkManager.client.newCall(request).execute().use { resp ->
                val body = resp.body?.string() ?: "[]"
                // use closes the response on this early return too.
                if (!resp.isSuccessful) return null
                parseList(body)
            }
        } catch (e: Exception) {
            // Every exception, including JSON errors from parseList, becomes null.
            null
        }
    }

    /** Turns the JSON array into a list of NewsItem. */
    fun parseList(body: String): List<NewsItem> {
        // Throws if the text is not an array or an element is not an object.
        val arr = JSONArray(body.trim())
        val result = ArrayList<NewsItem>(arr.length())
        // Missing fields get defaults: id -1, strings empty.
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(
                NewsItem(
                    id        = obj.optInt("id", -1),
                    title     = obj.optString("title", ""),
                    body      = obj.optString("body", ""),
                    createdAt = obj.optString("created_at", ""),
                    createdBy = obj.optString("created_by", "")
                )
            )
        }
        return result
    }
}
