// The stub chat server's routes and in-memory data (see ChatServer.kt): every path and body that
// the app's ApiClient and uploadFileBody send, and the socket events that ChatRepository and
// VoiceController speak. Every answer is computed from the stored data.
package chatserver

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okio.Buffer

class User(val id: String, val username: String, var nickname: String, val password: String, val avatarSeed: Int, val createdAt: Long, var role: String) {
    var vipExpiresAt: Long? = null
    var retention = 720
    var disabled = false
}

class Group(val id: String, var name: String, var ownerId: String, val joinCode: String, val avatarSeed: Int, val createdAt: Long) {
    var notice = ""
    /** userId -> (role, joinedAt), in joining order. */
    val members = LinkedHashMap<String, Pair<String, Long>>()
}

class Message(
    val id: String, val clientId: String?, val convType: String, val convId: String, val senderId: String,
    var content: String, val createdAt: Long, var expiresAt: Long, val type: String, var meta: JsonObject?,
    val mentions: List<String>, val replyTo: JsonObject?,
) {
    var recalled = false
    var recalledAt = 0L
}

class Upload(val mime: String, val bytes: ByteArray, val ownerId: String)

class Order(
    val id: String, val title: String, val description: String, val category: String, val reward: Int,
    val location: String, val mode: String, val publisherId: String, val createdAt: Long,
) {
    var status = "open"
    var takerId = ""
    var takenAt = 0L
    var finishedAt = 0L
}

class Application(val id: String, val orderId: String, val userId: String, val note: String, val createdAt: Long) {
    var status = "pending"
}

class VoiceCall(val id: String, val caller: ChatServer.Connection, val calleeId: String) {
    var callee: ChatServer.Connection? = null
}

private class Route(val method: String, val pattern: String, val handler: Api.Call.() -> Reply)

class Api(private val server: ChatServer) {
    private var sequence = 0
    internal val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val friendships = HashMap<String, Pair<String, Long>>()
    private val remarks = HashMap<String, String>()
    private val requests = ArrayList<Triple<String, String, String>>()
    private val requestTimes = HashMap<String, Long>()
    private val groups = LinkedHashMap<String, Group>()
    private val messages = HashMap<String, MutableList<Message>>()
    private val reads = HashMap<String, Long>()
    private val settings = HashMap<String, Pair<Boolean, Boolean>>()
    private val uploads = HashMap<String, Upload>()
    private val orders = LinkedHashMap<String, Order>()
    private val applications = ArrayList<Application>()
    private val calls = HashMap<String, VoiceCall>()
    /** How long a call may ring before it ends with no-answer. */
    var noAnswerMillis = 30_000L
    private val categories = listOf("errand" to "跑腿", "delivery" to "代取快递", "tutoring" to "学习辅导", "other" to "其他")
    private val modes = mapOf("direct" to "抢单", "apply" to "报名")
    private val statusTexts = mapOf("open" to "待接单", "taken" to "已接单", "in_progress" to "进行中", "finished" to "已完成", "cancelled" to "已取消")

    private fun nextId(prefix: String) = "%s%06d".format(prefix, ++sequence)
    private fun now() = System.currentTimeMillis()

    inner class Call(val me: User?, val args: List<String>, val url: HttpUrl, val contentType: String, val raw: ByteArray) {
        val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(String(raw)).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
        val user: User get() = me ?: throw Fail(401, "请先登录")
        fun str(key: String): String? = body[key]?.jsonPrimitive?.contentOrNull
        fun text(key: String): String = str(key).orEmpty().trim()
        fun ids(key: String): List<String> = runCatching { body.getValue(key).jsonArray.map { it.jsonPrimitive.content } }.getOrDefault(emptyList())
        fun query(key: String): String? = url.queryParameter(key)
    }

    fun userByToken(token: String): String? = synchronized(this) { tokens[token]?.takeIf { users[it]?.disabled == false } }

