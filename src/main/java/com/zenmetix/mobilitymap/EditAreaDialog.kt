/*
 * Shows a dialog that edits a map segment's name, note, condition color and photos, or proposes
 * such changes, and then hands the result to MainActivity. Its inputs come from the fragment
 * arguments, and it fetches the segment's existing photos from the server as thumbnails. Each
 * newly picked gallery image is uploaded to a temporary endpoint right away, while the dialog
 * stays open. A new photo lives in selectedPhotos as an UploadingPhoto, and its flags drive the
 * spinner and X button that updateNewPhotosUI redraws. Save stays blocked while any upload is
 * pending, and in edit mode it also sends the existing photos the user removed.
 */
package com.zenmetix.mobilitymap

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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

/**
 * The no-argument constructor is the one the system uses on recreation, so it must stay.
 */
class EditAreaDialog() : DialogFragment() {

    // Kept in the arguments, so the dialog comes back with them when the system recreates it.
    constructor(segmentId: Int, initialName: String, initialNote: String, initialColorHex: String, initialPhotos: List<String>, isProposeMode: Boolean = false) : this() {
        // The keys written here must match the ones the getters below read.
        arguments = Bundle().apply {
            putInt("segmentId", segmentId); putString("initialName", initialName); putString("initialNote", initialNote)
            putString("initialColorHex", initialColorHex); putStringArrayList("initialPhotos", ArrayList(initialPhotos)); putBoolean("isProposeMode", isProposeMode)
        }
    }
    /**
     * Each getter reads the arguments bundle on every access, and requireArguments throws if the
     * fragment was created without arguments.
     */
    private val segmentId: Int get() = requireArguments().getInt("segmentId")
    /**
     * For a missing key or a null value, getString with a default returns "", so these string
     * getters never yield null.
     */
    private val initialName: String get() = requireArguments().getString("initialName", "")
    private val initialNote: String get() = requireArguments().getString("initialNote", "")
    private val initialColorHex: String get() = requireArguments().getString("initialColorHex", "")
    /**
     * A missing photo list becomes an empty list, so the count checks and the existing-photo loop
     * simply see zero photos.
     */
    private val initialPhotos: List<String> get() = requireArguments().getStringArrayList("initialPhotos").orEmpty()
    private val isProposeMode: Boolean get() = requireArguments().getBoolean("isProposeMode")

    /**
     * The three hex strings do two jobs: they are the colors drawn on the swatches, and they are
     * the values passed to MainActivity on save.
     */
    private val COLOR_RED = "#E63946"
    private val COLOR_ORANGE = "#FF8C00"
    private val COLOR_GREEN = "#00C853"

    /**
     * Holds "RED", "ORANGE" or "GREEN". Only updateColors writes it, and Save reads it to choose
     * the hex value.
     */
    private var selectedCondition = "GREEN"
    private val photosToDelete = mutableListOf<String>() // Existing photos to delete on the server; sent in edit mode only
    private val selectedPhotos = mutableListOf<UploadingPhoto>() // Newly added photos: gallery picks held in memory

    /**
     * Each picked image is tracked until its temporary upload returns a server filename. As a data
     * class, it compares all three properties for contains and remove. Picks with a duplicate uri
     * are skipped, so entries in the list stay distinct.
     */
    data class UploadingPhoto(
        val uri: Uri,
        var isUploading: Boolean = true,
        var serverFilename: String? = null
    )

