/*
 * A dialog where the user names a new area, picks one of three condition colours, may mark it as
 * filled, and attaches up to three photos before the data goes to MainActivity. Each picked photo
 * starts uploading at once on the IO dispatcher, and the server filename it gets back is stored on
 * its UploadingPhoto. The picker callback, upload results, delete icons and the save button all
 * read or change selectedPhotos on the main thread, and the thumbnail row is rebuilt from that
 * list after each change. Save is refused while any photo is still uploading. Removing a photo, or
 * an upload that finishes after its photo was removed or the dialog was detached, sends a request
 * to delete the server copy.
 */
package com.zenmetix.mobilitymap

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class CreateAreaDialog() : DialogFragment() {

    // Kept in the arguments, so the dialog comes back with them when the system recreates it.
    constructor(pointsCount: Int, allowFill: Boolean = false) : this() {
        arguments = Bundle().apply { putInt("pointsCount", pointsCount); putBoolean("allowFill", allowFill) }
    }
    /**
     * requireArguments throws if the dialog was built with the no-argument constructor and no
     * arguments were set, so both getters need the secondary constructor or a restored instance.
     */
    private val pointsCount: Int get() = requireArguments().getInt("pointsCount")
    private val allowFill: Boolean get() = requireArguments().getBoolean("allowFill")

    /**
     * These hex strings both paint the swatches and are the colour value passed to MainActivity on
     * save.
     */
    private val COLOR_RED = "#E63946"
    private val COLOR_ORANGE = "#FF8C00"
    private val COLOR_GREEN = "#00C853"
    /**
     * One of "RED", "ORANGE" or "GREEN". onViewCreated resets it to GREEN each time the view is
     * built.
     */
    private var selectedCondition = "GREEN"

    /**
     * Holds one picked image. isUploading stays true until the upload succeeds, and serverFilename
     * is set at the same moment. A failed upload removes the item from the list, so a listed photo
     * is either uploading or has a filename.
     */
    data class UploadingPhoto(
        val uri: Uri,
        var isUploading: Boolean = true,
        var serverFilename: String? = null
    )
    val selectedPhotos = mutableListOf<UploadingPhoto>()

    /**
     * The picker caps one launch at 3 images, and the loop also stops once the list holds 3 in
     * total. For example, with 2 already kept and 3 new picked, the first new one is added, then
     * the toast shows and the rest are dropped. A URI that is already in the list is skipped
     * without a message.
     */
    private val pickMultipleMedia =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
            if (uris.isNotEmpty()) {
                var added = false
                for (uri in uris) {
                    if (selectedPhotos.size >= 3) {
                        Toast.makeText(context, getString(R.string.photo_max_3), Toast.LENGTH_SHORT).show()
                        break
                    }
                    if (!selectedPhotos.any { it.uri == uri }) {
                        val photoItem = UploadingPhoto(uri)
                        selectedPhotos.add(photoItem)
                        added = true
                        view?.let { uploadPhotoToServer(photoItem, it) }
                    }
                }
                // The row is rebuilt once after the loop, not once for each added photo.
                if (added) {
                    view?.let { updateNewPhotosUI(it) }
                }
            }
        }

    /**
     * Reads the image as an oriented JPEG, posts it as the multipart field "photo", and takes
     * "filename" from the JSON reply. The coroutine is not tied to the fragment's lifecycle, so
     * every UI step is checked against isAdded first.
     */
    private fun uploadPhotoToServer(item: UploadingPhoto, view: View) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // If the fragment is already detached, the coroutine returns here without
                // uploading.
                val ctx = context ?: return@launch
                val bytes = ImageUploadHelper.readOrientedJpegBytes(ctx, item.uri)
                val reqFile = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "temp.jpg", reqFile).build()
                val request = Request.Builder().url("https://server.example/api/segments/upload-temp").post(body).build()
                // use closes the response whichever branch runs.
                NetworkManager.uploadClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val jsonResponse = JSONObject(responseBody)
                        val filename = jsonResponse.optString("filename")
                        withContext(Dispatchers.Main) {
                            // The upload can finish after the user removed this photo or closed
                            // the dialog. The server copy is then deleted so that no unused file
                            // stays behind.
                            if (isAdded && selectedPhotos.contains(item)) {
                                item.isUploading = false
                                item.serverFilename = filename
                                updateNewPhotosUI(view)
                            } else {
                                deletePhotoFromServer(filename)
                            }
                        }
                    } else {
                        // On a non-success status the photo is removed, so it cannot block save by
                        // staying in the uploading state.
                        withContext(Dispatchers.Main) {
                            // getString needs an attached fragment, so a detached dialog skips the
                            // toast and the list update.
                            if (!isAdded) return@withContext
                            Toast.makeText(context, getString(R.string.server_error, response.code), Toast.LENGTH_LONG).show()
                            selectedPhotos.remove(item)
                            updateNewPhotosUI(view)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches errors from reading the file, from the call itself, and from parsing the
                // JSON in the success branch. Each of these drops the photo in the same way.
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    Toast.makeText(context, getString(R.string.network_error_detail, e.message ?: ""), Toast.LENGTH_LONG).show()
                    selectedPhotos.remove(item)
                    updateNewPhotosUI(view)
                }
            }
        }
    }

    /**
     * Fire-and-forget JSON POST carrying the filename and a segmentId field. The response is only
     * closed, and failures are not reported.
     */
    private fun deletePhotoFromServer(filename: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject()
                json.put("filename", filename)
                json.put("segmentId", "null")
                val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val req = Request.Builder().url("https://server.example/api/segments/delete-photo").post(body).build()
                NetworkManager.client.newCall(req).execute().use { }
            } catch (e: Exception) {
                // Network failures are ignored
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to the full window width, with its height following the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_create_segment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvPointsCount     = view.findViewById<TextView>(R.id.tvPointsCount)
        val etName            = view.findViewById<EditText>(R.id.etName)
        val etNote            = view.findViewById<EditText>(R.id.etNote)
        val btnPickPhotos     = view.findViewById<Button>(R.id.btnPickPhotos)
        val cbFill            = view.findViewById<CheckBox>(R.id.cbFillSegment)
        val btnSave           = view.findViewById<Button>(R.id.btnSaveArea)
        val btnCancel         = view.findViewById<Button>(R.id.dialogCancelSegmentBtn)

        val colorRed          = view.findViewById<View>(R.id.colorRed)
        val colorOrange       = view.findViewById<View>(R.id.colorOrange)
        val colorGreen        = view.findViewById<View>(R.id.colorGreen)
        val existingContainer = view.findViewById<LinearLayout>(R.id.existingPhotosContainer)

        // Nothing in this class fills this container, so it stays hidden.
        existingContainer.visibility = View.GONE
        cbFill.visibility = if (allowFill) View.VISIBLE else View.GONE

        tvPointsCount.text = getString(R.string.points_count, pointsCount)

        // A new drawable is built on each call. The selected swatch gets an 8-pixel black stroke.
        fun setViewBorder(colorView: View, hexColor: String, isSelected: Boolean) {
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.setColor(Color.parseColor(hexColor))
            if (isSelected) drawable.setStroke(8, Color.BLACK)
            colorView.background = drawable
        }

        // Stores the choice and repaints all three swatches, so exactly one has the border.
        fun updateColors(colorRed: View, colorOrange: View, colorGreen: View, selected: String) {
            selectedCondition = selected
            setViewBorder(colorRed, COLOR_RED, selected == "RED")
            setViewBorder(colorOrange, COLOR_ORANGE, selected == "ORANGE")
            setViewBorder(colorGreen, COLOR_GREEN, selected == "GREEN")
        }

        btnPickPhotos.setOnClickListener {
            // Same limit as the picker callback, checked here so the picker does not open at all
            // when the list is full.
            if (selectedPhotos.size >= 3) {
                Toast.makeText(context, getString(R.string.already_3_photos), Toast.LENGTH_SHORT).show()
            } else {
                pickMultipleMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }

        // Draws the initial state, with GREEN selected to match the field's default.
        updateColors(colorRed, colorOrange, colorGreen, "GREEN")
        colorRed.setOnClickListener    { updateColors(colorRed, colorOrange, colorGreen, "RED") }
        colorOrange.setOnClickListener { updateColors(colorRed, colorOrange, colorGreen, "ORANGE") }
        colorGreen.setOnClickListener  { updateColors(colorRed, colorOrange, colorGreen, "GREEN") }

        // Checks run in this order: a non-blank name, then enough points for a fill, then no
        // upload still running. The first check that fails shows its message and stops.
        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) { etName.error = getString(R.string.enter_name); return@setOnClickListener }

            val filled = allowFill && cbFill.isChecked
            // A filled area needs at least three points. For example, 2 points with the box
            // checked are refused.
            if (filled && pointsCount < 3) {
                Toast.makeText(context, R.string.fill_segment_min_points, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (selectedPhotos.any { it.isUploading }) {
                Toast.makeText(context, getString(R.string.wait_photo_upload), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Anything other than RED or ORANGE falls back to green.
            val hexColor = when (selectedCondition) {
                "RED"    -> COLOR_RED
                "ORANGE" -> COLOR_ORANGE
                else     -> COLOR_GREEN
            }
            // After the uploading check, each remaining photo has a filename, so mapNotNull drops
            // nothing here.
            val uploadedFilenames = selectedPhotos.mapNotNull { it.serverFilename }

            // If the host is not MainActivity, nothing is submitted, but the dialog still closes.
            val mainActivity = activity as? MainActivity
            mainActivity?.submitNewSegmentToServer(name, etNote.text.toString().trim(), hexColor, uploadedFilenames, filled)

            dismiss()
        }

        btnCancel.setOnClickListener { dismiss() }
    }

    /**
     * Clears the row and rebuilds every thumbnail from selectedPhotos, hiding the whole section
     * when the list is empty.
     */
    private fun updateNewPhotosUI(view: View) {
        val newPhotosContainer = view.findViewById<LinearLayout>(R.id.newPhotosContainer)
        val llNewPhotos = view.findViewById<LinearLayout>(R.id.llNewPhotos)
        llNewPhotos.removeAllViews()

        if (selectedPhotos.isEmpty()) {
            newPhotosContainer.visibility = View.GONE
            return
        }
        newPhotosContainer.visibility = View.VISIBLE

        // Converts dp to pixels. For example, at density 2.0 the thumbnail is 160 px with a 16 px
        // gap.
        val sizePx = (80 * resources.displayMetrics.density).toInt()
        val marginPx = (8 * resources.displayMetrics.density).toInt()
        val crossSizePx = (24 * resources.displayMetrics.density).toInt()

        for (item in selectedPhotos) {
            val frameLayout = FrameLayout(requireContext())
            val params = LinearLayout.LayoutParams(sizePx, sizePx).apply { setMargins(0, 0, marginPx, 0) }
            frameLayout.layoutParams = params

            val imageView = ImageView(requireContext())
            imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setBackgroundColor(Color.LTGRAY)

            val ctx = requireContext()
            // Each rebuild decodes the preview again off the main thread. A null bitmap leaves the
            // grey background in place.
            CoroutineScope(Dispatchers.IO).launch {
                val bmp = ImageUploadHelper.loadPreviewBitmap(ctx, item.uri)
                withContext(Dispatchers.Main) {
                    if (bmp != null) imageView.setImageBitmap(bmp)
                }
            }

            val progressBar = ProgressBar(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                // The spinner and the delete icon are opposites, so a photo can only be removed
                // once its upload has finished.
                visibility = if (item.isUploading) View.VISIBLE else View.GONE
            }

            val deleteIcon = TextView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(crossSizePx, crossSizePx).apply { gravity = Gravity.TOP or Gravity.END }
                text = "X"
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#99000000"))
                isClickable = true
                isFocusable = true
                visibility = if (item.isUploading) View.GONE else View.VISIBLE
                // The item is removed and the row redrawn first, then the server copy is deleted
                // if a filename is known.
                setOnClickListener {
                    selectedPhotos.remove(item)
                    updateNewPhotosUI(view)
                    item.serverFilename?.let { deletePhotoFromServer(it) }
                }
            }

            frameLayout.addView(imageView)
            frameLayout.addView(progressBar)
            frameLayout.addView(deleteIcon)
            llNewPhotos.addView(frameLayout)
        }
    }
}