    fun handle(method: String, url: HttpUrl, userId: String?, contentType: String, raw: ByteArray): Reply = synchronized(this) {
        val segments = url.pathSegments
        for (route in routes) {
            val parts = route.pattern.split('/').drop(1)
            if (route.method != method || parts.size != segments.size) continue
            val args = ArrayList<String>()
            if (parts.indices.all { i -> (parts[i] == "{}").also { if (it) args += segments[i] } || parts[i] == segments[i] }) {
                return route.handler(Call(userId?.let { users[it] }, args, url, contentType, raw))
            }
        }
        throw Fail(404, "接口不存在")
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = json(200, obj("ok" to true, *pairs))

    // ---------- users ----------
    private fun relation(viewer: User?, u: User): String = when {
        viewer == null -> "none"
        viewer.id == u.id -> "self"
        areFriends(viewer.id, u.id) -> "friend"
        pending(viewer.id, u.id) != null -> "pending"
        pending(u.id, viewer.id) != null -> "incoming"
        else -> "none"
    }

    private fun userJson(u: User, viewer: User? = null) = obj(
        "id" to u.id, "username" to u.username, "nickname" to u.nickname, "avatarSeed" to u.avatarSeed,
        "createdAt" to u.createdAt, "role" to u.role, "vipExpiresAt" to u.vipExpiresAt,
        "messageRetentionMinutes" to u.retention, "relation" to relation(viewer, u), "phone" to null, "disabled" to u.disabled,
    )

    private fun session(u: User): Reply {
        val token = server.hex(24)
        tokens[token] = u.id
        return ok("user" to userJson(u, u), "token" to token, "expiresAt" to now() + 30L * 24 * 3600 * 1000)
    }

    private fun register(c: Call): Reply {
        val username = c.text("username")
        val nickname = c.text("nickname")
        val password = c.str("password").orEmpty()
        if (username.isEmpty() || nickname.isEmpty() || password.isEmpty()) throw Fail(400, "用户名、昵称和密码不能为空")
        if (!username.matches(Regex("[A-Za-z0-9_]{3,32}"))) throw Fail(400, "用户名需为3到32位字母、数字或下划线")
        if (password.length < 6) throw Fail(400, "密码至少6位")
        if (users.values.any { it.username.equals(username, ignoreCase = true) }) throw Fail(409, "用户名已被注册")
        val id = nextId("u")
        val user = User(id, username, nickname.take(32), password, id.hashCode(), now(), server.staffRoles[username] ?: "user")
        users[id] = user
        return session(user)
    }

    private fun login(c: Call): Reply {
        val user = users.values.firstOrNull { it.username.equals(c.text("username"), ignoreCase = true) }
        if (user == null || user.password != c.str("password")) throw Fail(400, "用户名或密码错误")
        if (user.disabled) throw Fail(403, "账号已被禁用")
        return session(user)
    }

    private fun updateMe(c: Call): Reply {
        val me = c.user
        c.str("nickname")?.let {
            if (it.isBlank()) throw Fail(400, "昵称不能为空")
            me.nickname = it.trim().take(32)
        }
        c.body["messageRetentionMinutes"]?.jsonPrimitive?.intOrNull?.let { minutes ->
            if (me.role != "vip") throw Fail(403, "仅VIP可设置消息保留时间")
            if (minutes !in 1..720) throw Fail(400, "请输入1至720分钟")
            me.retention = minutes
            // A shorter time also cuts the messages already sent.
            messages.values.flatten().filter { it.senderId == me.id }
                .forEach { it.expiresAt = minOf(it.expiresAt, it.createdAt + minutes * 60_000L) }
        }
        return ok("user" to userJson(me, me))
    }

    private fun staff(c: Call): User = c.user.also { if (it.role !in setOf("ow", "admin")) throw Fail(403, "仅客服可用") }

    private fun setDisabled(c: Call, disabled: Boolean): Reply {
        val me = staff(c)
        val target = users[c.args[0]] ?: throw Fail(404, "用户不存在")
        if (target.id == me.id) throw Fail(400, "不能停用自己")
        target.disabled = disabled
        if (disabled) {
            tokens.values.removeAll { it == target.id }
            server.connectionsOf(target.id).forEach { it.close() }
        }
        return ok("userId" to target.id)
    }

    // ---------- friends ----------
    private fun pairKey(a: String, b: String) = if (a <= b) "$a|$b" else "$b|$a"
    private fun areFriends(a: String, b: String) = friendships.containsKey(pairKey(a, b))
    private fun pending(from: String, to: String) = requests.firstOrNull { it.first == from && it.second == to }
    private fun friendIds(userId: String) = friendships.keys.mapNotNull { k -> k.split('|').takeIf { userId in it }?.first { it != userId } }
    private fun displayName(owner: String, friend: User) = remarks["$owner>${friend.id}"].orEmpty().ifEmpty { friend.nickname }

    private fun befriend(a: String, b: String) {
        friendships[pairKey(a, b)] = nextId("f") to now()
        requests.removeAll { (it.first == a && it.second == b) || (it.first == b && it.second == a) }
        push(listOf(a, b), obj("type" to "friends"))
        for ((one, other) in listOf(a to b, b to a)) {
            if (server.connectionsOf(one).isNotEmpty()) push(listOf(other), obj("type" to "presence", "userId" to one, "online" to true))
        }
    }

    private fun addFriend(c: Call): Reply {
        val me = c.user
        val target = users[c.text("userId")]?.takeIf { !it.disabled } ?: throw Fail(404, "用户不存在")
        when {
            target.id == me.id -> throw Fail(400, "不能添加自己")
            areFriends(me.id, target.id) -> throw Fail(409, "你们已经是好友")
            pending(target.id, me.id) != null -> {
                val requestId = pending(target.id, me.id)!!.third
                befriend(me.id, target.id)
                return ok("status" to "accepted", "requestId" to requestId, "peerId" to target.id)
            }
            pending(me.id, target.id) != null -> throw Fail(409, "已发送过好友申请")
        }
        val id = nextId("r")
        requests += Triple(me.id, target.id, id)
        requestTimes[id] = now()
        push(listOf(target.id), obj("type" to "friends"))
        return ok("status" to "pending", "requestId" to id, "peerId" to target.id)
    }

    private fun respond(c: Call, accept: Boolean): Reply {
        val request = requests.firstOrNull { it.third == c.args[0] && it.second == c.user.id } ?: throw Fail(404, "申请不存在")
        if (accept) befriend(request.first, request.second) else {
            requests.remove(request)
            push(listOf(request.first), obj("type" to "friends"))
        }
        return ok("status" to if (accept) "accepted" else "rejected", "requestId" to request.third, "peerId" to request.first)
    }

    private fun requestJson(r: Triple<String, String, String>, direction: String, other: String, me: User) = obj(
        "id" to r.third, "direction" to direction, "createdAt" to requestTimes[r.third], "user" to userJson(users.getValue(other), me),
    )

    private fun friendsJson(me: User) = friendIds(me.id).mapNotNull { users[it] }.map { f ->
        val (id, since) = friendships.getValue(pairKey(me.id, f.id))
        obj(
            "id" to f.id, "username" to f.username, "nickname" to f.nickname, "avatarSeed" to f.avatarSeed, "createdAt" to f.createdAt,
            "friendshipId" to id, "since" to since, "relation" to "friend", "remark" to remarks["${me.id}>${f.id}"].orEmpty(),
            "displayName" to displayName(me.id, f),
        )
    }

    // ---------- conversations and messages ----------
    private fun push(userIds: Collection<String>, event: JsonObject) = userIds.toSet().forEach { server.push(it, event) }

    /** Who takes part in a conversation; the caller must be one of them. */
    private fun participants(convType: String, convId: String, me: User): List<String> {
        val list = when (convType) {
            "private" -> convId.split('|').takeIf { it.size == 2 && it.all(users::containsKey) && convId == pairKey(it[0], it[1]) }
            "group" -> groups[convId]?.members?.keys?.toList()
            else -> null
        } ?: throw Fail(404, "会话不存在")
        if (me.id !in list) throw Fail(403, "无权访问该会话")
        return list
    }

    private fun visible(key: String) = messages[key].orEmpty().filter { it.expiresAt > now() }

    private fun messageJson(m: Message) = obj(
        "id" to m.id, "clientId" to m.clientId, "convType" to m.convType, "convId" to m.convId, "senderId" to m.senderId,
        "sender" to users[m.senderId]?.let { userJson(it) }, "content" to m.content, "createdAt" to m.createdAt,
        "expiresAt" to m.expiresAt, "type" to m.type, "meta" to m.meta, "mentions" to m.mentions, "replyTo" to m.replyTo,
        "recalled" to m.recalled, "recalledAt" to m.recalledAt,
    )

    private fun conversationJson(me: User, convType: String, convId: String, title: String, seed: Int, since: Long): JsonObject {
        val key = "$convType:$convId"
        val list = visible(key)
        val readAt = reads["${me.id}@$key"] ?: 0L
        val (pinned, muted) = settings["${me.id}@$key"] ?: (false to false)
        return obj(
            "convType" to convType, "convId" to convId, "title" to title, "avatarSeed" to seed,
            "lastMessage" to list.lastOrNull()?.let(::messageJson), "lastAt" to (list.lastOrNull()?.createdAt ?: since),
            "unread" to list.count { it.senderId != me.id && it.createdAt > readAt && !it.recalled },
            "pinned" to pinned, "muted" to muted,
        )
    }

    private fun conversations(me: User): List<JsonObject> {
        val private = messages.keys.filter { it.startsWith("private:") && me.id in it.removePrefix("private:").split('|') }
            .filter { visible(it).isNotEmpty() }
            .map { key ->
                val convId = key.removePrefix("private:")
                val peer = users.getValue(convId.split('|').first { it != me.id })
                conversationJson(me, "private", convId, displayName(me.id, peer), peer.avatarSeed, 0)
            }
        val mine = groups.values.filter { me.id in it.members }
            .map { conversationJson(me, "group", it.id, it.name, it.avatarSeed, it.members.getValue(me.id).second) }
        return private + mine
    }

    private fun page(c: Call): Reply {
        val (convType, convId) = c.args
        participants(convType, convId, c.user)
        val before = c.query("before")?.toLongOrNull()
        val beforeId = c.query("beforeId")
        val list = visible("$convType:$convId").filter {
            before == null || it.createdAt < before || (it.createdAt == before && beforeId != null && it.id < beforeId)
        }
        return ok("messages" to list.takeLast(30).map(::messageJson))
    }

    private fun send(c: Call): Reply {
        val me = c.user
        val (convType, convId) = c.args
        val members = participants(convType, convId, me)
        if (convType == "private" && !areFriends(members[0], members[1])) throw Fail(403, "对方还不是你的好友")
        val key = "$convType:$convId"
        val clientId = c.str("clientId")
        // A retried send with the same clientId gets the message that was already stored.
        messages[key]?.firstOrNull { clientId != null && it.clientId == clientId && it.senderId == me.id }
            ?.let { return ok("message" to messageJson(it)) }
        val type = c.str("type") ?: "text"
        val content = c.str("content").orEmpty()
        if (type !in setOf("text", "image", "file", "voice")) throw Fail(400, "消息类型无效")
        if (type == "text" && content.isBlank()) throw Fail(400, "消息不能为空")
        if (content.length > 5000) throw Fail(400, "消息过长")
        val meta = c.body["meta"] as? JsonObject
        if (type != "text" && meta?.get("url")?.jsonPrimitive?.contentOrNull?.removePrefix("/uploads/")?.let { uploads[it]?.ownerId } != me.id) {
            throw Fail(400, "附件无效")
        }
        val replyTo = (c.body["replyTo"] as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull?.let { id ->
            val quoted = visible(key).firstOrNull { it.id == id } ?: throw Fail(404, "引用的消息不存在")
            obj("id" to quoted.id, "nickname" to users[quoted.senderId]?.nickname, "content" to if (quoted.recalled) "" else quoted.content, "type" to quoted.type)
        }
        val created = now()
        val message = Message(
            nextId("m"), clientId, convType, convId, me.id, content, created, created + me.retention * 60_000L,
            type, meta, c.ids("mentions"), replyTo,
        )
        messages.getOrPut(key) { ArrayList() } += message
        push(members, obj("type" to "message", "message" to messageJson(message)))
        return ok("message" to messageJson(message))
    }

    private fun recall(c: Call): Reply {
        val (convType, convId) = c.args
        val members = participants(convType, convId, c.user)
        val message = visible("$convType:$convId").firstOrNull { it.id == c.text("messageId") } ?: throw Fail(404, "消息不存在")
        if (message.senderId != c.user.id) throw Fail(403, "只能撤回自己的消息")
        message.recalled = true
        message.recalledAt = now()
        message.content = ""
        message.meta = null
        push(members, obj("type" to "recall", "convType" to convType, "convId" to convId, "messageId" to message.id))
        return ok("convType" to convType, "convId" to convId)
    }

    private fun markRead(c: Call): Reply {
        val me = c.user
        val convType = c.text("convType")
        val convId = c.text("convId")
        val members = participants(convType, convId, me)
        val at = now()
        reads["${me.id}@$convType:$convId"] = at
        val event = obj("type" to "read", "convType" to convType, "convId" to convId, "readerId" to me.id, "lastReadAt" to at)
        push(members - me.id, event)
        return ok("convType" to convType, "convId" to convId, "readerId" to me.id, "lastReadAt" to at)
    }

    private fun convSettings(c: Call): Reply {
        val (convType, convId) = c.args
        participants(convType, convId, c.user)
        val key = "${c.user.id}@$convType:$convId"
        val (pinned, muted) = settings[key] ?: (false to false)
        val next = (c.body["pinned"]?.jsonPrimitive?.booleanOrNull ?: pinned) to (c.body["muted"]?.jsonPrimitive?.booleanOrNull ?: muted)
        settings[key] = next
        return ok("convType" to convType, "convId" to convId, "pinned" to next.first, "muted" to next.second)
    }

    private fun search(c: Call): Reply {
        val me = c.user
        val q = c.query("q").orEmpty().trim()
        if (q.isEmpty()) throw Fail(400, "请输入搜索内容")
        val found = messages.keys.filter { key ->
            val (type, id) = key.split(':', limit = 2)
            (c.query("convType") ?: type) == type && (c.query("convId") ?: id) == id &&
                runCatching { participants(type, id, me) }.isSuccess
        }.flatMap(::visible).filter { it.type == "text" && !it.recalled && it.content.contains(q, ignoreCase = true) }
        return ok("messages" to found.sortedByDescending { it.createdAt }.take(50).map(::messageJson))
    }

    /** A message that [me] may see, wherever it stands. */
    private fun findMessage(me: User, id: String): Message = messages.values.flatten().firstOrNull { m ->
        m.id == id && m.expiresAt > now() && runCatching { participants(m.convType, m.convId, me) }.isSuccess
    } ?: throw Fail(404, "消息不存在")

    private fun transcribe(c: Call): Reply {
        val message = findMessage(c.user, c.args[0])
        if (message.type != "voice" || message.recalled) throw Fail(400, "只能转写语音消息")
        val upload = uploads[message.meta?.get("url")?.jsonPrimitive?.contentOrNull.orEmpty().removePrefix("/uploads/")] ?: throw Fail(404, "语音已过期")
        val duration = message.meta?.get("durationMs")?.jsonPrimitive?.intOrNull ?: 0
        return ok("text" to Transcriber.transcribe(upload.bytes, duration))
    }

    // ---------- uploads ----------
    private fun upload(c: Call): Reply {
        var kind = c.query("kind").orEmpty()
        var name = c.query("name").orEmpty()
        var mime = c.contentType
        var bytes = c.raw
        if (c.contentType.startsWith("multipart/form-data")) {
            MultipartReader(Buffer().write(c.raw), c.contentType.substringAfter("boundary=").trim('"')).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val content = part.body.readByteArray()
                    if ("name=\"kind\"" in disposition) kind = String(content)
                    if ("name=\"file\"" in disposition) {
                        name = disposition.substringAfter("filename=\"", "").substringBefore('"')
                        mime = part.headers["Content-Type"].orEmpty()
                        bytes = content
                    }
                }
            }
        }
        if (kind !in setOf("image", "file", "voice")) throw Fail(400, "上传类型无效")
        if (bytes.isEmpty()) throw Fail(400, "文件为空")
        if (bytes.size > 5 * 1024 * 1024) throw Fail(413, "文件过大")
        val ext = name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: "bin"
        val stored = "f${server.hex(8)}.$ext"
        uploads[stored] = Upload(mime.ifBlank { "application/octet-stream" }, bytes, c.user.id)
        val image = if (kind == "image") runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() else null
        return ok(
            "type" to kind, "url" to "/uploads/$stored", "name" to name, "mime" to uploads.getValue(stored).mime,
            "width" to (image?.width ?: 0), "height" to (image?.height ?: 0), "size" to bytes.size,
        )
    }

