// Stand-in for the app's backend server (the real one can't be had here), used by the tests and the
// start command: its in-memory state, seeded from stubs/server-data/seed.json and places.json.
package com.zenmetix.mobilitymap.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

const val GOOD = "#00C853"
const val MEDIUM = "#FF8C00"
const val BAD = "#E63946"
const val MINUTE = 60_000L
const val DAY = 24 * 60 * MINUTE
val STAFF = setOf("moderator", "admin")

class User(
    var id: Int, var username: String, var password: String, var role: String,
    var displayName: String, var email: String, var city: String?, var active: Boolean = true,
    var createdAt: Long = System.currentTimeMillis(), var lastLogin: Long? = null,
    var remainingPosts: Int = 5, var limitResetAt: Long = Store.nextMidnight(),
    var autoTranslate: Boolean = false, var betaProgram: Boolean = false,
    /** Language of the last sign-in ("uk"|"en"): the language of this user's notifications. */
    var lang: String = "uk",
    var bannedAt: Long? = null, var bannedUntil: Long? = null, var banDays: Int? = null,
    var banReason: String? = null, var bannedBy: String? = null,
    var avatar: ByteArray? = null, var avatarVersion: Int = 0,
    var supplementsApproved: Int = 0, var segmentsModerated: Int = 0,
) {
    val isStaff get() = role in STAFF
    val isBanned get() = (bannedUntil ?: 0L) > System.currentTimeMillis()
    val avatarUrl get() = avatar?.let { "/api/users/$id/avatar?v=$avatarVersion" }
}

class Segment(
    var id: Int, var name: String, var note: String, var color: String, var status: String,
    var points: List<List<Double>>, var photos: MutableList<String>, var authorId: Int,
    var createdAt: Long = System.currentTimeMillis(), var lastModified: Long = createdAt,
    var parentId: Int? = null, var filled: Boolean = false,
)

class Comment(var id: Int, var segmentId: Int, var userId: Int, var body: String, var createdAt: Long = System.currentTimeMillis())

class Notification(
    var id: Int, var userId: Int, var message: String, var type: String,
    var metadata: MutableMap<String, Any>? = null, var read: Boolean = false,
    var createdAt: Long = System.currentTimeMillis(),
)

/** status "pending" (fromId asked toId) or "accepted". */
class Friendship(var id: Int, var fromId: Int, var toId: Int, var status: String = "pending")

class News(var id: Int, var title: String, var body: String, var createdAt: Long, var createdBy: String)

class Place(var name: String, var lat: Double, var lng: Double, var street: String, var aliases: List<String>)

class Session(var userId: Int? = null, var guest: Boolean = false, var lang: String = "uk", var triedUserId: Int? = null)

class ForceUpdate(var version: String, var build: Int? = null)

class AppVersionInfo(var versionName: String, var versionCode: Int, var forceUpdates: MutableList<ForceUpdate> = mutableListOf())

/**
 * Everything the stand-in server knows. Requests run under `synchronized(store)`; tests that change
 * the state while the app may be calling should do the same.
 */
class Store {
    val users = mutableListOf<User>()
    val segments = mutableListOf<Segment>()
    val comments = mutableListOf<Comment>()
    val notifications = mutableListOf<Notification>()
    val friendships = mutableListOf<Friendship>()
    val news = mutableListOf<News>()
    val places = mutableListOf<Place>()
    /** Photo bytes by file name: temporary uploads and attached photos alike. */
    val photos = mutableMapOf<String, ByteArray>()
    val sessions = mutableMapOf<String, Session>()
    /** Texts by key and language ("uk"|"en"), from messages.json. */
    var messages: Map<String, Map<String, String>> = emptyMap()
    var announcement: String? = null
    /**
     * What GET /download-apk/version serves; the seed serves the app's own version (no update). Runs of
     * the start command may serve another: -Dstub.appVersion=2.6.0, and -Dstub.forceUpdate=2.5.3 for an
     * update that installed version may not put off.
     */
    var appVersion = AppVersionInfo(System.getProperty("stub.appVersion", "2.5.3"), 25,
        listOfNotNull(System.getProperty("stub.forceUpdate")?.let { ForceUpdate(it) }).toMutableList())
    /**
     * These bytes form a zip holding a single README.txt, whereas an APK that Android installs
     * also contains AndroidManifest.xml and compiled code and is signed, so the package installer
     * rejects this file.
     */
    var apk: ByteArray = fakeApk()
    var dailyPostLimit = 5
    private var nextId = 100

