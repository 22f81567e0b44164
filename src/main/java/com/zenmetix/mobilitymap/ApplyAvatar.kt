package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.view.View

/** Shows the avatar bitmap, or the initials when there is none. */
private fun applyAvatar(bitmap: Bitmap?, binder: ProfilePanelBinder, displayName: String, username: String) {
    // After either branch, exactly one of the image and the initials is visible.
    if (bitmap != null) {
        binder.imgAvatar.setImageBitmap(bitmap)
        binder.imgAvatar.visibility = View.VISIBLE
        binder.tvAvatarInitials.visibility = View.GONE
    } else {
        binder.imgAvatar.visibility = View.GONE
        binder.tvAvatarInitials.visibility = View.VISIBLE
        binder.tvAvatarInitials.text = binder.avatarInitials(displayName, username)
    }
}
