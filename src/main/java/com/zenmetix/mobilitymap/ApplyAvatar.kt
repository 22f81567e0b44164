/*
 * Makes exactly one of the image and initials views visible.
 */
package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Shows the avatar bitmap, or the initials when there is none. */
internal fun applyAvatar(bitmap: Bitmap?, image: ImageView, initials: TextView, displayName: String, username: String) {
    if (bitmap != null) {
        image.setImageBitmap(bitmap)
        image.visibility = View.VISIBLE
        initials.visibility = View.GONE
    } else {
        image.visibility = View.GONE
        initials.visibility = View.VISIBLE
        // Only this branch sets the initials; the hidden image view keeps whatever bitmap it last
        // held.
        initials.text = AvatarLoader.avatarInitials(displayName, username)
    }
}
