/*
 * Stores the ids of seen notifications as a string set in private SharedPreferences. markSeen adds
 * ids to that set, and hasUnread checks ids against it.
 */
package com.zenmetix.mobilitymap

import android.content.Context

object NotificationReadStore {
    private const val PREFS = "notification_read_store"
    private const val KEY_IDS = "seen_ids"

    fun getSeenIds(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored strings that are not valid Ints are dropped.
        return prefs.getStringSet(KEY_IDS, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            ?: emptySet()
    }

    fun markSeen(context: Context, ids: Collection<Int>) {
        if (ids.isEmpty()) return
        // The new ids are merged with the stored ones, so seen {1,2} plus [2,3] saves {1,2,3}.
        // apply() writes asynchronously.
        val next = getSeenIds(context).toMutableSet().apply { addAll(ids) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_IDS, next.map { it.toString() }.toSet())
            .apply()
    }

    fun hasUnread(context: Context, notificationIds: Collection<Int>): Boolean {
        // An empty list never counts as unread.
        if (notificationIds.isEmpty()) return false
        val seen = getSeenIds(context)
        return notificationIds.any { it !in seen }
    }
}
