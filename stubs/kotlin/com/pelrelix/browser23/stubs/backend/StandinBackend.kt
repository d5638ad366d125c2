/*
 * Runs one HTTPS server whose single handler records each request, returns 503 for any path listed
 * in failing, and otherwise routes by host and path under the object's lock. The routes and the
 * synchronized operator methods (pushes, releases, human replies, closing) read and change the
 * same in-memory maps and lists, which reset clears for each test. Every answer is computed from
 * what was sent, not looked up elsewhere.
 */
package com.pelrelix.browser23.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for every backend the app names (app-backend.example, push-backend.example,
 * inbox-service.example, ai-browser.example, updates.example, suggestqueries.google.com), which
 * can't be reached here. One HTTPS server on 127.0.0.1:443 (the hosts file in stubs/ points the
 * names here); it keeps its state in memory and computes each answer from what it was sent.
 * Tests and the start drive the server side (human agent replies, new pushes, a release) through
 * the methods below. Loaded outside Robolectric's sandbox, so tests and the runner share one copy.
 */
object StandinBackend {
    @Volatile private var server: HttpsServer? = null

    /** Every request seen, as "HOST METHOD PATH BODY", newest last. */
    val requests = CopyOnWriteArrayList<String>()

    /** Paths that answer 503, as a backend that is down would. */
    val failing = java.util.concurrent.CopyOnWriteArraySet<String>()

    private val random = SecureRandom()
    private val serverPublicKey = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
    private val devices = LinkedHashMap<String, String>()        // public key -> device id
    private val notifications = ArrayList<JSONObject>()
    private val conversations = LinkedHashMap<String, Conversation>()
    private var nextMessageId = 1L
    private var release: JSONObject? = null
    private var releaseApk: ByteArray = ByteArray(0)

    /** The platforms the backend serves (at first the catalogue the app bundles) and its promos. */
    private var platforms: JSONArray = bundledPlatforms()
    private val promos = JSONArray()
        .put(JSONObject().put("id", "spring").put("title", "Spring bonus").put("body", "Double points this week.").put("link_url", "https://games23.example/spring"))

    private class Conversation(val id: String, val deviceId: String) {
        var state = "ai"
        var suggestHandover = false
        val messages = ArrayList<JSONObject>()
    }

    /** Starts the server once per JVM (port 443 as root). */
    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        val pass = "changeit".toCharArray()
        File(System.getProperty("standin.keystore")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        s.httpsConfigurator = HttpsConfigurator(ctx)
        s.createContext("/") { ex -> handleSafely(ex) }
        s.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.start()
        server = s
    }

    /** Back to a fresh backend: no device, push, conversation, release, request or failure. */
    @Synchronized
    fun reset() {
        requests.clear(); failing.clear(); devices.clear(); notifications.clear(); conversations.clear()
        release = null; releaseApk = ByteArray(0); nextMessageId = 1L
        platforms = bundledPlatforms()
    }

    private fun bundledPlatforms(): JSONArray = File(System.getProperty("standin.assets"), "platforms.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).getJSONArray("platforms") } ?: JSONArray()

    // ---- the server side, as an operator or another service would act ----

    /** Queues a push in the inbox; returns its id. */
    @Synchronized
    fun addNotification(title: String, body: String, link: String): Long {
        val id = (notifications.maxOfOrNull { it.getLong("id") } ?: 100L) + 1
        notifications += JSONObject().put("id", id).put("title", title).put("body", body).put("link_url", link)
        return id
    }

    /** Publishes a release: the manifest carries the APK's real sha256 and its download URL. */
    @Synchronized
    fun setRelease(versionCode: Int, versionName: String, minRequiredCode: Int, notes: String, apk: ByteArray) {
        releaseApk = apk
        release = JSONObject().put("version_code", versionCode).put("version_name", versionName)
            .put("apk_url", "https://updates.example/app/browser23-$versionName.apk")
            .put("apk_sha256", sha256(apk)).put("min_required_code", minRequiredCode).put("release_notes", notes)
    }

    /** Serves [jsonArray] (platform objects as `GET /platforms` gives them) instead. */
    @Synchronized
    fun servePlatforms(jsonArray: String) {
        platforms = JSONArray(jsonArray)
    }

    /** A human agent answers in [conversationId]. */
    @Synchronized
    fun humanReply(conversationId: String, text: String) {
        val c = conversations.getValue(conversationId)
        c.state = "human"
        c.messages += message("human", text)
    }

    /** The agent closes the conversation. */
    @Synchronized
    fun closeConversation(conversationId: String) {
        conversations.getValue(conversationId).state = "closed"
    }

    @Synchronized
    fun conversationIds(): List<String> = conversations.keys.toList()

    // ---- HTTP ----

    private fun handleSafely(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val text = if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart")) "<multipart ${body.size} bytes>" else String(body)
            requests += "$host ${ex.requestMethod} $path${ex.requestURI.rawQuery?.let { "?$it" } ?: ""} $text"
            val (code, out) = if (path in failing) 503 to JSONObject().put("error", "unavailable") else synchronized(this) { route(host, ex.requestMethod, path, query, body, ex.requestHeaders.getFirst("Content-Type")) }
            val bytes = if (out is ByteArray) out else out.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/vnd.android.package-archive" else "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } catch (t: Throwable) {
            val msg = JSONObject().put("error", t.toString()).toString().toByteArray()
            runCatching { ex.sendResponseHeaders(500, msg.size.toLong()); ex.responseBody.write(msg) }
        } finally {
            ex.close()
        }
    }

    private fun ok(o: Any): Pair<Int, Any> = 200 to o
    private fun notFound(): Pair<Int, Any> = 404 to JSONObject().put("error", "not found")

