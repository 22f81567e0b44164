/*
 * Stores the auto-translate flag in the same "app_prefs" file that ThemeManager uses; it reads as
 * false until it is set.
 */
package com.zenmetix.mobilitymap

import android.content.Context

object TranslateSettingsManager {
    private const val PREFS = "app_prefs"
    private const val KEY = "auto_translate_info"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, enabled)
            .apply()
    }
}
