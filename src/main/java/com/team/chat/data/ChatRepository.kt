/*
 * Keeps the chat client's state in one StateFlow of AppState, fed both by ApiClient calls and by
 * pushes from ChatSocket, with every change made as a copied value through update or a fresh
 * AppState. Calls run through attempt, which turns failures into one-off UiEvent errors and a
 * fallback value, and most writes then call refreshAll to fetch conversations, friends, groups and
 * requests again. Sign-in through bootstrap, login or register ends in signedIn, which stores the
 * session, opens the socket and loads the lists; signOut undoes all of it. Messages are merged per
 * conversation key and re-sorted, so a pending local copy and the server's copy collapse into one
 * row by id or clientId.
 */
package com.team.chat.data

import com.team.chat.net.ChatSocket
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds the app's state: the session, the lists, the messages of each conversation and the
 * real-time socket. Failures reach the user as [UiEvent.Error] with the server's message.
 */
class ChatRepository(
    val api: ApiClient,
    private val session: SessionStore,
    private val scope: CoroutineScope,
) {
    /**
     * Starts from an AppState holding only the current base URL; every change in this class
     * replaces the value through update or a new AppState, so collectors always see a whole new
     * snapshot.
     */
    internal val _state = MutableStateFlow(AppState(serverUrl = api.baseUrl))
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * With no replay and a buffer of 16, tryEmit never suspends: with no collector the event is
     * simply dropped, and once 16 events wait on a slow collector further tryEmit calls return
     * false and those events are lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    /**
     * Null while signed out; connectSocket replaces it and signOut closes and clears it.
     */
    internal var socket: ChatSocket? = null
    // Bumped on each connect and sign-out, so callbacks of an older socket are ignored.
    @Volatile internal var socketGeneration = 0
    // The wait before the next reconnect; it doubles up to 30 s and restarts at 1 s on open.
    @Volatile internal var reconnectDelay = 1000L
    /**
     * Holds at most one pending reconnect, because scheduleReconnect cancels the previous job
     * before launching a new one and signOut cancels it too.
     */
    internal var reconnectJob: Job? = null
    internal var voiceEvent: ((JsonObject) -> Boolean)? = null
    internal var voiceDisconnect: (() -> Unit)? = null
    /**
     * The timer that clears the typing indicator; each typing push cancels the previous one, so
     * only the latest indicator's timer runs.
     */
    private var typingClear: Job? = null
    /**
     * Time in ms of the last typing ping, used by sendTyping to limit pings to one per 3 s; it is
     * updated even when no socket exists to send through.
     */
    private var lastTypingSent = 0L
    /**
     * Applied to a conversation's whole message list after every merge.
     */
    private val messageOrder = ThenByIdComparator(MessageCreatedAtComparator())
    /**
     * Pinned rows come first, because descending Boolean order puts true before false; rows with
     * the same pinned flag fall back to LastAtDescendingComparator.
     */
    private val conversationOrder =
        compareByDescending<ConversationDto> { it.pinned }.then(LastAtDescendingComparator())

    /**
     * Uses tryEmit so it can be called from non-suspending code such as handleUnauthorized; it
     * returns at once whether or not the event was buffered.
     */
    fun emitError(message: String) {
        _events.tryEmit(UiEvent.Error(message))
    }

    // Runs one API call. A failure reaches the user as an error and yields the fallback; a 401
    // signs out through ApiClient's onUnauthorized instead.
    private suspend fun <T> attempt(fallback: T, block: suspend () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        // Cancellation must pass through, or a cancelled coroutine would report an error and carry
        // on with the fallback.
        throw e
    } catch (e: Exception) {
        // Errors that are not ApiException have no code, so they are always reported; a null
        // message is replaced by a fixed text.
        if ((e as? ApiException)?.code != 401) emitError(e.message ?: "请求失败")
        fallback
    }

    // ---------- session ----------
    suspend fun bootstrap() {
        // Without a stored token there is no session to resume: loading is cleared and the app
        // stays signed out.
        if (session.token.isNullOrBlank()) {
            _state.update { it.copy(loading = false) }
            return
        }
        try {
            // api.me confirms the stored token; on success signedIn opens the socket and loads the
            // lists.
            signedIn(api.me())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 means the stored token is no longer accepted, so the session is dropped rather
            // than kept.
            if ((e as? ApiException)?.code == 401) return handleUnauthorized()
            // The server is out of reach: stay signed in and let the socket reconnect.
            emitError(e.message ?: "请求失败")
            // Carries only the saved nickname, so every other field holds UserDto's defaults until
            // the server is reached again.
            signedIn(UserDto(nickname = session.nickname.orEmpty()))
        }
    }

    suspend fun login(username: String, password: String): Boolean =
        authenticate { api.login(username, password) }

    suspend fun register(username: String, nickname: String, password: String): Boolean =
        authenticate { api.register(username, nickname, password) }

    /**
     * Shared by login and register. loading is set first, and on success the token and server URL
     * are saved before signedIn, so the socket created there finds them in the session.
     */
    private suspend fun authenticate(call: suspend () -> AuthResponse): Boolean {
        _state.update { it.copy(loading = true) }
        val auth = attempt(null) { call() }
        // A reply with a blank token counts as failure even though the call succeeded, so no error
        // event is emitted for it.
        if (auth == null || auth.token.isBlank()) {
            _state.update { it.copy(loading = false) }
            return false
        }
        session.token = auth.token
        session.serverUrl = api.baseUrl
        signedIn(auth.user)
        return true
    }

    /**
     * Order matters: state becomes authenticated before connectSocket, because scheduleReconnect
     * gives up while authenticated is false, and refreshAll runs last so its snapshot already
     * holds the signed-in user.
     */
    private suspend fun signedIn(me: UserDto) {
        session.nickname = me.nickname
        _state.update { it.copy(loading = false, authenticated = true, me = me, serverUrl = api.baseUrl) }
        connectSocket()
        refreshAll()
    }

    suspend fun logout() {
        api.logout()
        signOut()
    }

    /**
     * authenticated is read before signOut resets the state, so the error appears only when a live
     * session was lost, not again on each later 401.
     */
    fun handleUnauthorized() {
        val wasSignedIn = _state.value.authenticated
        signOut()
        if (wasSignedIn) emitError("登录已失效，请重新登录")
    }

    private fun signOut() {
        // The generation is bumped before the socket is closed, so any callback still arriving
        // from it is already stale.
        socketGeneration++
        reconnectJob?.cancel()
        reconnectJob = null
        socket?.close()
        socket = null
        session.clear()
        // Replaces the whole state rather than copying it, so messages, lists, failed ids and the
        // typing and read data all reset; only the server URL is kept.
        _state.value = AppState(loading = false, serverUrl = api.baseUrl)
    }

    fun setServerUrl(url: String) {
        // All trailing slashes are trimmed, so a base URL ending in "//" loses both.
        api.baseUrl = url.trimEnd('/')
        session.serverUrl = api.baseUrl
        _state.update { it.copy(serverUrl = api.baseUrl) }
    }

    suspend fun updateNickname(nickname: String) {
        // A failed update returns early and leaves session and state unchanged; on success the
        // returned user replaces me through applyVip.
        val me = attempt(null) { api.updateNickname(nickname) } ?: return
        session.nickname = me.nickname
        applyVip(me)
    }

    /** Takes the signed-in user as the server returned it after a VIP or profile change. */
    fun applyVip(user: UserDto) {
        _state.update { it.copy(me = user) }
    }

    // ---------- lists ----------
    suspend fun refreshAll() {
        // The snapshot is read once and passed to every fetch, and the three lists are then
        // written in one update, so collectors never see old and new lists mixed.
        val snapshot = _state.value
        val conversations = fetchConversations(snapshot).sortedWith(conversationOrder)
        val friends = fetchFriends(snapshot)
        val groups = fetchGroups(snapshot)
        _state.update { it.copy(conversations = conversations, friends = friends, groups = groups) }
        // Requests come after, in their own update; when fetchFriendRequests gives null, the old
        // requests stay.
        loadRequests()
    }

    suspend fun loadRequests() {
        val requests = fetchFriendRequests() ?: return
        _state.update { it.copy(incomingRequests = requests.incoming, outgoingRequests = requests.outgoing) }
    }

    suspend fun searchUsers(query: String): List<UserDto> = attempt(emptyList()) { api.searchUsers(query) }

    suspend fun addFriend(userId: String) {
        val result = attempt(null) { api.addFriend(userId) } ?: return
        // A status of "accepted" means the friendship was made at once; any other status is shown
        // as a sent request.
        _events.tryEmit(UiEvent.Toast(if (result.status == "accepted") "已添加好友" else "已发送好友申请"))
        refreshAll()
    }

    suspend fun respondRequest(requestId: String, accept: Boolean) {
        // Only a null result stops the refresh, so any non-null reply to accept or reject counts
        // as success.
        attempt(null) { if (accept) api.acceptRequest(requestId) else api.rejectRequest(requestId) } ?: return
        refreshAll()
    }

    suspend fun removeFriend(userId: String) {
        attempt(null) { api.removeFriend(userId) } ?: return
        // Removed locally rather than through refreshAll, so conversations and groups are not
        // fetched again.
        _state.update { s -> s.copy(friends = s.friends.filterNot { it.id == userId }) }
    }

    /**
     * Reports the outcome twice, to onDone and as the return value; on success only the friends
     * list is fetched again.
     */
    suspend fun setRemark(userId: String, remark: String, onDone: (Boolean) -> Unit = {}): Boolean {
        val ok = attempt(null) { api.setRemark(userId, remark) } != null
        if (ok) {
            val friends = fetchFriends(_state.value)
            _state.update { it.copy(friends = friends) }
        }
        onDone(ok)
        return ok
    }

    // ---------- groups ----------
    suspend fun createGroup(name: String, memberIds: List<String>): GroupDto? =
        attempt(null) { api.createGroup(name, memberIds) }?.also { refreshAll() }

    suspend fun joinGroup(joinCode: String): GroupDto? =
        attempt(null) { api.joinGroup(joinCode) }?.also { refreshAll() }

    /**
     * A failed call and a null reply both give an empty GroupDetail, so callers never receive
     * null.
     */
    suspend fun groupDetail(groupId: String): GroupDetail =
        attempt(GroupDetail()) { api.group(groupId) ?: GroupDetail() }

    suspend fun addGroupMembers(groupId: String, userIds: List<String>) {
        attempt(null) { api.addGroupMembers(groupId, userIds) } ?: return
        refreshAll()
    }

    suspend fun removeGroupMember(groupId: String, userId: String) {
        attempt(null) { api.removeGroupMember(groupId, userId) } ?: return
        refreshAll()
    }

    suspend fun leaveGroup(groupId: String) {
        attempt(null) { api.leaveGroup(groupId) } ?: return
        // The open conversation is closed first when it is the group being left.
        if (_state.value.activeConv?.convId == groupId) closeConversation()
        refreshAll()
    }

    suspend fun updateGroup(groupId: String, name: String?, notice: String?) {
        attempt(null) { api.updateGroup(groupId, name, notice) } ?: return
        refreshAll()
    }

    // ---------- conversations and messages ----------
    fun openConversation(convType: String, convId: String, title: String, peerId: String) {
        // The conversation is made active before any loading starts; messages are fetched only
        // when none are held under its key, so reopening keeps the pages already loaded.
        _state.update { it.copy(activeConv = ActiveConv(convType, convId, title, peerId)) }
        if (_state.value.messages[convKey(convType, convId)] == null) {
            // Launched in scope because this function does not suspend; the screen updates when
            // the merge lands.
            scope.launch { loadMessages(convType, convId) }
        }
    }

    fun closeConversation() {
        _state.update { it.copy(activeConv = null) }
    }

    fun loadDraft(convId: String): String = session.draft(convId)

    fun saveDraft(convId: String, text: String) = session.setDraft(convId, text)

    /** Loads the page before the oldest message held, or the newest page when none is held. */
    suspend fun loadMessages(convType: String, convId: String) {
        // Pending local_ messages are skipped when picking the cursor, because their ids exist
        // only on this device; with nothing held, createdAt and id go as null and the newest page
        // comes back.
        val oldest = _state.value.messages[convKey(convType, convId)]?.firstOrNull { !it.id.startsWith("local_") }
        val page = attempt(null) { api.messages(convType, convId, oldest?.createdAt, oldest?.id) } ?: return
        mergeMessages(convType, convId, page)
    }

    suspend fun markRead(convType: String, convId: String) {
        api.markRead(convType, convId)
        // unread is cleared locally only after the server call returns.
        updateConversation(convType, convId) { it.copy(unread = 0) }
    }

    /**
     * Shows the message at once under a local id; the server's copy replaces it by clientId, and a
     * failed send stays with its id in failedMessages.
     */
    suspend fun sendMessage(
        convType: String,
        convId: String,
        content: String,
        type: String = "text",
        meta: MessageMeta? = null,
        mentions: List<String> = emptyList(),
        replyToId: String = "",
    ) {
        // The clientId ties the pending copy to the server's reply: mergeMessages drops any held
        // message with the same clientId, so the sent copy replaces the local one even though
        // their ids differ.
        val clientId = UUID.randomUUID().toString()
        val me = _state.value.me
        // The quote preview is built from the held list; an id not held gives no replyTo preview,
        // but replyToId is still sent to the server.
        val quoted = _state.value.messages[convKey(convType, convId)]?.firstOrNull { it.id == replyToId }
        val pending = MessageDto(
            id = "local_$clientId", clientId = clientId, convType = convType, convId = convId,
            senderId = me?.id.orEmpty(), sender = me, content = content, createdAt = System.currentTimeMillis(),
            type = type, meta = meta, mentions = mentions,
            replyTo = quoted?.let { ReplyToDto(it.id, it.sender?.nickname.orEmpty(), it.content, it.type) },
        )
        mergeMessages(convType, convId, listOf(pending))
        val sent = attempt(null) { api.sendMessage(convType, convId, clientId, content, type, meta, mentions, replyToId) }
        if (sent == null) {
            // The pending copy stays in the list under its local_ id, which is the id the screen
            // looks up in failedMessages.
            _state.update { it.copy(failedMessages = it.failedMessages + pending.id) }
            return
        }
        mergeMessages(convType, convId, listOf(sent))
        // Passes 0 so the user's own message never raises the unread count.
        touchConversation(sent, 0)
    }

    suspend fun recallMessage(convType: String, convId: String, messageId: String) {
        attempt(null) { api.recallMessage(convType, convId, messageId) } ?: return
        markRecalled(convType, convId, messageId)
    }

    suspend fun setConvSettings(convType: String, convId: String, pinned: Boolean?, muted: Boolean?) {
        val settings = attempt(null) { api.setConvSettings(convType, convId, pinned, muted) } ?: return
        updateConversation(convType, convId) { it.copy(pinned = settings.pinned, muted = settings.muted) }
    }

    suspend fun searchMessages(query: String): List<MessageDto> =
        attempt(emptyList()) { api.searchMessages(query) }

    fun sendTyping(convType: String, convId: String) {
        val now = System.currentTimeMillis()
        // After a ping at time T, a call at T+2500 is dropped and one at T+3000 is sent.
        if (now - lastTypingSent < 3000) return
        lastTypingSent = now
        socket?.send("typing") {
            put("convType", convType)
            put("convId", convId)
        }
    }

    private fun mergeMessages(convType: String, convId: String, incoming: List<MessageDto>) {
        val key = convKey(convType, convId)
        // Each incoming message removes any held message with the same id, or the same non-null
        // clientId, and is then appended; for example a held local_abc with clientId abc is
        // replaced by the server's id 42 carrying clientId abc. Sorting happens once, after all
        // are added.
        _state.update { s ->
            val merged = incoming.fold(s.messages[key].orEmpty()) { list, m ->
                list.filterNot { it.id == m.id || (m.clientId != null && it.clientId == m.clientId) } + m
            }
            s.copy(messages = s.messages + (key to merged.sortedWith(messageOrder)))
        }
    }

    /**
     * Does nothing when the conversation has no loaded list; only the recalled flag changes, and
     * the content is kept.
     */
    private fun markRecalled(convType: String, convId: String, messageId: String) {
        val key = convKey(convType, convId)
        _state.update { s ->
            val list = s.messages[key] ?: return@update s
            s.copy(messages = s.messages + (key to list.map { if (it.id == messageId) it.copy(recalled = true) else it }))
        }
    }

    /**
     * Re-sorts after every change, so pinning or a new lastAt moves the row at once; a
     * conversation not in the list is not added.
     */
    private fun updateConversation(convType: String, convId: String, change: (ConversationDto) -> ConversationDto) {
        _state.update { s ->
            s.copy(
                conversations = s.conversations
                    .map { if (it.convType == convType && it.convId == convId) change(it) else it }
                    .sortedWith(conversationOrder),
            )
        }
    }

    // A message of a conversation not listed yet brings the list anew from the server.
    private fun touchConversation(message: MessageDto, unread: Int) {
        if (_state.value.conversations.none { it.convType == message.convType && it.convId == message.convId }) {
            scope.launch { refreshAll() }
            return
        }
        updateConversation(message.convType, message.convId) {
            // unread is added to the current count, so passing 0 updates only the preview and the
            // time.
            it.copy(lastMessage = message, lastAt = message.createdAt, unread = it.unread + unread)
        }
    }

    // ---------- files ----------
    suspend fun uploadFile(bytes: ByteArray, contentType: String, fileName: String, kind: String): UploadResponse? =
        attempt(null) { uploadFileBody(api, fileName, kind, contentType, bytes) }

    /**
     * Falls back to an empty UploadResponse rather than null; the file name comes from the MIME
     * subtype, so image/png gives image.png.
     */
    suspend fun uploadImage(bytes: ByteArray, contentType: String): UploadResponse =
        attempt(UploadResponse()) { api.uploadFile(bytes, contentType, "image." + contentType.substringAfter('/')) }

    // ---------- orders ----------
    suspend fun orderCategories(): List<OrderCategoryDto> = attempt(emptyList()) { api.orderCategories() }

    /**
     * The parameter scope shadows the class's CoroutineScope inside this function.
     */
    suspend fun orders(scope: String): List<OrderDto> = attempt(emptyList()) { api.orders(scope) }

    /**
     * Failures give an empty OrderDto, so callers can tell it apart from a real order only by its
     * fields, as with the other order calls below.
     */
    suspend fun order(orderId: String): OrderDto = attempt(OrderDto()) { api.order(orderId) }

    suspend fun publishOrder(
        title: String,
        description: String,
        category: String,
        reward: Int,
        location: String,
        mode: String,
    ): OrderDto = attempt(OrderDto()) { api.createOrder(title, description, category, reward, location, mode) }

    suspend fun acceptOrder(orderId: String): OrderDto = attempt(OrderDto()) { api.acceptOrder(orderId) }

    suspend fun applyOrder(orderId: String, note: String): OrderDto =
        attempt(OrderDto()) { api.applyOrder(orderId, note) }

    suspend fun orderApplications(orderId: String): List<OrderApplicationDto> =
        attempt(emptyList()) { api.orderApplications(orderId) }

    suspend fun pickApplication(orderId: String, applicationId: String): OrderDto =
        attempt(OrderDto()) { api.pickApplication(orderId, applicationId) }

    suspend fun changeOrderStatus(orderId: String, action: String): OrderDto =
        attempt(OrderDto()) { api.orderStatus(orderId, action) }

    // ---------- socket ----------
    private fun connectSocket() {
        // The old socket is closed before the new one is built.
        socket?.close()
        // Pre-increment, so the new listener gets the new generation while every older listener
        // holds a smaller one.
        val generation = ++socketGeneration
        // The URL and token are passed as lambdas rather than as values, so the socket reads
        // whatever they hold when it calls them.
        socket = ChatSocket({ api.baseUrl }, { session.token }, ChatRepositorySocketListener(generation, this))
            .also { it.connect() }
    }

    fun scheduleReconnect() {
        // No reconnect happens after sign-out.
        if (!_state.value.authenticated) return
        reconnectJob?.cancel()
        val wait = reconnectDelay
        // Starting from 1000 ms, the waits run 1000, 2000, 4000, 8000, 16000 and then 30000 every
        // time, since 32000 is capped.
        reconnectDelay = (wait * 2).coerceAtMost(30_000L)
        reconnectJob = scope.launch {
            // The wait was captured before doubling, so this job sleeps for the old value.
            delay(wait)
            connectSocket()
        }
    }

    /**
     * False when no socket exists; otherwise the result of the socket's send.
     */
    fun sendVoice(type: String, build: JsonObjectBuilder.() -> Unit): Boolean = socket?.send(type, build) ?: false

    fun setVoiceEvent(handler: (JsonObject) -> Boolean) {
        voiceEvent = handler
    }

    fun setVoiceDisconnect(handler: () -> Unit) {
        voiceDisconnect = handler
    }

    /**
     * A missing key or a JSON null reads as an empty string; a nested object or array under the
     * key makes jsonPrimitive throw.
     */
    private fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    /** Applies one push of the server to the state. */
    fun handleEvent(event: JsonObject) {
        // Read once before the when; a null id matches no sender, and then every read receipt is
        // applied.
        val me = _state.value.me?.id
        when (event.string("type")) {
            "message" -> {
                // A push without a message body is ignored; a malformed body throws from
                // decodeFromJsonElement.
                val message = api.json.decodeFromJsonElement(MessageDto.serializer(), event["message"] ?: return)
                mergeMessages(message.convType, message.convId, listOf(message))
                val open = _state.value.activeConv?.let { it.convType == message.convType && it.convId == message.convId } == true
                // Counts as unread only when someone else sent it to a conversation that is not
                // open on screen.
                touchConversation(message, if (message.senderId == me || open) 0 else 1)
                // A message from the user who was typing ends their indicator at once.
                _state.update { if (it.typing?.userId == message.senderId) it.copy(typing = null) else it }
            }
            "recall" -> markRecalled(event.string("convType"), event.string("convId"), event.string("messageId"))
            "typing" -> {
                val info = TypingInfo(event.string("convType"), event.string("convId"), event.string("userId"), event.string("nickname"))
                _state.update { it.copy(typing = info) }
                // Only the latest timer survives, and it clears typing after 5 s only if the state
                // still holds this same info, so a newer indicator is left alone.
                typingClear?.cancel()
                typingClear = scope.launch {
                    delay(5000)
                    _state.update { if (it.typing == info) it.copy(typing = null) else it }
                }
            }
            "read" -> if (event.string("readerId") != me) {
                val key = convKey(event.string("convType"), event.string("convId"))
                // A missing or non-numeric lastReadAt is stored as 0.
                val at = event["lastReadAt"]?.jsonPrimitive?.longOrNull ?: 0L
                _state.update { it.copy(readAt = it.readAt + (key to at)) }
            }
            "presence" -> {
                val userId = event.string("userId")
                // Anything but JSON true counts as offline and removes the user from onlineUsers.
                val online = event["online"]?.jsonPrimitive?.booleanOrNull == true
                _state.update { it.copy(onlineUsers = if (online) it.onlineUsers + userId else it.onlineUsers - userId) }
            }
            "friends", "groups" -> scope.launch { refreshAll() }
        }
    }
}
