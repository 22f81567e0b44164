/*
 * Shows a dialog that lists the comments on one segment, lets the user post a comment and delete
 * comments the server marks deletable, and can also fetch just the comment count. show inflates
 * the layout, wires the adapter and dialog, then defines refreshList, which loads the list on the
 * IO dispatcher and switches to Main to update the title, count callback, posting controls and
 * rows. A successful post and a successful delete both end in refreshList, so the rows and count
 * shown come from a fresh GET rather than from local edits. Each request runs in a new IO
 * coroutine scope and returns to the main dispatcher before it touches views or shows a toast.
 */
package com.zenmetix.mobilitymap

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SegmentCommentsDialog {

    /**
     * The dialog is shown before the first refreshList call, so the progress bar is visible while
     * the first load runs; initialCount only fills the title until that load replaces it.
     */
    fun show(
        activity: AppCompatActivity,
        segmentId: Int,
        initialCount: Int = 0,
        onCountChanged: (Int) -> Unit = {}
    ) {
        // Returns without building or showing anything if the activity is already finishing or
        // destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_segment_comments, null)
        val progress = view.findViewById<ProgressBar>(R.id.commentsProgress)
        val rv = view.findViewById<RecyclerView>(R.id.rvComments)
        val tvEmpty = view.findViewById<TextView>(R.id.tvCommentsEmpty)
        val etComment = view.findViewById<EditText>(R.id.etComment)
        val btnSend = view.findViewById<MaterialButton>(R.id.btnSendComment)
        val tvDisabled = view.findViewById<TextView>(R.id.tvCommentsDisabled)
        val tvTitle = view.findViewById<TextView>(R.id.tvCommentsTitle)

        updateTitle(tvTitle, activity, initialCount)

        // Both are lateinit because the adapter callbacks capture them before they are assigned;
        // they are only called after show has set them, and calling them earlier would throw
        // UninitializedPropertyAccessException.
        lateinit var refreshList: () -> Unit
        lateinit var dialog: AlertDialog

        // A delete reloads the whole list from the server, and opening a commenter's profile
        // dismisses this dialog first.
        val adapter = CommentsAdapter(
            activity = activity,
            segmentId = segmentId,
            onDelete = { refreshList() },
            onUserClick = { userId ->
                dialog.dismiss()
                PublicUserDialog.show(activity, userId)
            }
        )
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adapter

        dialog = LmmDialogs.builder(activity).setView(view).create()

        view.findViewById<ImageView>(R.id.btnCloseComments).setOnClickListener {
            dialog.dismiss()
        }

        // Hides both the list and the empty text while loading; if the response fails the
        // authenticated-JSON check, only a toast appears and both stay hidden.
        refreshList = {
            progress.visibility = View.VISIBLE
            rv.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val request = Request.Builder()
                        .url("https://api-host.example/api/segments/$segmentId/comments")
                        .get()
                        .build()
                    // use closes the response after the body has been read on the IO thread, and a
                    // missing body becomes "{}".
                    NetworkManager.client.newCall(request).execute().use { response ->
                        val body = response.body?.string() ?: "{}"
                        withContext(Dispatchers.Main) {
                            progress.visibility = View.GONE
                            if (!ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) {
                                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                                return@withContext
                            }
                            // A parse error thrown here propagates out of withContext to the catch
                            // below, which hides the progress bar and shows the network error.
                            val json = JSONObject(body)
                            // A missing enabled flag counts as true, and a missing count counts as
                            // 0.
                            val enabled = json.optBoolean("enabled", true)
                            val count = json.optInt("count", 0)
                            updateTitle(tvTitle, activity, count)
                            // Runs on every successful refresh, including those after a post or
                            // delete, so the caller always receives the latest server count.
                            onCountChanged(count)
                            applyEnabled(etComment, btnSend, tvDisabled, activity, enabled)
                            // A missing comments array is treated as empty, which shows the empty
                            // text instead of the list.
                            val array = json.optJSONArray("comments") ?: JSONArray()
                            adapter.setItems(array)
                            if (array.length() == 0) {
                                tvEmpty.visibility = View.VISIBLE
                                rv.visibility = View.GONE
                            } else {
                                tvEmpty.visibility = View.GONE
                                rv.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        progress.visibility = View.GONE
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Whitespace-only input is ignored. The button is disabled while the request is in flight
        // to block repeat sends, and it is re-enabled on every outcome.
        btnSend.setOnClickListener {
            val text = etComment.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            btnSend.isEnabled = false
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val payload = JSONObject().put("body", text).toString()
                    val request = Request.Builder()
                        .url("https://api-host.example/api/segments/$segmentId/comments")
                        .post(payload.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                        .build()
                    NetworkManager.client.newCall(request).execute().use { response ->
                        val body = response.body?.string() ?: ""
                        withContext(Dispatchers.Main) {
                            // After a successful post, refreshList later calls applyEnabled again,
                            // so this re-enable can be overridden by the server's enabled flag or
                            // by guest status.
                            btnSend.isEnabled = true
                            if (response.isSuccessful) {
                                etComment.text?.clear()
                                refreshList()
                            } else {
                                // Uses the server's message when the body parses and the message
                                // is not blank. For example, an empty body makes JSONObject throw,
                                // runCatching gives null and the generic send error is shown; a
                                // missing message gives "" and falls back the same way.
                                val msg = runCatching { JSONObject(body).optString("message") }.getOrNull()
                                Toast.makeText(
                                    activity,
                                    msg?.takeIf { it.isNotBlank() }
                                        ?: activity.getString(R.string.comments_send_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        btnSend.isEnabled = true
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.show()
        refreshList()
    }

    /**
     * Requests the summary form of the comments endpoint. The callback runs once on the main
     * dispatcher, with 0 after a network error, a failed authentication check or a parse error.
     */
    fun fetchCommentCount(segmentId: Int, callback: (Int) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            var count = 0
            try {
                val request = Request.Builder()
                    .url("https://api-host.example/api/segments/$segmentId/comments?summary=1")
                    .get()
                    .build()
                NetworkManager.client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: "{}"
                    // Because count is assigned only when the whole expression completes, an
                    // exception while parsing leaves it at 0.
                    count = if (ApiResponseHelper.isAuthenticatedJsonResponse(response, body)) {
                        JSONObject(body).optInt("count", 0)
                    } else 0
                }
            } catch (_: Exception) {
            }
            withContext(Dispatchers.Main) { callback(count) }
        }
    }

    private fun updateTitle(tvTitle: TextView, activity: AppCompatActivity, count: Int) {
        // The count fills the placeholder of the comments_title_count format string.
        tvTitle.text = activity.getString(R.string.comments_title_count, count)
    }

    /**
     * The user can post only when comments are enabled and the user is not a guest. When comments
     * are disabled, the disabled text is shown even for a guest; for example, enabled=false with
     * guest=true shows comments_disabled.
     */
    private fun applyEnabled(
        etComment: EditText,
        btnSend: MaterialButton,
        tvDisabled: TextView,
        activity: AppCompatActivity,
        enabled: Boolean
    ) {
        val guest = NetworkManager.isGuest
        val canPost = enabled && !guest
        etComment.isEnabled = canPost
        btnSend.isEnabled = canPost
        tvDisabled.visibility = if (canPost) View.GONE else View.VISIBLE
        if (guest && enabled) {
            tvDisabled.text = activity.getString(R.string.comments_login)
        } else if (!enabled) {
            tvDisabled.text = activity.getString(R.string.comments_disabled)
        }
    }

    /**
     * Keeps the comment objects exactly as received, and every refresh replaces the whole list.
     */
    private class CommentsAdapter(
        private val activity: AppCompatActivity,
        private val segmentId: Int,
        private val onDelete: () -> Unit,
        private val onUserClick: (Int) -> Unit
    ) : RecyclerView.Adapter<CommentsAdapter.Holder>() {

        private val items = mutableListOf<JSONObject>()

        fun setItems(array: JSONArray) {
            items.clear()
            for (i in 0 until array.length()) {
                items.add(array.getJSONObject(i))
            }
            // Redraws every row, since the entire list has been replaced.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_segment_comment, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * An inner class, so that each row can reach activity, segmentId and the two callbacks.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imgAvatar = itemView.findViewById<ImageView>(R.id.imgCommentAvatar)
            private val tvAvatar = itemView.findViewById<TextView>(R.id.tvCommentAvatar)
            private val avatarWrap = itemView.findViewById<View>(R.id.commentAvatarWrap)
            private val tvAuthor = itemView.findViewById<TextView>(R.id.tvCommentAuthor)
            private val tvBody = itemView.findViewById<TextView>(R.id.tvCommentBody)
            private val btnDelete = itemView.findViewById<ImageButton>(R.id.btnDeleteComment)

            fun bind(item: JSONObject) {
                val user = item.optJSONObject("user") ?: JSONObject()
                // Falls back to username, then to an empty name, when displayName is missing.
                // A display name sent as JSON null counts as missing, as an absent one does.
                val displayName = if (user.isNull("displayName")) user.optString("username", "") else user.optString("displayName")
                val username = user.optString("username", "")
                val userId = user.optInt("id", -1)
                tvAuthor.text = displayName
                tvBody.text = item.optString("body", "")

                // The avatar URL is passed as null when the key is missing.
                AvatarLoader.bind(
                    imgAvatar,
                    tvAvatar,
                    displayName,
                    username,
                    user.optString("avatarUrl", null)
                )

                // A missing user id reads as -1 and is ignored, so the author name and avatar open
                // a profile only for a positive id.
                val openProfile = View.OnClickListener {
                    if (userId > 0) onUserClick(userId)
                }
                tvAuthor.setOnClickListener(openProfile)
                avatarWrap.setOnClickListener(openProfile)

                // The delete button is shown only when canDelete is true and is hidden when the
                // flag is missing.
                btnDelete.visibility = if (item.optBoolean("canDelete", false)) View.VISIBLE else View.GONE
                // The comment id is read when the button is clicked; a missing id, which reads as
                // -1, does nothing, and a confirmation dialog appears before any request is sent.
                btnDelete.setOnClickListener {
                    val commentId = item.optInt("id", -1)
                    if (commentId < 0) return@setOnClickListener
                    LmmDialogs.show(activity) {
                        setMessage(R.string.comments_delete_confirm)
                        setPositiveButton(R.string.delete) { _, _ -> deleteComment(commentId) }
                        setNegativeButton(R.string.cancel, null)
                    }
                }
            }

            /**
             * Sends a DELETE for this comment without reading the response body. On success,
             * onDelete triggers refreshList in show, and the list and count then come from the
             * server again.
             */
            private fun deleteComment(commentId: Int) {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val request = Request.Builder()
                            .url("https://api-host.example/api/segments/$segmentId/comments/$commentId")
                            .delete()
                            .build()
                        NetworkManager.client.newCall(request).execute().use { response ->
                            withContext(Dispatchers.Main) {
                                if (response.isSuccessful) {
                                    onDelete()
                                } else {
                                    Toast.makeText(activity, R.string.comments_delete_error, Toast.LENGTH_SHORT).show()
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
        }
    }
}
