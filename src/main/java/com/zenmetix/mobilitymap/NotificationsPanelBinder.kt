/*
 * Runs a notifications panel: it fetches a JSON array of notifications from the backend, inflates
 * one card per entry into a container, and lets the user delete one or all entries, mark them
 * read, or answer friend requests from a card. bind() must run before any other method, because it
 * initializes the lateinit views and the clear-all handler. Network calls run in Dispatchers.IO
 * coroutines, and their UI updates switch back to Dispatchers.Main. notificationIds tracks the
 * non-negative ids of the shown cards and drives the clear-all button, bulk delete and mark-read,
 * and onUnreadChanged is invoked after read-state or delete changes so the host can refresh its
 * unread indicator.
 */
package com.zenmetix.mobilitymap

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads and renders the notifications in the panel.
 */
class NotificationsPanelBinder(
    private val activity: AppCompatActivity,
    private val root: View,
    private val onUnreadChanged: () -> Unit = {},
) {
    private lateinit var container: LinearLayout
    private lateinit var loader: ProgressBar
    private lateinit var emptyView: TextView
    private lateinit var btnClearAll: MaterialButton
    // Holds the ids of rendered cards in server order, skipping entries without a non-negative id.
    // load() empties it, renderNotifications refills it, and single deletes or friend-request
    // answers remove entries.
    private val notificationIds = mutableListOf<Int>()

    // Looks up the panel views under root. A tap on clear-all with no tracked ids only shows a
    // toast. Otherwise it opens a confirmation dialog whose positive button runs
    // deleteAllNotifications.
    fun bind() {
        container = root.findViewById(R.id.notificationsContainer)
        loader = root.findViewById(R.id.notificationsLoader)
        emptyView = root.findViewById(R.id.tvNotificationsEmpty)
        btnClearAll = root.findViewById(R.id.btnClearAllNotifications)
        btnClearAll.setOnClickListener {
            if (notificationIds.isEmpty()) {
                Toast.makeText(activity, R.string.no_notifications_to_delete, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            LmmDialogs.show(activity) {
                setTitle(R.string.notifications_clear_all_confirm_title)
                setMessage(R.string.notifications_clear_all_confirm_message)
                setPositiveButton(R.string.yes) { _, _ -> deleteAllNotifications() }
                setNegativeButton(R.string.cancel, null)
            }
        }
    }

    // Resets the panel to a loading state and disables clear-all. Only a non-empty reply rendered
    // by renderNotifications enables it again.
    fun load() {
        loader.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        container.removeAllViews()
        notificationIds.clear()
        btnClearAll.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("https://app-backend.example/api/notifications")
                    .get()
                    .build()

                // use closes the response after the block. A missing body becomes "[]", which
                // renders the empty state.
                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: "[]"
                    withContext(Dispatchers.Main) {
                        loader.visibility = View.GONE
                        // An unauthenticated reply shows a toast and leaves the container empty.
                        // The loader was already hidden on the line above.
                        if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) {
                            Toast.makeText(activity, R.string.sign_in_required, Toast.LENGTH_SHORT).show()
                            return@withContext
                        }
                        // A later load may have started meanwhile: only the last reply stays shown.
                        container.removeAllViews()
                        notificationIds.clear()
                        renderNotifications(body)
                    }
                }
            } catch (_: Exception) {
                // Also reached when renderNotifications throws on a body that is not a JSON array,
                // because that exception leaves withContext inside this try. Such a reply shows
                // the network_error toast.
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Nothing happens when no ids are tracked. Otherwise the local store and the callback are
    // updated first, so the UI does not wait on the network. The POST with an empty "{}" body is
    // fire-and-forget: its response is closed unread and any exception is swallowed.
    fun markVisibleAsRead() {
        if (notificationIds.isEmpty()) return
        NotificationReadStore.markSeen(activity, notificationIds)
        onUnreadChanged()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val emptyBody = "{}".toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("https://app-backend.example/api/notifications/mark-read")
                    .post(emptyBody)
                    .build()
                NetworkManager.client.newCall(request).execute().close()
            } catch (_: Exception) {
            }
        }
    }

    // The body is trimmed before parsing. For example, "[]" gives a count of 0, which shows the
    // empty view and passes an empty list to markSeen before returning.
    private fun renderNotifications(body: String) {
        val notifications = JSONArray(body.trim())
        val count = notifications.length()
        if (count == 0) {
            emptyView.visibility = View.VISIBLE
            btnClearAll.isEnabled = false
            NotificationReadStore.markSeen(activity, emptyList())
            onUnreadChanged()
            return
        }

        emptyView.visibility = View.GONE
        btnClearAll.isEnabled = true
        val serverIds = mutableListOf<Int>()
        val inflater = LayoutInflater.from(activity)

        // Every entry gets a card. Only entries with a non-negative id are tracked, so a card
        // without one is never included in a bulk delete or mark-read.
        for (i in 0 until notifications.length()) {
            val item = notifications.getJSONObject(i)
            val notifId = item.optInt("id", -1)
            if (notifId >= 0) {
                serverIds.add(notifId)
                notificationIds.add(notifId)
            }
            bindNotificationCard(inflater, item)
        }

        // markSeen receives exactly the ids tracked in this pass, in the same order as
        // notificationIds.
        NotificationReadStore.markSeen(activity, serverIds)
        onUnreadChanged()
    }

    // Inflates with attachToRoot false so the card is laid out against the container but added
    // only at the end. A missing type falls back to "info", which uses the default accent.
    private fun bindNotificationCard(inflater: LayoutInflater, item: JSONObject) {
        val card = inflater.inflate(R.layout.item_notification, container, false)
        val notifId = item.optInt("id", -1)
        val message = item.optString("message", "")
        val type = item.optString("type", "info")
        val dateStr = item.optString("created_at", "")
        val meta = SocialApi.parseNotificationMetadata(item)

        card.findViewById<TextView>(R.id.tvNotifMessage).text = message
        val tvDate = card.findViewById<TextView>(R.id.tvNotifDate)
        tvDate.text = formatDate(dateStr)

        // For example, "success" maps to lmm_good and "error" to lmm_bad, while "info",
        // "friend_request" and any other value map to lmm_moderation.
        val accentColor = when (type) {
            "success" -> ContextCompat.getColor(activity, R.color.lmm_good)
            "error" -> ContextCompat.getColor(activity, R.color.lmm_bad)
            else -> ContextCompat.getColor(activity, R.color.lmm_moderation)
        }
        card.findViewById<View>(R.id.notifAccentBar).setBackgroundColor(accentColor)

        card.findViewById<ImageButton>(R.id.btnDeleteNotif).setOnClickListener {
            LmmDialogs.show(activity) {
                setTitle(R.string.delete_notification_title)
                setPositiveButton(R.string.delete) { _, _ -> deleteNotification(notifId, card) }
                setNegativeButton(R.string.cancel, null)
            }
        }

        val friendActions = card.findViewById<View>(R.id.friendRequestActions)
        val tvRevoked = card.findViewById<TextView>(R.id.tvFriendRequestRevoked)
        // Both friend-request views start hidden on every card and are shown only by the branch
        // below.
        friendActions.visibility = View.GONE
        tvRevoked.visibility = View.GONE

        if (type == "friend_request" && meta != null) {
            val friendshipId = meta.optInt("friendshipId", -1)
            // The request counts as revoked if the metadata kind says so or the revoked flag is
            // true.
            val revoked = meta.optString("kind") == "friend_request_revoked" ||
                meta.optBoolean("revoked", false)
            // Revoked takes precedence over a valid friendship. A friendshipId of 0 or a missing
            // one (-1) shows neither the revoked text nor the buttons.
            when {
                revoked -> tvRevoked.visibility = View.VISIBLE
                friendshipId > 0 -> {
                    friendActions.visibility = View.VISIBLE
                    card.findViewById<MaterialButton>(R.id.btnNotifAcceptFriend).setOnClickListener {
                        respondFriendFromNotif(notifId, friendshipId, true, card)
                    }
                    card.findViewById<MaterialButton>(R.id.btnNotifRejectFriend).setOnClickListener {
                        respondFriendFromNotif(notifId, friendshipId, false, card)
                    }
                }
            }
        }

        container.addView(card)
    }

    // Copies the ids so the loop works on a fixed list while the UI list may change. It then sends
    // one delete POST per id, one after another.
    private fun deleteAllNotifications() {
        val ids = notificationIds.toList()
        if (ids.isEmpty()) return

        loader.visibility = View.VISIBLE
        btnClearAll.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            // Counts non-2xx replies and thrown exceptions alike. For example, 5 ids with 2
            // failures end with the some_delete_failed toast showing 2.
            var failed = 0
            for (id in ids) {
                try {
                    val json = JSONObject().put("id", id)
                    val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    val request = Request.Builder()
                        .url("https://app-backend.example/api/notifications/delete")
                        .post(body)
                        .build()

                    NetworkManager.client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) failed++
                    }
                } catch (_: Exception) {
                    failed++
                }
            }

            // The panel is emptied and every snapshot id is passed to markSeen whatever the
            // failure count. Ids that failed to delete reappear only on the next load().
            withContext(Dispatchers.Main) {
                loader.visibility = View.GONE
                container.removeAllViews()
                notificationIds.clear()
                emptyView.visibility = View.VISIBLE
                btnClearAll.isEnabled = false
                NotificationReadStore.markSeen(activity, ids)
                onUnreadChanged()
                if (failed > 0) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.some_delete_failed, failed),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    Toast.makeText(activity, R.string.all_notifications_deleted, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // SocialApi returns a success flag and an optional message. On success the card and its id are
    // removed, but the read store and onUnreadChanged are left untouched.
    private fun respondFriendFromNotif(
        notifId: Int,
        friendshipId: Int,
        accept: Boolean,
        cardView: View,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val (ok, msg) = SocialApi.respondFriendRequest(friendshipId, accept)
            withContext(Dispatchers.Main) {
                if (ok) {
                    notificationIds.remove(notifId)
                    container.removeView(cardView)
                    // Removing the last card switches the panel to its empty state and disables
                    // clear-all.
                    if (container.childCount == 0) {
                        emptyView.visibility = View.VISIBLE
                        btnClearAll.isEnabled = false
                    }
                } else {
                    // Shows the server-supplied message if there is one; otherwise it falls back
                    // to the generic network error text.
                    Toast.makeText(activity, msg ?: activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Cards without a server id are ignored, since there is nothing to send.
    private fun deleteNotification(id: Int, cardView: View) {
        if (id < 0) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject().put("id", id)
                val body = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("https://app-backend.example/api/notifications/delete")
                    .post(body)
                    .build()

                // withContext runs inside use, so the response stays open until the UI update has
                // finished.
                NetworkManager.client.newCall(request).execute().use { response ->
                    withContext(Dispatchers.Main) {
                        if (response.isSuccessful) {
                            notificationIds.remove(id)
                            NotificationReadStore.markSeen(activity, listOf(id))
                            container.removeView(cardView)
                            // Clear-all stays enabled only while tracked ids remain.
                            btnClearAll.isEnabled = notificationIds.isNotEmpty()
                            onUnreadChanged()
                            if (container.childCount == 0) {
                                emptyView.visibility = View.VISIBLE
                            }
                        } else {
                            Toast.makeText(activity, R.string.delete_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (_: Exception) {
                // Connection or request failures end here. A non-2xx reply is handled above with
                // the delete_failed toast instead.
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Strips "Z" and any fractional seconds, parses the remainder as UTC, and formats it as
    // day.month.year, hours:minutes. The formatter has no zone set, so it uses the JVM default
    // zone. An empty input returns "", and an unparseable one is returned unchanged.
    private fun formatDate(iso: String): String {
        if (iso.isEmpty()) return ""
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")
            val clean = iso.replace("Z", "").substringBefore(".")
            val parsed = inputFormat.parse(clean)
            val outputFormat = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())
            outputFormat.format(parsed)
        } catch (_: Exception) {
            iso
        }
    }
}
