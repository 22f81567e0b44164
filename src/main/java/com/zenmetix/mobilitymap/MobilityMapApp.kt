package com.zenmetix.mobilitymap

import android.app.Application

/** Applies the stored theme and language before the first screen is built. */
class MobilityMapApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ThemeManager.apply(this)
        LocaleManager.applyStoredLocale(this)
    }
}
