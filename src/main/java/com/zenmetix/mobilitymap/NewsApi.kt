package com.zenmetix.mobilitymap

import okhttp3.Request

import org.json.JSONArray

/** Diese Klasse stellt den Abruf der aktuellen News-Beiträge bereit. */
object NewsApi {

    /**
     * Diese Methode ruft /api/news ab. Liefert die geparsten Beiträge zurück,
     * oder null bei einem Netz-/Parsefehler oder einer nicht erfolgreichen Antwort.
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

    /** Diese Methode wandelt das JSON-Array in eine Liste von NewsItem um. */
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