    fun newId() = nextId++
    fun user(username: String) = users.find { it.username.equals(username, ignoreCase = true) }
    fun userById(id: Int?) = users.find { it.id == id }
    fun segment(id: Int?) = segments.find { it.id == id }

    /** Starts a new day of posts once the reset time has passed. */
    fun refreshLimit(u: User) {
        if (System.currentTimeMillis() >= u.limitResetAt) {
            u.remainingPosts = dailyPostLimit
            u.limitResetAt = nextMidnight()
        }
    }

    /** A text of messages.json in [lang], with its {placeholders} filled. */
    fun text(key: String, lang: String, vararg args: Pair<String, Any?>): String =
        args.fold(messages[key]?.let { it[lang] ?: it["uk"] } ?: key) { s, (k, v) -> s.replace("{$k}", v.toString()) }

    /** A notification to [u] in the language of their last sign-in. */
    fun notify(u: User, type: String, key: String, vararg args: Pair<String, Any?>, metadata: MutableMap<String, Any>? = null) {
        notifications += Notification(newId(), u.id, text(key, u.lang, *args), type, metadata)
    }

    /** Removes photo files that no segment refers to any more. */
    fun dropUnreferenced(files: Collection<String>) {
        files.filter { f -> segments.none { f in it.photos } }.forEach { photos.remove(it) }
    }

    fun removeSegment(s: Segment) {
        val gone = segments.filter { it === s || (it.parentId == s.id && it.status == "pending_update") }
        segments.removeAll(gone)
        comments.removeAll { c -> gone.any { it.id == c.segmentId } }
        dropUnreferenced(gone.flatMap { it.photos })
    }

    fun segmentJson(s: Segment) = mapOf(
        "id" to s.id, "name" to s.name, "note" to s.note, "color" to s.color, "status" to s.status,
        "parent_id" to s.parentId, "points" to s.points, "photo_filenames" to s.photos,
        "username" to (userById(s.authorId)?.username ?: "deleted"),
        "created_at" to iso(s.createdAt), "last_modified" to iso(s.lastModified), "is_filled" to s.filled,
    )

    fun userRef(u: User) = mapOf("id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatarUrl" to u.avatarUrl)

    fun stats(u: User) = mapOf(
        "segmentsAdded" to segments.count { it.authorId == u.id && it.status == "approved" },
        "supplementsApproved" to u.supplementsApproved,
        "commentsPosted" to comments.count { it.userId == u.id },
        "segmentsModerated" to u.segmentsModerated,
    )

    fun banInfo(u: User) = mapOf(
        "reason" to u.banReason, "bannedAt" to u.bannedAt?.let(::iso), "bannedUntil" to u.bannedUntil?.let(::iso),
        "banDays" to u.banDays, "daysRemaining" to daysRemaining(u), "bannedBy" to u.bannedBy,
    )

    fun daysRemaining(u: User): Int? =
        u.bannedUntil?.let { ((it - System.currentTimeMillis() + DAY - 1) / DAY).toInt().coerceAtLeast(0) }

    /** The record the admin panel shows; the ban fields only while banned. */
    fun adminUserJson(u: User): Map<String, Any?> {
        refreshLimit(u)
        return mapOf(
            "id" to u.id, "username" to u.username, "displayName" to u.displayName, "email" to u.email,
            "role" to u.role, "created_at" to iso(u.createdAt), "last_login" to u.lastLogin?.let(::iso),
            "is_active" to u.active, "remainingPosts" to u.remainingPosts, "limitResetTime" to iso(u.limitResetAt),
        ) + if (!u.isBanned) emptyMap() else mapOf(
            "banned_until" to iso(u.bannedUntil!!), "banned_at" to u.bannedAt?.let(::iso), "ban_reason" to u.banReason,
            "ban_days" to u.banDays, "days_remaining" to daysRemaining(u), "banned_by" to u.bannedBy,
        )
    }

