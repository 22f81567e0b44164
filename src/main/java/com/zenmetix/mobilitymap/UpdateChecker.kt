/*
 * Fetches the latest published app version on a background coroutine, compares it with the
 * installed name and build, and on the main thread either shows an update dialog or just runs the
 * optional completion callback. Data flows from the HTTP body through parseRemoteVersion (JSON or
 * plain text), then isUpdateAvailable decides whether to prompt, while isLaterBlocked decides
 * whether the prompt can be postponed. onComplete runs on every path except while a dialog is
 * showing, where it runs only after the user chooses "later" or cancels.
 */
package com.zenmetix.mobilitymap

import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object UpdateChecker {

    private const val VERSION_URL = "https://mobilitymap.example/download-apk/version"

    /**
     * Built from the shared client but with cookies dropped, five-second connect and read
     * timeouts, and redirects not followed, so a 3xx reply counts as unsuccessful and yields no
     * prompt.
     */
    private val versionClient: OkHttpClient = NetworkManager.client.newBuilder().cookieJar(CookieJar.NO_COOKIES)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    fun check(activity: AppCompatActivity, onComplete: (() -> Unit)? = null) {
        val installedName = AppVersion.name
        val installedBuild = AppVersion.code

        CoroutineScope(Dispatchers.IO).launch {
            // Written inside the response block and read afterwards on the main thread. Both stay
            // false when the response is rejected or unparseable.
            var shouldPrompt = false
            var blockLater = false

            try {
                val request = Request.Builder()
                    .url(VERSION_URL)
                    .header("Accept", "application/json")
                    .get()
                    .build()

                versionClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string()?.trim().orEmpty()
                    // An empty reply or an HTML page returned with a success status is skipped
                    // rather than parsed as a version string.
                    if (body.isEmpty() || body.looksLikeHtml()) return@use

                    val remote = parseRemoteVersion(body, installedName, installedBuild)
                    if (remote != null) {
                        shouldPrompt = isUpdateAvailable(installedName, installedBuild, remote)
                        blockLater = remote.blockLater
                    }
                }

                withContext(Dispatchers.Main) {
                    // The request can outlast the activity, so the dialog is shown only if the
                    // activity is still alive. Otherwise the callback still runs.
                    if (shouldPrompt && !activity.isFinishing && !activity.isDestroyed) {
                        showUpdateDialog(activity, blockLater) { onComplete?.invoke() }
                    } else {
                        onComplete?.invoke()
                    }
                }
            } catch (_: Exception) {
                // Any failure, such as a timeout, a network error or a parse exception, skips the
                // prompt but still completes the callback on the main thread.
                withContext(Dispatchers.Main) {
                    onComplete?.invoke()
                }
            }
        }
    }

    private fun String.looksLikeHtml(): Boolean {
        val lower = lowercase()
        return lower.contains("<html") || lower.contains("<!doctype")
    }

    private data class RemoteVersion(
        val name: String,
        val build: Long,
        val blockLater: Boolean = false,
    )

    /**
     * Body shapes: JSON such as {"versionName":"2.3.1","versionCode":45}, text "2.3.1;45", or bare
     * "2.3.1", which gets build 0. For JSON, the name falls back to "version", and missing both
     * gives null. The build tries a numeric versionCode, then a string versionCode, then "build",
     * then 0.
     */
    private fun parseRemoteVersion(body: String, installedName: String, installedBuild: Long): RemoteVersion? {
        return if (body.startsWith("{")) {
            try {
                val json = JSONObject(body)
                val name = json.optString("versionName").takeIf { it.isNotBlank() }
                    ?: json.optString("version").takeIf { it.isNotBlank() }
                    ?: return null
                val build = json.optLong("versionCode", 0L).takeIf { it > 0L }
                    ?: json.optString("versionCode").toLongOrNull()
                    ?: json.optString("build").toLongOrNull()
                    ?: 0L
                val blockLater = isLaterBlocked(
                    installedName = installedName,
                    installedBuild = installedBuild,
                    forceUpdates = json.optJSONArray("forceUpdates"),
                )
                RemoteVersion(name = name, build = build, blockLater = blockLater)
            } catch (_: Exception) {
                null
            }
        } else {
            if (body.contains(";")) {
                val parts = body.split(";", limit = 2)
                val name = parts[0].trim()
                if (name.isEmpty()) return null
                // A missing or non-numeric build becomes 0, so an equal version name then never
                // prompts against a positive installed build.
                val build = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L
                RemoteVersion(name = name, build = build)
            } else {
                body.ifBlank { null }?.let { RemoteVersion(name = it, build = 0L) }
            }
        }
    }

    // A forced-update entry matching the installed version (and build, if one is given) removes the "later" option.
    private fun isLaterBlocked(installedName: String, installedBuild: Long, forceUpdates: JSONArray?): Boolean {
        // Non-object entries and unparseable builds are skipped. With installed "1.4" build 12,
        // {"version":"1.4"} or {"version":"1.4","build":"12"} blocks, but
        // {"version":"1.4","build":"11"} does not.
        if (forceUpdates == null) return false
        for (i in 0 until forceUpdates.length()) {
            val item = forceUpdates.optJSONObject(i) ?: continue
            val version = item.optString("version").trim()
            if (!version.equals(installedName.trim(), ignoreCase = true)) continue
            val build = item.optString("build").trim()
            if (build.isEmpty()) return true
            val buildNumber = build.toLongOrNull() ?: continue
            if (buildNumber == installedBuild) return true
        }
        return false
    }

    private fun isUpdateAvailable(installedName: String, installedBuild: Long, remote: RemoteVersion): Boolean {
        // The name decides first, and builds are compared only on a tie. Remote "1.10" against
        // installed "1.9" prompts because 10 > 9.
        val nameCmp = compareVersionNames(remote.name.trim(), installedName.trim())
        return when {
            nameCmp > 0 -> true
            nameCmp < 0 -> false
            else -> remote.build > installedBuild
        }
    }

    private fun compareVersionNames(a: String, b: String): Int {
        // Segments keep only their digits, and missing or overflowing segments count as 0.
        // "1.2-beta3" becomes [1,2,3], so "1.2" equals "1.2.0".
        val aParts = a.split(".", "-", "_").map { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
        val bParts = b.split(".", "-", "_").map { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
        val max = maxOf(aParts.size, bParts.size)
        for (i in 0 until max) {
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    private fun showUpdateDialog(activity: AppCompatActivity, blockLater: Boolean, onDismiss: () -> Unit) {
        LmmDialogs.show(activity) {
            setTitle(R.string.update_available_title)
            setMessage(activity.getString(R.string.update_available_message))
            // Starting the update does not call onDismiss, so onComplete is not run from this
            // button.
            setPositiveButton(R.string.update_btn) { _, _ ->
                ApkSelfUpdater.startUpdate(activity)
            }
            if (blockLater) {
                // With no "later" button and cancelling disabled, the dialog never calls
                // onDismiss.
                setCancelable(false)
            } else {
                setNegativeButton(R.string.update_later_btn) { _, _ -> onDismiss() }
                setOnCancelListener { onDismiss() }
                setCancelable(true)
            }
        }
    }
}