    /** The owner, and whoever may see a message that carries the upload, may fetch it. */
    private fun download(c: Call): Reply {
        val upload = uploads[c.args[0]] ?: throw Fail(404, "文件不存在或已过期")
        val url = "/uploads/${c.args[0]}"
        val seen = upload.ownerId == c.user.id || messages.values.flatten().any { m ->
            m.meta?.get("url")?.jsonPrimitive?.contentOrNull == url && m.expiresAt > now() &&
                runCatching { participants(m.convType, m.convId, c.user) }.isSuccess
        }
        if (!seen) throw Fail(403, "无权访问该文件")
        return Reply(200, upload.mime, upload.bytes)
    }

    // ---------- groups ----------
    private fun groupJson(g: Group, me: User) = obj(
        "id" to g.id, "name" to g.name, "notice" to g.notice, "ownerId" to g.ownerId, "joinCode" to g.joinCode,
        "avatarSeed" to g.avatarSeed, "createdAt" to g.createdAt, "memberCount" to g.members.size,
        "role" to (g.members[me.id]?.first ?: "member"),
    )

    private fun detailJson(g: Group, me: User) = JsonObject(
        groupJson(g, me) + ("members" to element(g.members.mapNotNull { (id, m) ->
            users[id]?.let { u ->
                obj("id" to u.id, "username" to u.username, "nickname" to u.nickname, "avatarSeed" to u.avatarSeed,
                    "createdAt" to u.createdAt, "role" to m.first, "joinedAt" to m.second)
            }
        })),
    )

