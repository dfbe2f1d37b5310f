/*
 * Draws the open conversation from one AppState snapshot and passes every user action to
 * ChatViewModel. Per-conversation UI state (input, reply target, menu target, mention picker,
 * group dialog) lives in remember slots keyed by the conversation key, so it resets when another
 * conversation opens. Effects keyed on that key load group members, store the draft on every edit,
 * and, when a new last message appears, scroll to it and mark the conversation read. Rows are
 * drawn by MessageItem with failed or read status, and a long press opens a menu for reply and
 * recall. readPicked turns a picked content URI into bytes, a MIME type and a display name for
 * image and file sends.
 */
package com.team.chat.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.team.chat.data.AppState
import com.team.chat.data.GroupDetail
import com.team.chat.data.MessageDto
import com.team.chat.data.convKey
import com.team.chat.ui.components.Avatar
import com.team.chat.ui.theme.DangerRed
import com.team.chat.ui.theme.TextTertiary

/** One line that stands for a message in lists and quotes. */
internal fun messagePreview(m: MessageDto): String = when {
    // Recalled comes before type, so a recalled image still reads as recalled; unknown types show
    // their raw content.
    m.recalled -> "消息已撤回"
    m.type == "image" -> "[图片]"
    // A file without meta shows the label followed by an empty name.
    m.type == "file" -> "[文件] ${m.meta?.name.orEmpty()}"
    m.type == "voice" -> "[语音]"
    else -> m.content
}

