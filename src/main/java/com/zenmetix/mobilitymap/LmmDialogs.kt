/*
 * Builds and shows alert dialogs with the LmmAlertDialog theme and gives their negative, neutral
 * and positive buttons the secondary text colour once the dialog appears.
 */
package com.zenmetix.mobilitymap

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

object LmmDialogs {

    fun builder(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(context, R.style.LmmAlertDialog)

    fun styleButtons(dialog: AlertDialog) {
        // The colours are set in the show listener because buttons are only available once the
        // dialog is shown; safe calls let a missing button be skipped.
        dialog.setOnShowListener {
            val accent = ContextCompat.getColor(dialog.context, R.color.lmm_text_secondary)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(accent)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(accent)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(accent)
        }
    }

    /**
     * styleButtons runs before show() so its listener is in place when the dialog first appears.
     */
    fun show(context: Context, configure: AlertDialog.Builder.() -> Unit): AlertDialog {
        val dialog = builder(context).apply(configure).create()
        styleButtons(dialog)
        dialog.show()
        return dialog
    }
}
