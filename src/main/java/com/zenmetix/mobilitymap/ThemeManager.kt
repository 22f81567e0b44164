/*
 * Persists a three-way theme choice (system, light, dark) in shared preferences and turns it into
 * an AppCompat night mode and a map style name. getMode falls back to system when nothing is
 * stored. setMode writes the choice and re-applies the night mode in one call. isDarkEffective
 * resolves the system case from the context's current configuration, and getMapStyle maps that
 * answer to the dark or standard style string.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

object ThemeManager {
    private const val PREFS = "app_prefs"
    private const val KEY_THEME_MODE = "theme_mode"

    const val MODE_SYSTEM = 0
    const val MODE_LIGHT = 1
    const val MODE_DARK = 2

    const val STYLE_STANDARD = "standard"
    const val STYLE_DARK = "dark"

    fun apply(context: Context) {
        // Any stored value other than MODE_LIGHT or MODE_DARK, including unknown integers, follows
        // the system setting.
        val mode = when (getMode(context)) {
            MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun getMode(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_THEME_MODE, MODE_SYSTEM)
    }

    fun setMode(context: Context, mode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_THEME_MODE, mode)
            .apply()
        // SharedPreferences.apply() updates the in-memory values at once, so getMode inside
        // apply(context) already sees the new mode.
        apply(context)
    }

    fun isDarkEffective(context: Context): Boolean {
        return when (getMode(context)) {
            MODE_LIGHT -> false
            MODE_DARK -> true
            else -> {
                // Reads only the night bits of uiMode, so the answer follows the configuration of
                // the passed context.
                val nightMask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                nightMask == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    fun getMapStyle(context: Context): String =
        if (isDarkEffective(context)) STYLE_DARK else STYLE_STANDARD
}
