/*
 * Opens PublicUserActivity for a user id through a one-shot result launcher, and calls
 * onFriendshipChanged only when that screen returns RESULT_OK.
 */
package com.zenmetix.mobilitymap

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

object PublicUserDialog {
    fun show(
        activity: AppCompatActivity,
        userId: Int,
        onFriendshipChanged: () -> Unit = {}
    ) {
        // Invalid ids and finishing or destroyed activities are ignored without launching
        // anything.
        if (activity.isFinishing || activity.isDestroyed || userId <= 0) return
        // PublicUserActivity finishes with RESULT_OK when a friend action succeeded there.
        var launcher: ActivityResultLauncher<Intent>? = null
        // Registering on the registry directly works after onCreate. The launcher unregisters
        // itself on its first result, so each show call gets exactly one callback.
        launcher = activity.activityResultRegistry.register(
            "PublicUserDialog",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            if (result.resultCode == Activity.RESULT_OK) onFriendshipChanged()
        }
        launcher.launch(Intent(activity, PublicUserActivity::class.java).putExtra(PublicUserActivity.EXTRA_USER_ID, userId))
    }
}
