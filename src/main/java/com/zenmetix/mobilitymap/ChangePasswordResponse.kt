package com.zenmetix.mobilitymap

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import okhttp3.Response

internal fun ProfilePanelBinder.handleChangePasswordResponse(response: Response, dialog: AlertDialog, errorBody: String?) {
    if (response.isSuccessful) {
        Toast.makeText(activity, R.string.settings_password_changed, Toast.LENGTH_LONG).show()
        dialog.dismiss()
        return
    }
    // Any failed status shows the server's message, or this one when it sends none, and leaves
    // the dialog open.
    val message = ApiResponseHelper.parseErrorMessage(errorBody, activity.getString(R.string.settings_wrong_old_password))
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