    private fun route(host: String, method: String, path: String, q: Map<String, String>, body: ByteArray, type: String?): Pair<Int, Any> {
        val json = { JSONObject(String(body).ifBlank { "{}" }) }
        return when {
            // Any query gets back itself plus three fixed suffixes, so "cat" yields ["cat", ["cat
            // news", "cat weather", "cat online"]], whereas Google's public suggest service
            // returns real suggestions whose number varies.
            host == "suggestqueries.google.com" && path == "/complete/search" -> {
                val query = q["q"].orEmpty()
                ok(JSONArray().put(query).put(JSONArray(listOf("$query news", "$query weather", "$query online"))))
            }
            host == "updates.example" && path == "/app/version" ->
                ok(release ?: JSONObject().put("version_code", 60).put("version_name", "0.1").put("apk_url", "https://updates.example/app/current.apk")
                    .put("apk_sha256", sha256(ByteArray(0))).put("min_required_code", 0).put("release_notes", ""))
            host == "updates.example" && path.startsWith("/app/") && path.endsWith(".apk") -> ok(releaseApk)
            path == "/api/platforms" && method == "GET" -> ok(JSONObject().put("platforms", platforms))
            path == "/api/promos" && method == "GET" -> ok(JSONObject().put("promos", promos))
            path == "/api/telemetry" || path == "/api/telemetry/visit" || path == "/api/telemetry/page" -> {
                json() // must be JSON
                ok(JSONObject().put("ok", true))
            }
            path == "/api/push/register" -> {
                val token = json().getString("token")
                ok(JSONObject().put("ok", true).put("token", token))
            }
            path == "/api/vpn/enroll" && method == "POST" -> enroll(json().getString("public_key"))
            path == "/api/notifications" -> {
                val after = q["after_id"]?.toLong() ?: 0L
                ok(JSONObject().put("notifications", JSONArray(notifications.filter { it.getLong("id") > after })))
            }
            path == "/api/chat/send" && method == "POST" -> chatSend(json())
            path == "/api/chat/poll" -> {
                val c = conversations[q["conversation_id"]] ?: return notFound()
                val after = q["after_id"]?.toLong() ?: 0L
                ok(JSONObject().put("state", c.state).put("suggest_handover", c.suggestHandover)
                    .put("messages", JSONArray(c.messages.filter { it.getLong("id") > after })))
            }
            path == "/api/chat/clear" -> {
                conversations.remove(json().getString("conversation_id"))
                ok(JSONObject().put("ok", true))
            }
            path == "/api/stt" && method == "POST" -> stt(body, type.orEmpty())
            else -> notFound()
        }
    }

    private fun enroll(publicKey: String): Pair<Int, Any> {
        require(Base64.getDecoder().decode(publicKey).size == 32) { "bad public key" }
        val deviceId = devices.getOrPut(publicKey) { "dev-" + sha256(publicKey.toByteArray()).take(16) }
        val n = devices.keys.indexOf(publicKey) + 2
        return ok(JSONObject().put("device_id", deviceId).put("address", "10.23.${n / 250}.${n % 250 + 2}")
            .put("address_v6", "fd23::${n.toString(16)}").put("server_public_key", serverPublicKey)
            .put("endpoint", "vpn.app-backend.example:51820").put("dns", "10.23.0.1"))
    }

    private fun chatSend(o: JSONObject): Pair<Int, Any> {
        val text = o.getString("message")
        val device = o.getString("device_id")
        val c = o.optString("conversation_id").takeIf { it.isNotBlank() }?.let { conversations[it] }
            ?: Conversation("conv-${conversations.size + 1}", device).also { conversations[it.id] = it }
        if (c.state == "closed") return ok(JSONObject().put("status", "closed").put("conversation_id", c.id))
        val user = message("user", text)
        c.messages += user
        val asksForHuman = Regex("agent|human|person", RegexOption.IGNORE_CASE).containsMatchIn(text)
        if (asksForHuman || c.state == "human") {
            c.state = "human"
            c.suggestHandover = false
            return ok(JSONObject().put("status", "human").put("conversation_id", c.id)
                .put("user_message_id", user.getLong("id")).put("suggest_handover", false))
        }
        c.suggestHandover = Regex("problem|complain|refund", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val reply = message("assistant", "About \"$text\" on ${o.optString("current_url", "this site")}: here is what I found.")
        c.messages += reply
        return ok(JSONObject().put("status", "ai").put("conversation_id", c.id).put("reply", reply.getString("content"))
            .put("assistant_message_id", reply.getLong("id")).put("suggest_handover", c.suggestHandover))
    }

    /** "Transcribes" an upload: the transcript names the audio's size, posted into the device's latest chat. */
    private fun stt(body: ByteArray, type: String): Pair<Int, Any> {
        val parts = Multipart.parse(body, type.substringAfter("boundary="))
        val device = String(parts.getValue("device_id"))
        val audio = parts["audio"] ?: return 400 to JSONObject().put("error", "no audio")
        if (audio.isEmpty()) return 400 to JSONObject().put("error", "empty audio")
        val transcript = "voice message (${audio.size} bytes)"
        conversations.values.lastOrNull { it.deviceId == device && it.state != "closed" }?.let { c ->
            c.messages += message("user", transcript)
            c.messages += message("assistant", "You said: $transcript")
        }
        return ok(JSONObject().put("text", transcript))
    }

    private fun message(role: String, content: String) = JSONObject().put("id", nextMessageId++).put("role", role)
        .put("content", content).put("created_at", System.currentTimeMillis() / 1000)

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
