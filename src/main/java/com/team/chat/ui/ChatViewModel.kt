/*
 * Connects the Android UI to the chat backend by building a SessionStore, an ApiClient and a
 * ChatRepository in that order, then routing nearly every public call through a coroutine in
 * viewModelScope that awaits the repository or API and passes the result to a caller-supplied
 * callback. UI state and one-off events are the repository's own flows, while per-group member
 * lists live in a map held here. Voice, image and file messages are uploaded first and then sent
 * as messages whose MessageMeta carries the uploaded URL. Voice and attachment downloads, and Coil
 * image requests, attach the session token only when the URL's scheme, authority and /uploads/
 * path match the backend base URL.
 */
package com.team.chat.ui

import android.app.Application
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.team.chat.BuildConfig
import com.team.chat.data.ApiClient
import com.team.chat.data.AppState
import com.team.chat.data.ChatRepository
import com.team.chat.data.GroupDetail
import com.team.chat.data.GroupMemberDto
import com.team.chat.data.MessageDto
import com.team.chat.data.MessageMeta
import com.team.chat.data.OrderApplicationDto
import com.team.chat.data.OrderCategoryDto
import com.team.chat.data.OrderDto
import com.team.chat.data.SessionStore
import com.team.chat.data.SimpleResponse
import com.team.chat.data.StaffGroupDto
import com.team.chat.data.UiEvent
import com.team.chat.data.UploadResponse
import com.team.chat.data.UserDto
import com.team.chat.net.VoiceController
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(internal val application: Application) : AndroidViewModel(application) {
    internal val session = SessionStore(application).apply {
        val configuredServer = BuildConfig.DEFAULT_SERVER_URL
        if (serverUrl != null && serverUrl?.trimEnd('/') != configuredServer.trimEnd('/')) {
            clear()
        }
    }
    /**
     * tokenProvider reads session.token on every request, so a token from a later login is used
     * without rebuilding the client.
     */
    internal val api = ApiClient(
        baseUrl = BuildConfig.DEFAULT_SERVER_URL,
        tokenProvider = { session.token },
        onUnauthorized = { sessionExpired() },
    )
    /**
     * The repository runs its work in viewModelScope, so that work is cancelled when this view
     * model is cleared.
     */
    val repository = ChatRepository(api, session, viewModelScope)
    /**
     * Outgoing voice signalling goes through the repository. Inbound events are wired back to the
     * controller in init.
     */
    val voice = VoiceController(application) { event, payload -> repository.sendVoice(event, payload) }

    val state: StateFlow<AppState> = repository.state
    val events: SharedFlow<UiEvent> = repository.events

    /**
     * Keyed by group id. Every update assigns a new map, so collectors of groupMembers see each
     * change.
     */
    private val _groupMembers = MutableStateFlow<Map<String, List<GroupMemberDto>>>(emptyMap())
    val groupMembers: StateFlow<Map<String, List<GroupMemberDto>>> = _groupMembers.asStateFlow()

    /**
     * Property initializers above run first, so repository and voice both exist here. Both voice
     * hooks are registered before bootstrap is launched.
     */
    init {
        repository.setVoiceEvent { voice.event(it) }
        repository.setVoiceDisconnect { voice.reset() }
        viewModelScope.launch { repository.bootstrap() }
    }

    /**
     * The token is captured when the client reports the expiry, and compared again inside the
     * coroutine against whatever token the session holds by then.
     */
    private fun sessionExpired() {
        val expiredToken = session.token
        viewModelScope.launch {
            // Ignore expiry reports for a token that has since been replaced.
            if (session.token == expiredToken) repository.handleUnauthorized()
        }
    }

    fun sendVoiceMessage(
        convType: String,
        convId: String,
        bytes: ByteArray,
        durationMs: Int,
        autoTranscribe: Boolean = false,
    ) {
        // Captured before the upload. If the session token changes while the upload runs, for
        // example after a logout, the voice message is dropped instead of being sent under the new
        // session.
        val initialToken = session.token
        viewModelScope.launch {
            // A null upload result ends the coroutine without sending anything.
            val uploaded = repository.uploadFile(bytes, "audio/mp4", "voice.m4a", "voice") ?: return@launch
            if (session.token != initialToken) return@launch
            // Text content and meta name stay empty, and duration and the transcription flag
            // travel in MessageMeta.
            repository.sendMessage(
                convType,
                convId,
                "",
                "voice",
                MessageMeta(
                    url = uploaded.url,
                    size = uploaded.size,
                    name = "",
                    mime = uploaded.mime,
                    durationMs = durationMs,
                    autoTranscribe = autoTranscribe,
                ),
            )
        }
    }

    /**
     * The API call's own exceptions reach the caller unchanged. The check afterwards throws
     * IllegalStateException if the token changed during the call, so the text is never returned to
     * a different session.
     */
    suspend fun transcribeVoice(id: String): String {
        val initialToken = session.token
        return api.transcribeVoice(id).also {
            check(initialToken == session.token) { "登录状态已变化" }
        }
    }

    /** Downloads a voice attachment into the cache directory. */
    suspend fun loadVoiceFile(value: String): File =
        withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO. The cache name is the last segment after '/' or '\', so
            // "/uploads/a/b.m4a" becomes "b.m4a", and a blank result falls back to "voice.m4a".
            val context = getApplication<Application>()
            val cacheDir = File(context.cacheDir, "voice").apply { mkdirs() }
            val fileName = value.substringAfterLast('/').substringAfterLast('\\').ifBlank { "voice.m4a" }
            File(cacheDir, fileName).apply {
                // An existing non-empty file is returned as-is with no network request. Empty or
                // missing files are fetched again.
                if (!exists() || length() == 0L) {
                    // mediaUrl first turns a relative /uploads/ path into an absolute backend URL.
                    // A string URI cannot parse becomes null and is rejected below.
                    val source = runCatching { URI(mediaUrl(value)) }.getOrNull()
                    val backend = URI(api.baseUrl)
                    // The bearer token is only sent to the backend's own uploads.
                    if (source == null ||
                        source.scheme != backend.scheme ||
                        source.authority != backend.authority ||
                        source.path?.startsWith("/uploads/") != true
                    ) error("语音地址无效")
                    // The file returned by loadVoiceFileTask is renamed onto this cache entry, and
                    // the cache entry is what the function returns.
                    loadVoiceFileTask(value).renameTo(this)
                }
            }
        }

    /** Resolves /uploads/ paths against the server base URL. */
    fun mediaUrl(value: String) =
        if (value.startsWith("/uploads/")) api.baseUrl.trimEnd('/') + value else value

    /**
     * A value that URI cannot parse is returned as the plain string for Coil to load as given.
     * Only an absolute URL can match the backend's scheme and authority, because a relative path
     * has no scheme.
     */
    fun mediaRequest(value: String): Any {
        val source = runCatching { URI(value) }.getOrNull() ?: return value
        val backend = URI(api.baseUrl)
        return ImageRequest.Builder(getApplication())
            .data(value)
            .apply {
                if (source.scheme == backend.scheme &&
                    source.authority == backend.authority &&
                    source.path.startsWith("/uploads/")
                ) {
                    // The header is added only when a token exists. A logged-out request for a
                    // backend upload goes out without it.
                    session.token?.let { addHeader("Authorization", "Bearer $it") }
                    // With both caches off, every load of a backend upload is fetched again with
                    // the current token, and nothing from it is kept in Coil's memory or disk
                    // cache.
                    memoryCachePolicy(CachePolicy.DISABLED)
                    diskCachePolicy(CachePolicy.DISABLED)
                }
            }
            .build()
    }

    /**
     * An unparsable URL ends the call silently, and so do a URL outside the backend's uploads and
     * a missing token below.
     */
    fun downloadAttachment(value: String, name: String) {
        val source = runCatching { URI(mediaUrl(value)) }.getOrNull() ?: return
        val backend = URI(api.baseUrl)
        // Never disclose the bearer token to an arbitrary http(s) URL.
        if (source.scheme != backend.scheme ||
            source.authority != backend.authority ||
            !source.path.startsWith("/uploads/")
        ) return
        val token = session.token ?: return
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val directory = File(getApplication<Application>().cacheDir, "attachments").apply { mkdirs() }
                    // Only the last path segment of the given name is kept, so "../x/report.pdf"
                    // becomes "report.pdf". A blank name falls back to the URL's last segment,
                    // then to "attachment". ISO control characters are removed at the end.
                    val safeName = name.substringAfterLast('/').substringAfterLast('\\')
                        .ifBlank { source.path.substringAfterLast('/').ifBlank { "attachment" } }
                        .filterNot(Char::isISOControl)
                    File(directory, safeName).apply {
                        // This three-argument downloadAttachment is a different overload, not a
                        // recursive call. Its result is renamed onto the target file, which
                        // replaces any earlier download with the same name.
                        downloadAttachment(safeName, source, token).renameTo(this)
                    }
                }
                val context = getApplication<Application>()
                // FileProvider.getUriForFile throws IllegalArgumentException when the file is not
                // under a path that this authority's provider exposes. The catch below turns that
                // into a toast.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updates",
                    file,
                )
                // The MIME type comes from the lowercased extension and falls back to
                // application/octet-stream. NEW_TASK is required because the activity is started
                // from the application context. The read grant lets the viewer open the content
                // URI. If no app can handle it, the ActivityNotFoundException ends in the toast.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                            uri,
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                                ?: "application/octet-stream",
                        )
                        .addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK,
                        ),
                )
            } catch (exception: Exception) {
                // Every failure in this block, from download, rename, URI or launch, is shown with
                // the exception's message or a fixed fallback text.
                Toast.makeText(
                    getApplication(),
                    exception.message ?: "附件下载失败",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * These staff calls go straight to the API, so unlike the callback wrappers they suspend and
     * let exceptions propagate to the caller.
     */
    suspend fun staffUsers(query: String, offset: Int): List<UserDto> = api.staffUsers(query, offset)

    suspend fun staffGroups(): List<StaffGroupDto> = api.staffGroups()
    suspend fun assignUser(groupId: String, userId: String): SimpleResponse = api.assignUser(groupId, userId)
    suspend fun enableUser(userId: String): SimpleResponse = api.enableUser(userId)
    suspend fun disableUser(userId: String): SimpleResponse = api.disableUser(userId)

    /**
     * The API response is applied through repository.applyVip. onDone(null) means success. Any
     * exception gives a non-null message, empty if the exception had none, so callers must test
     * for null, not for blank.
     */
    fun updateRetention(minutes: Int, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                repository.applyVip(api.updateRetention(minutes))
                onDone(null)
            } catch (e: Exception) { onDone(e.message ?: "") }
        }
    }

    /**
     * Uses the same onDone contract as updateRetention: null for success, non-null text for
     * failure.
     */
    fun redeemVip(code: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                repository.applyVip(api.redeemVip(code))
                onDone(null)
            } catch (e: Exception) { onDone(e.message ?: "") }
        }
    }

    fun setServerUrl(url: String) = repository.setServerUrl(url)

    fun login(username: String, password: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            onDone(repository.login(username, password))
        }
    }

    fun register(username: String, nickname: String, password: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            onDone(repository.register(username, nickname, password))
        }
    }

    /**
     * Any active call is hung up before the base class finishes clearing the view model.
     */
    override fun onCleared() {
        voice.hangup()
        super.onCleared()
    }

    /**
     * The hangup runs synchronously, so the call is torn down even while the repository's logout
     * is still suspended.
     */
    fun logout() {
        voice.hangup()
        viewModelScope.launch { repository.logout() }
    }

    fun updateNickname(nickname: String) {
        viewModelScope.launch { repository.updateNickname(nickname) }
    }

    fun refreshAll() {
        viewModelScope.launch { repository.refreshAll() }
    }

    fun loadRequests() {
        viewModelScope.launch { repository.loadRequests() }
    }

    /**
     * viewModelScope runs on the main dispatcher, so this callback and the other onResult and
     * onDone callbacks in this class are invoked on the main thread.
     */
    fun searchUsers(query: String, onResult: (List<UserDto>) -> Unit) {
        viewModelScope.launch {
            onResult(repository.searchUsers(query))
        }
    }

    fun addFriend(userId: String) {
        viewModelScope.launch { repository.addFriend(userId) }
    }

    fun respondRequest(requestId: String, accept: Boolean) {
        viewModelScope.launch {
            repository.respondRequest(requestId, accept)
        }
    }

    fun removeFriend(userId: String) {
        viewModelScope.launch { repository.removeFriend(userId) }
    }

    /**
     * The callback receives the new group's id, or null when the repository returns no group.
     */
    fun createGroup(name: String, memberIds: List<String>, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.createGroup(name, memberIds)?.id)
        }
    }

    fun joinGroup(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.joinGroup(code)?.id)
        }
    }

    fun groupDetail(groupId: String, onResult: (GroupDetail?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.groupDetail(groupId))
        }
    }

    fun addGroupMembers(groupId: String, userIds: List<String>) {
        viewModelScope.launch {
            repository.addGroupMembers(groupId, userIds)
        }
    }

    fun removeGroupMember(groupId: String, userId: String) {
        viewModelScope.launch {
            repository.removeGroupMember(groupId, userId)
        }
    }

    fun leaveGroup(groupId: String) {
        viewModelScope.launch { repository.leaveGroup(groupId) }
    }

    fun updateGroup(groupId: String, name: String, notice: String) {
        viewModelScope.launch {
            repository.updateGroup(groupId, name, notice)
        }
    }

    /**
     * Runs synchronously in the caller's thread, with no coroutine launched.
     */
    fun openConversation(convType: String, convId: String, title: String, peerId: String = "") =
        repository.openConversation(convType, convId, title, peerId)

    fun closeConversation() = repository.closeConversation()

    /**
     * A plain text message with no meta. Mentions and replyToId are passed through unchanged.
     */
    fun sendMessage(convType: String, convId: String, content: String, mentions: List<String> = emptyList(), replyToId: String = "") {
        viewModelScope.launch { repository.sendMessage(convType, convId, content, "text", null, mentions, replyToId) }
    }

    fun markRead(convType: String, convId: String) {
        viewModelScope.launch { repository.markRead(convType, convId) }
    }

    fun sendTyping(convType: String, convId: String) = repository.sendTyping(convType, convId)

    /**
     * Delegates to loadMessages. Which page is fetched is decided inside the repository.
     */
    fun loadOlder(convType: String, convId: String) {
        viewModelScope.launch { repository.loadMessages(convType, convId) }
    }

    fun loadDraft(convId: String): String = repository.loadDraft(convId)

    fun saveDraft(convId: String, text: String) = repository.saveDraft(convId, text)

    fun showError(message: String) = repository.emitError(message)

    fun recallMessage(convType: String, convId: String, messageId: String) {
        viewModelScope.launch {
            repository.recallMessage(convType, convId, messageId)
        }
    }

    fun setConvSettings(convType: String, convId: String, pinned: Boolean? = null, muted: Boolean? = null) {
        viewModelScope.launch { repository.setConvSettings(convType, convId, pinned, muted) }
    }

    fun searchMessages(query: String, onResult: (List<MessageDto>) -> Unit) {
        viewModelScope.launch {
            onResult(repository.searchMessages(query))
        }
    }

    /**
     * onDone is handed to the repository, which decides when to invoke it and with which value.
     */
    fun setRemark(userId: String, remark: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch { repository.setRemark(userId, remark, onDone) }
    }

    fun uploadImage(bytes: ByteArray, contentType: String, onResult: (UploadResponse?) -> Unit) {
        viewModelScope.launch { onResult(repository.uploadImage(bytes, contentType)) }
    }

    /**
     * The upload is always named "image.png", whatever contentType says. Width and height come
     * from the upload response.
     */
    fun sendImage(convType: String, convId: String, bytes: ByteArray, contentType: String) {
        viewModelScope.launch {
            val uploaded = repository.uploadFile(bytes, contentType, "image.png", "image") ?: return@launch
            repository.sendMessage(
                convType,
                convId,
                "",
                "image",
                MessageMeta(
                    url = uploaded.url,
                    width = uploaded.width,
                    height = uploaded.height,
                    size = uploaded.size,
                    name = uploaded.name,
                    mime = uploaded.mime,
                ),
            )
        }
    }

    /**
     * Returns an empty string when no user is logged in.
     */
    fun getMyId(): String = state.value.me?.id ?: ""

    fun orderCategories(onResult: (List<OrderCategoryDto>) -> Unit) {
        viewModelScope.launch {
            onResult(repository.orderCategories())
        }
    }

    fun loadOrders(scope: String, onResult: (List<OrderDto>) -> Unit) {
        viewModelScope.launch {
            onResult(repository.orders(scope))
        }
    }

    fun loadOrder(orderId: String, onResult: (OrderDto?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.order(orderId))
        }
    }

    fun publishOrder(
        title: String,
        description: String,
        category: String,
        reward: Int,
        location: String,
        mode: String,
        onResult: (OrderDto?) -> Unit,
    ) {
        viewModelScope.launch {
            onResult(repository.publishOrder(title, description, category, reward, location, mode))
        }
    }

    fun acceptOrder(orderId: String, onResult: (OrderDto?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.acceptOrder(orderId))
        }
    }

    fun applyOrder(orderId: String, note: String, onResult: (OrderDto?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.applyOrder(orderId, note))
        }
    }

    fun loadOrderApplications(orderId: String, onResult: (List<OrderApplicationDto>) -> Unit) {
        viewModelScope.launch {
            onResult(repository.orderApplications(orderId))
        }
    }

    fun pickApplication(orderId: String, applicationId: String, onResult: (OrderDto?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.pickApplication(orderId, applicationId))
        }
    }

    fun changeOrderStatus(orderId: String, action: String, onResult: (OrderDto?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.changeOrderStatus(orderId, action))
        }
    }

    /**
     * The message text is the local file name. The meta name falls back to that name when the
     * server's is blank, and width and height are fixed at 0.
     */
    fun sendFile(convType: String, convId: String, bytes: ByteArray, contentType: String, fileName: String) {
        viewModelScope.launch {
            val uploaded = repository.uploadFile(bytes, contentType, fileName, "file") ?: return@launch
            repository.sendMessage(
                convType,
                convId,
                fileName,
                "file",
                MessageMeta(
                    url = uploaded.url,
                    width = 0,
                    height = 0,
                    size = uploaded.size,
                    name = uploaded.name.ifBlank { fileName },
                    mime = uploaded.mime,
                ),
            )
        }
    }

    fun loadGroupMembers(groupId: String) {
        // A null user or any role other than "", "admin" or "vip" clears the whole map, every
        // group at once, not just this groupId. For example, role "member" leaves the map empty.
        if (state.value.me?.role !in listOf("", "admin", "vip")) {
            _groupMembers.value = emptyMap()
            return
        }
        viewModelScope.launch {
            // A null detail leaves the map untouched. Otherwise only this group's entry is
            // replaced and the other groups' entries are kept.
            repository.groupDetail(groupId)?.let { detail ->
                _groupMembers.value = _groupMembers.value + (groupId to detail.members)
            }
        }
    }
}
