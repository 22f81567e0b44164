/*
 * Binds an Android profile panel: it looks up its views, wires its buttons, and reads and writes
 * the user's profile, avatar, email and password through NetworkManager.client. bind() must run
 * first, because it assigns the lateinit view fields that every other method touches; it then
 * builds the two tabs and starts the first load. Each network call runs on Dispatchers.IO in its
 * own new CoroutineScope and switches to Dispatchers.Main before it touches any view or shows a
 * toast. avatarUrl is the shared state: loadProfile sets it from the server, removeAvatar clears
 * it, and updateAvatarUi reads it to choose between the image and the initials. Several calls pass
 * this binder to top-level helpers, which is why some members are internal rather than private.
 */
package com.zenmetix.mobilitymap

import android.graphics.Outline
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The activity supplies toasts, resources, string lookups and the result launcher.
 * onFriendsTabSelected defaults to a no-op. onRoleChanged is optional and receives the raw role
 * string after each successful profile load.
 */
class ProfilePanelBinder(
    internal val activity: AppCompatActivity,
    private val root: View,
    internal val onFriendsTabSelected: () -> Unit = {},
    private val onRoleChanged: ((String) -> Unit)? = null,
) {

    // All view fields are assigned only in bind(). Reading any of them earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var imgAvatar: ImageView
    private lateinit var tvAvatarInitials: TextView
    private lateinit var btnRemoveAvatar: MaterialButton
    private lateinit var avatarProgress: ProgressBar
    private lateinit var tvStatSegments: TextView
    private lateinit var tvStatSupplements: TextView
    private lateinit var statModeratedRow: View
    private lateinit var statModeratedDivider: View
    private lateinit var tvStatModerated: TextView
    private lateinit var tvStatComments: TextView
    internal lateinit var etDisplayName: EditText
    internal lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    // Null means no avatar. loadProfile writes this field from the IO thread, and removeAvatar
    // writes it from the main thread.
    internal var avatarUrl: String? = null

    // AndroidX requires launchers to be registered before the activity reaches STARTED, and this
    // happens in a property initializer. So the binder must be constructed early, such as during
    // onCreate.
    private val pickAvatarLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        val bitmap = ImageUploadHelper.loadPreviewBitmap(activity, uri)
        // A null bitmap means the chosen content could not be decoded, so the user gets an error
        // toast and no crop dialog opens.
        if (bitmap == null) {
            Toast.makeText(activity, R.string.profile_avatar_error, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // The crop dialog hands back encoded bytes, and only those bytes are uploaded, never the
        // original file.
        AvatarCropDialog.show(activity, bitmap) { bytes ->
            uploadAvatarBytes(bytes)
        }
    }

    // The method returns quietly if the scroll view or the email section is missing from the
    // layout.
    fun scrollToEmailSection() {
        val scroll = root.findViewById<ScrollView>(R.id.profileScroll) ?: return
        val target = root.findViewById<View>(R.id.profileEmailSection) ?: return
        // Tab 0 is the profile tab, so selecting it makes the profile scroll view visible before
        // the scroll happens.
        root.findViewById<TabLayout>(R.id.profileTabLayout)?.getTabAt(0)?.select()
        // The work is posted so that it runs after layout; otherwise the drawing rect and the
        // offsets could still be stale.
        scroll.post {
            val rect = Rect()
            target.getDrawingRect(rect)
            // This converts the section's rect into the scroll view's content coordinates, so
            // rect.top is the scroll position of the section.
            scroll.offsetDescendantRectToMyCoords(target, rect)
            // Leave a small gap above the section
            val offset = (16 * activity.resources.displayMetrics.density).toInt()
            // With density 2.0 the gap is 32 px. A section at top 20 would give -12, which is
            // clamped to 0.
            scroll.smoothScrollTo(0, (rect.top - offset).coerceAtLeast(0))
            etEmail.requestFocus()
        }
    }

    fun bind() {
        imgAvatar = root.findViewById(R.id.imgAvatar)
        tvAvatarInitials = root.findViewById(R.id.tvAvatarInitials)
        btnRemoveAvatar = root.findViewById(R.id.btnRemoveAvatar)
        avatarProgress = root.findViewById(R.id.profileAvatarProgress)
        tvStatSegments = root.findViewById(R.id.tvStatSegments)
        tvStatSupplements = root.findViewById(R.id.tvStatSupplements)
        statModeratedRow = root.findViewById(R.id.statModeratedRow)
        statModeratedDivider = root.findViewById(R.id.statModeratedDivider)
        tvStatModerated = root.findViewById(R.id.tvStatModerated)
        tvStatComments = root.findViewById(R.id.tvStatComments)
        etDisplayName = root.findViewById(R.id.etDisplayName)
        etUsername = root.findViewById(R.id.etUsername)
        etEmail = root.findViewById(R.id.etEmail)

        // The outline is an oval sized to the view at the time it is drawn, so a square avatar is
        // clipped to a circle.
        imgAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        imgAvatar.clipToOutline = true

        root.findViewById<MaterialButton>(R.id.btnChangeAvatar).setOnClickListener {
            pickAvatarLauncher.launch("image/*")
        }
        btnRemoveAvatar.setOnClickListener { removeAvatar() }
        root.findViewById<MaterialButton>(R.id.btnSaveProfile).setOnClickListener { saveProfile() }
        root.findViewById<ImageButton>(R.id.btnSaveEmail).setOnClickListener { saveEmail() }
        root.findViewById<MaterialButton>(R.id.btnTogglePassword).setOnClickListener { showChangePasswordDialog() }

        // The tabs are built before the load starts.
        setupProfileTabs()
        loadProfile()
    }

    // Public entry point for reloading the profile. It does not re-bind views or listeners.
    fun load() = loadProfile()

    private fun setupProfileTabs() {
        val tabLayout = root.findViewById<TabLayout>(R.id.profileTabLayout)
        val profileScroll = root.findViewById<View>(R.id.profileScroll)
        val friendsScroll = root.findViewById<View>(R.id.friendsScroll)
        // Clearing first means a repeated call ends with exactly the profile and friends tabs, not
        // duplicates.
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_title))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.friends_tab))
        tabLayout.addOnTabSelectedListener(ProfileTabsListener(profileScroll, friendsScroll, this))
    }

    private fun loadProfile() {
        // Guests never reach the network, so the fields keep whatever they already show.
        if (NetworkManager.isGuest) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://api.example/api/user/profile")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()

                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: "{}"
                    // If the helper rejects the response, the coroutine ends silently: no toast
                    // and no view updates.
                    if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) return@launch
                    val json = JSONObject(body)

                    val displayName = json.optString("displayName", "")
                    val username = json.optString("username", "")
                    val email = json.optString("email", "")
                    val role = json.optString("role", "")
                    // The server may send a blank value or the literal text "null" when no avatar is set
                    avatarUrl = json.optString("avatarUrl", null)?.takeIf { it.isNotBlank() && it != "null" }

                    val stats = json.optJSONObject("stats")
                    // A missing stats object makes every counter 0.
                    val segments = stats?.optInt("segmentsAdded", 0) ?: 0
                    val supplements = stats?.optInt("supplementsApproved", 0) ?: 0
                    val comments = stats?.optInt("commentsPosted", 0) ?: 0
                    val moderated = stats?.optInt("segmentsModerated", 0) ?: 0
                    // Only the exact lowercase strings "admin" and "moderator" count as moderator
                    // roles.
                    val isModerator = role == "admin" || role == "moderator"

                    withContext(Dispatchers.Main) {
                        etDisplayName.setText(displayName)
                        etUsername.setText(username)
                        etEmail.setText(email)
                        tvStatSegments.text = segments.toString()
                        tvStatSupplements.text = supplements.toString()
                        tvStatComments.text = comments.toString()

                        // The flag is updated before the role is passed to onRoleChanged.
                        AppSettings.isModerator = isModerator
                        // The moderated row needs both conditions. A moderator with 0 moderated
                        // segments sees no row, and a plain user with 5 also sees none.
                        if (isModerator && moderated > 0) {
                            tvStatModerated.text = moderated.toString()
                            statModeratedRow.isVisible = true
                            statModeratedDivider.isVisible = true
                        } else {
                            statModeratedRow.isVisible = false
                            statModeratedDivider.isVisible = false
                        }
                        onRoleChanged?.invoke(role)

                        // This runs after avatarUrl was set above, so it sees the value that was
                        // just loaded.
                        updateAvatarUi(displayName, username)
                    }
                }
            } catch (e: Exception) {
                // Any exception lands here, including a JSON parse failure, and each one shows the
                // same network error toast.
                withContext(Dispatchers.Main) { Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // With no URL, initials replace the image and the remove button is hidden. With a URL, the
    // remove button appears at once, and AvatarLoader shows the image once it decodes, or the
    // initials when the download fails.
    internal fun updateAvatarUi(displayName: String, username: String) {
        // Reading the field once means the visibility check and AvatarLoader both see the same
        // value, even if another coroutine changes avatarUrl in between.
        val url = avatarUrl
        btnRemoveAvatar.visibility = if (url.isNullOrBlank()) View.GONE else View.VISIBLE
        AvatarLoader.bind(imgAvatar, tvAvatarInitials, displayName, username, url)
    }

    // While a request is running, the change and remove buttons are disabled, so a second upload
    // or removal cannot start on top of it.
    internal fun setAvatarLoading(loading: Boolean) {
        avatarProgress.visibility = if (loading) View.VISIBLE else View.GONE
        root.findViewById<MaterialButton>(R.id.btnChangeAvatar).isEnabled = !loading
        btnRemoveAvatar.isEnabled = !loading
    }

    private fun uploadAvatarBytes(bytes: ByteArray) {
        setAvatarLoading(true)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The bytes are sent as multipart form field "avatar", with file name avatar.jpg
                // and type image/jpeg.
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "avatar",
                        "avatar.jpg",
                        bytes.toRequestBody("image/jpeg".toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url("https://api.example/api/user/profile/avatar")
                    .post(body)
                    .build()

                NetworkManager.client.newCall(request).execute().use { response ->
                    val resBody = response.body?.string() ?: "{}"
                    // This method never clears the loading state itself; that is left to the
                    // main-thread handlers it calls, both for a response and for an exception.
                    withContext(Dispatchers.Main) { applyUploadResponse(this@ProfilePanelBinder, response, resBody) }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showAvatarUploadFailure(this@ProfilePanelBinder) }
            }
        }
    }

    private fun removeAvatar() {
        setAvatarLoading(true)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://api.example/api/user/profile/avatar")
                    .delete()
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    withContext(Dispatchers.Main) {
                        // The loading state is cleared before checking the result, so the buttons
                        // come back on both success and failure.
                        setAvatarLoading(false)
                        if (ApiResponseHelper.isOk(response)) {
                            avatarUrl = null
                            // The names come from the current, trimmed text fields rather than the
                            // last loaded values, so the initials reflect any unsaved edits.
                            updateAvatarUi(etDisplayName.text.toString().trim(), etUsername.text.toString().trim())
                            Toast.makeText(activity, R.string.profile_avatar_removed, Toast.LENGTH_SHORT).show()
                        } else {
                            // The server's error text is shown when the helper can parse one;
                            // otherwise the generic avatar error string is used.
                            Toast.makeText(
                                activity,
                                ApiResponseHelper.parseErrorMessage(
                                    text,
                                    activity.getString(R.string.profile_avatar_error)
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setAvatarLoading(false)
                    Toast.makeText(activity, R.string.profile_avatar_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Validation runs on the main thread. Only non-empty trimmed values reach saveProfileRequest,
    // which runs on IO.
    private fun saveProfile() {
        val displayName = etDisplayName.text.toString().trim()
        val username = etUsername.text.toString().trim()

        if (displayName.isEmpty() || username.isEmpty()) {
            Toast.makeText(activity, R.string.settings_fill_all_fields, Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch { saveProfileRequest(displayName, username) }
    }

    private fun saveEmail() {
        val email = etEmail.text.toString().trim()

        // This is a light check: "a@" passes, and "abc" or an empty field is rejected.
        if (email.isEmpty() || !email.contains("@")) {
            Toast.makeText(activity, R.string.settings_email_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The PUT body holds only the email key, so this request is separate from saving
                // the display name and username.
                val jsonBody = JSONObject().apply { put("email", email) }
                val request = Request.Builder()
                    .url("https://api.example/api/user/profile")
                    .put(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    withContext(Dispatchers.Main) {
                        if (ApiResponseHelper.isOk(response)) {
                            Toast.makeText(activity, R.string.settings_email_saved, Toast.LENGTH_SHORT).show()
                        } else {
                            // Failures use a long toast, leaving time to read the message parsed
                            // from the server.
                            Toast.makeText(
                                activity,
                                ApiResponseHelper.parseErrorMessage(
                                    body,
                                    activity.getString(R.string.profile_save_error)
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null)
        val oldPassInput = dialogView.findViewById<EditText>(R.id.oldPasswordInput)
        val newPassInput = dialogView.findViewById<EditText>(R.id.newPasswordInput)
        val confirmPassInput = dialogView.findViewById<EditText>(R.id.confirmPasswordInput)
        val cancelBtn = dialogView.findViewById<Button>(R.id.dialogCancelBtn)
        val confirmBtn = dialogView.findViewById<Button>(R.id.dialogConfirmBtn)

        // The dialog cannot be cancelled by back press or by tapping outside it, so its own Cancel
        // button is the only way to close it without submitting.
        val dialog = LmmDialogs.builder(activity).setView(dialogView).setCancelable(false).create()

        dialog.show()
        // Styling happens after show(), because an AlertDialog creates its buttons only when it is
        // shown.
        LmmDialogs.styleButtons(dialog)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        confirmBtn.setOnClickListener {
            // All three inputs are trimmed, so leading and trailing spaces are dropped before
            // comparing and sending.
            val oldPass = oldPassInput.text.toString().trim()
            val newPass = newPassInput.text.toString().trim()
            val confirmPass = confirmPassInput.text.toString().trim()

            if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()) {
                Toast.makeText(activity, R.string.settings_fill_all_fields, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPass != confirmPass) {
                Toast.makeText(activity, R.string.settings_password_mismatch, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The confirm click does not close the dialog. It is passed on so the request code can
            // act on it once the server responds.
            sendChangePasswordRequest(oldPass, newPass, confirmPass, dialog)
        }
    }

    // Only launches the request on Dispatchers.IO. The binder and the dialog are handed to
    // changePasswordRequest, which owns the network call and its outcome.
    private fun sendChangePasswordRequest(oldPass: String, newPass: String, confirmPass: String, dialog: AlertDialog) {
        CoroutineScope(Dispatchers.IO).launch {
            changePasswordRequest(oldPass, newPass, confirmPass, this@ProfilePanelBinder, dialog)
        }
    }
}
