/*
 * Runs an admin screen that looks up one user by name with a GET request, shows that user's
 * details in a card, and posts role, status, ban, unban, password reset and delete actions for
 * them to the backend. fetchUserInfo works on the IO dispatcher and hands the parsed JSON to
 * displayUserInfo on the main thread. displayUserInfo fills the shared fields searchedUsername,
 * currentUserRole, isUserActive and isUserBanned, then refreshDisplayedUser and updateBanBlock
 * redraw the card from them. Each handler that sends a request reads those fields and does nothing
 * until a search has filled searchedUsername. performAdminAction posts JSON, and most success
 * callbacks call fetchUserInfo again so the card is redrawn from the server's current state.
 */
package com.zenmetix.mobilitymap

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both fetchUserInfo and performAdminAction use NetworkManager.client, so NetworkManager.init in
 * onCreate must run before any button can send a request.
 */
class AdminPanelActivity : LmmAppCompatActivity() {

    private lateinit var etSearchUsername: EditText
    private lateinit var btnSearchUser: Button
    private lateinit var llUserResultCard: View
    private lateinit var tvUserInfo: TextView
    private lateinit var spinnerRoles: Spinner
    private lateinit var btnSaveRole: Button
    private lateinit var btnToggleStatus: Button
    private lateinit var banBlock: View
    private lateinit var tvBanStatus: TextView
    private lateinit var btnShowBanForm: Button
    private lateinit var banFormFields: View
    private lateinit var etBanDays: EditText
    private lateinit var etBanReason: EditText
    private lateinit var btnConfirmBan: Button
    private lateinit var btnCancelBanForm: Button
    private lateinit var btnUnban: Button
    private lateinit var btnResetPassword: Button
    private lateinit var btnDeleteProfile: Button

    /**
     * Name of the user now shown in the card. It is set only from the server's reply in
     * displayUserInfo, not from the search box, and it is cleared after a delete. Empty means no
     * user is loaded, and every request-sending handler returns early on empty.
     */
    private var searchedUsername = ""
    /**
     * Active flag as last reported by the server, true before any lookup. The toggle button sends
     * its negation, so it must be refreshed after each change, which the toggle's success callback
     * does through fetchUserInfo.
     */
    private var isUserActive = true
    /**
     * Read only by updateBanBlock, which hides the ban controls when the shown user is an admin.
     */
    private var currentUserRole = ""

    /**
     * Makes "banned" win over active or deactivated in the status line, and stops hideBanForm from
     * bringing back the ban button while the unban button is shown.
     */
    private var isUserBanned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.init(this)
        setContentView(R.layout.activity_admin_panel)
        SystemBars.enable(this)
        SystemBars.applyContentInsets(findViewById(R.id.adminRoot))

        findViewById<View>(R.id.btnAdminWebVersion).setOnClickListener {
            startActivity(Intent(this, AdminWebActivity::class.java))
        }

        etSearchUsername = findViewById(R.id.etSearchUsername)
        btnSearchUser = findViewById(R.id.btnSearchUser)
        llUserResultCard = findViewById(R.id.llUserResultCard)
        tvUserInfo = findViewById(R.id.tvUserInfo)
        spinnerRoles = findViewById(R.id.spinnerRoles)
        btnSaveRole = findViewById(R.id.btnSaveRole)
        btnToggleStatus = findViewById(R.id.btnToggleStatus)
        banBlock = findViewById(R.id.banBlock)
        tvBanStatus = findViewById(R.id.tvBanStatus)
        btnShowBanForm = findViewById(R.id.btnShowBanForm)
        banFormFields = findViewById(R.id.banFormFields)
        etBanDays = findViewById(R.id.etBanDays)
        etBanReason = findViewById(R.id.etBanReason)
        btnConfirmBan = findViewById(R.id.btnConfirmBan)
        btnCancelBanForm = findViewById(R.id.btnCancelBanForm)
        btnUnban = findViewById(R.id.btnUnban)
        btnResetPassword = findViewById(R.id.btnResetPassword)
        btnDeleteProfile = findViewById(R.id.btnDeleteProfile)

