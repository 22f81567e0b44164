/*
 * Shows the settings screen, binding the settings panel to its scroll view and recreating the
 * activity when the theme changes.
 */
package com.zenmetix.mobilitymap

import android.os.Bundle

class SettingsActivity : LmmAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.init(this)
        setContentView(R.layout.activity_settings)

        SystemBars.enable(this)
        // Runs after setContentView so the lookup finds settingsRoot.
        SystemBars.applyContentInsets(findViewById(R.id.settingsRoot))

        SettingsPanelBinder(
            activity = this,
            root = findViewById(R.id.settingsScroll),
            onThemeChanged = { recreate() }
        ).bind()
    }
}
