/*
 * Shows another user's public profile, picked by an int extra, and lets the viewer change their
 * friendship with that user. onCreate checks the id, pads the header below the status bar, then
 * calls loadProfile. loadProfile builds a reload closure that fetches the profile on the IO
 * dispatcher and fills the views on the main thread. Each fill calls bindFriendAction, which
 * resets the button and status label and then shows the controls for the reported friendship
 * status. Those controls send requests through postJson, which calls reload on success so the
 * screen redraws with the new status.
 */
package com.zenmetix.mobilitymap

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class PublicUserActivity : LmmAppCompatActivity() {

    companion object {
        /**
         * Intent key for the viewed user's id; it is read with getIntExtra, so callers must put an
         * Int, not a String or Long.
         */
        const val EXTRA_USER_ID = "extra_user_id"
    }

    /**
     * Stays -1 until onCreate reads the extra; both the profile URL and the add-friend request
     * body use it.
     */
    private var userId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.init(this)
        setContentView(R.layout.activity_public_user)
        SystemBars.enable(this)

        userId = intent.getIntExtra(EXTRA_USER_ID, -1)
        // A missing extra gives -1, and zero or negative ids are rejected too, so the screen
        // closes before any views are wired or any request is sent.
        if (userId <= 0) {
            finish()
            return
        }

        // The top padding is set to the status bar inset plus 16 rather than added to, so repeated
        // inset passes do not stack; for example, a 24 px inset gives 40 px of padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.publicUserHeader)) { v, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, statusBarHeight + 16, v.paddingRight, v.paddingBottom)
            insets
        }
        // Asks for a fresh inset pass so the listener just installed runs for the header.
        ViewCompat.requestApplyInsets(findViewById(R.id.publicUserHeader))

        findViewById<ImageButton>(R.id.btnPublicUserBack).setOnClickListener { finish() }
        loadProfile()
    }

    /**
     * The views are looked up once here and captured by the reload closure, so every refresh
     * writes to the same instances.
     */
    private fun loadProfile() {
        val imgAvatar = findViewById<ImageView>(R.id.imgPublicAvatar)
        val tvInitials = findViewById<TextView>(R.id.tvPublicAvatarInitials)
        val tvName = findViewById<TextView>(R.id.tvPublicUserName)
        val tvUsername = findViewById<TextView>(R.id.tvPublicUserUsername)
        val tvHeaderTitle = findViewById<TextView>(R.id.tvPublicUserHeaderTitle)
        val tvSegments = findViewById<TextView>(R.id.tvPublicStatSegments)
        val tvSupplements = findViewById<TextView>(R.id.tvPublicStatSupplements)
        val tvComments = findViewById<TextView>(R.id.tvPublicStatComments)
        val btnAction = findViewById<MaterialButton>(R.id.btnPublicFriendAction)
        val tvStatus = findViewById<TextView>(R.id.tvPublicFriendStatus)

        // Fetches the profile; handed to the friend actions so they can refresh the screen.
        lateinit var reload: () -> Unit

        // reload is declared lateinit first because its own body passes reload to
        // bindFriendAction, which a plain val initializer could not refer to.
        reload = {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url("https://api.example/api/users/$userId/public")
                        .get()
                        .build()

                    NetworkManager.client.newCall(request).execute().use { response ->
                        val json = response.body?.string() ?: "{}"
                        withContext(Dispatchers.Main) {
                            // A failed check closes the screen after the toast, unlike the
                            // exception path below, which only shows the toast and keeps the
                            // screen open.
                            if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, json)) {
                                Toast.makeText(this@PublicUserActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                                finish()
                                return@withContext
                            }
                            val obj = JSONObject(json)
                            val displayName = obj.optString("displayName", "")
                            val username = obj.optString("username", "")
                            tvName.text = displayName
                            // A missing username still shows "@", because the fallback is an empty
                            // string.
                            tvUsername.text = "@$username"
                            tvHeaderTitle.text = displayName
                            val stats = obj.optJSONObject("stats")
                            // A missing stats object, or a missing field inside it, shows 0 for
                            // that counter.
                            tvSegments.text = (stats?.optInt("segmentsAdded", 0) ?: 0).toString()
                            tvSupplements.text = (stats?.optInt("supplementsApproved", 0) ?: 0).toString()
                            tvComments.text = (stats?.optInt("commentsPosted", 0) ?: 0).toString()

                            AvatarLoader.bind(
                                imgAvatar,
                                tvInitials,
                                displayName,
                                username,
                                obj.optString("avatarUrl", null),
                            )
                            // Passing reload lets each friend action re-fetch the profile after it
                            // succeeds.
                            bindFriendAction(obj, btnAction, tvStatus, reload)
                        }
                    }
                } catch (_: Exception) {
                    // Any exception, including a network failure or a body that is not valid JSON,
                    // only shows a toast, and the views keep whatever they showed before.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@PublicUserActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // First load; later loads come only from successful friend actions.
        reload()
    }

    private fun bindFriendAction(
        obj: JSONObject,
        btnAction: MaterialButton,
        tvStatus: TextView,
        reload: () -> Unit,
    ) {
        // A missing status becomes "none", which matches no named case and so falls to the
        // add-friend branch.
        val status = obj.optString("friendshipStatus", "none")
        // A missing id, or one of zero or less, becomes null; the remove and cancel taps then
        // return without sending anything.
        val friendshipId = obj.optInt("friendshipId", -1).takeIf { it > 0 }

        // The same views are rebound on every reload, so the old visibility and click listener are
        // cleared first; otherwise, for example, a "pending_in" result after "friends" would keep
        // the remove button on screen.
        btnAction.visibility = View.GONE
        tvStatus.visibility = View.GONE
        btnAction.setOnClickListener(null)

        when (status) {
            "friends" -> {
                btnAction.visibility = View.VISIBLE
                btnAction.text = getString(R.string.friend_remove)
                btnAction.setOnClickListener {
                    val id = friendshipId ?: return@setOnClickListener
                    // Only removal asks for confirmation; cancel and add send their request on the
                    // first tap.
                    LmmDialogs.show(this) {
                        setMessage(R.string.friend_remove_confirm)
                        setPositiveButton(R.string.yes) { _, _ ->
                            postJson(
                                "https://api.example/api/friends/remove",
                                JSONObject().put("friendshipId", id),
                                reload,
                            )
                        }
                        // A null listener just closes the dialog without sending a request.
                        setNegativeButton(R.string.cancel, null)
                    }
                }
            }
            "pending_out" -> {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = getString(R.string.friend_pending_out)
                btnAction.visibility = View.VISIBLE
                btnAction.text = getString(R.string.friend_cancel_request)
                btnAction.setOnClickListener {
                    val id = friendshipId ?: return@setOnClickListener
                    postJson(
                        "https://api.example/api/friends/cancel",
                        JSONObject().put("friendshipId", id),
                        reload,
                    )
                }
            }
            "pending_in" -> {
                // An incoming request only shows a label, with no button on this screen.
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = getString(R.string.friend_pending_incoming)
            }
            "self" -> {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = getString(R.string.friend_self)
            }
            else -> {
                // Any other status, including "none" or a value not listed above, offers a friend
                // request that sends the profile's userId rather than a friendship id.
                btnAction.visibility = View.VISIBLE
                btnAction.text = getString(R.string.friend_add)
                btnAction.setOnClickListener {
                    postJson(
                        "https://api.example/api/friends/request",
                        JSONObject().put("userId", userId),
                        reload,
                    )
                }
            }
        }
    }

    /**
     * Runs onSuccess on the main thread only for a 2xx response, after setting RESULT_OK so the
     * opener reloads when this screen closes; otherwise it shows the body's "message" field.
     */
    private fun postJson(url: String, json: JSONObject, onSuccess: () -> Unit) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The object is sent as its JSON text with a UTF-8 JSON media type.
                val body = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val request = Request.Builder().url(url).post(body).build()
                NetworkManager.client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    withContext(Dispatchers.Main) {
                        if (resp.isSuccessful) {
                            // The result is set before onSuccess runs, so it is already in place
                            // when the reload starts.
                            setResult(RESULT_OK)
                            onSuccess()
                        } else {
                            // A body that is not valid JSON, or has no message, falls back to
                            // the generic network error text.
                            val msg = ApiResponseHelper.parseErrorMessage(text, getString(R.string.network_error))
                            Toast.makeText(this@PublicUserActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (_: Exception) {
                // On an exception onSuccess is not called and the result is left unchanged; only
                // the generic error toast appears.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PublicUserActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