    private fun member(c: Call): Group {
        val group = groups[c.args[0]] ?: throw Fail(404, "群不存在")
        if (c.user.id !in group.members) throw Fail(403, "你不在该群")
        return group
    }

    private fun manager(c: Call): Group = member(c).also {
        if (it.members.getValue(c.user.id).first !in setOf("owner", "admin")) throw Fail(403, "仅群主或管理员可操作")
    }

    private fun changed(group: Group, vararg also: String) = push(group.members.keys + also, obj("type" to "groups", "groupId" to group.id))

    private fun createGroup(c: Call): Reply {
        val me = c.user
        val name = c.text("name")
        if (name.isEmpty()) throw Fail(400, "群名称不能为空")
        var code: String
        do code = (100000 + (Math.random() * 900000).toInt()).toString() while (groups.values.any { it.joinCode == code })
        val group = Group(nextId("g"), name.take(40), me.id, code, sequence, now())
        group.members[me.id] = "owner" to group.createdAt
        val invited = c.ids("memberIds").filter { it != me.id && areFriends(me.id, it) }.distinct()
        invited.forEach { group.members[it] = "member" to group.createdAt }
        groups[group.id] = group
        changed(group)
        return ok("group" to groupJson(group, me), "invited" to invited)
    }

    private fun joinGroup(c: Call): Reply {
        val group = groups.values.firstOrNull { it.joinCode == c.text("joinCode") } ?: throw Fail(404, "群号不存在")
        val already = c.user.id in group.members
        if (!already) {
            group.members[c.user.id] = "member" to now()
            changed(group)
        }
        return ok("group" to groupJson(group, c.user), "alreadyMember" to already)
    }

