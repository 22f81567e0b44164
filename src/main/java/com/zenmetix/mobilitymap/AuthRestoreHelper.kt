/*
 * Restores the app's sign-in state at startup, choosing one of three paths from the flags and
 * saved credentials that NetworkManager holds after init. The paths are guest re-login, a form
 * login with the saved username and password, or a check of the existing session against /api/me.
 * The result goes back to the caller's callback as a RestoreResult, plus a BanInfo only for a ban.
 * The two HTTP paths run on a new IO coroutine and switch to Main before they change
 * NetworkManager state or call the callback. Failures found by the guest and HTTP paths clear auth
 * state before reporting.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

object AuthRestoreHelper {

    /**
     * Outcomes passed to the restore callback; in this object only ACCOUNT_BANNED is paired with a
     * non-null BanInfo.
     */
    enum class RestoreResult { SUCCESS, NETWORK_ERROR, INVALID_CREDENTIALS, GUEST_REJECTED, ACCOUNT_BANNED, ACCOUNT_DEACTIVATED }

    /**
     * Startup restoration strategy:
     *
     * Case 0 — Guest: re-login as guest. No username/password needed.
     * Case 1 — Username/password saved: re-login via /login POST.
     * Case 2 — No saved credentials: validate cached web session via /api/me.
     */
    fun restore(context: Context, onResult: (RestoreResult, BanHelper.BanInfo?) -> Unit) {
        // Runs first so the guest flag, logged-in flag and saved credentials read below come from
        // NetworkManager after init.
        NetworkManager.init(context)
        val isGuest = NetworkManager.isGuest
        val isLoggedIn = NetworkManager.isLoggedIn

        // The guest check comes before isLoggedIn, so a guest takes the guest path whatever
        // isLoggedIn says.
        if (isGuest) {
            restoreGuest(onResult)
            return
        }

        // Neither guest nor logged in: the result comes back at once on the caller's thread, with
        // no network call and no clearing of auth state.
        if (!isLoggedIn) {
            onResult(RestoreResult.INVALID_CREDENTIALS, null)
            return
        }

        val username = NetworkManager.savedUsername
        val password = NetworkManager.savedPassword

        // Both values must be non-empty; a saved username with an empty password falls through to
        // session validation.
        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            restoreWithCredentials(context, username, password, onResult)
        } else {
            validateWebSession(onResult)
        }
    }

    /**
     * Passes GuestLoginHelper's three outcomes straight to the callback, clearing auth state first
     * on both failures.
     */
    private fun restoreGuest(onResult: (RestoreResult, BanHelper.BanInfo?) -> Unit) {
        GuestLoginHelper.perform(
            onSuccess = {
                onResult(RestoreResult.SUCCESS, null)
            },
            onNetworkError = {
                NetworkManager.clearAuthState()
                onResult(RestoreResult.NETWORK_ERROR, null)
            },
            onRejected = {
                NetworkManager.clearAuthState()
                onResult(RestoreResult.GUEST_REJECTED, null)
            }
        )
    }

    private fun restoreWithCredentials(
        context: Context,
        username: String,
        password: String,
        onResult: (RestoreResult, BanHelper.BanInfo?) -> Unit
    ) {
        // Each call makes a new scope that no lifecycle owns; results are delivered on Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val formBody = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("language", LocaleManager.getLanguage(context))
                    .build()

                val request = Request.Builder()
                    .url("https://mobilitymap.example/login")
                    .post(formBody)
                    .build()

                NetworkManager.client.newCall(request).execute().use { response ->
                    val code = response.code
                    // A missing Location becomes "", so the redirect checks below just return
                    // false.
                    val location = response.header("Location") ?: ""

                    // A 3xx whose Location contains "/map", or a plain 200, counts as success. A
                    // 302 to any other path goes on to the ban and deactivation checks, and a 401
                    // with no Location ends as INVALID_CREDENTIALS.
                    val isSuccess = (code in 300..399 && location.contains("/map")) || (code == 200)

                    if (isSuccess) {
                        withContext(Dispatchers.Main) {
                            NetworkManager.isLoggedIn = true
                            NetworkManager.isGuest = false
                            onResult(RestoreResult.SUCCESS, null)
                        }
                    } else {
                        if (BanHelper.isBannedLoginRedirect(location)) {
                            // Fetch structured ban info before clearing state
                            val banInfo = BanHelper.fetchAuthBanInfo()
                            withContext(Dispatchers.Main) {
                                NetworkManager.clearAuthState()
                                onResult(RestoreResult.ACCOUNT_BANNED, banInfo)
                            }
                        } else if (BanHelper.isDeactivatedLoginRedirect(location)) {
                            withContext(Dispatchers.Main) {
                                NetworkManager.clearAuthState()
                                onResult(RestoreResult.ACCOUNT_DEACTIVATED, null)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                NetworkManager.clearAuthState()
                                onResult(RestoreResult.INVALID_CREDENTIALS, null)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception in the block lands here, including one from the ban lookup, and is
                // reported as NETWORK_ERROR.
                withContext(Dispatchers.Main) {
                    NetworkManager.clearAuthState()
                    onResult(RestoreResult.NETWORK_ERROR, null)
                }
            }
        }
    }

    private fun validateWebSession(onResult: (RestoreResult, BanHelper.BanInfo?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // no-cache asks for a fresh answer about the session rather than a stored
                // response.
                val request = Request.Builder()
                    .url("https://mobilitymap.example/api/me")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()

                NetworkManager.client.newCall(request).execute().use { response ->
                    val json = response.body?.string() ?: ""
                    val isAuthenticated = ApiResponseHelper.isAuthenticatedJsonResponse(response, json)

                    withContext(Dispatchers.Main) {
                        if (isAuthenticated) {
                            // Unlike the credentials path, success here leaves the isLoggedIn and
                            // isGuest flags as they were.
                            onResult(RestoreResult.SUCCESS, null)
                        } else {
                            NetworkManager.clearAuthState()
                            onResult(RestoreResult.INVALID_CREDENTIALS, null)
                        }
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    NetworkManager.clearAuthState()
                    onResult(RestoreResult.NETWORK_ERROR, null)
                }
            }
        }
    }
}
