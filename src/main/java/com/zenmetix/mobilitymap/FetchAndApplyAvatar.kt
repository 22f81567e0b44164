/*
 * Downloads an avatar with a blocking call and passes the decoded bitmap, or null, to applyAvatar
 * on the main thread. Any failure therefore falls back to initials.
 */
package com.zenmetix.mobilitymap

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun fetchAndApplyAvatar(
    url: String,
    image: ImageView,
    initials: TextView,
    displayName: String,
    username: String,
) {
    val bitmap = try {
        // A relative path such as /a.png gets the server host prefixed; a URL starting with http
        // is used as is.
        val fullUrl = if (url.startsWith("http")) url else "https://mobilitymap.example$url"
        val request = Request.Builder().url(fullUrl).get().build()
        NetworkManager.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null else BitmapFactory.decodeStream(response.body?.byteStream())
        }
    } catch (e: Exception) {
        null
    }
    withContext(Dispatchers.Main) { applyAvatar(bitmap, image, initials, displayName, username) }
}
