/*
 * Stores the chosen app language ("uk" or "en") in "app_prefs" and applies it both to AppCompat's
 * application locales and to context configurations. getLanguage is the single read path and
 * defaults to Ukrainian. setLanguage writes synchronously and then updates AppCompat's locales.
 * wrapContext builds a context whose configuration uses the stored language, for use as an
 * activity's base context.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * In-app language switcher (separate from system locale).
 * Ukrainian is the default for first-time users.
 */
object LocaleManager {
    const val LANG_UK = "uk"
    const val LANG_EN = "en"

    private const val PREFS = "app_prefs"
    private const val KEY_LANGUAGE = "app_language"

    fun applyStoredLocale(context: Context) {
        val tag = getLanguage(context)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** Wrap base context so fresh inflation uses the stored in-app language immediately. */
    fun wrapContext(context: Context): Context {
        val tag = getLanguage(context)
        val locale = localeForTag(tag)
        // Locale.setDefault changes the default locale for the whole process, not only the
        // returned context.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * A missing key yields "uk", and the elvis operator also covers a stored null.
     */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, LANG_UK) ?: LANG_UK

    fun setLanguage(context: Context, language: String) {
        // commit() writes synchronously, so the new value is stored before AppCompat applies the
        // locale and recreated activities read it back.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, language)
            .commit()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language))
    }

    fun setLanguageAndRecreate(activity: AppCompatActivity, language: String) {
        // Asking for the current language returns early with no write and no locale update.
        if (getLanguage(activity) == language) return
        setLanguage(activity, language)
        // AppCompat applies the new locales and recreates the activity.
    }

    /**
     * Any tag other than "en", including unknown ones, maps to Ukrainian.
     */
    private fun localeForTag(tag: String): Locale =
        if (tag == LANG_EN) Locale.ENGLISH else Locale.forLanguageTag(LANG_UK)
}
