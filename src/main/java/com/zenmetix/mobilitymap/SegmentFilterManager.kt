/*
 * Keeps the segment status filter in shared preferences and decides which segment JSON objects
 * pass it. A filter is ALL, one of the two pending statuses matched against "status", or any other
 * string matched against the "color" of approved segments. getSegmentsToDraw hides approved
 * segments that a pending update names as parent, then applies segmentMatches.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import org.json.JSONObject

object SegmentFilterManager {
    private const val PREFS = "app_prefs"
    private const val KEY = "segment_status_filter"

    const val ALL = "all"
    const val GOOD = "#00C853"
    const val MEDIUM = "#FF8C00"
    const val BAD = "#E63946"
    const val PENDING = "pending"
    const val PENDING_UPDATE = "pending_update"

    fun getFilter(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, ALL) ?: ALL
    }

    fun setFilter(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, value).apply()
    }

    fun segmentMatches(segment: JSONObject, filter: String): Boolean {
        if (filter == ALL) return true
        val status = segment.optString("status", "")
        if (filter == PENDING) return status == PENDING
        if (filter == PENDING_UPDATE) return status == PENDING_UPDATE
        // Any other filter is a color, checked only on approved segments.
        if (status != "approved") return false
        return segment.optString("color", "") == filter
    }

    /** Segments to draw on the map for the filter. */
    fun getSegmentsToDraw(
        segments: List<JSONObject>,
        filter: String
    ): List<JSONObject> {
        // A missing or non-positive parent_id yields -1 or less and is dropped.
        val parentIdsWithPendingUpdate = segments
            .filter { it.optString("status") == PENDING_UPDATE }
            .mapNotNull { seg ->
                seg.optInt("parent_id", -1).takeIf { it > 0 }
            }
            .toSet()

        // Example: approved id 5 plus a pending_update with parent_id 5, filter ALL, draws only
        // the update.
        return segments.filter { seg ->
            val id = seg.optInt("id", -1)
            // An approved parent segment with a pending update → not shown
            if (seg.optString("status", "") == "approved" &&
                parentIdsWithPendingUpdate.contains(id)
            ) return@filter false

            segmentMatches(seg, filter)
        }
    }
}
