// Stand-in for the TEAM Chat server, which can't be had here: a small in-memory replacement that
// speaks the app's wire (SecureTransport's envelope, /__socket and the encrypted WebSocket) over
// okhttp's mockwebserver. It holds only what the app's own calls use. The routes are in Api.kt.
package chatserver

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** What a route answers: the status, the content type and the body. */
class Reply(val status: Int, val contentType: String, val body: ByteArray)

/** A route's refusal: the status and the message that the app shows. */
class Fail(val status: Int, message: String) : Exception(message)

/** [staffRoles] gives the accounts of these usernames their staff role (ow or admin) when they register. */
class ChatServer(
    internal val staffRoles: Map<String, String> = emptyMap(),
    privateKeyPem: File = File("stubs/transport-private.pem"),
) {
    private val web = MockWebServer()
    private val random = SecureRandom()
    private val privateKey: PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
            privateKeyPem.readText().replace(Regex("-----[A-Z ]+-----"), ""),
        )),
    )
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "chat-server-timer").apply { isDaemon = true } }
    val api = Api(this)
    private val tickets = HashMap<String, Pair<String, ByteArray>>()
    private val connections = HashMap<String, MutableList<Connection>>()

    /** Starts on [port] of this machine's loopback name; 0 takes a free port. */
    fun start(port: Int): ChatServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(InetAddress.getByName("localhost"), port)
        return this
    }

    val port: Int get() = web.port

    /** How long each answer of the API takes, as over a slow network. */
    @Volatile var latencyMillis = 0L

    fun stop() {
        timer.shutdownNow()
        web.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when {
            request.method == "POST" && url.encodedPath == "/secure/v1" -> runCatching { envelope(request.body.readByteArray()) }
                .getOrElse { MockResponse().setResponseCode(400).setBody("bad envelope") }
                .setHeadersDelay(latencyMillis, TimeUnit.MILLISECONDS)
            request.method == "GET" && url.encodedPath == "/ws" -> upgrade(url.queryParameter("ticket").orEmpty())
            else -> MockResponse().setResponseCode(404)
        }
    }

    // ---------- SecureTransport's envelope ----------
    private fun derive(root: ByteArray, label: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(root, "HmacSHA256")); doFinal(label.toByteArray()) }

    internal fun seal(root: ByteArray, label: String, aad: String, data: ByteArray, iv: ByteArray = ByteArray(12).also(random::nextBytes)): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive(root, label), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray())
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(data))
    }

    internal fun open(root: ByteArray, label: String, aad: String, data: String): ByteArray {
        val packet = Base64.getDecoder().decode(data)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derive(root, label), "AES"), GCMParameterSpec(128, packet.copyOfRange(0, 12)))
        cipher.updateAAD(aad.toByteArray())
        return cipher.doFinal(packet.copyOfRange(12, packet.size))
    }

    private fun envelope(raw: ByteArray): MockResponse {
        val wrapper = Json.parseToJsonElement(String(raw)).jsonObject
        require(wrapper.getValue("v").jsonPrimitive.content == "1")
        val id = wrapper.getValue("id").jsonPrimitive.content
        val time = wrapper.getValue("t").jsonPrimitive.long
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val root = rsa.doFinal(Base64.getDecoder().decode(wrapper.getValue("k").jsonPrimitive.content))
        val aad = "team-chat.http.v1|$id|$time"
        val inner = Json.parseToJsonElement(String(open(root, "http:request", aad, wrapper.getValue("c").jsonPrimitive.content))).jsonObject
        val headers = inner["headers"]?.jsonObject
        val reply = route(
            inner.getValue("method").jsonPrimitive.content,
            inner.getValue("path").jsonPrimitive.content,
            headers?.get("authorization")?.jsonPrimitive?.content,
            headers?.get("content-type")?.jsonPrimitive?.content.orEmpty(),
            Base64.getDecoder().decode(inner["body"]?.jsonPrimitive?.content.orEmpty()),
        )
        val sealed = obj(
            "status" to reply.status,
            "headers" to obj("content-type" to reply.contentType),
            "body" to Base64.getEncoder().encodeToString(reply.body),
        )
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(obj("v" to 1, "id" to id, "t" to time, "c" to seal(root, "http:response", aad, sealed.toString().toByteArray())).toString())
    }

    private fun route(method: String, path: String, authorization: String?, contentType: String, body: ByteArray): Reply = try {
        val url = "http://localhost$path".toHttpUrl()
        val user = authorization?.removePrefix("Bearer ")?.let { api.userByToken(it) }
        if (url.encodedPath == "/__socket") ticket(user ?: throw Fail(401, "请重新登录"))
        else api.handle(method, url, user, contentType, body)
    } catch (fail: Fail) {
        json(fail.status, obj("ok" to false, "error" to fail.message))
    } catch (e: Exception) {
        json(400, obj("ok" to false, "error" to "请求无效"))
    }

    // ---------- the socket ----------
    private fun ticket(userId: String): Reply = synchronized(api) {
        val ticket = hex(16)
        val key = ByteArray(32).also(random::nextBytes)
        tickets[ticket] = userId to key
        json(200, obj("ticket" to ticket, "key" to Base64.getEncoder().encodeToString(key)))
    }

    private fun upgrade(ticket: String): MockResponse {
        val (userId, key) = synchronized(api) { tickets.remove(ticket) } ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(Connection(userId, ticket, key))
    }

    /** One socket of a signed-in user; frames are {n, c}, each direction with its own counter. */
    inner class Connection(val userId: String, private val ticket: String, private val key: ByteArray) : WebSocketListener() {
        private var socket: WebSocket? = null
        private var sent = 0L
        private var received = 0L
        var voice = false

        @Synchronized fun send(event: JsonObject) {
            val socket = socket ?: return
            sent += 1
            val iv = ByteBuffer.allocate(12).putInt(0).putLong(sent).array()
            val aad = "team-chat.ws.v1|$ticket|s2c|$sent"
            socket.send(obj("n" to sent, "c" to seal(key, "ws:s2c", aad, event.toString().toByteArray(), iv)).toString())
        }

        fun close() {
            socket?.close(1000, "bye")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this) { socket = webSocket }
            synchronized(api) { connections.getOrPut(userId) { mutableListOf() }.add(this) }
            api.connected(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = runCatching {
                synchronized(this) {
                    val frame = Json.parseToJsonElement(text).jsonObject
                    val number = frame.getValue("n").jsonPrimitive.long
                    require(number == received + 1)
                    val plain = open(key, "ws:c2s", "team-chat.ws.v1|$ticket|c2s|$number", frame.getValue("c").jsonPrimitive.content)
                    received = number
                    Json.parseToJsonElement(String(plain)).jsonObject
                }
            }.getOrElse {
                webSocket.close(1008, "Invalid encrypted event")
                return
            }
            api.socketEvent(this, event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()

        private fun closed() {
            val last = synchronized(api) {
                val list = connections[userId] ?: return
                if (!list.remove(this)) return
                list.isEmpty().also { if (it) connections.remove(userId) }
            }
            api.disconnected(this, last)
        }
    }

    /** The open sockets of [userId]. */
    fun connectionsOf(userId: String): List<Connection> = synchronized(api) { connections[userId].orEmpty().toList() }

    fun push(userId: String, event: JsonObject) = connectionsOf(userId).forEach { it.send(event) }

    internal fun later(millis: Long, task: () -> Unit) = timer.schedule(task, millis, TimeUnit.MILLISECONDS)

    internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

fun json(status: Int, body: JsonObject) = Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

/** A JSON object from plain values: strings, numbers, booleans, null, lists and JSON elements. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to element(v) })

fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::element))
    else -> error("not JSON: $value")
}