    private fun addMembers(c: Call): Reply {
        val group = member(c)
        val added = c.ids("userIds").distinct().filter { it !in group.members && areFriends(c.user.id, it) }
        added.forEach { group.members[it] = "member" to now() }
        if (added.isNotEmpty()) changed(group)
        return ok("added" to added)
    }

    private fun removeMember(c: Call): Reply {
        val group = manager(c)
        val target = c.args[1]
        val role = group.members[target]?.first ?: throw Fail(404, "该用户不在群内")
        if (role == "owner") throw Fail(403, "不能移除群主")
        group.members.remove(target)
        changed(group, target)
        return ok("userId" to target)
    }

    private fun leaveGroup(c: Call): Reply {
        val group = member(c)
        group.members.remove(c.user.id)
        if (group.members.isEmpty()) groups.remove(group.id)
        else if (group.ownerId == c.user.id) {
            // The earliest remaining member becomes the owner.
            val next = group.members.entries.first()
            group.ownerId = next.key
            next.setValue("owner" to next.value.second)
        }
        changed(group, c.user.id)
        return ok("left" to true, "groupId" to group.id)
    }

    private fun updateGroup(c: Call): Reply {
        val group = manager(c)
        c.str("name")?.let {
            if (it.isBlank()) throw Fail(400, "群名称不能为空")
            group.name = it.trim().take(40)
        }
        c.str("notice")?.let { group.notice = it.trim().take(500) }
        changed(group)
        return ok("group" to detailJson(group, c.user))
    }