    companion object {
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
        fun nextMidnight(): Long =
            LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

        /** A fresh store from the seed files on the class path. */
        fun seeded(): Store = Store().apply {
            loadSeed(readJson("/seed.json"), readJson("/places.json"))
            messages = readJson("/messages.json").entrySet().filter { it.value.isJsonObject }
                .associate { (k, v) -> k to v.asJsonObject.entrySet().associate { it.key to it.value.asString } }
        }

        /** A file of stubs/server-data (on the test class path). */
        fun resource(name: String): ByteArray = Store::class.java.getResourceAsStream(name)!!.use { it.readBytes() }
        private fun readJson(name: String): JsonObject = JsonParser.parseString(resource(name).toString(Charsets.UTF_8)).asJsonObject

        /** A small JPEG in the given colour (the seed's photos). */
        fun picture(hex: String): ByteArray {
            System.setProperty("java.awt.headless", "true")
            val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color.decode(hex); fillRect(0, 0, 320, 240); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }

        /** A zip, as an APK is, holding one text file. */
        private fun fakeApk(): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("README.txt")); it.write("Stand-in APK".toByteArray()) }
        }.toByteArray()
    }

    private fun loadSeed(seed: JsonObject, placeData: JsonObject) {
        val now = System.currentTimeMillis()
        fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
        fun JsonObject.d(k: String, def: Double = 0.0) = get(k)?.asDouble ?: def
        fun JsonObject.i(k: String) = get(k)?.asInt
        fun JsonElement.objects() = asJsonArray.map { it.asJsonObject }
        fun ago(o: JsonObject) = now - (o.d("daysAgo") * DAY).toLong() - (o.d("minutesAgo") * MINUTE).toLong()

        dailyPostLimit = seed.i("dailyPostLimit") ?: dailyPostLimit
        announcement = seed.s("announcement")
        for (o in seed["users"].objects()) {
            val u = User(
                o.i("id")!!, o.s("username")!!, o.s("password")!!, o.s("role")!!, o.s("displayName")!!,
                o.s("email")!!, o.s("city"), active = o.get("active")?.asBoolean ?: true, createdAt = ago(o),
                lastLogin = now - DAY, remainingPosts = o.i("remainingPosts") ?: dailyPostLimit,
                supplementsApproved = o.i("supplementsApproved") ?: 0, segmentsModerated = o.i("segmentsModerated") ?: 0,
            )
            o.get("ban")?.asJsonObject?.let { b ->
                u.banDays = b.i("days"); u.banReason = b.s("reason"); u.bannedBy = b.s("by")
                u.bannedAt = ago(b); u.bannedUntil = u.bannedAt!! + u.banDays!! * DAY
            }
            users += u
        }
        for (o in seed["segments"].objects()) {
            val created = ago(o)
            val parent = segment(o.i("parentId"))
            val s = Segment(
                o.i("id")!!, o.s("name")!!, o.s("note") ?: "", o.s("color")!!, o.s("status") ?: "approved",
                parent?.points ?: o["points"].asJsonArray.map { p -> p.asJsonArray.map { it.asDouble } },
                ((parent?.photos ?: emptyList()) + (o.get("photos")?.asJsonArray?.map { it.asString } ?: emptyList())).toMutableList(),
                user(o.s("author")!!)!!.id, created, created, parent?.id, o.get("filled")?.asBoolean ?: false,
            )
            s.photos.forEach { f -> photos.getOrPut(f) { picture(s.color) } }
            segments += s
        }
        for (o in seed["comments"].objects()) comments += Comment(newId(), o.i("segmentId")!!, user(o.s("author")!!)!!.id, o.s("body")!!, ago(o))
        for (o in seed["friendships"].objects()) {
            friendships += Friendship(newId(), user(o.s("from")!!)!!.id, user(o.s("to")!!)!!.id, o.s("status")!!)
        }
        for (o in seed["notifications"].objects()) {
            notifications += Notification(newId(), user(o.s("user")!!)!!.id, o.s("message")!!, o.s("type")!!, createdAt = ago(o))
        }
        for (o in seed["news"].objects()) news += News(newId(), o.s("title")!!, o.s("body")!!, ago(o), o.s("createdBy")!!)
        for (o in placeData["places"].objects()) {
            places += Place(o.s("name")!!, o.d("lat"), o.d("lng"), o.s("street") ?: "", o.get("aliases")?.asJsonArray?.map { it.asString } ?: emptyList())
        }
    }
}
