package com.zenmetix.mobilitymap

import android.widget.Toast

/** Clears the avatar loading state and reports that the upload failed. */
internal fun showAvatarUploadFailure(binder: ProfilePanelBinder) {
    // No response arrives on this path, so loading must be cleared here.
    binder.setAvatarLoading(false)
    Toast.makeText(binder.activity, R.string.profile_avatar_error, Toast.LENGTH_SHORT).show()
}