    private fun assign(c: Call): Reply {
        staff(c)
        val group = groups[c.args[0]] ?: throw Fail(404, "群不存在")
        val target = users[c.text("userId")] ?: throw Fail(404, "用户不存在")
        if (target.id !in group.members) {
            group.members[target.id] = "member" to now()
            changed(group)
        }
        return ok("groupId" to group.id, "userId" to target.id)
    }

    // ---------- orders ----------
    /** What [me] may do with the order now; the routes check these and the order's JSON carries them. */
    private fun can(o: Order, me: User): Map<String, Boolean> {
        val isPublisher = o.publisherId == me.id
        val isTaker = o.takerId == me.id
        val applied = applications.any { it.orderId == o.id && it.userId == me.id }
        return mapOf(
            "canAccept" to (o.mode == "direct" && o.status == "open" && !isPublisher),
            "canApply" to (o.mode == "apply" && o.status == "open" && !isPublisher && !applied),
            "canStart" to (isTaker && o.status == "taken"), "canFinish" to (isTaker && o.status == "in_progress"),
            "canCancel" to (isPublisher && o.status in setOf("open", "taken")),
            "canPick" to (isPublisher && o.mode == "apply" && o.status == "open"),
        )
    }

    private fun orderJson(o: Order, me: User): JsonObject {
        val publisher = users.getValue(o.publisherId)
        val taker = users[o.takerId]
        val isPublisher = o.publisherId == me.id
        val isTaker = o.takerId == me.id
        val mine = applications.firstOrNull { it.orderId == o.id && it.userId == me.id }
        val partner = if (isPublisher) taker else if (isTaker) publisher else null
        val fields = obj(
            "id" to o.id, "title" to o.title, "description" to o.description, "category" to o.category,
            "categoryName" to categories.first { it.first == o.category }.second, "reward" to o.reward, "location" to o.location,
            "status" to o.status, "statusText" to statusTexts[o.status], "mode" to o.mode, "modeText" to modes[o.mode],
            "publisherId" to publisher.id, "publisherNickname" to publisher.nickname, "publisherUsername" to publisher.username,
            "publisherAvatarSeed" to publisher.avatarSeed, "takerId" to o.takerId, "takerNickname" to taker?.nickname.orEmpty(),
            "takerUsername" to taker?.username.orEmpty(), "takerAvatarSeed" to (taker?.avatarSeed ?: 0),
            "applicationCount" to applications.count { it.orderId == o.id }, "myApplicationId" to mine?.id.orEmpty(),
            "myApplicationNote" to mine?.note.orEmpty(), "createdAt" to o.createdAt, "takenAt" to o.takenAt,
            "finishedAt" to o.finishedAt, "partnerId" to partner?.id.orEmpty(), "partnerNickname" to partner?.nickname.orEmpty(),
            "isPublisher" to isPublisher, "isTaker" to isTaker, "canContact" to (partner != null), "isRequester" to isPublisher,
        )
        return JsonObject(fields + can(o, me).mapValues { element(it.value) })
    }

    private fun order(c: Call): Order = orders[c.args[0]] ?: throw Fail(404, "订单不存在")

    private fun orderReply(o: Order, c: Call) = ok("order" to orderJson(o, c.user))

    private fun createOrder(c: Call): Reply {
        val title = c.text("title")
        val reward = c.body["reward"]?.jsonPrimitive?.intOrNull ?: -1
        if (title.isEmpty()) throw Fail(400, "请填写标题")
        if (reward < 0) throw Fail(400, "报酬无效")
        if (categories.none { it.first == c.text("category") }) throw Fail(400, "分类无效")
        if (c.text("mode") !in modes) throw Fail(400, "接单方式无效")
        val o = Order(nextId("o"), title, c.text("description"), c.text("category"), reward, c.text("location"), c.text("mode"), c.user.id, now())
        orders[o.id] = o
        return orderReply(o, c)
    }

    private fun listOrders(c: Call): Reply {
        val me = c.user
        val list = when (c.query("scope")) {
            "hall" -> orders.values.filter { it.status == "open" && it.publisherId != me.id }
            "published" -> orders.values.filter { it.publisherId == me.id }
            "taken" -> orders.values.filter { it.takerId == me.id }
            "applied" -> orders.values.filter { o -> applications.any { it.orderId == o.id && it.userId == me.id } }
            else -> throw Fail(400, "范围无效")
        }
        return ok("orders" to list.sortedByDescending { it.createdAt }.map { orderJson(it, me) })
    }

    private fun take(o: Order, takerId: String) {
        o.takerId = takerId
        o.status = "taken"
        o.takenAt = now()
    }

    private fun accept(c: Call): Reply {
        val o = order(c)
        if (can(o, c.user)["canAccept"] != true) throw Fail(409, "该订单不能接单")
        take(o, c.user.id)
        return orderReply(o, c)
    }

    private fun apply(c: Call): Reply {
        val o = order(c)
        if (can(o, c.user)["canApply"] != true) throw Fail(409, "该订单不能报名")
        applications += Application(nextId("a"), o.id, c.user.id, c.text("note"), now())
        return orderReply(o, c)
    }

