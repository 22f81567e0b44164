/*
 * Reads ban details from server JSON that may use camelCase or snake_case keys, fetches them from
 * the ban-info endpoint, and renders them as localized text. parseBanInfo is the central step:
 * fetchAuthBanInfo and formatUserBanStatus feed JSON into it, and both formatters render the
 * resulting BanInfo through formatDisplayDate. Every date string is read as UTC by parseIsoDate,
 * and computeDaysRemaining fills in the days left when the server omits them. The two redirect
 * checks only look for a marker substring in a location string.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ban parsing and display.
 */
object BanHelper {

    /**
     * Every field is nullable: absent keys, empty strings and the literal text "null" become null,
     * as do negative day counts.
     */
    data class BanInfo(
        val reason: String?,
        val bannedAt: String?,
        val bannedUntil: String?,
        val banDays: Int?,
        val daysRemaining: Int?,
        val bannedBy: String? = null,
    )

    /**
     * Reads only the snake_case key. The user counts as banned only while that end time is
     * strictly in the future; a missing or unparseable date means not banned.
     */
    fun isUserBanned(json: JSONObject): Boolean {
        val bannedUntil = json.optString("banned_until", "")
        if (bannedUntil.isEmpty() || bannedUntil == "null") return false
        val endDate = parseIsoDate(bannedUntil) ?: return false
        return endDate.after(Date())
    }

    fun parseBanInfo(json: JSONObject?): BanInfo? {
        if (json == null || json.length() == 0) return null
        // A body carrying only a message and none of the camelCase ban keys is treated as no ban.
        if (json.has("message") && !json.has("reason") && !json.has("bannedUntil")) {
            // Only a message, no ban data
            return null
        }
        // The camelCase key wins; the snake_case value is only the fallback default.
        val reason = json.optString("reason", json.optString("ban_reason", ""))
            .takeIf { it.isNotEmpty() && it != "null" }
        val bannedAt = json.optString("bannedAt", json.optString("banned_at", ""))
            .takeIf { it.isNotEmpty() && it != "null" }
        val bannedUntil = json.optString("bannedUntil", json.optString("banned_until", ""))
            .takeIf { it.isNotEmpty() && it != "null" }
        val banDays = when {
            // A JSON null under the camelCase key is skipped, so the snake_case key is tried next.
            json.has("banDays") && !json.isNull("banDays") -> json.optInt("banDays")
            json.has("ban_days") && !json.isNull("ban_days") -> json.optInt("ban_days")
            else -> null
        }?.takeIf { it >= 0 }
        var daysRemaining = when {
            json.has("daysRemaining") && !json.isNull("daysRemaining") -> json.optInt("daysRemaining")
            json.has("days_remaining") && !json.isNull("days_remaining") -> json.optInt("days_remaining")
            else -> null
        }?.takeIf { it >= 0 }
        // Computed only when the server gave no usable value, which requires an end date.
        if (daysRemaining == null && bannedUntil != null) {
            daysRemaining = computeDaysRemaining(bannedUntil)
        }
        val bannedBy = json.optString("bannedBy", json.optString("banned_by", ""))
            .takeIf { it.isNotEmpty() && it != "null" }
        return BanInfo(reason, bannedAt, bannedUntil, banDays, daysRemaining, bannedBy)
    }

