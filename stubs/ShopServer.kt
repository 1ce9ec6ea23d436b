/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement on okhttp's
 * MockWebServer. It listens with HTTPS on 127.0.0.1:443 as shopapp.example (stubs/hosts points the
 * name here, stubs/shopapp.p12 holds its self-signed certificate; surefire's argLine sets both)
 * and serves only what the app calls: GET /api/m/me, GET /api/m/orders, GET /apk/version.json and
 * the realtime websocket wss://shopapp.example/rt. Its state is real: sign-in sessions (the
 * "dsess" cookie), the tokens it issued, the order board, whether the shop is open and the
 * published version. A run or test changes that state, and subscribed sockets hear of it.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ShopServer : Dispatcher() {
    companion object {
        const val SHOP_ID = 7L
        const val PROJECT = "shop-7"
        /** order and shop events go out on "orders", notify events on "alerts". */
        val CHANNELS = listOf("orders", "alerts")
    }

    private var server = MockWebServer()
    private lateinit var tls: SSLContext
    private val sessions = ConcurrentHashMap<String, String>()   // dsess value -> user name
    private val tokens = ConcurrentHashMap<String, Long>()       // token -> exp (epoch s)
    private val board = LinkedHashMap<Long, JSONObject>()
    private val subscribed = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    /** Lifetime of the tokens issued from now on. */
    @Volatile var tokenTtlS = 3600L
    /** {shop_code, shop_version} once a build is published; none answers 404. */
    @Volatile var published: JSONObject? = null
    /** While true the websocket endpoint answers 503. */
    @Volatile var rtDown = false
    /** Tokens in the order they were issued, and those that authenticated a socket. */
    val issued = CopyOnWriteArrayList<String>()
    val authed = CopyOnWriteArrayList<String>()
    /** How many websocket upgrades were asked for. */
    val rtAttempts = AtomicInteger()

    /** Requests served so far. */
    val requests get() = server.requestCount

    var open = true
        set(v) { field = v; broadcast("shop", JSONObject().put("id", SHOP_ID).put("is_open", v)) }

    fun start() {
        val ks = KeyStore.getInstance("PKCS12")
        File("stubs/shopapp.p12").inputStream().use { ks.load(it, "stubpass".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "stubpass".toCharArray())
        tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        listen()
    }

    private fun listen() {
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun close() = server.shutdown()

    /** Signs a user in and returns the cookie that the WebView would keep. */
    fun signIn(user: String): String =
        UUID.randomUUID().toString().also { sessions[it] = user }.let { "dsess=$it" }

    fun signOut() = sessions.clear()

    /** Adds or changes an order on the board. */
    fun put(order: JSONObject) {
        synchronized(board) { board[order.getLong("id")] = order }
        broadcast("order", order)
    }

    fun alert(data: JSONObject) = broadcast("notify", data)

    /** Forgets every token it issued, as after a key rotation. */
    fun revokeTokens() = tokens.clear()

    /** Drops every connection without a close handshake, as a restart of the server does. */
    fun drop() {
        server.shutdown()
        subscribed.clear()
        server = MockWebServer()
        listen()
    }

    /** Channels subscribed by the authenticated sockets. */
    fun subscriptions(): Set<String> = subscribed.values.flatten().toSet()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath
        if (path == "/rt") {
            rtAttempts.incrementAndGet()
            return if (rtDown) MockResponse().setResponseCode(503) else MockResponse().withWebSocketUpgrade(Socket())
        }
        if (path == "/apk/version.json")
            return published?.let { json(it) } ?: MockResponse().setResponseCode(404)
        val user = Regex("dsess=([^;\\s]+)").find(request.getHeader("Cookie").orEmpty())
            ?.groupValues?.get(1)?.let { sessions[it] }
        return when {
            path != "/api/m/me" && path != "/api/m/orders" -> MockResponse().setResponseCode(404)
            user == null -> MockResponse().setResponseCode(401)
            path == "/api/m/me" -> json(JSONObject()
                .put("shop", JSONObject().put("id", SHOP_ID).put("name", "Cydanex Kitchen").put("is_open", open))
                .put("user", JSONObject().put("name", user))
                .put("rt", JSONObject().put("url", "wss://shopapp.example/rt").put("token", issue(user))
                    .put("project", PROJECT).put("channels", JSONArray(CHANNELS))))
            else -> json(JSONObject().put("orders", synchronized(board) { JSONArray(board.values.toList()) }))
        }
    }

    private fun json(j: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())

    /** header.payload.signature, the payload base64url JSON holding exp. */
    private fun issue(user: String): String {
        val exp = System.currentTimeMillis() / 1000 + tokenTtlS
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val token = listOf("{\"alg\":\"HS256\"}", JSONObject().put("sub", user).put("exp", exp).toString())
            .joinToString(".") { b64.encodeToString(it.toByteArray()) } + "." + UUID.randomUUID()
        tokens[token] = exp
        issued.add(token)
        return token
    }

    private fun broadcast(event: String, data: JSONObject) {
        val channel = if (event == "notify") "alerts" else "orders"
        val m = JSONObject().put("type", "message").put("event", event).put("data", data).toString()
        subscribed.forEach { (s, chans) -> if (channel in chans) s.send(m) }
    }

    private inner class Socket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            when {
                m.optString("type") == "auth" -> {
                    val token = m.optString("token")
                    val exp = tokens[token]
                    if (exp != null && exp > System.currentTimeMillis() / 1000) {
                        authed.add(token)
                        subscribed[webSocket] = ConcurrentHashMap.newKeySet()
                        webSocket.send("{\"type\":\"auth_success\"}")
                    } else webSocket.send(JSONObject().put("type", "error")
                        .put("code", if (exp == null) "auth_invalid" else "auth_expired").toString())
                }
                m.optString("cmd") == "rt_subscribe" && m.optString("project_id") == PROJECT ->
                    subscribed[webSocket]?.add(m.optString("channel"))
                // {"type":"ping"} is taken and needs no answer
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscribed.remove(webSocket); webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            subscribed.remove(webSocket)
        }
    }
}
