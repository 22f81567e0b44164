package com.zenmetix.mobilitymap

import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows a user's avatar image, or the initials of the name when there is none. */
object AvatarLoader {

    // A blank URL or the literal text "null" means no avatar: the initials show at once.
    // Otherwise the image is downloaded and replaces the initials once it decodes.
    fun bind(image: ImageView, initials: TextView, displayName: String, username: String, avatarUrl: String?) {
        val url = avatarUrl?.takeIf { it.isNotBlank() && it != "null" }
        if (url == null) {
            applyAvatar(null, image, initials, displayName, username)
            return
        }
        CoroutineScope(Dispatchers.IO).launch { fetchAndApplyAvatar(url, image, initials, displayName, username) }
    }

    // Uses the first character of the trimmed display name, or the username if the name is blank.
    // Examples: "  maria " gives "M", ("", "jo") gives "J", and both blank gives "?".
    fun avatarInitials(displayName: String, username: String): String {
        val source = displayName.trim().ifEmpty { username.trim() }
        val first = source.firstOrNull() ?: return "?"
        return first.uppercaseChar().toString()
    }
}