    private fun applicationsOf(c: Call): Reply {
        val o = order(c)
        if (o.publisherId != c.user.id) throw Fail(403, "仅发布者可查看报名")
        return ok("applications" to applications.filter { it.orderId == o.id }.map { a ->
            val u = users.getValue(a.userId)
            obj("id" to a.id, "orderId" to a.orderId, "userId" to u.id, "nickname" to u.nickname, "username" to u.username,
                "avatarSeed" to u.avatarSeed, "note" to a.note, "status" to a.status, "createdAt" to a.createdAt)
        })
    }

    private fun pick(c: Call): Reply {
        val o = order(c)
        if (can(o, c.user)["canPick"] != true) throw Fail(409, "该订单不能选择接单人")
        val picked = applications.firstOrNull { it.orderId == o.id && it.id == c.text("applicationId") } ?: throw Fail(404, "报名不存在")
        applications.filter { it.orderId == o.id }.forEach { it.status = if (it === picked) "picked" else "rejected" }
        take(o, picked.userId)
        return orderReply(o, c)
    }

    private fun status(c: Call): Reply {
        val o = order(c)
        val flags = can(o, c.user)
        fun can(flag: String) = flags[flag] == true
        when (c.text("action")) {
            "start" -> if (can("canStart")) o.status = "in_progress" else throw Fail(409, "当前状态不能开始")
            "finish" -> if (can("canFinish")) { o.status = "finished"; o.finishedAt = now() } else throw Fail(409, "当前状态不能完成")
            "cancel" -> if (can("canCancel")) o.status = "cancelled" else throw Fail(409, "当前状态不能取消")
            else -> throw Fail(400, "操作无效")
        }
        return orderReply(o, c)
    }

    // The first route whose pattern fits answers, so a fixed segment stands before a {} in its place.
    private val routes = listOf(
        Route("POST", "/api/auth/register") { register(this) },
        Route("POST", "/api/auth/login") { login(this) },
        Route("POST", "/api/auth/logout") { tokens.values.remove(user.id); ok() },
        Route("GET", "/api/me") { ok("user" to userJson(user, user)) },
        Route("PATCH", "/api/me") { updateMe(this) },
        Route("POST", "/api/vip/redeem") { user; VipBilling.redeem(text("code")) },
        Route("GET", "/api/staff/users") {
            val me = staff(this)
            val q = query("q").orEmpty().trim()
            val found = users.values.filter { q.isEmpty() || q in it.nickname || q in it.username }
            ok("users" to found.drop(query("offset")?.toIntOrNull() ?: 0).take(100).map { userJson(it, me) })
        },
        Route("POST", "/api/staff/users/{}/enable") { setDisabled(this, false) },
        Route("POST", "/api/staff/users/{}/disable") { setDisabled(this, true) },
        Route("GET", "/api/staff/groups") {
            staff(this)
            ok("groups" to groups.values.map { obj("id" to it.id, "name" to it.name, "joinCode" to it.joinCode, "memberCount" to it.members.size) })
        },
        Route("POST", "/api/staff/groups/{}/members") { assign(this) },
        Route("GET", "/api/users") {
            val q = query("q").orEmpty().trim()
            val me = user
            ok("users" to users.values.filter { q.isNotEmpty() && it.id != me.id && !it.disabled && (q in it.username || q in it.nickname) }
                .take(50).map { userJson(it, me) })
        },
        Route("GET", "/api/friends") { ok("friends" to friendsJson(user)) },
        Route("POST", "/api/friends") { addFriend(this) },
        Route("PATCH", "/api/friends/{}") {
            val friend = users[args[0]]?.takeIf { areFriends(user.id, it.id) } ?: throw Fail(404, "好友不存在")
            remarks["${user.id}>${friend.id}"] = text("remark").take(32)
            ok("userId" to friend.id)
        },
        Route("DELETE", "/api/friends/{}") {
            val removed = friendships.remove(pairKey(user.id, args[0])) != null
            if (removed) push(listOf(args[0]), obj("type" to "friends"))
            json(200, obj("ok" to true, "removed" to removed, "peerId" to args[0]))
        },
        Route("GET", "/api/friend-requests") {
            val me = user
            ok(
                "incoming" to requests.filter { it.second == me.id }.map { requestJson(it, "incoming", it.first, me) },
                "outgoing" to requests.filter { it.first == me.id }.map { requestJson(it, "outgoing", it.second, me) },
            )
        },
        Route("POST", "/api/friend-requests/{}/accept") { respond(this, true) },
        Route("POST", "/api/friend-requests/{}/reject") { respond(this, false) },
        Route("GET", "/api/conversations") { ok("conversations" to conversations(user)) },
        Route("POST", "/api/conversations/read") { markRead(this) },
        Route("PATCH", "/api/conversation-settings/{}/{}") { convSettings(this) },
        Route("GET", "/api/messages/{}/{}") { page(this) },
        Route("POST", "/api/messages/{}/transcribe") { transcribe(this) },
        Route("POST", "/api/messages/{}/{}") { send(this) },
        Route("POST", "/api/messages/{}/{}/recall") { recall(this) },
        Route("GET", "/api/search") { search(this) },
        Route("POST", "/api/upload") { upload(this) },
        Route("GET", "/uploads/{}") { download(this) },
        Route("GET", "/api/groups") { ok("groups" to groups.values.filter { user.id in it.members }.map { groupJson(it, user) }) },
        Route("POST", "/api/groups") { createGroup(this) },
        Route("POST", "/api/groups/join") { joinGroup(this) },
        Route("GET", "/api/groups/{}") { ok("group" to detailJson(member(this), user)) },
        Route("PATCH", "/api/groups/{}") { updateGroup(this) },
        Route("POST", "/api/groups/{}/members") { addMembers(this) },
        Route("DELETE", "/api/groups/{}/members/{}") { removeMember(this) },
        Route("POST", "/api/groups/{}/leave") { leaveGroup(this) },
        Route("GET", "/api/orders/categories") { user; ok("categories" to categories.map { obj("id" to it.first, "name" to it.second) }) },
        Route("GET", "/api/orders") { listOrders(this) },
        Route("POST", "/api/order-requests") { createOrder(this) },
        Route("GET", "/api/orders/{}") { orderReply(order(this), this) },
        Route("POST", "/api/orders/{}/accept") { accept(this) },
        Route("POST", "/api/orders/{}/apply") { apply(this) },
        Route("GET", "/api/orders/{}/applications") { applicationsOf(this) },
        Route("POST", "/api/orders/{}/pick") { pick(this) },
        Route("POST", "/api/orders/{}/status") { status(this) },
    )

