/*
 * Opens an encrypted WebSocket chat channel and hands decoded JSON events to a Listener. connect()
 * bumps a generation counter, then on an IO coroutine derives a ws or wss URL from the base URL,
 * obtains a SecureTransport channel whose ticket goes in the query string, and opens the socket.
 * Every callback compares its captured generation with the current one, so events from superseded
 * connections are dropped. send() encodes outgoing frames through the same channel, and close()
 * invalidates the generation before tearing the socket down.
 */
package com.team.chat.net

import com.team.chat.data.ApiException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 实时通道。
 *
 * - 入站帧为加密 JSON 事件；出站帧由 send 组装 { type, ... } 后加密发送。
 * - 不在本类做自动重连。
 */
class ChatSocket(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val listener: Listener,
) {
    /**
     * Callbacks arrive on OkHttp or IO coroutine threads. onUnauthorized does nothing unless
     * overridden.
     */
    interface Listener {
        fun onOpen()
        fun onEvent(event: JsonObject)
        fun onClosed(reason: String)
        fun onUnauthorized() {}
    }

    private val json: Json = Json { ignoreUnknownKeys = true }
    /**
     * A read timeout of 0 disables it, so an idle socket stays open; the 25-second ping keeps the
     * link checked instead.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    /**
     * Set only after the secure setup succeeds for the current generation; send() refuses to write
     * while it is null.
     */
    @Volatile private var channel: SecureTransport.SocketChannel? = null
    // 每次 connect/close 递增，旧连接的回调据此被忽略
    @Volatile private var generation = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Becomes true once newWebSocket returns, before onOpen fires, and false after a close,
     * failure or new connect.
     */
    val isConnected: Boolean get() = socket != null

    fun connect() {
        val current = ++generation
        // A socket still open from an earlier connect() is closed rather than left running.
        runCatching { socket?.close(1000, "reconnect") }
        socket = null
        scope.launch {
        try {
            // Without a non-blank token the attempt ends quietly, with no onClosed call.
            val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: return@launch
            val base = baseUrlProvider().trimEnd('/')
            val wsUrl = when {
                base.startsWith("https://") -> "wss://${base.removePrefix("https://")}"
                base.startsWith("http://") -> "ws://${base.removePrefix("http://")}"
                else -> return@launch
            }
            val encrypted = SecureTransport.socket(base, token)
            // If connect() or close() ran while SecureTransport.socket was working, this attempt
            // is abandoned.
            if (current != generation) return@launch
            channel = encrypted
            val req = Request.Builder().url("$wsUrl/ws?ticket=${encrypted.ticket}").build()
            socket = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (current != generation) {
                        webSocket.close(1000, "stale connection")
                        return
                    }
                    listener.onOpen()
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (current != generation) return
                    // A frame that fails to decode or is not a JSON object closes the socket with
                    // code 1008, reported later through onClosing or onFailure.
                    val parsed = runCatching { json.parseToJsonElement(encrypted.decode(text)).jsonObject }
                    parsed.onSuccess { listener.onEvent(it) }
                    if (parsed.isFailure) webSocket.close(1008, "Invalid encrypted event")
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // The close is echoed before the generation check, so even stale sockets
                    // finish their closing handshake.
                    runCatching { webSocket.close(1000, null) }
                    if (current != generation) return
                    socket = null
                    listener.onClosed(reason)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (current != generation) return
                    socket = null
                    // Only an HTTP 401 on the upgrade response counts as unauthorized; other
                    // failures pass the throwable's message.
                    if (response?.code == 401) listener.onUnauthorized() else listener.onClosed(t.message ?: "连接断开")
                }
            })
        } catch (error: Exception) {
            if (current != generation) return@launch
            socket = null
            // Errors thrown while setting up the encrypted channel follow the same 401 rule.
            if (error is ApiException && error.code == 401) listener.onUnauthorized() else listener.onClosed(error.message ?: "加密连接失败")
        }
        }
    }

    /** 发送一条事件：{ type, ...extra } 加密后写入 socket；未连接或失败时返回 false。 */
    @Synchronized
    fun send(type: String, extra: JsonObjectBuilder.() -> Unit = {}): Boolean {
        val frame = buildJsonObject {
            put("type", type)
            extra()
        }
        return try {
            val current = socket ?: return false
            val encoded = channel?.encode(frame.toString()) ?: return false
            current.send(encoded)
        } catch (_: Exception) {
            false
        }
    }

    fun close() {
        // Incrementing first makes callbacks from the socket being closed see a mismatch and skip
        // onClosed.
        generation++
        channel = null
        runCatching { socket?.close(1000, "bye") }
        socket = null
    }
}
