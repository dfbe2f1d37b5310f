/*
 * Wraps the chat server's HTTP API as suspend functions that build JSON bodies, send them through
 * one shared OkHttp client and decode the replies with one shared Json instance. Every JSON call
 * goes through the get/post/patch/delete helpers, which move work onto Dispatchers.IO and then run
 * execute and decode in turn. execute reads the current token and baseUrl as each request is
 * built, so changing either affects only later calls. Non-2xx replies and connection errors
 * surface as ApiException, while uploadFile builds its own multipart request and handles failures
 * its own way.
 */
package com.team.chat.data

import com.team.chat.net.SecureTransport
import java.io.IOException
import java.net.Proxy
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP API 封装; 令牌由 [tokenProvider] 注入; 401 时触发 [onUnauthorized]. */
class ApiClient(
    @Volatile var baseUrl: String,
    internal val tokenProvider: () -> String?,
    private val onUnauthorized: () -> Unit = {},
) {
    // Lenient decoding: unknown keys in replies are skipped, and with coerceInputValues a null or
    // unknown enum value for a non-nullable property that has a default falls back to that default
    // instead of failing.
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    // One client is shared by all calls, so connections are pooled; Proxy.NO_PROXY ignores any
    // system proxy, and a call may wait up to 15 s to connect and 30 s per read or write before
    // failing with an IOException.
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        // 请求与响应经 SecureTransport 的加密拦截器处理
        .addInterceptor(SecureTransport.EncryptedInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Content type for every JSON body that execute sends.
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    internal fun url(path: String) = baseUrl.trimEnd('/') + path

    // Throws a serialization exception when text is not valid JSON for serializer, including an
    // empty body from a successful reply.
    internal fun <T> decode(text: String, serializer: DeserializationStrategy<T>): T =
        json.decodeFromString(serializer, text)

    // Blocking; callers reach it only from inside withContext(Dispatchers.IO). Returns the raw
    // body text of a 2xx reply and throws ApiException otherwise.
    private fun execute(method: String, path: String, body: JsonObject?): String {
        val builder = Request.Builder().url(url(path))
        // 记录发起请求时使用的令牌: 401 时只有令牌仍未变化才触发登出
        val sentToken = tokenProvider()
        // A null or blank token means the request goes out without an Authorization header.
        if (!sentToken.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $sentToken")
        }
        // Methods other than GET and DELETE always carry a JSON body; a null body is sent as "{}".
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(method, (body?.toString() ?: "{}").toRequestBody(jsonMedia))
        }
        try {
            // use closes the response on every path, including the throw below.
            http.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The message comes from a string "error" field of a JSON reply; a non-JSON
                    // body, a missing field or a non-primitive value falls back to the status
                    // code, e.g. a 502 with an HTML page gives "请求失败 (502)".
                    val msg = runCatching {
                        json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
                    }.getOrNull() ?: "请求失败 (${resp.code})"
                    // 令牌已被替换时的 401 不登出当前会话
                    if (resp.code == 401 && sentToken == tokenProvider()) onUnauthorized()
                    throw ApiException(resp.code, msg)
                }
                return text
            }
        } catch (e: IOException) {
            // Code 0 marks a transport failure rather than an HTTP status; it covers any
            // IOException from the call or from reading the body.
            throw ApiException(0, "无法连接服务器，请检查服务器地址与网络")
        }
    }

    // Each helper switches to the IO dispatcher so suspend callers on the main thread never block,
    // then decodes the body with the given serializer.
    private suspend fun <T> get(path: String, serializer: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) { decode(execute("GET", path, null), serializer) }

    private suspend fun <T> post(path: String, body: JsonObject, serializer: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) { decode(execute("POST", path, body), serializer) }

    private suspend fun <T> patch(path: String, body: JsonObject, serializer: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) { decode(execute("PATCH", path, body), serializer) }

    private suspend fun <T> delete(path: String, serializer: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) { decode(execute("DELETE", path, null), serializer) }

    /** 语音转文字: 返回识别文本 */
    suspend fun transcribeVoice(id: String): String {
        // Empty object body; the message id is URL-encoded because it becomes part of the path.
        val resp = post("/api/messages/${enc(id)}/transcribe", buildJsonObject {}, JsonObject.serializer())
        // A reply without "text" yields an empty string rather than an error.
        return resp["text"]?.jsonPrimitive?.content.orEmpty()
    }

    // ---------- 认证 ----------
    suspend fun register(username: String, nickname: String, password: String): AuthResponse =
        post(
            "/api/auth/register",
            buildJsonObject {
                put("username", username)
                put("nickname", nickname)
                put("password", password)
            },
            AuthResponse.serializer(),
        )

    suspend fun login(username: String, password: String): AuthResponse =
        post(
            "/api/auth/login",
            buildJsonObject {
                put("username", username)
                put("password", password)
            },
            AuthResponse.serializer(),
        )

    // Any failure, HTTP or network, is swallowed, so logout never throws.
    suspend fun logout() {
        runCatching { post("/api/auth/logout", buildJsonObject {}, SimpleResponse.serializer()) }
    }

    // Returns only the user field of MeResponse; redeemVip, updateRetention and updateNickname
    // unwrap the same response type.
    suspend fun me(): UserDto =
        get("/api/me", MeResponse.serializer()).user

    /** 兑换 VIP 兑换码, 返回更新后的用户 */
    suspend fun redeemVip(code: String): UserDto =
        post("/api/vip/redeem", buildJsonObject { put("code", code) }, MeResponse.serializer()).user

    // Each PATCH to /api/me carries a body with just one field.
    suspend fun updateRetention(minutes: Int): UserDto =
        patch("/api/me", buildJsonObject { put("messageRetentionMinutes", minutes) }, MeResponse.serializer()).user

    suspend fun updateNickname(nickname: String): UserDto =
        patch("/api/me", buildJsonObject { put("nickname", nickname) }, MeResponse.serializer()).user

    // ---------- 客服 ----------
    suspend fun staffUsers(query: String, offset: Int): List<UserDto> =
        get("/api/staff/users?q=${enc(query)}&offset=$offset", UsersResponse.serializer()).users

    suspend fun staffGroups(): List<StaffGroupDto> =
        get("/api/staff/groups", StaffGroupsResponse.serializer()).groups

    suspend fun assignUser(groupId: String, userId: String): SimpleResponse =
        post("/api/staff/groups/$groupId/members", buildJsonObject { put("userId", userId) }, SimpleResponse.serializer())

    suspend fun enableUser(userId: String): SimpleResponse =
        post("/api/staff/users/$userId/enable", buildJsonObject {}, SimpleResponse.serializer())

    suspend fun disableUser(userId: String): SimpleResponse =
        post("/api/staff/users/$userId/disable", buildJsonObject {}, SimpleResponse.serializer())

    // ---------- 用户 / 好友 ----------
    suspend fun searchUsers(query: String): List<UserDto> =
        get("/api/users?q=${enc(query)}", UsersResponse.serializer()).users

    suspend fun friends(): List<FriendDto> =
        get("/api/friends", FriendsResponse.serializer()).friends

    suspend fun friendRequests(): FriendRequestsResponse =
        get("/api/friend-requests", FriendRequestsResponse.serializer())

    suspend fun addFriend(userId: String): SimpleResponse =
        post("/api/friends", buildJsonObject { put("userId", userId) }, SimpleResponse.serializer())

    suspend fun acceptRequest(requestId: String): SimpleResponse =
        post("/api/friend-requests/$requestId/accept", buildJsonObject {}, SimpleResponse.serializer())

    suspend fun rejectRequest(requestId: String): SimpleResponse =
        post("/api/friend-requests/$requestId/reject", buildJsonObject {}, SimpleResponse.serializer())

    // DELETE, so execute sends no body.
    suspend fun removeFriend(userId: String): RemoveFriendResponse =
        delete("/api/friends/$userId", RemoveFriendResponse.serializer())

    // ---------- 会话 / 消息 ----------
    suspend fun conversations(): List<ConversationDto> =
        get("/api/conversations", ConversationsResponse.serializer()).conversations

    /** 拉取消息: 向上翻页拉历史时传 [before] 与 [beforeId] */
    suspend fun messages(
        convType: String,
        convId: String,
        before: Long? = null,
        beforeId: String? = null,
    ): List<MessageDto> {
        // History paging: beforeId is only sent alongside before, e.g. before=1700 and beforeId "m
        // 1" give "?before=1700&beforeId=m+1", while beforeId without before is ignored and no
        // query string is added.
        val query = if (before != null) {
            val idPart = if (beforeId != null) "&beforeId=${enc(beforeId)}" else ""
            "?before=$before$idPart"
        } else ""
        return get("/api/messages/$convType/$convId$query", MessagesResponse.serializer()).messages
    }

    /** [replyToId] 非空时附带回复引用 */
    suspend fun sendMessage(
        convType: String,
        convId: String,
        clientId: String,
        content: String,
        type: String = "text",
        meta: MessageMeta? = null,
        mentions: List<String> = emptyList(),
        replyToId: String = "",
    ): MessageDto {
        // clientId, content and type are always present; meta, when given, is written field by
        // field.
        val body = buildJsonObject {
            put("clientId", clientId)
            put("content", content)
            put("type", type)
            meta?.let {
                putJsonObject("meta") {
                    put("url", it.url)
                    put("width", it.width)
                    put("height", it.height)
                    put("size", it.size)
                    put("name", it.name)
                    put("mime", it.mime)
                    put("durationMs", it.durationMs)
                    put("autoTranscribe", it.autoTranscribe)
                }
            }
            // The mentions key is left out entirely for an empty list rather than sent as [].
            if (mentions.isNotEmpty()) {
                put("mentions", JsonArray(mentions.map { JsonPrimitive(it) }))
            }
            // A blank replyToId, including the default "", means no replyTo object.
            if (replyToId.isNotBlank()) {
                putJsonObject("replyTo") { put("id", replyToId) }
            }
        }
        return post("/api/messages/$convType/$convId", body, SendMessageResponse.serializer()).message
    }

    // Failures are ignored, as in logout.
    suspend fun markRead(convType: String, convId: String) {
        runCatching {
            post(
                "/api/conversations/read",
                buildJsonObject {
                    put("convType", convType)
                    put("convId", convId)
                },
                SimpleResponse.serializer(),
            )
        }
    }

    // ---------- 群 ----------
    suspend fun groups(): List<GroupDto> =
        get("/api/groups", GroupsResponse.serializer()).groups

    // The result is nullable because GroupDetailResponse.group is; updateGroup returns the same.
    suspend fun group(groupId: String): GroupDetail? =
        get("/api/groups/$groupId", GroupDetailResponse.serializer()).group

    suspend fun createGroup(name: String, memberIds: List<String>): GroupDto =
        post(
            "/api/groups",
            buildJsonObject {
                put("name", name)
                put("memberIds", JsonArray(memberIds.map { JsonPrimitive(it) }))
            },
            CreateGroupResponse.serializer(),
        ).group

    suspend fun joinGroup(joinCode: String): GroupDto =
        post("/api/groups/join", buildJsonObject { put("joinCode", joinCode) }, JoinGroupResponse.serializer()).group

    suspend fun addGroupMembers(groupId: String, userIds: List<String>): AddedMembersResponse =
        post(
            "/api/groups/$groupId/members",
            buildJsonObject { put("userIds", JsonArray(userIds.map { JsonPrimitive(it) })) },
            AddedMembersResponse.serializer(),
        )

    suspend fun removeGroupMember(groupId: String, userId: String): RemoveMemberResponse =
        delete("/api/groups/$groupId/members/$userId", RemoveMemberResponse.serializer())

    suspend fun leaveGroup(groupId: String): SimpleResponse =
        post("/api/groups/$groupId/leave", buildJsonObject {}, SimpleResponse.serializer())

    suspend fun updateGroup(groupId: String, name: String?, notice: String?): GroupDetail? =
        patch(
            "/api/groups/$groupId",
            buildJsonObject {
                // With the String? overload of put, a null name or notice is written as JSON null
                // rather than left out, e.g. name = null, notice = "hi" gives
                // {"name":null,"notice":"hi"}.
                put("name", name)
                put("notice", notice)
            },
            GroupDetailResponse.serializer(),
        ).group

    // ---------- 消息: 撤回 / 会话设置 / 搜索 ----------
    suspend fun recallMessage(convType: String, convId: String, messageId: String): SimpleResponse =
        post(
            "/api/messages/$convType/$convId/recall",
            buildJsonObject { put("messageId", messageId) },
            SimpleResponse.serializer(),
        )

    suspend fun setConvSettings(
        convType: String,
        convId: String,
        pinned: Boolean?,
        muted: Boolean?,
    ): ConvSettingsResponse = patch(
        "/api/conversation-settings/$convType/$convId",
        buildJsonObject {
            // Unlike updateGroup, null settings are left out of the body, so pinned = true, muted
            // = null gives {"pinned":true}.
            if (pinned != null) put("pinned", pinned)
            if (muted != null) put("muted", muted)
        },
        ConvSettingsResponse.serializer(),
    )

    suspend fun searchMessages(query: String, convType: String? = null, convId: String? = null): List<MessageDto> {
        var path = "/api/search?q=${enc(query)}"
        // Each optional filter is appended and encoded only when non-null.
        if (convType != null) path += "&convType=${enc(convType)}"
        if (convId != null) path += "&convId=${enc(convId)}"
        return get(path, MessagesResponse.serializer()).messages
    }

    suspend fun setRemark(userId: String, remark: String): SimpleResponse =
        patch("/api/friends/$userId", buildJsonObject { put("remark", remark) }, SimpleResponse.serializer())

    // ---------- 文件 ----------
    /** 上传文件; [kind] 为上传类型, 默认 "image". */
    suspend fun uploadFile(bytes: ByteArray, contentType: String, fileName: String, kind: String = "image"): UploadResponse =
        withContext(Dispatchers.IO) {
            // Multipart form with a "kind" text part and a "file" part holding the raw bytes under
            // fileName; toMediaType throws IllegalArgumentException for a malformed contentType.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("file", fileName, bytes.toRequestBody(contentType.toMediaType()))
                .build()
            // Bypasses execute and builds its own request, with the same token header rule.
            val builder = Request.Builder().url(url("/api/upload")).post(body)
            val token = tokenProvider()
            if (!token.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $token")
            }
            // Blocking call, already running inside withContext(Dispatchers.IO) above.
            http.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Unlike execute, this ignores any "error" field in the body and does not call
                // onUnauthorized on 401; an IOException here propagates as is rather than becoming
                // ApiException(0, ...).
                if (!resp.isSuccessful) throw ApiException(resp.code, "请求失败 (${resp.code})")
                decode(text, UploadResponse.serializer())
            }
        }

    // ---------- 订单 ----------
    suspend fun orderCategories(): List<OrderCategoryDto> =
        get("/api/orders/categories", OrderCategoriesResponse.serializer()).categories

    // scope is encoded into the query string.
    suspend fun orders(scope: String): List<OrderDto> =
        get("/api/orders?scope=${enc(scope)}", OrdersResponse.serializer()).orders

    // reward is sent as a JSON number, the other fields as strings.
    suspend fun createOrder(title: String, description: String, category: String, reward: Int, location: String, mode: String): OrderDto =
        post(
            "/api/order-requests",
            buildJsonObject {
                put("title", title)
                put("description", description)
                put("category", category)
                put("reward", reward)
                put("location", location)
                put("mode", mode)
            },
            OrderResponse.serializer(),
        ).order

    suspend fun order(orderId: String): OrderDto =
        get("/api/orders/$orderId", OrderResponse.serializer()).order

    suspend fun acceptOrder(orderId: String): OrderDto =
        post("/api/orders/$orderId/accept", buildJsonObject {}, OrderResponse.serializer()).order

    suspend fun applyOrder(orderId: String, note: String): OrderDto =
        post("/api/orders/$orderId/apply", buildJsonObject { put("note", note) }, OrderResponse.serializer()).order

    suspend fun orderApplications(orderId: String): List<OrderApplicationDto> =
        get("/api/orders/$orderId/applications", OrderApplicationsResponse.serializer()).applications

    suspend fun pickApplication(orderId: String, applicationId: String): OrderDto =
        post("/api/orders/$orderId/pick", buildJsonObject { put("applicationId", applicationId) }, OrderResponse.serializer()).order

    suspend fun orderStatus(orderId: String, action: String): OrderDto =
        post("/api/orders/$orderId/status", buildJsonObject { put("action", action) }, OrderResponse.serializer()).order

    // Form encoding per URLEncoder: spaces become "+" and other reserved or non-ASCII characters
    // become UTF-8 percent escapes, e.g. "a b&c" becomes "a+b%26c".
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
