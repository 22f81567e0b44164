/*
 * Shows one pending map segment, or a proposed update to one, and lets a moderator edit its name,
 * note, condition colour and photos before approving or rejecting it through MainActivity.
 * newInstance packs everything into the arguments bundle, and onCreate copies the ids, status and
 * existing photo names into fields. onViewCreated then fills the form and wires the buttons.
 * Picked photos become UploadingPhoto entries that are uploaded in the background and redrawn when
 * their upload finishes. Both approve buttons refuse to submit while any upload is still running,
 * and newPhotos is only changed on the main thread.
 */
package com.zenmetix.mobilitymap

import android.graphics.Color
import android.graphics.BitmapFactory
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
import androidx.appcompat.app.AppCompatActivity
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

class ModerationDialog : DialogFragment() {
    /**
     * Set from ARG_ID in onCreate; getInt without a default gives 0 if the key is missing, so -1
     * remains only when there are no arguments at all.
     */
    private var segmentId = -1
    private var parentId = -1
    /**
     * The value "pending_update" switches the dialog into proposal mode: the title, the
     * original-values panel, which MainActivity method is called and the reject flag all depend on
     * it.
     */
    private var status = ""
    /**
     * The hex colours use uppercase letters because setupColorPickers compares them against the
     * uppercased colour argument.
     */
    private val COLOR_RED = "#E63946"
    private val COLOR_ORANGE = "#FF8C00"
    private val COLOR_GREEN = "#00C853"
    /**
     * Always one of "RED", "ORANGE" or "GREEN"; selectedColorHex turns it back into a hex colour
     * when a button submits.
     */
    private var selectedCondition = "GREEN"
    private val initialPhotos: MutableList<String> = mutableListOf()
    /**
     * Starts as a copy of initialPhotos; together with newPhotos it counts toward the three-photo
     * limit and is sent with proposal decisions.
     */
    private val keptPhotos: MutableList<String> = mutableListOf()
    /**
     * isUploading stays true from the pick until the server answers; submits use mapNotNull, so
     * entries without a serverFilename are left out.
     */
    data class UploadingPhoto(val uri: Uri, var isUploading: Boolean = true, var serverFilename: String? = null)
    internal val newPhotos: MutableList<UploadingPhoto> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its default, including an empty photo list.
        arguments?.let {
            segmentId = it.getInt(ARG_ID)
            parentId = it.getInt(ARG_PARENT_ID, -1)
            status = it.getString(ARG_STATUS, "")
            initialPhotos.addAll(it.getStringArrayList(ARG_PHOTOS) ?: arrayListOf())
            keptPhotos.addAll(initialPhotos)
        }
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog window as wide as the screen, with its height following the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_moderation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if the dialog was created without arguments; newInstance always sets them.
        val args = requireArguments()
        val name = args.getString(ARG_NAME, "")
        val note = args.getString(ARG_NOTE, "")
        val color = args.getString(ARG_COLOR, COLOR_GREEN)
        val parentName = args.getString(ARG_PARENT_NAME)
        val parentNote = args.getString(ARG_PARENT_NOTE)

        val tvTitle = view.findViewById<TextView>(R.id.tvModerationTitle)
        val llOriginal = view.findViewById<LinearLayout>(R.id.llOriginalParent)
        val etName = view.findViewById<EditText>(R.id.etModName)
        val etNote = view.findViewById<EditText>(R.id.etModNote)
        val llPhotos = view.findViewById<LinearLayout>(R.id.llModPhotos)

        tvTitle.text = if (status == "pending_update") getString(R.string.moderation_proposal_title) else getString(R.string.moderation_segment_title)

