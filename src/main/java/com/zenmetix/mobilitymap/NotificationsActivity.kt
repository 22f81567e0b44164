/*
 * Shows the notifications panel as its own screen. It sets up the network client, pads the panel
 * for the system bars, then creates the binder and calls bind and load. On each resume it marks
 * the visible notifications read through that binder.
 */
package com.zenmetix.mobilitymap

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class NotificationsActivity : LmmAppCompatActivity() {

    private var panelBinder: NotificationsPanelBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up before load() runs, since fetching uses NetworkManager.client.
        NetworkManager.init(this)
        setContentView(R.layout.activity_notifications)
        SystemBars.enable(this)

        val panelRoot = findViewById<View>(R.id.notificationsPanelRoot)
        ViewCompat.setOnApplyWindowInsetsListener(panelRoot) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The header gets the bar insets plus fixed pixel padding, so a top inset of 24 gives
            // a top padding of 40.
            v.findViewById<View>(R.id.notificationsHeader)?.setPadding(
                bars.left + 20,
                bars.top + 16,
                bars.right + 12,
                16
            )
            v.setPadding(0, 0, 0, bars.bottom)
            insets
        }
        // This requests a fresh inset pass, so the listener runs even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(panelRoot)

        panelBinder = NotificationsPanelBinder(this, panelRoot).also {
            it.bind()
            it.load()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate on first launch. So this fires just after load()
        // is called, and again every time the screen returns.
        panelBinder?.markVisibleAsRead()
    }
}