        // The order matters. refreshDisplayedUser looks up positions in an identical list to
        // preselect the user's role, and the selected string is sent verbatim as newRole.
        val roles = arrayOf("viewer", "user-verified", "moderator", "admin")
        val adapter = ArrayAdapter(this, R.layout.spinner_item, roles)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerRoles.adapter = adapter

        btnSearchUser.setOnClickListener {
            // Surrounding spaces are removed, so "  bob " searches for "bob". A box that is empty
            // or holds only spaces shows a toast and sends nothing.
            val query = etSearchUsername.text.toString().trim()
            if (query.isNotEmpty()) fetchUserInfo(query)
            else Toast.makeText(this, R.string.admin_enter_username, Toast.LENGTH_SHORT).show()
        }

        btnSaveRole.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            // Sends whatever role the spinner shows. It is preselected from the fetched user, so
            // an unchanged spinner resubmits the current role.
            val newRole = spinnerRoles.selectedItem.toString()
            val body = JSONObject().apply {
                put("username", searchedUsername)
                put("newRole", newRole)
            }
            // Refetching after success redraws the card with the role the server actually stored
            // rather than the spinner's value.
            performAdminAction("/api/users/update-role", body, getString(R.string.admin_role_changed)) {
                // refresh user card
                fetchUserInfo(searchedUsername)
            }
        }

        btnToggleStatus.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            // If the loaded user is active (true), this sends newStatus false, which is a
            // deactivation; an inactive user gets true.
            val newStatus = !isUserActive
            val body = JSONObject().apply {
                put("username", searchedUsername)
                put("newStatus", newStatus)
            }
            performAdminAction("/api/users/toggle-status", body, getString(R.string.admin_status_changed)) {
                fetchUserInfo(searchedUsername)
            }
        }

        btnResetPassword.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            LmmDialogs.show(this) {
                setTitle(R.string.admin_reset_password_title)
                setMessage(getString(R.string.admin_reset_password_message, searchedUsername))
                setPositiveButton(R.string.admin_reset_btn) { _, _ ->
                    val body = JSONObject().apply { put("username", searchedUsername) }
                    // An empty success message suppresses performAdminAction's generic toast, so
                    // this callback decides the feedback: a dialog with tempPassword if the reply
                    // has one, otherwise a plain toast.
                    performAdminAction("/api/users/reset-password", body, "") { resp ->
                        val tempPass = resp.optString("tempPassword", "")
                        if (tempPass.isNotEmpty()) {
                            LmmDialogs.show(this@AdminPanelActivity) {
                                setTitle(R.string.admin_password_reset_title)
                                setMessage(getString(R.string.admin_temp_password, tempPass))
                                setPositiveButton(R.string.dialog_ok, null)
                            }
                        } else {
                            Toast.makeText(this@AdminPanelActivity, R.string.admin_password_reset, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                setNegativeButton(R.string.cancel, null)
            }
        }

        btnDeleteProfile.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            LmmDialogs.show(this) {
                setTitle(R.string.admin_delete_profile_title)
                setMessage(getString(R.string.admin_delete_profile_message, searchedUsername))
                setPositiveButton(R.string.delete) { _, _ ->
                    val body = JSONObject().apply { put("username", searchedUsername) }
                    performAdminAction("/api/users/delete", body, getString(R.string.admin_user_deleted)) {
                        // No refetch here because the user is gone. Clearing searchedUsername
                        // turns the other action buttons into no-ops until the next search.
                        llUserResultCard.visibility = View.GONE
                        etSearchUsername.text.clear()
                        searchedUsername = ""
                    }
                }
                setNegativeButton(R.string.cancel, null)
            }
        }

        btnShowBanForm.setOnClickListener {
            // Swaps the ban button for the form fields. hideBanForm and updateBanBlock do the
            // reverse.
            btnShowBanForm.visibility = View.GONE
            banFormFields.visibility = View.VISIBLE
        }

        btnCancelBanForm.setOnClickListener { hideBanForm() }

        btnConfirmBan.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            // Non-numeric text such as "abc" gives null and is rejected, as do "0" and "3651".
            // Values such as "30" pass the 1..3650 check.
            val days = etBanDays.text.toString().trim().toIntOrNull()
            if (days == null || days !in 1..3650) {
                Toast.makeText(this, R.string.admin_ban_invalid_days, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val reason = etBanReason.text.toString().trim()
            if (reason.isEmpty()) {
                Toast.makeText(this, R.string.admin_ban_reason_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog repeats the name, days and reason. Nothing is posted until the positive
            // button is pressed, and the values are captured now, so later edits to the fields do
            // not change what is sent.
            LmmDialogs.show(this) {
                setTitle(R.string.admin_ban_confirm_dialog_title)
                setMessage(getString(R.string.admin_ban_confirm_dialog_message, searchedUsername, days, reason))
                setPositiveButton(R.string.admin_ban_confirm) { _, _ ->
                    val body = JSONObject().apply {
                        put("username", searchedUsername)
                        put("days", days)
                        put("reason", reason)
                    }
                    performAdminAction("/api/users/ban", body, getString(R.string.admin_ban_success)) {
                        // The form is reset before the refetch. After the refetch, updateBanBlock
                        // shows the unban button if the server now reports a ban.
                        hideBanForm()
                        etBanDays.text.clear()
                        etBanReason.text.clear()
                        fetchUserInfo(searchedUsername)
                    }
                }
                setNegativeButton(R.string.cancel, null)
            }
        }

        btnUnban.setOnClickListener {
            if (searchedUsername.isEmpty()) return@setOnClickListener
            LmmDialogs.show(this) {
                setTitle(R.string.admin_unban_confirm_title)
                setMessage(getString(R.string.admin_unban_confirm_message, searchedUsername))
                setPositiveButton(R.string.admin_unban) { _, _ ->
                    val body = JSONObject().apply { put("username", searchedUsername) }
                    performAdminAction("/api/users/unban", body, getString(R.string.admin_unban_success)) {
                        fetchUserInfo(searchedUsername)
                    }
                }
                setNegativeButton(R.string.cancel, null)
            }
        }
    }

    /**
     * Only the fields are hidden unconditionally. The ban button comes back only for users not
     * banned, so it never appears alongside the unban button.
     */
    private fun hideBanForm() {
        banFormFields.visibility = View.GONE
        if (!isUserBanned) btnShowBanForm.visibility = View.VISIBLE
    }

    private fun fetchUserInfo(username: String) {
        // Guards the refetch calls after actions as well, for example if searchedUsername was
        // cleared.
        if (username.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Form encoding turns spaces into "+" and escapes reserved characters, so a name
                // such as "a&b" cannot add extra query parameters. The millisecond timestamp makes
                // each URL unique, which together with the no-cache header keeps a stale cached
                // reply from being shown.
                val encodedUser = URLEncoder.encode(username, "UTF-8")
                val request = Request.Builder()
                    .url("https://app-backend.example/api/users/search?username=$encodedUser&t=${System.currentTimeMillis()}")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()

                // execute() blocks, which is why this runs on the IO dispatcher. The body is read
                // there, before switching to the main thread, and use closes the response
                // afterwards.
                NetworkManager.client.newCall(request).execute().use { response ->
                    val responseStr = response.body?.string() ?: ""
                    withContext(Dispatchers.Main) {
                        // Any reply that fails this check hides the card, so details of a previous
                        // user are not left on screen.
                        if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, responseStr)) {
                            Toast.makeText(this@AdminPanelActivity, R.string.admin_login_required, Toast.LENGTH_LONG).show()
                            llUserResultCard.visibility = View.GONE
                            return@withContext
                        }
                        val trimmed = responseStr.trim()
                        // Two reply shapes are accepted: an array, where only the first element is
                        // shown and an empty array means not found, or a single object, which
                        // counts as a user only if it has a username key. An object without that
                        // key is treated as not found and uses its own message when it has one.
                        if (trimmed.startsWith("[")) {
                            val arr = JSONArray(trimmed)
                            if (arr.length() > 0) displayUserInfo(arr.getJSONObject(0)) else showNotFound()
                        } else if (trimmed.startsWith("{")) {
                            val json = JSONObject(trimmed)
                            if (json.has("username")) {
                                displayUserInfo(json)
                            } else {
                                val msg = json.optString("message", getString(R.string.admin_user_not_found))
                                showNotFound(msg)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse errors thrown inside withContext propagate out to this catch, so a
                // malformed body also ends here and shows the network error toast.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@AdminPanelActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Hides the card so that actions cannot be aimed at the user that was shown before.
     */
    private fun showNotFound(message: String = getString(R.string.admin_user_not_found)) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        llUserResultCard.visibility = View.GONE
    }

    private fun displayUserInfo(user: JSONObject) {
        // Taken from the reply, not the query, so later requests use the server's spelling of the
        // name.
        searchedUsername = user.optString("username", "")
        if (searchedUsername.isEmpty()) { showNotFound(); return }

        val role = user.optString("role", "viewer")
        currentUserRole = role
        isUserActive = user.optIsActive(true)
        isUserBanned = BanHelper.isUserBanned(user)

        // The snake_case key wins when present, and the camelCase key is the fallback. A missing
        // date becomes the unknown string via formatDate.
        val regDate = formatDate(user.optString("created_at", user.optString("createdAt", "")))
        val lastLogin = formatDate(user.optString("last_login", user.optString("lastLogin", "")))
        // -1 marks a missing count. refreshDisplayedUser leaves the remaining-posts line out in
        // that case.
        val remPosts = user.optInt("remainingPosts", -1)
        val limitReset = formatDate(user.optString("limitResetTime", ""))

        refreshDisplayedUser(role, regDate, lastLogin, remPosts, limitReset, user)
    }

    private fun refreshDisplayedUser(
        role: String,
        regDate: String,
        lastLogin: String,
        remPosts: Int,
        limitReset: String,
        rawUser: JSONObject? = null
    ) {
        // Ban is checked first, so a user who is both banned and active shows "banned" in the
        // accent colour.
        val statusText = when {
            isUserBanned -> getString(R.string.admin_status_banned)
            isUserActive -> getString(R.string.admin_status_active)
            else -> getString(R.string.admin_status_deactivated)
        }
        val statusColor = when {
            isUserBanned -> ContextCompat.getColor(this, R.color.lmm_accent)
            isUserActive -> ContextCompat.getColor(this, R.color.lmm_good)
            else -> ContextCompat.getColor(this, R.color.lmm_bad)
        }

        val ssb = SpannableStringBuilder()
        appendBold(ssb, getString(R.string.admin_username_label)).append("$searchedUsername\n")
        appendBold(ssb, getString(R.string.admin_reg_date)).append("$regDate\n")
        appendBold(ssb, getString(R.string.admin_last_login)).append("$lastLogin\n")
        appendBold(ssb, getString(R.string.admin_status))
        // The start offset is recorded so that the colour span covers only the status text and not
        // the bold label before it.
        val startStatus = ssb.length
        ssb.append(statusText)
        ssb.setSpan(ForegroundColorSpan(statusColor), startStatus, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append("\n")
        appendBold(ssb, getString(R.string.admin_current_role)).append("$role\n")
        if (remPosts != -1) appendBold(ssb, getString(R.string.admin_segments_remaining)).append("$remPosts\n")
        // formatDate returns the unknown string for empty input, so this check drops the reset
        // line whenever there is no usable time.
        if (limitReset != getString(R.string.unknown) && limitReset.isNotEmpty() && limitReset != getString(R.string.dash)) {
            appendBold(ssb, getString(R.string.admin_limits_reset)).append(limitReset)
        }
        tvUserInfo.text = ssb
        llUserResultCard.visibility = View.VISIBLE

        // Must match the adapter's order from onCreate. A role not in the list leaves the
        // spinner's current selection unchanged.
        val roles = arrayOf("viewer", "user-verified", "moderator", "admin")
        val roleIdx = roles.indexOf(role)
        if (roleIdx >= 0) spinnerRoles.setSelection(roleIdx)

        // The label and tint offer the opposite of the current state: "deactivate" on a medium
        // tint for an active user, "activate" on a good tint otherwise.
        btnToggleStatus.text = getString(if (isUserActive) R.string.admin_deactivate else R.string.admin_activate)
        btnToggleStatus.backgroundTintList = ColorStateList.valueOf(
            if (isUserActive) ContextCompat.getColor(this, R.color.lmm_medium) else ContextCompat.getColor(this, R.color.lmm_good)
        )

        updateBanBlock(rawUser)
    }

    private fun updateBanBlock(rawUser: JSONObject?) {
        // Admin accounts get no ban controls at all, and neither does an empty name.
        if (currentUserRole == "admin" || searchedUsername.isEmpty()) {
            banBlock.visibility = View.GONE
            return
        }
        banBlock.visibility = View.VISIBLE
        // Each redraw closes the form and clears any typed days and reason, so input does not
        // carry over to another user.
        hideBanForm()
        etBanDays.text.clear()
        etBanReason.text.clear()

        // A banned user gets the formatted ban details and the unban button. Anyone else gets the
        // ban button with the status text hidden.
        if (isUserBanned && rawUser != null) {
            tvBanStatus.visibility = View.VISIBLE
            tvBanStatus.text = BanHelper.formatUserBanStatus(this, rawUser)
            btnShowBanForm.visibility = View.GONE
            banFormFields.visibility = View.GONE
            btnUnban.visibility = View.VISIBLE
        } else {
            tvBanStatus.visibility = View.GONE
            btnShowBanForm.visibility = View.VISIBLE
            btnUnban.visibility = View.GONE
        }
    }

    /**
     * Posts body as JSON to endpoint on the backend host. On failure it shows a mapped error toast
     * and skips onSuccess; on success it shows successMsg unless it is empty, then passes the
     * parsed reply to onSuccess.
     */
    private fun performAdminAction(
        endpoint: String,
        body: JSONObject,
        successMsg: String,
        onSuccess: ((JSONObject) -> Unit)? = null
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val requestBody = body.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("https://app-backend.example$endpoint")
                    .header("Cache-Control", "no-cache")
                    .header("Accept", "application/json")
                    .post(requestBody)
                    .build()

                NetworkManager.client.newCall(request).execute().use { response ->
                    val responseStr = response.body?.string() ?: ""
                    withContext(Dispatchers.Main) {
                        if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, responseStr)) {
                            // 302 and 401 read as an expired session, and 403 as denied access.
                            // Any other code uses the server's message field, for example 500 with
                            // a JSON message shows that message. A non-JSON body falls back to the
                            // generic text with the code.
                            val errMsg = when (response.code) {
                                302, 401 -> getString(R.string.admin_session_expired)
                                403 -> getString(R.string.admin_access_denied)
                                else -> {
                                    try {
                                        JSONObject(responseStr).optString("message", getString(R.string.error_code, response.code))
                                    } catch (_: Exception) {
                                        getString(R.string.error_code, response.code)
                                    }
                                }
                            }
                            Toast.makeText(this@AdminPanelActivity, errMsg, Toast.LENGTH_LONG).show()
                            return@withContext
                        }
                        if (successMsg.isNotEmpty()) {
                            Toast.makeText(this@AdminPanelActivity, successMsg, Toast.LENGTH_SHORT).show()
                        }
                        // A blank or non-JSON body becomes an empty object, so callbacks always
                        // get a non-null object. In that case the reset-password callback shows
                        // its plain toast.
                        val resp = try {
                            if (responseStr.isNotBlank()) JSONObject(responseStr) else JSONObject()
                        } catch (_: Exception) { JSONObject() }
                        onSuccess?.invoke(resp)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@AdminPanelActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the same builder so a call can chain append for the value. The exclusive span keeps
     * the appended value from turning bold.
     */
    private fun appendBold(builder: SpannableStringBuilder, text: String): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Removes "Z" and any fractional part, reads the rest as UTC, and writes it in the device's
     * time zone as day.month.year with time. Empty input or the literal text "null" gives the
     * unknown string. Any text that cannot be parsed is returned unchanged.
     */
    private fun formatDate(iso: String): String {
        if (iso.isEmpty() || iso == "null") return getString(R.string.unknown)
        return try {
            val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
            parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val date = parser.parse(iso.replace("Z", "").substringBefore("."))
            val formatter = java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", java.util.Locale.getDefault())
            formatter.timeZone = java.util.TimeZone.getDefault()
            formatter.format(date!!)
        } catch (e: Exception) { iso }
    }
}