    // ---------- the socket ----------
    fun connected(connection: ChatServer.Connection) = synchronized(this) {
        val friends = friendIds(connection.userId)
        if (server.connectionsOf(connection.userId).size == 1) {
            push(friends, obj("type" to "presence", "userId" to connection.userId, "online" to true))
        }
        friends.filter { server.connectionsOf(it).isNotEmpty() }
            .forEach { connection.send(obj("type" to "presence", "userId" to it, "online" to true)) }
    }

    fun disconnected(connection: ChatServer.Connection, last: Boolean) = synchronized(this) {
        calls.values.filter { it.caller === connection || it.callee === connection }.forEach { endCall(it, connection, "offline") }
        if (last) push(friendIds(connection.userId), obj("type" to "presence", "userId" to connection.userId, "online" to false))
    }

    private fun voiceError(error: String) = obj("type" to "error", "ref" to "voice:invite", "error" to error)

    /** Ends [call]; the side other than [from] hears voice:ended with the reason. */
    private fun endCall(call: VoiceCall, from: ChatServer.Connection?, reason: String) {
        calls.remove(call.id)
        val ended = obj("type" to "voice:ended", "callId" to call.id, "reason" to reason)
        val callees = call.callee?.let { listOf(it) } ?: server.connectionsOf(call.calleeId).filter { it.voice }
        (callees + call.caller).filter { it !== from }.forEach { it.send(ended) }
    }

    fun socketEvent(connection: ChatServer.Connection, event: JsonObject) = synchronized(this) {
        val me = users[connection.userId] ?: return@synchronized
        fun field(key: String) = event[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        val call = calls[field("callId")]
        when (field("type")) {
            "voice:hello" -> connection.voice = true
            "typing" -> runCatching { participants(field("convType"), field("convId"), me) }.getOrNull()?.let { members ->
                push(members - me.id, obj("type" to "typing", "convType" to field("convType"), "convId" to field("convId"),
                    "userId" to me.id, "nickname" to me.nickname))
            }
            "voice:invite" -> {
                val peer = field("peerId")
                val busy = calls.values.any { it.calleeId == peer || it.caller.userId == peer || it.caller.userId == me.id }
                when {
                    !areFriends(me.id, peer) -> connection.send(voiceError("只能呼叫好友"))
                    server.connectionsOf(peer).none { it.voice } -> connection.send(voiceError("对方不在线"))
                    busy -> connection.send(voiceError("对方忙线中"))
                    else -> {
                        val started = VoiceCall("c" + server.hex(8), connection, peer)
                        calls[started.id] = started
                        connection.send(obj("type" to "voice:ringing", "callId" to started.id))
                        server.connectionsOf(peer).filter { it.voice }
                            .forEach { it.send(obj("type" to "voice:incoming", "callId" to started.id, "name" to me.nickname)) }
                        server.later(noAnswerMillis) {
                            synchronized(this) { if (calls[started.id]?.callee == null) calls[started.id]?.let { endCall(it, null, "no-answer") } }
                        }
                    }
                }
            }
            "voice:accept" -> if (call != null && call.calleeId == me.id && call.callee == null) {
                call.callee = connection
                val active = obj("type" to "voice:active", "callId" to call.id)
                call.caller.send(active)
                connection.send(active)
            }
            "voice:audio" -> if (call?.callee != null) {
                val other = if (connection === call.caller) call.callee else call.caller
                other?.send(obj("type" to "voice:audio", "callId" to call.id, "audio" to field("audio")))
            }
            "voice:end" -> if (call != null && (call.caller === connection || call.calleeId == me.id)) endCall(call, connection, "hangup")
        }
    }
}
