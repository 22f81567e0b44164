// Stand-in for the app's backend server (the real one can't be had here), used by the tests and the
// start command: a JDK HttpServer on a free loopback port doing the backend's work in memory
// (contract: API.md). NetworkManager sends every request of the app here once the system property
// "mobilitymap.baseUrl" names it.
package com.zenmetix.mobilitymap.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves HTTP on a free loopback port from an in-memory Store: start seeds the store, runs the JDK
 * HttpServer on a cached pool of daemon threads, routes every path to one Api handler and
 * publishes the base URL in a system property, which stop clears after halting the server and the
 * pool. Each exchange is read into a Req, which parses query, form, JSON or multipart bodies and
 * finds its Session from the last SESSION cookie. The role checks of Req throw the Fail that fail
 * builds from a status and a text key, with the text looked up in the session's language, uk by
 * default. Reply holds a response's status, body, content type and headers.
 */
class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, val store: Store) {
    val baseUrl = "http://127.0.0.1:${http.address.port}"

    /** Stops serving and clears the property that points the app here. */
    fun stop() {
        http.stop(0)
        pool.shutdownNow()
        System.clearProperty(BASE_URL_PROPERTY)
    }

    companion object {
        const val BASE_URL_PROPERTY = "mobilitymap.baseUrl"

        /** Starts on a free port of 127.0.0.1 with a fresh seed and points the app at it. */
        @JvmStatic
        fun start(): StubServer {
            val store = Store.seeded()
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val api = Api(store)
            http.executor = pool
            http.createContext("/") { ex -> api.serve(ex) }
            http.start()
            return StubServer(http, pool, store).also { System.setProperty(BASE_URL_PROPERTY, it.baseUrl) }
        }
    }
}

/** Manual runs: starts the stand-in and prints its base URL. */
fun main() {
    println(StubServer.start().baseUrl)
    Thread.sleep(Long.MAX_VALUE)
}

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = JSON, val headers: Map<String, String> = emptyMap()) {
    companion object {
        const val JSON = "application/json; charset=utf-8"
        private val gson = GsonBuilder().disableHtmlEscaping().create()
        fun json(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray())
        fun html(text: String, status: Int = 200) = Reply(status, text.toByteArray(), "text/html; charset=utf-8")
        fun redirect(location: String, cookie: String? = null) =
            Reply(302, headers = listOfNotNull("Location" to location, cookie?.let { "Set-Cookie" to it }).toMap())
        fun image(bytes: ByteArray) = Reply(200, bytes, if (bytes.size > 1 && bytes[0] == 0x89.toByte()) "image/png" else "image/jpeg")
    }
}

/** Ends a request with a JSON error {error, message}. */
class Fail(val status: Int, message: String, val code: String) : Exception(message)

/** One request as the handlers read it, with its session. */
class Req(ex: HttpExchange, private val store: Store) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query = params(ex.requestURI.rawQuery)
    val body: ByteArray = ex.requestBody.readBytes()
    private val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    private val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        .lastOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
    var session: Session? = token?.let { store.sessions[it] }

    /** The signed-in user; a banned, deactivated or deleted account is signed out. */
    val user: User? get() = store.userById(session?.userId)?.takeIf { it.active && !it.isBanned }
    val lang get() = session?.lang ?: "uk"
    fun text(key: String, vararg args: Pair<String, Any?>) = store.text(key, lang, *args)
    /** A JSON error whose code is [key] and whose message is its text. */
    fun fail(status: Int, key: String) = Fail(status, text(key), key)
    fun notFound() = fail(404, "not_found")
    fun forbidden() = fail(403, "forbidden")
    fun badRequest() = fail(400, "bad_request")

    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }
    val form: Map<String, String> by lazy { params(body.toString(Charsets.UTF_8)) }

    /** multipart/form-data parts by name. */
    fun parts(): Map<String, ByteArray> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyMap()
        return body.toString(Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    /** Anyone with a session, guests included. */
    fun reader(): User? {
        if (session?.guest != true && user == null) throw fail(401, "unauthorized")
        return user
    }
    fun member(): User = user ?: throw fail(401, "unauthorized")
    /** A signed-in account that may add data (a viewer's email is not verified). */
    fun writer(): User = member().also { if (it.role == "viewer") throw fail(403, "email_not_verified") }
    fun staff(): User = member().also { if (!it.isStaff) throw forbidden() }
    fun admin(): User = member().also { if (it.role != "admin") throw forbidden() }

    /** A new session (cookie value for Set-Cookie). */
    fun startSession(s: Session): String {
        val id = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        store.sessions[id] = s
        session = s
        return "$COOKIE=$id; Path=/; HttpOnly"
    }

    companion object {
        const val COOKIE = "SESSION"
        val random = SecureRandom()
        fun params(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    }
}

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toIntOrNull()
fun JsonObject.bool(key: String): Boolean? = str(key)?.let { it == "true" || it == "1" }

/** A JSON array text of strings (form fields such as uploaded_photos); null when malformed. */
fun stringList(text: String?): List<String>? =
    if (text.isNullOrBlank()) emptyList() else runCatching { JsonParser.parseString(text).asJsonArray.map(JsonElement::getAsString) }.getOrNull()
