/*
 * Shows a modal dialog where the user zooms a bitmap inside a circular crop view and, on save,
 * passes JPEG bytes from that view to onCropped. The seek bar drives the crop view's zoom, Cancel
 * or a back press just dismisses, and the dismiss listener recycles the source bitmap unless a
 * crop was saved.
 */
package com.zenmetix.mobilitymap

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

object AvatarCropDialog {

    fun show(activity: AppCompatActivity, source: Bitmap, onCropped: (ByteArray) -> Unit) {
        // Returns without showing anything and without recycling source.
        if (activity.isFinishing || activity.isDestroyed) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_avatar_crop, null)
        val cropView = view.findViewById<CircleAvatarCropView>(R.id.avatarCropView)
        val seekZoom = view.findViewById<SeekBar>(R.id.seekCropZoom)
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnCropCancel)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnCropSave)

        cropView.setImage(source)
        seekZoom.progress = 0
        seekZoom.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress linearly onto the zoom range: progress 0 gives ZOOM_MIN, 100 gives
                // the midpoint, 200 gives ZOOM_MAX.
                val zoom = CircleAvatarCropView.ZOOM_MIN + (progress / 200f) * (CircleAvatarCropView.ZOOM_MAX - CircleAvatarCropView.ZOOM_MIN)
                cropView.setZoom(zoom)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        val dialog = LmmDialogs.builder(activity)
            .setView(view)
            .setCancelable(true)
            .create()
        
        // Read by the dismiss listener, so it must be set before dismiss() is called.
        var cropSaved = false
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            try {
                val bytes = cropView.renderCroppedJpeg()
                cropSaved = true
                dialog.dismiss()
                onCropped(bytes)
            } catch (e: Exception) {
                // Don't close dialog, let user try again
            }
        }
        // Any dismissal without a saved crop (Cancel, back, outside tap) recycles source; after a
        // save it is left alone.
        dialog.setOnDismissListener {
            if (!cropSaved && !source.isRecycled) {
                source.recycle()
            }
        }
        dialog.show()
        LmmDialogs.styleButtons(dialog)
    }
}