    /**
     * Registered at construction, as the activity-result API requires. The picker itself lets the
     * user pick at most 3 items, but the loop below also enforces the overall limit of 3 photos.
     */
    private val pickMultipleMedia = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isNotEmpty()) {
            var added = false
            for (uri in uris) {
                // The count is recomputed on each pass, so it grows as photos are added. Example
                // in propose mode: 2 existing photos and 3 picks give 2 on the first pass, so one
                // photo is added; the next pass gives 3, shows the toast and stops.
                val currentTotalPhotos = if (isProposeMode) initialPhotos.size + selectedPhotos.size else (initialPhotos.size - photosToDelete.size) + selectedPhotos.size

                if (currentTotalPhotos >= 3) {
                    Toast.makeText(context, getString(R.string.photo_limit_3), Toast.LENGTH_SHORT).show()
                    break
                }

                // The same uri picked again is skipped, so no photo is uploaded twice.
                if (selectedPhotos.none { it.uri == uri }) {
                    val photoItem = UploadingPhoto(uri)
                    selectedPhotos.add(photoItem)
                    added = true

                    // The upload starts as soon as the photo is added. If the view is gone, the
                    // item stays in the list with isUploading still true.
                    view?.let { uploadPhotoToServer(photoItem, it) }
                }
            }
            if (added) {
                // The list is redrawn once after the loop, not once per photo.
                view?.let { updateNewPhotosUI(it) }
            }
        }
    }

    /**
     * Runs the upload on an IO coroutine and returns to the main thread for each UI change. The
     * view captured here is the one redrawn when the upload finishes.
     */
    private fun uploadPhotoToServer(item: UploadingPhoto, view: View) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // If the fragment is detached before the coroutine runs, it quits with no upload
                // and no UI change.
                val ctx = context ?: return@launch
                // The request body is the JPEG bytes that ImageUploadHelper produces from the
                // picked uri, not the raw file.
                val jpegBytes = ImageUploadHelper.readOrientedJpegBytes(ctx, item.uri)
                val mediaType = "image/jpeg".toMediaTypeOrNull()
                val requestFile = jpegBytes.toRequestBody(mediaType)

                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "temp.jpg", requestFile)
                    .build()

                val request = Request.Builder()
                    .url("https://segments-api.example/api/segments/upload-temp")
                    .post(multipartBody)
                    .build()

                // execute blocks, which is acceptable here only because this coroutine runs on
                // Dispatchers.IO. The use block closes the response whichever branch is taken.
                NetworkManager.uploadClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val jsonObject = JSONObject(responseBody)
                        // optString returns "" when the key is absent, so a success reply with no
                        // filename still marks the upload as done.
                        val filename = jsonObject.optString("filename")
                        withContext(Dispatchers.Main) {
                            // If the item has left the list, or the dialog has closed, before its
                            // upload returns, the uploaded file is deleted on the server rather
                            // than kept.
                            if (isAdded && selectedPhotos.contains(item)) {
                                item.isUploading = false
                                item.serverFilename = filename
                                updateNewPhotosUI(view)
                            } else {
                                deletePhotoFromServer(filename)
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // If the dialog is already closed, nothing is shown or changed.
                            if (!isAdded) return@withContext
                            Toast.makeText(context, getString(R.string.server_error, response.code), Toast.LENGTH_LONG).show()
                            // A failed upload is dropped from the list, so it never blocks Save or
                            // counts toward the photo limit.
                            selectedPhotos.remove(item)
                            updateNewPhotosUI(view)
                        }
                    }
                }
            } catch (e: Exception) {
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
     * Fire-and-forget request on its own IO coroutine. The response is ignored and any error is
     * swallowed, so the caller gets no result.
     */
    private fun deletePhotoFromServer(filename: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonBody = JSONObject().apply {
                    put("filename", filename)
                    put("segmentId", "null")
                }
                val requestBody = jsonBody.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder().url("https://segments-api.example/api/segments/delete-photo").post(requestBody).build()
                NetworkManager.client.newCall(request).execute().use { }
            } catch (e: Exception) { }
        }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen width, with its height fitted to the
        // content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_create_segment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvPointsCount = view.findViewById<TextView>(R.id.tvPointsCount)
        val etName = view.findViewById<EditText>(R.id.etName)
        val etNote = view.findViewById<EditText>(R.id.etNote)
        val btnPickPhotos = view.findViewById<Button>(R.id.btnPickPhotos)
        val btnSave = view.findViewById<Button>(R.id.btnSaveArea)
        val btnCancel = view.findViewById<Button>(R.id.dialogCancelSegmentBtn)
        val colorRed = view.findViewById<View>(R.id.colorRed)
        val colorOrange = view.findViewById<View>(R.id.colorOrange)
        val colorGreen = view.findViewById<View>(R.id.colorGreen)
        val existingPhotosContainer = view.findViewById<LinearLayout>(R.id.existingPhotosContainer)
        val llExistingPhotos = view.findViewById<LinearLayout>(R.id.llExistingPhotos)

        tvPointsCount.visibility = View.GONE
        etName.setText(initialName)

        // A note stored as the literal text "null" is treated the same as an empty note.
        if (initialNote != "null" && initialNote.isNotBlank()) {
            etNote.setText(initialNote)
        }

        btnSave.text = if (isProposeMode) getString(R.string.segment_propose_submit) else getString(R.string.save_changes)

        if (initialPhotos.isNotEmpty()) {
            existingPhotosContainer.visibility = View.VISIBLE
            // Thumbnail sizes are given in dp and converted to pixels. At density 2.0, these
            // become 160 px thumbnails, 16 px gaps and a 48 px X button.
            val sizePx = (80 * resources.displayMetrics.density).toInt()
            val marginPx = (8 * resources.displayMetrics.density).toInt()
            val crossSizePx = (24 * resources.displayMetrics.density).toInt()

            for (filename in initialPhotos) {
                val frameLayout = FrameLayout(requireContext()).apply {
                    val params = LinearLayout.LayoutParams(sizePx, sizePx)
                    params.setMargins(0, 0, marginPx, 0)
                    layoutParams = params
                }

                val imageView = ImageView(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.LTGRAY)
                }
                frameLayout.addView(imageView)

                // The X delete button is added in edit mode only, not in propose mode.
                if (!isProposeMode) {
                    val deleteIcon = TextView(requireContext()).apply {
                        val params = FrameLayout.LayoutParams(crossSizePx, crossSizePx).apply { gravity = Gravity.TOP or Gravity.END }
                        layoutParams = params
                        text = "X"
                        textSize = 12f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        setBackgroundColor(Color.parseColor("#99000000"))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener {
                            // The removal is only recorded here and does not contact the server.
                            // The list is sent with the edit on save, and Cancel discards it.
                            photosToDelete.add(filename)
                            llExistingPhotos.removeView(frameLayout)
                            // When the last existing photo is removed, the whole section is
                            // hidden.
                            if (llExistingPhotos.childCount == 0) existingPhotosContainer.visibility = View.GONE
                        }
                    }
                    frameLayout.addView(deleteIcon)
                }
                llExistingPhotos.addView(frameLayout)

                // Each thumbnail is fetched in its own coroutine. On failure, the gray placeholder
                // background stays.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val request = Request.Builder().url("https://segments-api.example/api/segments/photo/$filename").build()
                        NetworkManager.client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                // decodeStream may return null for data it cannot decode, which
                                // leaves the ImageView empty.
                                val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
                                withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
                            }
                        }
                    } catch (e: Exception) {}
                }
            }
        }

        btnPickPhotos.setOnClickListener {
            // Same count as in the picker callback. Example in edit mode: 3 existing photos, 1
            // marked for deletion and 1 new photo give (3 − 1) + 1 = 3, so the picker is not
            // opened.
            val currentTotalPhotos = if (isProposeMode) initialPhotos.size + selectedPhotos.size else (initialPhotos.size - photosToDelete.size) + selectedPhotos.size

            if (currentTotalPhotos >= 3) {
                val msg = if (isProposeMode) getString(R.string.photo_max_with_existing) else getString(R.string.photo_limit_reached)
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            } else {
                pickMultipleMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }

        // The match ignores case, so "#e63946" selects RED. Any value that is empty or not in the
        // list falls back to GREEN.
        when (initialColorHex.uppercase()) {
            COLOR_RED -> updateColors(colorRed, colorOrange, colorGreen, "RED")
            COLOR_ORANGE -> updateColors(colorRed, colorOrange, colorGreen, "ORANGE")
            COLOR_GREEN -> updateColors(colorRed, colorOrange, colorGreen, "GREEN")
            else -> updateColors(colorRed, colorOrange, colorGreen, "GREEN")
        }

        colorRed.setOnClickListener { updateColors(colorRed, colorOrange, colorGreen, "RED") }
        colorOrange.setOnClickListener { updateColors(colorRed, colorOrange, colorGreen, "ORANGE") }
        colorGreen.setOnClickListener { updateColors(colorRed, colorOrange, colorGreen, "GREEN") }

        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            // A blank name shows an error on the field and keeps the dialog open.
            if (name.isEmpty()) { etName.error = getString(R.string.enter_name); return@setOnClickListener }

            // Photos still uploading have no server filename yet, so saving now would leave them
            // out.
            if (selectedPhotos.any { it.isUploading }) {
                Toast.makeText(context, getString(R.string.wait_photo_upload), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val selectedHex = when (selectedCondition) { "RED" -> COLOR_RED; "ORANGE" -> COLOR_ORANGE; else -> COLOR_GREEN }
            // Only photos that finished uploading have a filename, so they are the only ones sent.
            val finalUploadedFilenames = selectedPhotos.mapNotNull { it.serverFilename }
            // If the host activity is not MainActivity, the click does nothing and the dialog
            // stays open.
            val activity = activity as? MainActivity ?: return@setOnClickListener
            val cleanNote = etNote.text.toString().trim()

            if (isProposeMode) {
                // Propose mode never sends photosToDelete, because the X buttons that fill it
                // exist only in edit mode.
                activity.submitProposeUpdateToServer(segmentId, name, cleanNote, selectedHex, finalUploadedFilenames)
            } else {
                activity.submitEditSegmentToServer(segmentId, name, cleanNote, selectedHex, finalUploadedFilenames, photosToDelete)
            }

            // Dismissal happens right after the submit call is made. Any result from the server is
            // left to MainActivity.
            dismiss()
        }

        btnCancel.setOnClickListener { dismiss() }
    }

    /**
     * The stroke width of 8 is in raw pixels, not dp, so it looks thinner on denser screens.
     */
    private fun setViewBorder(colorView: View, hexColor: String, isSelected: Boolean) {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(hexColor))
            if (isSelected) { setStroke(8, Color.BLACK) }
        }
        colorView.background = drawable
    }

    /**
     * Exactly one of the three swatches gets the black border. The choice is stored in
     * selectedCondition for Save.
     */
    private fun updateColors(colorRed: View, colorOrange: View, colorGreen: View, selected: String) {
        selectedCondition = selected
        setViewBorder(colorRed, COLOR_RED, selected == "RED")
        setViewBorder(colorOrange, COLOR_ORANGE, selected == "ORANGE")
        setViewBorder(colorGreen, COLOR_GREEN, selected == "GREEN")
    }

    /**
     * Rebuilds the whole new-photo row from selectedPhotos on every call, so any change to the
     * list must be followed by a call here. Each rebuild loads the previews again.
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
        val sizePx = (80 * resources.displayMetrics.density).toInt()
        val marginPx = (8 * resources.displayMetrics.density).toInt()
        val crossSizePx = (24 * resources.displayMetrics.density).toInt()

        for (item in selectedPhotos) {
            val frameLayout = FrameLayout(requireContext()).apply {
                val params = LinearLayout.LayoutParams(sizePx, sizePx)
                params.setMargins(0, 0, marginPx, 0)
                layoutParams = params
            }
            val imageView = ImageView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.LTGRAY)
            }
            val ctx = requireContext()
            // Each preview is decoded off the main thread from the local uri, so it does not
            // depend on the upload. If it returns null, the gray placeholder stays.
            CoroutineScope(Dispatchers.IO).launch {
                val previewBitmap = ImageUploadHelper.loadPreviewBitmap(ctx, item.uri)
                withContext(Dispatchers.Main) {
                    if (previewBitmap != null) imageView.setImageBitmap(previewBitmap)
                }
            }

            val progressBar = ProgressBar(requireContext()).apply {
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                layoutParams = params
                // The spinner and the X button are shown in turn: the spinner while the upload is
                // running, the X only after it ends. A photo therefore cannot be removed in the
                // middle of its upload.
                visibility = if (item.isUploading) View.VISIBLE else View.GONE
            }

            val deleteIcon = TextView(requireContext()).apply {
                val params = FrameLayout.LayoutParams(crossSizePx, crossSizePx).apply { gravity = Gravity.TOP or Gravity.END }
                layoutParams = params
                text = "X"
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#99000000"))
                isClickable = true
                isFocusable = true
                visibility = if (item.isUploading) View.GONE else View.VISIBLE
                setOnClickListener {
                    // Removing the item before the server call makes a late upload reply see that
                    // the item is gone. A file that was already uploaded is deleted here by its
                    // filename.
                    selectedPhotos.remove(item)
                    updateNewPhotosUI(view)
                    item.serverFilename?.let { deletePhotoFromServer(it) }
                }
            }

            // Children are stacked in the order they are added, so the spinner and the X button
            // are drawn on top of the image.
            frameLayout.addView(imageView)
            frameLayout.addView(progressBar)
            frameLayout.addView(deleteIcon)
            llNewPhotos.addView(frameLayout)
        }
    }
}
