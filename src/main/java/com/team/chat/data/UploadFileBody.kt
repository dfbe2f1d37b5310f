/*
 * Uploads one file's bytes through ApiClient's HTTP client on the IO dispatcher and decodes the
 * JSON reply into UploadResponse. A non-success status becomes an ApiException with the server's
 * error text or a fixed fallback.
 */
package com.team.chat.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadFileBody(
    client: ApiClient,
    fileName: String,
    kind: String,
    contentType: String,
    bytes: ByteArray,
): UploadResponse = withContext(Dispatchers.IO) {
    // 请求体为原始字节，不是 multipart。
    val encodedName = URLEncoder.encode(fileName, "UTF-8")
    val req = Request.Builder()
        .url(client.url("/api/upload?kind=$kind&name=$encodedName"))
        .header("Content-Type", contentType)
    // The bearer header is added only for a non-null, non-blank token; otherwise no Authorization
    // header is sent.
    client.tokenProvider()?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer $it") }
    req.post(bytes.toRequestBody(contentType.toMediaType()))
    // use closes the response even when decoding or the error path throws.
    client.http.newCall(req.build()).execute().use { resp ->
        val s = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // A body that isn't JSON or has no error field yields the fallback message.
            val msg = runCatching {
                client.json.parseToJsonElement(s).jsonObject["error"]?.jsonPrimitive?.content
            }.getOrNull() ?: "上传失败"
            throw ApiException(resp.code, msg)
        }
        client.decode(s, UploadResponse.serializer())
    }
}
