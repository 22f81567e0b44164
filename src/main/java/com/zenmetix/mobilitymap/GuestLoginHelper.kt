package com.zenmetix.mobilitymap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Guest sign-in: the site answers /guest-login with a redirect to /map and a guest session cookie,
 * which the cookie jar keeps. Callbacks run on the main thread.
 */
object GuestLoginHelper {

    fun perform(onSuccess: () -> Unit, onNetworkError: () -> Unit, onRejected: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://mobilitymap.example/guest-login")
                    .get()
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val location = response.header("Location") ?: ""
                    val ok = response.code in 300..399 && location.contains("/map")
                    withContext(Dispatchers.Main) {
                        if (ok) {
                            NetworkManager.isGuest = true
                            NetworkManager.isLoggedIn = false
                            onSuccess()
                        } else {
                            onRejected()
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onNetworkError() }
            }
        }
    }
}