    /**
     * Calls /api/auth/ban-info.
     */
    suspend fun fetchAuthBanInfo(): BanInfo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://app.example/api/auth/ban-info")
                .get()
                .build()
            // use closes the response on every path.
            NetworkManager.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()?.trim().orEmpty()
                // Non-2xx responses, empty bodies and a "null" body give null; the catch also
                // turns network or JSON errors into null, so callers see the same result as for no
                // ban.
                if (!resp.isSuccessful || body.isEmpty() || body == "null") return@withContext null
                parseBanInfo(JSONObject(body))
            }
        } catch (_: Exception) { null }
    }

    /**
     * The banned-by line appears only when known; trimEnd drops the final newline.
     */
    fun formatBanMessage(context: Context, info: BanInfo): String {
        val dash = context.getString(R.string.dash)
        return buildString {
            appendLine(context.getString(R.string.login_banned_title))
            appendLine()
            appendLine("${context.getString(R.string.admin_ban_reason)} ${info.reason ?: dash}")
            appendLine("${context.getString(R.string.admin_ban_from)} ${formatDisplayDate(context, info.bannedAt)}")
            appendLine("${context.getString(R.string.admin_ban_until)} ${formatDisplayDate(context, info.bannedUntil)}")
            appendLine("${context.getString(R.string.admin_ban_days)} ${info.banDays?.toString() ?: dash}")
            appendLine("${context.getString(R.string.admin_ban_days_left)} ${info.daysRemaining?.toString() ?: dash}")
            info.bannedBy?.let { appendLine("${context.getString(R.string.admin_ban_by)} $it") }
        }.trimEnd()
    }

    /**
     * Returns "" when parseBanInfo finds no ban. Unlike formatBanMessage, it always prints
     * banned-by, using a dash when missing, and puts the reason near the end.
     */
    fun formatUserBanStatus(context: Context, json: JSONObject): String {
        val info = parseBanInfo(json) ?: return ""
        return buildString {
            append(context.getString(R.string.admin_status_banned))
            append('\n')
            append("${context.getString(R.string.admin_ban_from)} ${formatDisplayDate(context, info.bannedAt)}")
            append('\n')
            append("${context.getString(R.string.admin_ban_until)} ${formatDisplayDate(context, info.bannedUntil)}")
            append('\n')
            append("${context.getString(R.string.admin_ban_days)} ${info.banDays?.toString() ?: context.getString(R.string.dash)}")
            append('\n')
            append(
                "${context.getString(R.string.admin_ban_days_left)} ${info.daysRemaining?.toString()
                    ?: context.getString(R.string.dash)}",
            )
            append('\n')
            append("${context.getString(R.string.admin_ban_reason)} ${info.reason ?: context.getString(R.string.dash)}")
            append('\n')
            append("${context.getString(R.string.admin_ban_by)} ${info.bannedBy ?: context.getString(R.string.dash)}")
        }.trimEnd()
    }

    fun formatDisplayDate(context: Context, iso: String?): String {
        // A missing value shows the localized unknown text; an unparseable one is shown as it
        // came.
        val raw = iso?.takeIf { it.isNotEmpty() && it != "null" } ?: return context.getString(R.string.unknown)
        val date = parseIsoDate(raw) ?: return raw
        val formatter = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())
        // Converts the UTC instant to the device zone, so 10:00 UTC shows as 11:00 on a UTC+1
        // device.
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(date)
    }

    fun computeDaysRemaining(bannedUntil: String): Int? {
        val endDate = parseIsoDate(bannedUntil) ?: return null
        val now = System.currentTimeMillis()
        val end = endDate.time
        if (end <= now) return 0
        val diffMs = end - now
        val dayMs = 24L * 60 * 60 * 1000
        // Ceiling division: 25 hours left gives 2 days and exactly 24 hours gives 1; an end at or
        // before now gives 0.
        return ((diffMs + dayMs - 1) / dayMs).toInt()
    }

    private fun parseIsoDate(iso: String): Date? {
        if (iso.isEmpty() || iso == "null") return null
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        // Patterns are tried in order, all in UTC; the first successful parse wins.
        for (p in patterns) {
            try {
                val sdf = SimpleDateFormat(p, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // Strips every Z and everything from the first dot, so "10:00:00.5Z" becomes
                // "10:00:00".
                val normalized = iso.replace("Z", "").substringBefore(".")
                // Patterns with a literal Z need the untouched string; the others get the
                // normalized one.
                val parsed = sdf.parse(if (p.contains("'Z'")) iso else normalized)
                if (parsed != null) return parsed
            } catch (_: Exception) { }
        }
        // A final attempt with the T-separated pattern; null if that fails too.
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.parse(iso.replace("Z", "").substringBefore("."))
        } catch (_: Exception) { null }
    }

    /**
     * A null location counts as no match.
     */
    fun isBannedLoginRedirect(location: String?): Boolean =
        (location ?: "").contains("account_banned")

    fun isDeactivatedLoginRedirect(location: String?): Boolean =
        (location ?: "").contains("account_deactivated")
}
