package com.zenmetix.mobilitymap

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import okhttp3.Response

internal fun ProfilePanelBinder.handleChangePasswordResponse(response: Response, dialog: AlertDialog) {
    if (response.isSuccessful) {
        Toast.makeText(activity, R.string.settings_password_changed, Toast.LENGTH_LONG).show()
        dialog.dismiss()
        return
    }
    // Any failed status, not only a wrong password, shows this and leaves the dialog open.
    Toast.makeText(activity, R.string.settings_wrong_old_password, Toast.LENGTH_SHORT).show()
}