/** The open conversation: messages, the input bar and, for groups, the group's detail. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(state: AppState, vm: ChatViewModel) {
    // Returns before any remember or effect runs when no conversation is active.
    val conv = state.activeConv ?: return
    val key = convKey(conv.convType, conv.convId)
    val messages = state.messages[key].orEmpty()
    val isGroup = conv.convType == "group"
    val myId = state.me?.id.orEmpty()
    val context = LocalContext.current
    // The draft is read once per conversation key; later edits live in this state and flow back
    // through the draft effect below.
    val input = remember(key) { mutableStateOf(vm.loadDraft(conv.convId)) }
    val showMentionPicker = remember(key) { mutableStateOf(false) }
    var replyTo by remember(key) { mutableStateOf<MessageDto?>(null) }
    var menuTarget by remember(key) { mutableStateOf<MessageDto?>(null) }
    var showGroup by remember(key) { mutableStateOf(false) }
    // A map from group id to members; a conversation whose members are not loaded finds nothing
    // and gets an empty list.
    val members by vm.groupMembers.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // A cancelled pick gives a null uri, readPicked then returns null, and nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        readPicked(context, uri)?.let { (bytes, type, _) -> vm.sendImage(conv.convType, conv.convId, bytes, type) }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        readPicked(context, uri)?.let { (bytes, type, name) -> vm.sendFile(conv.convType, conv.convId, bytes, type, name) }
    }

    // Members are loaded only for groups; they feed the mention picker and the mention list built
    // at send time.
    LaunchedEffect(key) { if (isGroup) vm.loadGroupMembers(conv.convId) }
    // Runs after every change to the input, so each keystroke stores the draft, including the
    // empty text left after sending.
    LaunchedEffect(key, input.value) { vm.saveDraft(conv.convId, input.value) }
    // A new last message scrolls into view and marks the conversation read.
    LaunchedEffect(key, messages.lastOrNull()?.id) {
        // Index messages.size is the last message because item 0 is the load-older button; with 5
        // messages the last one sits at index 5.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
        // Also runs when there are no messages, so opening an empty conversation marks it read
        // too.
        vm.markRead(conv.convType, conv.convId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(conv.title, maxLines = 1)
                        // Shown only for this conversation and never for the user's own typing.
                        val typing = state.typing?.takeIf { it.convType == conv.convType && it.convId == conv.convId && it.userId != myId }
                        // Typing comes first; groups have no online status, so without typing they
                        // show no subtitle at all.
                        val subtitle = when {
                            typing != null -> "${typing.nickname} 正在输入…"
                            isGroup -> ""
                            conv.peerId in state.onlineUsers -> "在线"
                            else -> "离线"
                        }
                        if (subtitle.isNotEmpty()) Text(subtitle, color = TextTertiary, fontSize = 12.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { vm.closeConversation() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    if (isGroup) {
                        IconButton(onClick = { showGroup = true }) { Icon(Icons.Filled.Info, contentDescription = "群详情") }
                    } else {
                        IconButton(onClick = { vm.voice.dial(conv.peerId, conv.title) }) { Icon(Icons.Filled.Call, contentDescription = "语音通话") }
                    }
                },
            )
        },
        bottomBar = {
            Column(Modifier.background(MaterialTheme.colorScheme.surface).navigationBarsPadding().imePadding().padding(horizontal = 8.dp)) {
                replyTo?.let { quoted ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The quote line uses messagePreview, so an image or a recalled message
                        // shows its label rather than raw content.
                        Text("回复 ${quoted.sender?.nickname.orEmpty()}：${messagePreview(quoted)}", Modifier.weight(1f), color = TextTertiary, fontSize = 12.sp, maxLines = 1)
                        TextButton(onClick = { replyTo = null }) { Text("取消回复") }
                    }
                }
                if (showMentionPicker.value) {
                    // The user is left out of their own candidates.
                    val candidates = members[conv.convId].orEmpty().filter { it.id != myId }
                    LazyColumn(Modifier.heightIn(max = 220.dp).padding(horizontal = 8.dp)) {
                        item { MentionAllItem(input, showMentionPicker, candidates) }
                        items(candidates, key = { it.id }) { m ->
                            val name = m.nickname.ifBlank { m.username }
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = mentionMemberClick(m, input, showMentionPicker)).padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(name, m.avatarSeed, size = 34.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(name)
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceRecordButton(vm, conv.convType, conv.convId)
                    TextButton(onClick = { pickImage.launch("image/*") }) { Text("图片") }
                    TextButton(onClick = { pickFile.launch("*/*") }) { Text("文件") }
                    // The @ button exists only in groups and toggles the picker.
                    if (isGroup) TextButton(onClick = { showMentionPicker.value = !showMentionPicker.value }) { Text("@") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only non-empty text sends a typing ping; the repository limits how often it
                    // goes out.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = {
                            input.value = it
                            if (it.isNotEmpty()) vm.sendTyping(conv.convType, conv.convId)
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("输入消息") },
                        maxLines = 4,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Mentions are worked out from the text at send time: each member whose
                    // nickname, or username when the nickname is blank, appears after "@" is
                    // included, so "hi @Ann" mentions the member named Ann, and the all-members
                    // token puts "all" first. Deleting the name from the text before sending drops
                    // that mention. The button stays disabled for blank input, and the text is
                    // sent trimmed.
                    Button(
                        onClick = {
                            val text = input.value.trim()
                            val mentioned = members[conv.convId].orEmpty()
                                .filter { text.contains("@" + it.nickname.ifBlank { it.username }) }.map { it.id }
                            val mentions = if (text.contains("@全体成员")) listOf("all") + mentioned else mentioned
                            vm.sendMessage(conv.convType, conv.convId, text, mentions, replyTo?.id.orEmpty())
                            input.value = ""
                            replyTo = null
                            showMentionPicker.value = false
                        },
                        enabled = input.value.isNotBlank(),
                    ) { Text("发送") }
                }
            }
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding), state = listState) {
            // Item 0 is always this button; it asks for the page before the oldest held message.
            item {
                TextButton(onClick = { vm.loadOlder(conv.convType, conv.convId) }, modifier = Modifier.fillMaxWidth()) { Text("加载更早的消息") }
            }
            // Keys are taken from message ids, so a pending local_ row and the server's copy with
            // its new id are different items.
            items(
                count = messages.size,
                key = ItemKeyAtIndex({ m: MessageDto -> m.id }, messages),
                contentType = ContentTypeAtIndex(NullContentType, messages),
            ) { index ->
                val m = messages[index]
                // A pending copy carries the user's own id, so it is drawn as mine before the
                // server replies.
                val mine = m.senderId == myId
                // read applies only in direct chats to the user's own messages created at or
                // before the peer's lastReadAt for this key; with lastReadAt 1000, a message at
                // 900 shows as read and one at 1100 does not, and with no receipt the bound is 0.
                MessageItem(
                    m, vm, mine, isGroup,
                    failed = m.id in state.failedMessages,
                    read = !isGroup && mine && m.createdAt <= (state.readAt[key] ?: 0L),
                    onLongClick = { menuTarget = m },
                )
            }
        }
    }

    menuTarget?.let { m ->
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            confirmButton = { TextButton(onClick = { menuTarget = null }) { Text("关闭") } },
            text = {
                Column {
                    TextButton(onClick = { menuTarget = null; replyTo = m }) { Text("回复") }
                    // Recall is offered only for the user's own messages that are not recalled and
                    // have reached the server; a local_ id exists only on this device.
                    if (m.senderId == myId && !m.recalled && !m.id.startsWith("local_")) {
                        TextButton(onClick = { menuTarget = null; vm.recallMessage(conv.convType, conv.convId, m.id) }) { Text("撤回") }
                    }
                }
            },
        )
    }
    // The dialog reports dismissal through the lambda, which clears showGroup.
    if (showGroup) GroupDetailDialog(state, vm, conv.convId) { showGroup = false }
}

