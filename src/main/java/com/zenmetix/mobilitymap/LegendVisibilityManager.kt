/*
 * Persists whether the map legend is shown, in the same "app_prefs" file that LocaleManager uses.
 * The legend counts as visible until a value is stored.
 */
package com.zenmetix.mobilitymap

import android.content.Context

internal object LegendVisibilityManager {
    private const val PREFS = "app_prefs"
    private const val KEY = "legend_visible"

    fun isVisible(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    /**
     * apply() writes in the background, but a read in the same process right afterwards already
     * sees the new value.
     */
    fun setVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, visible)
            .apply()
    }
}
