/*
 * Keeps the user's push-notification on/off choice in private shared preferences; it reads as
 * enabled until a value has been saved.
 */
package com.zenmetix.mobilitymap

import android.content.Context

object PushSettingsManager {

    private const val PREFS = "app_prefs"
    private const val KEY = "push_notifications_enabled"

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, true)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following isEnabled call already sees the new value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, enabled)
            .apply()
    }
}
