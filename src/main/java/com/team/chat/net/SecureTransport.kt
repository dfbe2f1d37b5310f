/*
 * Wraps HTTP requests and socket messages in an encrypted envelope. execute puts the request's
 * method, path, two chosen headers and body into JSON. It seals that JSON with AES-GCM under a key
 * derived from a fresh 32-byte root, wraps the root with the server's RSA key, and POSTs
 * everything to /secure/v1. The reply is opened with the same root and rebuilt as an OkHttp
 * response. EncryptedInterceptor sends matching requests through execute, and socket uses execute
 * to get a ticket and key for SocketChannel; initialize must run first because publicKey is
 * lateinit.
 */
package com.team.chat.net

import android.content.Context
import android.util.Base64
import com.team.chat.BuildConfig
import com.team.chat.data.ApiException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

object SecureTransport {
    /**
     * Has no proxy, follows no redirects and has a 60-second call timeout; it is only used as the
     * default proceed in execute.
     */
    private val rawClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Set only by initialize; execute throws UninitializedPropertyAccessException if it runs
     * before then.
     */
    private lateinit var publicKey: PublicKey
    private val random = SecureRandom()

    fun initialize(context: Context) {
        val pem = context.assets.open("transport-public.pem").bufferedReader().use { it.readText() }
        // Strips the PEM markers and all whitespace so that only base64 of the X.509
        // SubjectPublicKeyInfo is left.
        val encoded = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(encoded)))
    }

    fun b64(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
    fun unb64(data: String): ByteArray {
        // The length is checked before decoding, so input over 12 MiB of characters fails with
        // IllegalArgumentException.
        require(data.length <= 12 * 1024 * 1024) { "加密数据过大" }
        return Base64.decode(data, Base64.DEFAULT)
    }

    private fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)

    // Derives a purpose-specific key from the root secret via HMAC-SHA256.
    private fun derive(root: ByteArray, label: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            // HMAC-SHA256 yields 32 bytes, so each derived key is AES-256; "http:request" and
            // "http:response" give different keys from the same root.
            init(SecretKeySpec(root, "HmacSHA256"))
            doFinal(label.toByteArray())
        }

    /**
     * Returns base64 of the 12-byte IV followed by the ciphertext and its 16-byte tag. The IV is
     * random unless the caller passes one, and a caller-given IV must never repeat under the same
     * root and label.
     */
    fun seal(
        root: ByteArray,
        label: String,
        aad: String,
        data: ByteArray,
        iv: ByteArray = randomBytes(12)
    ): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(derive(root, label), "AES"),
            GCMParameterSpec(128, iv)
        )
        // open must be given the identical aad, otherwise its doFinal throws AEADBadTagException.
        cipher.updateAAD(aad.toByteArray())
        return b64(iv + cipher.doFinal(data))
    }

    fun open(root: ByteArray, label: String, aad: String, data: String): ByteArray {
        val packet = unb64(data)
        // 28 is a 12-byte IV plus a 16-byte tag, the size of an empty plaintext; the upper bound
        // is 9 MiB inclusive.
        require(packet.size in 28 until 9 * 1024 * 1024 + 1) { "加密响应大小不符" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(derive(root, label), "AES"),
            GCMParameterSpec(128, packet.copyOfRange(0, 12))
        )
        cipher.updateAAD(aad.toByteArray())
        // doFinal checks the tag before it returns, so any change to the IV, ciphertext, label or
        // aad throws.
        return cipher.doFinal(packet.copyOfRange(12, packet.size))
    }

    fun execute(original: Request, proceed: (Request) -> Response = { rawClient.newCall(it).execute() }): Response {
        // Keeps the path and query, e.g. "/api/x?a=1", because the outer URL replaces both.
        val pathAndQuery = original.url.encodedPath +
            original.url.encodedQuery?.let { "?$it" }.orEmpty()
        // The whole body is buffered; a null body gives an empty array.
        val bytes = Buffer().also { original.body?.writeTo(it) }.readByteArray()
        require(bytes.size <= 6 * 1024 * 1024) { "请求内容过大" }
        val root = randomBytes(32)
        val id = randomBytes(16).joinToString("") { "%02x".format(it) }
        val time = System.currentTimeMillis()
        // Binds the ciphertext to this id and time; the response is opened with this same aad but
        // under the "http:response" label.
        val aad = "team-chat.http.v1|$id|$time"
        val headers = JSONObject()
        // Only these two headers are carried inside; every other header of the original request is
        // dropped.
        listOf("authorization", "content-type").forEach { name ->
            original.header(name)?.let { headers.put(name, it) }
        }
        val inner = JSONObject()
            .put("method", original.method)
            .put("path", pathAndQuery)
            .put("headers", headers)
            .put("body", b64(bytes))
        // The per-request root secret is wrapped with the server's RSA public key.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(
            Cipher.ENCRYPT_MODE,
            publicKey,
            OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
            )
        )
        val wrapper = JSONObject()
            .put("v", 1)
            .put("id", id)
            .put("t", time)
            .put("k", b64(rsa.doFinal(root)))
            .put("c", seal(root, "http:request", aad, inner.toString().toByteArray()))
        val request = Request.Builder()
            .url(original.url.newBuilder().encodedPath("/secure/v1").query(null).build())
            .post(wrapper.toString().toRequestBody("application/json".toMediaType()))
            .build()
        proceed(request).use { response ->
            if (!response.isSuccessful) throw IllegalArgumentException("加密连接失败，请确认服务端已升级")
            val raw = ByteArrayOutputStream()
            val source = response.body?.byteStream() ?: throw IOException("加密响应为空")
            source.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    // Checked before each write, so the buffer never grows past 12 MiB.
                    require(raw.size() + size <= 12 * 1024 * 1024) { "加密响应过大" }
                    raw.write(buffer, 0, size)
                }
            }
            val text = raw.toString("UTF-8")
            require(text.length <= 12 * 1024 * 1024) { "响应过大" }
            val envelope = JSONObject(text)
            // The server must echo the same v, id and t that were sent, or the response is
            // rejected.
            require(
                envelope.getInt("v") == 1 &&
                    envelope.getString("id") == id &&
                    envelope.getLong("t") == time
            ) { "响应校验失败" }
            val opened = JSONObject(
                String(open(root, "http:response", aad, envelope.getString("c")))
            )
            val body = unb64(opened.getString("body"))
            val responseHeaders = opened.getJSONObject("headers")
            val mediaType = responseHeaders.optString("content-type", "application/octet-stream")
                .toMediaType()
            // Keeps the outer response's other fields but takes the status from the inner JSON.
            // Content-Type becomes the only header, and the request is set back to the original so
            // callers see their own URL.
            return response.newBuilder()
                .request(original)
                .code(opened.getInt("status"))
                .headers(Headers.Builder().add("Content-Type", mediaType.toString()).build())
                .body(body.toResponseBody(mediaType))
                .build()
        }
    }

    class EncryptedInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val origin = BuildConfig.DEFAULT_SERVER_URL.toHttpUrl()
            // Only requests with the same host and port as DEFAULT_SERVER_URL and a path under
            // /api/ or /uploads/ are encrypted; the scheme is not compared.
            if (
                request.url.host != origin.host ||
                request.url.port != origin.port ||
                (
                    !request.url.encodedPath.startsWith("/api/") &&
                        !request.url.encodedPath.startsWith("/uploads/")
                )
            ) {
                return chain.proceed(request)
            }
            // Any failure, including IllegalArgumentException from require, is rethrown as
            // IOException with its message kept.
            return try {
                execute(request) { chain.proceed(it) }
            } catch (exception: Exception) {
                throw IOException(exception.message ?: "加密连接失败", exception)
            }
        }
    }

    fun socket(base: String, token: String): SocketChannel {
        val request = Request.Builder()
            .url("${base.trimEnd('/')}/__socket")
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody())
            .build()
        // Calls execute without the chain, so the default rawClient sends the request.
        execute(request).use { response ->
            if (response.code == 401) throw ApiException(401, "请重新登录")
            if (!response.isSuccessful) throw IllegalArgumentException("消息连接验证失败")
            val json = JSONObject(response.body!!.string())
            // The key is the root secret that SocketChannel uses for both directions.
            return SocketChannel(json.getString("ticket"), unb64(json.getString("key")))
        }
    }

    /**
     * Keeps separate counters for each direction; both methods are synchronized, so counter
     * updates and IV building happen together.
     */
    class SocketChannel(val ticket: String, private val root: ByteArray) {
        private var sent = 0L
        private var received = 0L

        @Synchronized
        fun encode(text: String): String {
            sent += 1
            // Caps the channel at 0xffffffff outgoing messages.
            require(sent <= 0xffff_ffffL)
            // The IV is four zero bytes followed by the 8-byte counter; for example, sent = 1
            // gives eleven zero bytes and then 01, so no IV repeats under the "ws:c2s" key.
            val iv = ByteBuffer.allocate(12).putInt(0).putLong(sent).array()
            return JSONObject()
                .put("n", sent)
                .put(
                    "c",
                    seal(
                        root,
                        "ws:c2s",
                        "team-chat.ws.v1|$ticket|c2s|$sent",
                        text.toByteArray(),
                        iv
                    )
                )
                .toString()
        }

        @Synchronized
        fun decode(text: String): String {
            require(text.length <= 2048 * 1024)
            val envelope = JSONObject(text)
            val number = envelope.getLong("n")
            // Accepts only the next number in order, so repeated, skipped or reordered messages
            // throw.
            require(number == received + 1 && number <= 0xffff_ffffL) { "消息序号校验失败" }
            val plain = open(
                root,
                "ws:s2c",
                "team-chat.ws.v1|$ticket|s2c|$number",
                envelope.getString("c")
            )
            // Advanced only after open succeeds, so a message that fails does not move the
            // counter.
            received = number
            return String(plain)
        }
    }
}
