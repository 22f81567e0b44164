/*
 * Notification delivery is gated on three checks, in this order: the stored user preference, the
 * system-wide notifications switch and the POST_NOTIFICATIONS permission. Only when all three pass
 * is the channel created, and only on Android 8 and later. applyUserPreference saves the choice
 * first, then either runs that same gated setup or clears every posted notification. disableAwait
 * only clears shown notifications and never touches the preference, so the choice survives a
 * logout.
 */
package com.zenmetix.mobilitymap

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Push delivery as far as the app itself can tell it: the user's wish (PushSettingsManager), the
 * system switch, the Android 13 permission and the notification channel. The app has no push
 * service and no token endpoint, so nothing is registered with a server.
 */
object PushNotificationManager {
    /**
     * Fixed id, so creating the channel again updates the same channel instead of adding another
     * one.
     */
    private const val CHANNEL_ID = "mobilitymap_notifications"

    fun areSystemNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    // Below Android 13 the permission does not exist and counts as granted.
    fun hasPostNotificationsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Creates the channel when the user wants push and the system allows it; else does nothing. */
    fun enableForLoggedInUser(context: Context) {
        if (!PushSettingsManager.isEnabled(context)) return
        if (!areSystemNotificationsEnabled(context) || !hasPostNotificationsPermission(context)) return
        // Notification channels exist only from Android 8. Below that, passing every check still
        // creates nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = context.getString(R.string.push_channel_description) }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    fun applyUserPreference(context: Context, enabled: Boolean) {
        // The choice is stored before acting, because enableForLoggedInUser reads it back and
        // would otherwise see the old value and return early.
        PushSettingsManager.setEnabled(context, enabled)
        if (enabled) {
            enableForLoggedInUser(context)
        } else {
            // Turning push off removes everything the app has already posted, not just future
            // notifications.
            NotificationManagerCompat.from(context).cancelAll()
        }
    }

    /**
     * Called on logout before the session is cleared; returns when done. The signed-out user's
     * notifications are removed; the stored preference stays for the next sign-in.
     */
    fun disableAwait(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