/**
 * Draws one message row: a recalled message collapses to a centred notice, and any other message
 * becomes a bubble on the right for mine or on the left with an avatar for others. Tapping a file
 * bubble downloads it, and a long press goes to the caller's menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageItem(
    m: MessageDto,
    vm: ChatViewModel,
    mine: Boolean,
    isGroup: Boolean,
    failed: Boolean,
    read: Boolean,
    onLongClick: () -> Unit,
) {
    // Nickname first, then username when the nickname is empty; a null sender gives an empty name.
    val name = m.sender?.nickname.orEmpty().ifEmpty { m.sender?.username.orEmpty() }
    if (m.recalled) {
        Text(
            if (mine) "你撤回了一条消息" else "${name}撤回了一条消息",
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = TextTertiary, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        return
    }
    val contentColor = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        if (!mine) {
            Avatar(name, m.sender?.avatarSeed ?: 0, size = 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // The sender's name appears only above others' messages in groups.
            if (isGroup && !mine) Text(name, color = TextTertiary, fontSize = 12.sp)
            Column(
                Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                    .combinedClickable(
                        onClick = { if (m.type == "file") vm.downloadAttachment(m.meta?.url.orEmpty(), m.meta?.name.orEmpty()) },
                        onLongClick = onLongClick,
                    )
                    .padding(10.dp),
            ) {
                // A quote with empty content shows its type in brackets, so an image quote reads
                // [image].
                m.replyTo?.let { Text("${it.nickname}：${it.content.ifEmpty { "[${it.type}]" }}", color = contentColor.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 2) }
                // The file size uses integer division plus one: 0 bytes shows 1 KB, 2048 shows 3
                // KB, and missing meta counts as 0.
                when (m.type) {
                    "image" -> AsyncImage(
                        model = vm.mediaRequest(vm.mediaUrl(m.meta?.url.orEmpty())),
                        contentDescription = "图片",
                        modifier = Modifier.size(160.dp),
                    )
                    "file" -> Text("📄 ${m.meta?.name.orEmpty()} · ${(m.meta?.size ?: 0) / 1024 + 1} KB", color = contentColor)
                    "voice" -> VoiceMessageContent(m, vm, mine)
                    else -> Text(m.content, color = contentColor)
                }
            }
            // Failed comes before read; the failed id is the local_ one that sendMessage keeps.
            if (failed) Text("发送失败", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
            else if (read) Text("已读", color = TextTertiary, fontSize = 11.sp)
        }
    }
}

/** Members, name and notice, join code, adding and removing members, and leaving. */
@Composable
private fun GroupDetailDialog(state: AppState, vm: ChatViewModel, groupId: String, onDismiss: () -> Unit) {
    // Stays null until the first load answers, and the dialog shows a loading text until then.
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    // The group list changes after each change of the group, and the detail is loaded anew.
    LaunchedEffect(groupId, state.groups) { vm.groupDetail(groupId) { detail = it } }
    val d = detail
    // Keyed on the loaded name, so edits are reset whenever a new detail brings a different name;
    // before loading it starts empty, and notice works the same way.
    var name by remember(d?.name) { mutableStateOf(d?.name.orEmpty()) }
    var notice by remember(d?.notice) { mutableStateOf(d?.notice.orEmpty()) }
    var adding by remember { mutableStateOf(false) }
    // Only owner and admin can edit; a detail that is not loaded grants nothing.
    val manager = d?.role == "owner" || d?.role == "admin"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("群详情") },
        text = {
            if (d == null) Text("加载中…") else Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("群号：${d.joinCode}")
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = manager, label = { Text("群名称") }, singleLine = true)
                OutlinedTextField(notice, { notice = it }, Modifier.fillMaxWidth(), enabled = manager, label = { Text("群公告") })
                // Sends trimmed name and notice together, even when only one of them changed.
                if (manager) TextButton(onClick = { vm.updateGroup(groupId, name.trim(), notice.trim()) }) { Text("保存群资料") }
                Text("成员（${d.members.size}）", fontSize = 13.sp, color = TextTertiary)
                d.members.forEach { member ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val role = when (member.role) { "owner" -> " · 群主"; "admin" -> " · 管理员"; else -> "" }
                        Text(member.nickname.ifEmpty { member.username } + role, Modifier.weight(1f))
                        // Managers cannot remove themselves or the owner, but an admin can remove
                        // another admin.
                        if (manager && member.id != state.me?.id && member.role != "owner") {
                            TextButton(onClick = { vm.removeGroupMember(groupId, member.id) }) { Text("移除") }
                        }
                    }
                }
                TextButton(onClick = { adding = true }) { Text("添加成员") }
                // The dialog closes before the leave request is sent.
                TextButton(onClick = { onDismiss(); vm.leaveGroup(groupId) }) { Text("退出群聊", color = DangerRed) }
            }
        },
    )
    // Only friends who are not already members are offered; picked starts empty each time this
    // dialog appears, because its remember sits inside the if.
    if (adding && d != null) {
        val picked = remember { mutableStateOf(emptySet<String>()) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("添加成员") },
            text = { FriendPicker(state.friends.filter { f -> d.members.none { it.id == f.id } }, picked) },
            confirmButton = {
                TextButton(onClick = { adding = false; vm.addGroupMembers(groupId, picked.value.toList()) }, enabled = picked.value.isNotEmpty()) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("取消") } },
        )
    }
}

/** The bytes, type and name of a picked file, or null when it can't be read. */
private fun readPicked(context: Context, uri: Uri?): Triple<ByteArray, String, String>? = uri?.let {
    // Any failure here yields null, including a failed query or a null stream hitting !!.
    runCatching {
        val resolver = context.contentResolver
        // The provider's display name comes first, then the last path segment, then a fixed name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').ifEmpty { "file" }
        // The type comes from the resolver, then from the lowercased extension (Report.PDF looks
        // up pdf), then a generic binary type.
        val type = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase())
            ?: "application/octet-stream"
        // The whole file is read into memory at once.
        Triple(resolver.openInputStream(uri)!!.use { s -> s.readBytes() }, type, name)
    }.getOrNull()
}