        // The original-values panel appears only for proposals whose parent name is non-empty;
        // otherwise it keeps the visibility set in the layout.
        if (status == "pending_update" && !parentName.isNullOrEmpty()) {
            llOriginal.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvOrigName).text = getString(R.string.name_label, parentName)
            // A null or blank parent note is shown as the dash string.
            val orig = parentNote?.takeIf { it.isNotBlank() } ?: getString(R.string.dash)
            view.findViewById<TextView>(R.id.tvOrigNote).text = getString(R.string.note_with_value, orig)
        }

        etName.setText(name)
        // A blank note or the literal text "null" leaves the note field empty.
        if (note.isNotBlank() && note != "null") etNote.setText(note)
        setupColorPickers(view, color)
        loadExistingPhotos(llPhotos)

        view.findViewById<Button>(R.id.btnModAddPhoto).setOnClickListener {
            // Counts kept and new photos together, so for example 2 kept plus 1 new makes 3 and
            // shows the limit toast instead of opening the picker.
            if (keptPhotos.size + newPhotos.size < 3) {
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else {
                Toast.makeText(context, getString(R.string.max_3_photos), Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<Button>(R.id.btnApproveAsIs).setOnClickListener {
            // Failed uploads are removed from newPhotos, so only uploads still in flight block
            // this button.
            if (newPhotos.any { it.isUploading }) { Toast.makeText(context, getString(R.string.wait_photo_loading), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // If the host activity is not MainActivity, the click does nothing and the dialog
            // stays open.
            val mainActivity = activity as? MainActivity ?: return@setOnClickListener
            if (status == "pending_update") {
                // Unlike the approve-changes button, this path does not check whether the name is
                // empty before submitting the proposal.
                mainActivity.submitModerateUpdateProposal(segmentId, parentId, etName.text.toString().trim(), etNote.text.toString().trim(), selectedColorHex(view), keptPhotos, newPhotos.mapNotNull { it.serverFilename })
            } else {
                // Plain segment approval sends only the id, so any edits made in the form are
                // discarded.
                mainActivity.submitApproveSegment(segmentId)
            }
            dismiss()
        }

        view.findViewById<Button>(R.id.btnApproveChanges).setOnClickListener {
            if (newPhotos.any { it.isUploading }) { Toast.makeText(context, getString(R.string.wait_photo_loading), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val mainActivity = activity as? MainActivity ?: return@setOnClickListener
            val editedName = etName.text.toString().trim()
            // An empty trimmed name shows an error on the field, and the dialog stays open.
            if (editedName.isEmpty()) { etName.error = getString(R.string.enter_name); return@setOnClickListener }

            if (status == "pending_update") {
                mainActivity.submitModerateUpdateProposal(segmentId, parentId, editedName, etNote.text.toString().trim(), selectedColorHex(view), keptPhotos, newPhotos.mapNotNull { it.serverFilename })
            } else {
                // The segment update sends only the names of newly uploaded photos, not
                // keptPhotos.
                mainActivity.submitModerateUpdate(segmentId, editedName, etNote.text.toString().trim(), selectedColorHex(view), newPhotos.mapNotNull { it.serverFilename })
            }
            dismiss()
        }

        view.findViewById<Button>(R.id.btnReject).setOnClickListener {
            val input = EditText(requireContext()).apply {
                hint = getString(R.string.reject_reason_hint)
                // Padding values are raw pixels, not density-scaled.
                setPadding(32, 16, 32, 16)
            }
            LmmDialogs.show(requireContext()) {
                setTitle(R.string.reject_application_title)
                setView(input)
                setPositiveButton(R.string.reject_btn) { _, _ ->
                    val reason = input.text.toString().trim().ifEmpty { getString(R.string.not_specified) }
                    (activity as? MainActivity)?.submitRejectSegment(segmentId, reason, status == "pending_update")
                    // Closes this moderation dialog as well, after the reject dialog's own button
                    // is handled.
                    dismiss()
                }
                setNegativeButton(R.string.cancel, null)
            }
        }

        view.findViewById<Button>(R.id.btnModClose).setOnClickListener { dismiss() }
    }

    /**
     * Any value other than RED or ORANGE maps to green.
     */
    private fun selectedColorHex(view: View) = if (selectedCondition == "RED") COLOR_RED else if (selectedCondition == "ORANGE") COLOR_ORANGE else COLOR_GREEN

    private fun setupColorPickers(view: View, initialColor: String) {
        val red = view.findViewById<View>(R.id.modColorRed)
        val orange = view.findViewById<View>(R.id.modColorOrange)
        val green = view.findViewById<View>(R.id.modColorGreen)
        // Uppercasing lets "#e63946" match COLOR_RED; any other value, including names like "red",
        // selects green.
        when (initialColor.uppercase()) {
            COLOR_RED -> updateColorSelection("RED", red, orange, green)
            COLOR_ORANGE -> updateColorSelection("ORANGE", red, orange, green)
            else -> updateColorSelection("GREEN", red, orange, green)
        }
        red.setOnClickListener { updateColorSelection("RED", red, orange, green) }
        orange.setOnClickListener { updateColorSelection("ORANGE", red, orange, green) }
        green.setOnClickListener { updateColorSelection("GREEN", red, orange, green) }
    }

    private fun updateColorSelection(selection: String, red: View, orange: View, green: View) {
        selectedCondition = selection
        applyColorBorder(red, COLOR_RED, selection == "RED")
        applyColorBorder(orange, COLOR_ORANGE, selection == "ORANGE")
        applyColorBorder(green, COLOR_GREEN, selection == "GREEN")
    }

    private fun applyColorBorder(swatch: View, hex: String, selected: Boolean) {
        // Each call builds a new background, and only the selected swatch gets an 8-pixel black
        // border.
        swatch.background = GradientDrawable().apply { setColor(Color.parseColor(hex)); if (selected) setStroke(8, Color.BLACK) }
    }

    private fun loadExistingPhotos(container: LinearLayout) {
        // Clears the strip first because updateNewPhotosUi calls this method again on every
        // rebuild.
        container.removeAllViews()
        // Converts 80 dp to pixels, for example 160 px at density 2.0.
        val size = (80 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()
        for (filename in keptPhotos) {
            val iv = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(0, 0, margin, 0) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.LTGRAY)
            }
            val url = "https://api.example/api/segments/photo/$filename"
            // Tapping a thumbnail opens the same URL in full screen, even before its download
            // finishes.
            iv.setOnClickListener { FullScreenImageHelper.show(requireActivity() as AppCompatActivity, url) }
            container.addView(iv)

            // Each thumbnail downloads on the IO dispatcher; errors and non-success responses
            // leave the grey placeholder in place.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val req = Request.Builder().url(url).build()
                    NetworkManager.client.newCall(req).execute().use {
                        if (it.isSuccessful) {
                            // If decodeStream returns null, the ImageView is simply given no
                            // image.
                            val bmp = BitmapFactory.decodeStream(it.body?.byteStream())
                            withContext(Dispatchers.Main) { iv.setImageBitmap(bmp) }
                        }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    // At most 3 photos in total (kept plus new); extra picks are dropped
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        // When the view has already been destroyed, the picked items are ignored.
        val view = view ?: return@registerForActivityResult
        for (uri in uris) {
            // The limit is checked again for each item, so with 1 kept photo and 3 picks, two are
            // added and the third shows the toast and stops the loop.
            if (keptPhotos.size + newPhotos.size < 3) {
                val photo = UploadingPhoto(uri)
                newPhotos.add(photo)
                // The upload starts before the strip is redrawn, so the new photo appears with its
                // spinner.
                uploadPhoto(photo, view)
            } else {
                Toast.makeText(context, getString(R.string.max_3_photos), Toast.LENGTH_SHORT).show()
                break
            }
        }
        // Redraws the whole strip once after the loop, not once per photo.
        updateNewPhotosUi(view)
    }

    private fun updateNewPhotosUi(view: View) {
        val container = view.findViewById<LinearLayout>(R.id.llModPhotos)
        // Kept photos are redrawn first, then new photos are appended after them.
        loadExistingPhotos(container)
        val size = (80 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()
        for (photo in newPhotos) {
            val frame = FrameLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(0, 0, margin, 0) }
            }
            val iv = ImageView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // The context is captured on the main thread before the coroutine starts, so the
            // background code does not need to call requireContext.
            val ctx = requireContext()
            CoroutineScope(Dispatchers.IO).launch {
                // Each redraw loads the preview again from the URI, off the main thread.
                val bmp = ImageUploadHelper.loadPreviewBitmap(ctx, photo.uri)
                withContext(Dispatchers.Main) { if (bmp != null) iv.setImageBitmap(bmp) }
            }
            val pb = ProgressBar(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                // The spinner shows only while this photo's upload is still running.
                visibility = if (photo.isUploading) View.VISIBLE else View.GONE
            }
            frame.addView(iv)
            frame.addView(pb)
            container.addView(frame)
        }
    }

    private fun uploadPhoto(photo: UploadingPhoto, view: View) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Reads the photo as JPEG bytes with its orientation applied, and ends quietly if
                // the fragment has no context.
                val bytes = ImageUploadHelper.readOrientedJpegBytes(context ?: return@launch, photo.uri)
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "temp.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())).build()
                // Sends the image as multipart field "photo" under the fixed name "temp.jpg".
                val req = Request.Builder().url("https://api.example/api/segments/upload-temp").post(body).build()
                // A non-success response or any exception removes the photo from newPhotos on the
                // main thread, and redraws the strip only while the dialog is still added.
                NetworkManager.uploadClient.newCall(req).execute().use {
                    // The body is read before the status check; a null body becomes an empty
                    // string.
                    val responseBody = it.body?.string() ?: ""
                    if (it.isSuccessful) {
                        // optString returns an empty string when the response has no "filename"
                        // key, and that empty name is still stored.
                        val filename = JSONObject(responseBody).optString("filename")
                        // Applied only if the photo is still listed and the dialog still open. The
                        // photo's state changes on the main thread together with the UI rebuild.
                        withContext(Dispatchers.Main) { if (isAdded && newPhotos.contains(photo)) { photo.isUploading = false; photo.serverFilename = filename; updateNewPhotosUi(view) } }
                    } else { withContext(Dispatchers.Main) { newPhotos.remove(photo); if (isAdded) updateNewPhotosUi(view) } }
                }
            } catch (_: Exception) { withContext(Dispatchers.Main) { newPhotos.remove(photo); if (isAdded) updateNewPhotosUi(view) } }
        }
    }

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_PARENT_ID = "parent_id"
        private const val ARG_STATUS = "status"
        private const val ARG_NAME = "name"
        private const val ARG_NOTE = "note"
        private const val ARG_COLOR = "color"
        private const val ARG_PHOTOS = "photos"
        private const val ARG_PARENT_NAME = "parent_name"
        private const val ARG_PARENT_NOTE = "parent_note"

        /**
         * Packs every value the dialog needs into its arguments bundle, since onCreate and
         * onViewCreated read them only from there; parentName and parentNote may be null.
         */
        fun newInstance(id: Int, parentId: Int, status: String, name: String, note: String, color: String, photos: ArrayList<String>, parentName: String?, parentNote: String?): ModerationDialog {
            return ModerationDialog().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID, id); putInt(ARG_PARENT_ID, parentId); putString(ARG_STATUS, status)
                    putString(ARG_NAME, name); putString(ARG_NOTE, note); putString(ARG_COLOR, color)
                    putStringArrayList(ARG_PHOTOS, photos); putString(ARG_PARENT_NAME, parentName); putString(
                    ARG_PARENT_NOTE, parentNote
                )
                }
            }
        }
    }
}
