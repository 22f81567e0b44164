/*
 * Shows a short toast reporting a network error while changing the password.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast

internal fun ProfilePanelBinder.showChangePasswordNetworkError() {
    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
}
