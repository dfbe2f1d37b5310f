/*
 * Downloads a voice clip from an upload path with the session's bearer token into a fresh temp
 * file in the app cache, capping it at 5 MiB. If any step throws, the temp file is deleted and the
 * exception is rethrown.
 */
package com.team.chat.ui

import com.team.chat.net.SecureTransport
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.Request

internal suspend fun ChatViewModel.loadVoiceFileTask(value: String): File {
    // Only one segment directly under /uploads/ is accepted, so the value cannot add a host, query
    // or extra slashes to the base URL.
    require(value.matches(Regex("^/uploads/[A-Za-z0-9_.-]+$"))) { "语音地址不合法" }
    val token = session.token ?: error("请先登录")
    val maxBytes = 5 * 1024 * 1024
    val file = File.createTempFile("voice-play-", ".audio", application.cacheDir)
    try {
        val request = Request.Builder().url(api.baseUrl.trimEnd('/') + value).header("Authorization", "Bearer $token").build()
        SecureTransport.execute(request).use { response ->
            if (!response.isSuccessful) error("语音已过期或无法访问")
            val body = response.body ?: error("录音为空")
            val bytes = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked per chunk, so reading stops as soon as the running
                    // total would pass 5,242,880 bytes, not after buffering everything.
                    require(output.size() + read <= maxBytes) { "录音文件过大" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(bytes.size <= maxBytes) { "录音文件过大" }
            // If the token changed during the download, nothing is written and the temp file is
            // deleted.
            check(token == session.token) { "登录状态已变化" }
            file.writeBytes(bytes)
        }
        return file
    } catch (exception: Exception) {
        file.delete()
        throw exception
    }
}
