/*
 * Base activity that applies the stored in-app language to its base context and recreates itself
 * on resume if the stored language changed since it was created.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Base activity that recreates when app language changes (in-app language switcher). */
open class LmmAppCompatActivity : AppCompatActivity() {
    private var languageAtCreate: String? = null

    /**
     * Wrapping the base context before any resources load makes inflation use the stored language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        languageAtCreate = LocaleManager.getLanguage(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val current = LocaleManager.getLanguage(this)
        // Recreates only when the language recorded at creation differs from the current one; in
        // every case it records the current value for the next resume.
        if (languageAtCreate != null && languageAtCreate != current) {
            languageAtCreate = current
            recreate()
        } else {
            languageAtCreate = current
        }
    }
}
