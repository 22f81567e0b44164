package com.zenmetix.mobilitymap

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

object PublicUserDialog {
    fun show(
        activity: AppCompatActivity,
        userId: Int,
        @Suppress("UNUSED_PARAMETER") onFriendshipChanged: () -> Unit = {}
    ) {
        // Does nothing when the activity is finishing or destroyed, or when userId is zero or
        // negative.
        if (activity.isFinishing || activity.isDestroyed || userId <= 0) return
        activity.startActivity(Intent(activity, PublicUserActivity::class.java).putExtra("extra_user_id", userId))
    }
}
