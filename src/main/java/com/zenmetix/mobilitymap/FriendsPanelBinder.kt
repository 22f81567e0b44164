/*
 * Runs a friends panel: it wires the search controls, fetches incoming friend requests and current
 * friends from the server, and fills two containers with rows inflated from a single layout.
 * bind() must run before any other method, because it assigns every lateinit view field. Requests
 * block on Dispatchers.IO and switch to Main for all view changes. Accepting or rejecting a
 * request, or a successful action in the profile dialog, calls load() again, so the lists are
 * always rebuilt from a fresh server response instead of being edited in place.
 */
package com.zenmetix.mobilitymap

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every view lookup goes through root, and the activity supplies the inflater, toasts and strings.
 */
class FriendsPanelBinder(
    private val activity: AppCompatActivity,
    private val root: View
) {
    /**
     * These fields are assigned only in bind(), so reading one before bind() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var incomingContainer: LinearLayout
    private lateinit var friendsContainer: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvIncomingTitle: TextView
    private lateinit var tvFriendsListTitle: TextView
    private lateinit var searchPanel: View
    private lateinit var etSearch: EditText
    private lateinit var tvSearchStatus: TextView

    fun bind() {
        incomingContainer = root.findViewById(R.id.friendsIncomingContainer)
        friendsContainer = root.findViewById(R.id.friendsListContainer)
        progress = root.findViewById(R.id.friendsProgress)
        tvEmpty = root.findViewById(R.id.tvFriendsEmpty)
        tvIncomingTitle = root.findViewById(R.id.tvFriendsIncomingTitle)
        tvFriendsListTitle = root.findViewById(R.id.tvFriendsListTitle)
        searchPanel = root.findViewById(R.id.friendsSearchPanel)
        etSearch = root.findViewById(R.id.etFriendsSearch)
        tvSearchStatus = root.findViewById(R.id.tvFriendsSearchStatus)

        root.findViewById<ImageButton>(R.id.btnFriendsSearchToggle).setOnClickListener {
            // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
            searchPanel.visibility = if (searchPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        root.findViewById<MaterialButton>(R.id.btnFriendsSearch).setOnClickListener { searchUser() }
    }

    fun load() {
        // Guests get no request and no view changes, so whatever the panel already shows stays as
        // it is.
        if (NetworkManager.isGuest) return
        progress.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Old rows are cleared before the request starts, so stale entries do not remain visible
        // while loading.
        incomingContainer.removeAllViews()
        friendsContainer.removeAllViews()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/friends")
                    .get()
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: "{}"
                    withContext(Dispatchers.Main) {
                        progress.visibility = View.GONE
                        // If the helper rejects the response, the spinner hides but the lists stay
                        // empty and the empty-state text stays hidden.
                        if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) return@withContext
                        val json = JSONObject(body)
                        // A missing key counts as an empty list, so a response holding only
                        // "friends" still renders.
                        val incoming = json.optJSONArray("incoming") ?: JSONArray()
                        val friends = json.optJSONArray("friends") ?: JSONArray()
                        renderLists(incoming, friends)
                    }
                }
            } catch (e: Exception) {
                // withContext rethrows failures from its block, so a malformed JSON body also
                // reaches this catch and shows the network-error toast.
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun renderLists(incoming: JSONArray, friends: JSONArray) {
        // load() can run again while an earlier request is still in flight, and both responses
        // then render. Clearing here keeps only the rows of the last response to arrive.
        incomingContainer.removeAllViews()
        friendsContainer.removeAllViews()
        if (incoming.length() > 0) {
            tvIncomingTitle.visibility = View.VISIBLE
            for (i in 0 until incoming.length()) {
                bindIncomingRow(incoming.getJSONObject(i))
            }
        } else {
            tvIncomingTitle.visibility = View.GONE
        }
        if (friends.length() > 0) {
            tvFriendsListTitle.visibility = View.VISIBLE
            for (i in 0 until friends.length()) {
                bindFriendRow(friends.getJSONObject(i), showActions = false)
            }
        } else {
            tvFriendsListTitle.visibility = View.GONE
        }
        // The empty text shows only when both lists are empty. For example, 0 incoming and 2
        // friends leaves it hidden.
        tvEmpty.visibility = if (incoming.length() == 0 && friends.length() == 0) View.VISIBLE else View.GONE
    }

    private fun bindIncomingRow(item: JSONObject) {
        val row = inflateFriendRow(showActions = true)
        // A missing id becomes -1, and respond() ignores negative ids, so this row's buttons then
        // do nothing.
        val friendshipId = item.optInt("friendshipId", -1)
        val user = item.optJSONObject("user") ?: JSONObject()
        fillUserRow(row, user, pendingIncoming = true)
        // Set explicitly rather than relying on the layout's default visibility.
        row.findViewById<View>(R.id.friendRequestActions).visibility = View.VISIBLE
        row.findViewById<MaterialButton>(R.id.btnAcceptFriend).setOnClickListener {
            respond(friendshipId, accept = true)
        }
        row.findViewById<MaterialButton>(R.id.btnRejectFriend).setOnClickListener {
            respond(friendshipId, accept = false)
        }
        incomingContainer.addView(row)
    }

    private fun bindFriendRow(item: JSONObject, showActions: Boolean) {
        val row = inflateFriendRow(showActions)
        val user = item.optJSONObject("user") ?: JSONObject()
        fillUserRow(row, user, pendingIncoming = false)
        friendsContainer.addView(row)
    }

    private fun inflateFriendRow(showActions: Boolean): View {
        val inflater = LayoutInflater.from(activity)
        // The row is inflated with no parent, so it gets its layout params from the container's
        // addView.
        val row = inflater.inflate(R.layout.item_friend_row, null, false)
        if (!showActions) {
            row.findViewById<View>(R.id.friendRequestActions).visibility = View.GONE
        }
        return row
    }

    private fun fillUserRow(row: View, user: JSONObject, pendingIncoming: Boolean) {
        // A display name sent as JSON null counts as missing, as an absent one does.
        val name = if (user.isNull("displayName")) user.optString("username", "") else user.optString("displayName")
        // A missing username makes the handle display as a bare "@".
        val username = user.optString("username", "")
        val userId = user.optInt("id", -1)
        row.findViewById<TextView>(R.id.tvFriendName).text = name
        row.findViewById<TextView>(R.id.tvFriendUsername).text = "@$username"
        AvatarLoader.bind(
            row.findViewById(R.id.imgFriendAvatar),
            row.findViewById(R.id.tvFriendAvatar),
            name,
            username,
            user.optString("avatarUrl", null)
        )
        // Only rows built by bindIncomingRow show the pending label.
        row.findViewById<TextView>(R.id.tvFriendPendingLabel).visibility =
            if (pendingIncoming) View.VISIBLE else View.GONE
        row.findViewById<View>(R.id.friendRowMain).setOnClickListener {
            // The id defaults to -1 when missing, so only positive ids open the profile.
            if (userId > 0) {
                // Reloads when a friend action succeeded on the profile, so the change shows in the list.
                PublicUserDialog.show(activity, userId) { load() }
            }
        }
    }

    private fun respond(friendshipId: Int, accept: Boolean) {
        // Negative ids come from the -1 default for a missing friendshipId.
        if (friendshipId < 0) return
        CoroutineScope(Dispatchers.IO).launch {
            // A failure with no message from the server falls back to the generic network-error
            // text.
            val (ok, msg) = SocialApi.respondFriendRequest(friendshipId, accept)
            withContext(Dispatchers.Main) {
                // On success, the whole panel reloads rather than removing just this row.
                if (ok) load()
                else Toast.makeText(activity, msg ?: activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun searchUser() {
        // The input is trimmed and one leading "@" is removed. For example, " @al " becomes "al",
        // which has length 2 and gets the too-short message with no request sent.
        val username = etSearch.text.toString().trim().removePrefix("@")
        if (username.length < 3) {
            tvSearchStatus.visibility = View.VISIBLE
            tvSearchStatus.text = activity.getString(R.string.friends_search_short)
            return
        }
        // Clears any earlier status before the new lookup runs.
        tvSearchStatus.visibility = View.GONE
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/users/lookup?username=${URLEncoder.encode(username, "UTF-8")}")
                    .get()
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: "{}"
                    withContext(Dispatchers.Main) {
                        when {
                            // A 404 means no user has that name.
                            response.code == 404 -> {
                                tvSearchStatus.visibility = View.VISIBLE
                                tvSearchStatus.text = activity.getString(R.string.friends_not_found)
                            }
                            // Other failing codes leave the panel unchanged and show no message.
                            !response.isSuccessful -> {}
                            else -> {
                                // A missing or non-positive id opens nothing.
                                val id = JSONObject(body).optInt("id", -1)
                                if (id > 0) PublicUserDialog.show(activity, id) { load() }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The status text stays hidden here, so the toast is the only sign of the failure.
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
