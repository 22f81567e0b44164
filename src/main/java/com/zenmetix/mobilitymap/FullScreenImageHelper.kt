/*
 * Shows an image from a URL in a full-screen dialog with close and rotate buttons. The dialog is
 * inflated and wired first, then a coroutine on the activity's lifecycle scope downloads and
 * decodes the bitmap, and dismissing the dialog cancels that coroutine.
 */
package com.zenmetix.mobilitymap

import android.app.Dialog
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

object FullScreenImageHelper {
    fun show(activity: AppCompatActivity, imageUrl: String) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_fullscreen_image)

        val imageView = dialog.findViewById<ZoomableImageView>(R.id.fullScreenImageView)
        val btnClose = dialog.findViewById<View>(R.id.btnCloseFullScreen)
        val btnRotate = dialog.findViewById<View>(R.id.btnRotateFullScreen)

        btnClose.setOnClickListener { dialog.dismiss() }
        btnRotate.setOnClickListener { imageView.rotateClockwise() }

        // execute() blocks, so the download runs on the IO dispatcher and views are touched only
        // back on Main. It ends with the activity, or when the dialog is closed.
        val download = activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(imageUrl).build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A missing body or bytes that are not a decodable image give a null
                        // bitmap, which is still passed to the view.
                        val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, activity.getString(R.string.photo_load_error), Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }

        // Registered before show so that any dismissal stops the download.
        dialog.setOnDismissListener { download.cancel() }
        dialog.show()
    }
}
