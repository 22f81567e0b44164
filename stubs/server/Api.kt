// Stand-in for the app's backend server (the real one can't be had here), used by the tests and the
// start command: every path of API.md, the web pages the app's WebViews open, the app version and
// APK download.
package com.zenmetix.mobilitymap.stubserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.zenmetix.mobilitymap.stubserver.Reply.Companion.html
import com.zenmetix.mobilitymap.stubserver.Reply.Companion.image
import com.zenmetix.mobilitymap.stubserver.Reply.Companion.json
import com.zenmetix.mobilitymap.stubserver.Reply.Companion.redirect
import com.zenmetix.mobilitymap.stubserver.Store.Companion.iso

class Api(private val store: Store) {
    private val roles = listOf("viewer", "user-verified", "moderator", "admin")
    private val loginPage = Store.resource("/login.html")
    private val mapConfig = Store.resource("/map-config.json")

    fun serve(ex: HttpExchange) {
        val reply = try {
            synchronized(store) {
                try {
                    dispatch(Req(ex, store))
                } catch (f: Fail) {
                    json(mapOf("error" to f.code, "message" to f.message), f.status)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            json(mapOf("error" to "server_error", "message" to e.toString()), 500)
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.body.isNotEmpty()) ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    /** {message} in the session's language, and more fields. */
    private fun ok(r: Req, key: String, vararg more: Pair<String, Any?>) = json(mapOf("message" to r.text(key)) + more)

    private fun dispatch(r: Req): Reply {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        fun id(i: Int = 0) = Regex("\\d+").findAll(p).elementAt(i).value.toInt()
        return when {
            get && (p == "/" || p == "/login") -> Reply(200, loginPage, "text/html; charset=utf-8")
            post && p == "/login" -> login(r)
            post && p == "/register" -> register(r)
            get && p == "/guest-login" -> redirect("/map", r.startSession(Session(guest = true)))
            get && p == "/map" -> html("<!DOCTYPE html><html><body><h1>Mobility Map</h1></body></html>")
            get && p == "/admin" -> adminPage(r)
            get && p == "/download-apk/version" -> store.appVersion.let { v ->
                json(mapOf("versionName" to v.versionName, "versionCode" to v.versionCode,
                    "forceUpdates" to v.forceUpdates.map { mapOf("version" to it.version, "build" to it.build) }))
            }
            get && p == "/download-apk" -> Reply(200, store.apk, "application/vnd.android.package-archive")
            get && p == "/api/" -> json(Geo.photon(store, r.query["q"].orEmpty(), r.query["limit"]?.toIntOrNull() ?: 6, r.query["bbox"]))
            get && p == "/api/map-config" -> Reply(200, mapConfig)
            get && p.matches(Regex("/api/users/\\d+/avatar")) -> image(store.userById(id())?.avatar ?: throw r.notFound())
            get && p.startsWith("/api/segments/photo/") -> image(store.photos[p.substringAfterLast('/')] ?: throw r.notFound())

            get && (p == "/api/me" || p == "/api/user/profile") -> me(r.member())
            get && p == "/api/auth/ban-info" ->
                json(store.banInfo(store.userById(r.session?.triedUserId)?.takeIf { it.isBanned } ?: throw r.notFound()))
            post && p == "/api/user/city" -> {
                val u = r.member()
                if (r.json.str("city") != "lutsk") throw r.fail(400, "city_unsupported")
                u.city = "lutsk"
                ok(r, "saved", "city" to u.city)
            }
            post && p == "/api/user/save-preference" -> r.member().let { u ->
                u.betaProgram = r.json.bool("betaProgram") ?: throw r.badRequest()
                ok(r, "saved", "betaProgram" to u.betaProgram)
            }
            post && p == "/api/user/save-translate-toggle" -> r.member().let { u ->
                u.autoTranslate = r.json.bool("autoTranslate") ?: throw r.badRequest()
                ok(r, "saved", "autoTranslate" to u.autoTranslate)
            }
            r.method == "PUT" && p == "/api/user/profile" -> updateProfile(r)
            post && p == "/api/user/profile/avatar" -> {
                val u = r.member()
                u.avatar = r.parts()["avatar"]?.takeIf { it.isNotEmpty() } ?: throw r.badRequest()
                u.avatarVersion++
                json(mapOf("avatarUrl" to u.avatarUrl))
            }
            r.method == "DELETE" && p == "/api/user/profile/avatar" -> {
                r.member().avatar = null
                ok(r, "avatar_removed")
            }
            post && p == "/api/user/change-password" -> changePassword(r)

            get && p == "/api/segments" -> r.reader().let { u -> json(store.segments.filter { visible(it, u) }.map(store::segmentJson)) }
            post && p == "/api/segments" -> createSegment(r)
            post && p.startsWith("/api/segments/") && p.count { it == '/' } == 3 -> segmentAction(r, p.substringAfterLast('/'))
            p.matches(Regex("/api/segments/\\d+/comments(/\\d+)?")) -> comments(r, id(), if (p.endsWith("comments")) null else id(1))

            post && p == "/api/route" -> r.reader().let {
                json(Geo.route(store, r.json["from"], r.json["to"], r.json.bool("allowMedium") == true, r.json.bool("allowBad") == true, r.lang))
            }
            get && p == "/api/geocode/suggest" -> r.reader().let { json(mapOf("suggestions" to Geo.suggest(store, r.query["q"].orEmpty()).map { it.json() })) }
            post && p == "/api/translate" -> r.reader().let { json(mapOf("translated" to Geo.translit(r.json.str("text") ?: throw r.badRequest()))) }
            get && p == "/api/news" -> r.reader().let {
                json(store.news.sortedByDescending { it.createdAt }.map {
                    mapOf("id" to it.id, "title" to it.title, "body" to it.body, "created_at" to iso(it.createdAt), "created_by" to it.createdBy)
                })
            }
            p.startsWith("/api/notifications") -> notifications(r, p.removePrefix("/api/notifications"))
            get && p == "/api/friends" -> friendsList(r.member())
            post && p.startsWith("/api/friends/") -> friendAction(r, p.substringAfterLast('/'))
            get && p == "/api/users/lookup" -> r.member().let {
                json(store.userRef(store.user(r.query["username"].orEmpty().trim().removePrefix("@")) ?: throw r.fail(404, "user_not_found")))
            }
            get && p.matches(Regex("/api/users/\\d+/public")) -> publicProfile(r, id())
            get && p == "/api/users/search" -> r.admin().let {
                json(store.user(r.query["username"].orEmpty().trim())?.let(store::adminUserJson) ?: emptyList<Any>())
            }
            post && p.startsWith("/api/users/") -> adminAction(r, p.substringAfterLast('/'))
            p.startsWith("/api/") -> throw r.notFound()
            else -> html("<h1>404</h1>", 404)
        }
    }

    // ---- sign-in, registration, pages ----

    private fun login(r: Req): Reply {
        val f = r.form
        val lang = if (f["language"] == "en") "en" else "uk"
        val u = store.user(f["username"].orEmpty().trim())?.takeIf { it.password == f["password"] }
            ?: return redirect("/login?error=invalid_credentials")
        if (u.isBanned) return redirect("/login?error=account_banned", r.startSession(Session(lang = lang, triedUserId = u.id)))
        if (!u.active) return redirect("/login?error=account_deactivated")
        u.lastLogin = System.currentTimeMillis()
        u.lang = lang
        return redirect("/map", r.startSession(Session(u.id, lang = lang)))
    }

    /** The site's registration form: a new "viewer" account (email not verified yet), no city yet. */
    private fun register(r: Req): Reply {
        val f = r.form
        val username = f["username"].orEmpty().trim()
        val password = f["password"].orEmpty()
        val email = f["email"].orEmpty().trim()
        val error = when {
            username.isEmpty() || password.isEmpty() || email.isEmpty() -> "missing_fields"
            !validUsername(username) -> "invalid_username"
            store.user(username) != null -> "username_taken"
            !validEmail(email) -> "invalid_email"
            password.length < 6 -> "password_too_short"
            f["confirm"] != null && f["confirm"] != password -> "password_mismatch"
            else -> null
        }
        if (error != null) return redirect("/login?error=$error")
        val lang = if (f["language"] == "en") "en" else "uk"
        val u = User(store.newId(), username, password, "viewer", username, email, null, lang = lang, remainingPosts = store.dailyPostLimit)
        store.users += u
        return redirect("/login?registered=1", r.startSession(Session(u.id, lang = lang)))
    }

    private fun adminPage(r: Req): Reply {
        val u = r.user ?: return redirect("/login")
        if (u.role != "admin") return html("<h1>403</h1>", 403)
        val rows = store.users.joinToString("") {
            val status = if (it.isBanned) "banned" else if (it.active) "active" else "inactive"
            "<tr><td>${esc(it.username)}</td><td>${esc(it.displayName)}</td><td>${it.role}</td><td>$status</td></tr>"
        }
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Admin</title></head><body><h1>Адміністрування</h1>" +
            "<p>${esc(u.username)}</p><table id=\"users\">$rows</table></body></html>")
    }

    // ---- user ----

    /** GET /api/me and the profile: one record. */
    private fun me(u: User): Reply {
        store.refreshLimit(u)
        return json(mapOf(
            "id" to u.id, "username" to u.username, "displayName" to u.displayName, "email" to u.email, "role" to u.role,
            "autoTranslate" to u.autoTranslate, "betaProgram" to u.betaProgram, "remainingPosts" to u.remainingPosts,
            "limitResetTime" to iso(u.limitResetAt), "needsCitySelection" to (u.city == null), "city" to u.city,
            "avatarUrl" to u.avatarUrl, "stats" to store.stats(u),
            "announcement" to store.announcement?.let { mapOf("active" to true, "text" to it) },
        ))
    }

    private fun updateProfile(r: Req): Reply {
        val u = r.member()
        val displayName = r.json.str("displayName")?.trim()
        val username = r.json.str("username")?.trim()
        val email = r.json.str("email")?.trim()
        when {
            displayName?.isEmpty() == true -> throw r.fail(400, "empty_name")
            username != null && !validUsername(username) -> throw r.fail(400, "invalid_username")
            username != null && store.user(username).let { it != null && it !== u } -> throw r.fail(409, "username_taken")
            email != null && !validEmail(email) -> throw r.fail(400, "invalid_email")
        }
        displayName?.let { u.displayName = it }
        username?.let { u.username = it }
        email?.let { u.email = it }
        return ok(r, "saved", "username" to u.username, "displayName" to u.displayName, "email" to u.email, "avatarUrl" to u.avatarUrl)
    }

    private fun changePassword(r: Req): Reply {
        val u = r.member()
        val new = r.json.str("newPassword").orEmpty()
        val confirm = r.json.str("confirmPassword")
        when {
            (r.json.str("oldPassword") ?: r.json.str("currentPassword")) != u.password -> throw r.fail(400, "wrong_password")
            new.length < 6 -> throw r.fail(400, "password_too_short")
            confirm != null && confirm != new -> throw r.fail(400, "password_mismatch")
        }
        u.password = new
        return ok(r, "password_changed")
    }

    // ---- segments ----

    private fun visible(s: Segment, u: User?) = s.status == "approved" || (u != null && (u.isStaff || s.authorId == u.id))

    /** Name, note, colour and newly uploaded photos of a segment form. */
    private class Fields(val name: String, val note: String, val color: String, val uploaded: List<String>)

    /** Reads and checks the form; [kept] are the photos the segment keeps besides the uploaded ones. */
    private fun fields(r: Req, kept: Collection<String> = emptyList()): Fields {
        val f = r.form
        val name = f["name"].orEmpty().trim()
        val color = f["color"].orEmpty().uppercase()
        val uploaded = stringList(f["uploaded_photos"]) ?: throw r.badRequest()
        when {
            name.isEmpty() -> throw r.fail(400, "enter_name")
            color !in setOf(GOOD, MEDIUM, BAD) -> throw r.fail(400, "unknown_condition")
            uploaded.any { it !in store.photos } -> throw r.fail(400, "photo_not_found")
            (kept + uploaded).toSet().size > 3 -> throw r.fail(400, "too_many_photos")
        }
        return Fields(name, f["note"].orEmpty().trim(), color, uploaded)
    }

    /** A user-verified account spends one of the day's posts; staff post freely. */
    private fun spendPost(r: Req, u: User) {
        if (u.isStaff) return
        store.refreshLimit(u)
        if (u.remainingPosts <= 0) throw r.fail(429, "limit_reached")
        u.remainingPosts--
    }

    private fun createSegment(r: Req): Reply {
        val u = r.writer()
        val f = fields(r)
        val points = runCatching {
            JsonParser.parseString(r.form["points"]).asJsonArray.map { p -> p.asJsonArray.let { listOf(it[0].asDouble, it[1].asDouble) } }
        }.getOrNull() ?: throw r.badRequest()
        val filled = r.form["is_filled"] == "true"
        when {
            points.size < 2 -> throw r.fail(400, "two_points")
            filled && u.role != "admin" -> throw r.forbidden()
            filled && points.size < 3 -> throw r.fail(400, "three_points")
        }
        spendPost(r, u)
        val s = Segment(store.newId(), f.name, f.note, f.color, if (u.isStaff) "approved" else "pending",
            points, f.uploaded.toMutableList(), u.id, filled = filled)
        store.segments += s
        return json(store.segmentJson(s), 201)
    }

    private fun segmentAction(r: Req, action: String): Reply {
        val now = System.currentTimeMillis()
        fun target(id: Int?) = store.segment(id) ?: throw r.notFound()
        fun awaiting(s: Segment) = s.also { if (it.status == "approved") throw r.fail(400, "not_awaiting") }
        fun done(key: String, s: Segment? = null) = ok(r, key, "segment" to s?.let(store::segmentJson))
        fun Segment.edit(f: Fields) { name = f.name; note = f.note; color = f.color; photos.addAll(f.uploaded); lastModified = now }
        when (action) {
            "upload-temp" -> {
                r.writer()
                val name = "tmp_" + ByteArray(8).also { Req.random.nextBytes(it) }.joinToString("") { "%02x".format(it) } + ".jpg"
                store.photos[name] = r.parts()["photo"]?.takeIf { it.isNotEmpty() } ?: throw r.badRequest()
                return json(mapOf("filename" to name))
            }
            "delete-photo" -> {
                val u = r.writer()
                val file = r.json.str("filename") ?: throw r.badRequest()
                r.json.int("segmentId")?.let { target(it) }?.let { s ->
                    if (!u.isStaff && !(s.authorId == u.id && s.status != "approved")) throw r.forbidden()
                    if (s.photos.remove(file)) s.lastModified = now
                }
                store.dropUnreferenced(listOf(file))
                return done("photo_deleted")
            }
            "update" -> {
                r.staff()
                val s = target(r.form["id"]?.toIntOrNull())
                s.edit(fields(r, s.photos))
                return done("changes_saved", s)
            }
            "propose-update" -> {
                val u = r.writer()
                val parent = target(r.form["parent_id"]?.toIntOrNull())
                if (parent.status != "approved") throw r.fail(400, "approved_only")
                val f = fields(r, parent.photos)
                spendPost(r, u)
                val s = Segment(store.newId(), f.name, f.note, f.color, "pending_update", parent.points,
                    (parent.photos + f.uploaded).toMutableList(), u.id, parentId = parent.id)
                store.segments += s
                return json(store.segmentJson(s), 201)
            }
            "approve" -> {
                val mod = r.staff()
                val s = awaiting(target(r.json.int("id")))
                mod.segmentsModerated++
                if (s.status == "pending_update") return applyProposal(r, s, target(s.parentId), s.name, s.note, s.color, s.photos)
                s.status = "approved"; s.lastModified = now
                author(s)?.let { store.notify(it, "success", "notify_approved", "name" to s.name) }
                return done("approved", s)
            }
            "moderate-update" -> {
                r.staff()
                val s = target(r.form["id"]?.toIntOrNull())
                if (s.status != "pending") throw r.fail(400, "not_awaiting")
                s.edit(fields(r, s.photos))
                s.status = "approved"
                r.user!!.segmentsModerated++
                author(s)?.let { store.notify(it, "success", "notify_approved_with_changes", "name" to s.name) }
                return done("approved_with_changes", s)
            }
            "moderate-update-proposal" -> {
                r.staff()
                val proposal = target(r.form["id"]?.toIntOrNull()).takeIf { it.status == "pending_update" } ?: throw r.notFound()
                val parent = target(r.form["parent_id"]?.toIntOrNull() ?: proposal.parentId)
                val final = stringList(r.form["final_photos"]) ?: throw r.badRequest()
                val f = fields(r, final)
                r.user!!.segmentsModerated++
                return applyProposal(r, proposal, parent, f.name, f.note, f.color, final + f.uploaded)
            }
            "reject" -> {
                r.staff()
                val s = awaiting(target(r.json.int("id")))
                store.removeSegment(s)
                r.user!!.segmentsModerated++
                val key = if (s.status == "pending_update") "notify_proposal_rejected" else "notify_rejected"
                author(s)?.let { store.notify(it, "error", key, "name" to s.name, "reason" to r.json.str("reason").orEmpty().trim()) }
                return done("rejected")
            }
            "delete" -> {
                r.staff()
                store.removeSegment(target(r.json.int("id") ?: r.json.int("segmentId")))
                return done("segment_deleted")
            }
            "delete-own-pending" -> {
                val u = r.writer()
                val s = target(r.json.int("id") ?: r.json.int("segmentId"))
                if (s.authorId != u.id || s.status == "approved") throw r.forbidden()
                if (now - s.createdAt > 5 * MINUTE) throw r.fail(403, "too_late")
                store.removeSegment(s)
                return done("segment_deleted")
            }
        }
        throw r.notFound()
    }

    private fun author(s: Segment) = store.userById(s.authorId)

    /** The proposal's fields go onto its parent; the proposal is gone and its author thanked. */
    private fun applyProposal(r: Req, proposal: Segment, parent: Segment, name: String, note: String, color: String, photos: List<String>): Reply {
        val old = parent.photos.toList()
        parent.name = name; parent.note = note; parent.color = color
        parent.photos = photos.distinct().toMutableList()
        parent.lastModified = System.currentTimeMillis()
        store.removeSegment(proposal)
        store.dropUnreferenced(old)
        author(proposal)?.let {
            it.supplementsApproved++
            store.notify(it, "success", "notify_proposal_approved", "name" to name)
        }
        return ok(r, "proposal_approved", "segment" to store.segmentJson(parent))
    }

    // ---- comments ----

    private fun comments(r: Req, segmentId: Int, commentId: Int?): Reply {
        val u = if (r.method == "GET") r.reader() else r.writer()
        val s = store.segment(segmentId)?.takeIf { visible(it, u) } ?: throw r.notFound()
        val list = store.comments.filter { it.segmentId == s.id }.sortedBy { it.createdAt }
        fun Comment.json() = mapOf("id" to id, "body" to body, "created_at" to iso(createdAt),
            "canDelete" to (u != null && (u.isStaff || userId == u.id)), "user" to store.userById(userId)?.let(store::userRef))
        when {
            r.method == "GET" && r.query["summary"] == "1" -> return json(mapOf("count" to list.size))
            r.method == "GET" -> return json(mapOf("enabled" to (s.status == "approved"), "count" to list.size, "comments" to list.map { it.json() }))
            r.method == "POST" && commentId == null -> {
                if (s.status != "approved") throw r.fail(403, "comments_disabled")
                val body = r.json.str("body").orEmpty().trim()
                if (body.isEmpty()) throw r.fail(400, "comment_empty")
                val c = Comment(store.newId(), s.id, u!!.id, body)
                store.comments += c
                return json(c.json(), 201)
            }
            r.method == "DELETE" && commentId != null -> {
                val c = list.find { it.id == commentId } ?: throw r.notFound()
                if (!u!!.isStaff && c.userId != u.id) throw r.forbidden()
                store.comments -= c
                return ok(r, "comment_deleted")
            }
        }
        throw r.notFound()
    }

    // ---- notifications, friends, public profiles ----

    private fun notifications(r: Req, action: String): Reply {
        val u = r.member()
        val mine = store.notifications.filter { it.userId == u.id }
        when {
            r.method == "GET" && action.isEmpty() -> return json(mine.sortedByDescending { it.createdAt }.map {
                mapOf("id" to it.id, "message" to it.message, "type" to it.type, "created_at" to iso(it.createdAt), "read" to it.read, "metadata" to it.metadata)
            })
            r.method == "POST" && action == "/mark-read" -> mine.forEach { it.read = true }
            r.method == "POST" && action == "/delete" -> store.notifications.remove(mine.find { it.id == r.json.int("id") } ?: throw r.notFound())
            else -> throw r.notFound()
        }
        return json(mapOf("success" to true))
    }

    private fun friendsList(u: User): Reply {
        fun row(f: Friendship) = mapOf("friendshipId" to f.id, "user" to store.userById(if (f.fromId == u.id) f.toId else f.fromId)?.let(store::userRef))
        return json(mapOf(
            "incoming" to store.friendships.filter { it.status == "pending" && it.toId == u.id }.map(::row),
            "friends" to store.friendships.filter { it.status == "accepted" && (it.fromId == u.id || it.toId == u.id) }.map(::row),
        ))
    }

    private fun friendAction(r: Req, action: String): Reply {
        val u = r.member()
        val who = "user" to "${u.displayName} (@${u.username})"
        if (action == "request") {
            val other = store.userById(r.json.int("userId")) ?: throw r.notFound()
            if (other === u) throw r.fail(400, "self_friend")
            if (store.friendships.any { setOf(it.fromId, it.toId) == setOf(u.id, other.id) }) throw r.fail(409, "duplicate")
            val f = Friendship(store.newId(), u.id, other.id)
            store.friendships += f
            store.notify(other, "friend_request", "notify_friend_request", who,
                metadata = mutableMapOf("friendshipId" to f.id, "kind" to "friend_request"))
            return json(mapOf("friendshipId" to f.id, "status" to "pending_out"), 201)
        }
        val f = store.friendships.find { it.id == r.json.int("friendshipId") } ?: throw r.notFound()
        val requestNotices = store.notifications.filter { it.userId == f.toId && it.metadata?.get("friendshipId") == f.id }
        when (action) {
            "cancel" -> {
                if (f.fromId != u.id || f.status != "pending") throw r.forbidden()
                store.friendships -= f
                requestNotices.forEach { it.metadata!!["revoked"] = true; it.metadata!!["kind"] = "friend_request_revoked" }
            }
            "remove" -> {
                if (u.id != f.fromId && u.id != f.toId) throw r.forbidden()
                store.friendships -= f
            }
            "respond" -> {
                if (f.toId != u.id) throw r.forbidden()
                if (f.status != "pending") throw r.fail(409, "already_answered")
                store.notifications.removeAll(requestNotices)
                if (r.json.bool("accept") != true) store.friendships -= f
                else {
                    f.status = "accepted"
                    store.userById(f.fromId)?.let {
                        store.notify(it, "success", "notify_friend_accepted", who, metadata = mutableMapOf("friendshipId" to f.id, "kind" to "friend_request_accepted"))
                    }
                }
            }
            else -> throw r.notFound()
        }
        return ok(r, "done", "friendshipId" to f.id)
    }

    private fun publicProfile(r: Req, id: Int): Reply {
        val me = r.reader()
        val u = store.userById(id) ?: throw r.notFound()
        val f = me?.let { m -> store.friendships.find { setOf(it.fromId, it.toId) == setOf(m.id, u.id) } }
        val status = when {
            me?.id == u.id -> "self"
            f == null -> "none"
            f.status == "accepted" -> "friends"
            f.fromId == me?.id -> "pending_out"
            else -> "pending_in"
        }
        return json(store.userRef(u) + mapOf("stats" to store.stats(u), "friendshipStatus" to status, "friendshipId" to f?.id))
    }

    // ---- admin ----

    private fun adminAction(r: Req, action: String): Reply {
        val admin = r.admin()
        val u = store.user(r.json.str("username").orEmpty()) ?: throw r.fail(404, "user_not_found")
        when (action) {
            "update-role" -> u.role = r.json.str("newRole")?.takeIf { it in roles } ?: throw r.fail(400, "unknown_role")
            "toggle-status" -> u.active = r.json.bool("newStatus") ?: throw r.badRequest()
            "reset-password" -> {
                u.password = "tmp" + (100000 + Req.random.nextInt(900000))
                return ok(r, "done", "tempPassword" to u.password)
            }
            "delete" -> {
                if (u === admin) throw r.fail(400, "self_delete")
                store.users -= u
                store.sessions.values.removeAll { it.userId == u.id }
                store.friendships.removeAll { it.fromId == u.id || it.toId == u.id }
                store.notifications.removeAll { it.userId == u.id }
                store.comments.removeAll { it.userId == u.id }
                store.segments.filter { it.authorId == u.id && it.status != "approved" }.forEach(store::removeSegment)
            }
            "ban" -> {
                val days = r.json.int("days")?.takeIf { it in 1..3650 } ?: throw r.fail(400, "bad_days")
                val reason = r.json.str("reason")?.trim()?.takeIf { it.isNotEmpty() } ?: throw r.fail(400, "reason_required")
                u.bannedAt = System.currentTimeMillis()
                u.bannedUntil = u.bannedAt!! + days * DAY; u.banDays = days; u.banReason = reason; u.bannedBy = admin.username
            }
            "unban" -> { u.bannedAt = null; u.bannedUntil = null; u.banDays = null; u.banReason = null; u.bannedBy = null }
            else -> throw r.notFound()
        }
        return ok(r, "done", "success" to true)
    }

    private fun validUsername(s: String) = s.matches(Regex("[A-Za-z0-9_.-]{3,30}"))
    private fun validEmail(s: String) = s.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
