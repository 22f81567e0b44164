package com.zenmetix.mobilitymap

import android.content.Context

/** The app version shown in Settings. */
object AppVersion {
    val code: Long = 25
    val name: String = "2.5.3"

    /**
     * Fills the label's two placeholders with name first, then code.
     */
    fun settingsLabel(context: Context): String =
        context.getString(R.string.app_version_label, name, code)
}
