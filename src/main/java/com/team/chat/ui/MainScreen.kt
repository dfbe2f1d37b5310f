/*
 * Builds the signed-in interface: an outer Scaffold whose bottom NavigationBar picks which tab
 * composable fills the body, the conversation and group list tabs, and small list helpers used
 * elsewhere. Every tab reads the same AppState and sends actions through ChatViewModel; the only
 * local state is the selected tab and which dialog or menu is open. The create and join dialogs
 * close only when the view model's callback reports a group id.
 */
package com.team.chat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.chat.data.AppState
import com.team.chat.data.ConversationDto
import com.team.chat.data.FriendDto
import com.team.chat.data.convKey
import com.team.chat.data.peerOf
import com.team.chat.ui.components.Avatar
import com.team.chat.ui.theme.TextTertiary
import com.team.chat.update.UpdatePrompt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The signed-in screen: a bottom bar of the four tabs, the snackbar and the update prompt. */
@Composable
fun MainScreen(state: AppState, vm: ChatViewModel, snackbarHostState: SnackbarHostState) {
    // Saved with rememberSaveable, so the selected tab survives rotation; it starts on CHATS.
    var tab by rememberSaveable { mutableStateOf(MainTab.CHATS) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // One item per MainTab entry, in declaration order, so a new entry appears in the
                // bar on its own but still needs its own branch in the when below.
                MainTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                MainTab.CHATS -> ConversationsTab(state, vm)
                MainTab.FRIENDS -> FriendsScreen(state, vm)
                MainTab.GROUPS -> GroupsTab(state, vm)
                MainTab.ME -> MeScreen(state, vm)
            }
        }
    }
    // Composed outside the Scaffold, so the update prompt is present whichever tab is selected.
    UpdatePrompt()
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun ConversationsTab(state: AppState, vm: ChatViewModel) {
    // The conversation whose long-press menu is open, or null for none; plain remember, so an open
    // menu is dropped when the activity is recreated.
    var menuTarget by remember { mutableStateOf<ConversationDto?>(null) }
    // Zero insets because the outer Scaffold's padding already covers the system bars and bottom
    // bar; without this the space would be added twice.
    Scaffold(
        topBar = { TopAppBar(title = { Text("消息") }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        // The repository keeps the list pinned first, then newest first.
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (state.conversations.isEmpty()) item { EmptyHint("暂无会话") }
            // Rows are keyed by type plus id, so pinning or a new message moves a row instead of
            // rebuilding it; a duplicate key would make LazyColumn throw. A private conversation's
            // peer id is derived from its id and the user's own id; groups pass an empty peer.
            items(state.conversations, key = { convKey(it.convType, it.convId) }) { c ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (c.pinned) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                        .combinedClickable(
                            onClick = {
                                val peer = if (c.convType == "private") peerOf(c.convId, vm.getMyId()) else ""
                                vm.openConversation(c.convType, c.convId, c.title, peer)
                            },
                            onLongClick = { menuTarget = c },
                        )
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The initial comes from the title and the colour from avatarSeed, so a
                    // renamed conversation keeps its colour.
                    Avatar(c.title, c.avatarSeed, size = 44.dp)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column whatever width the time column leaves, so
                    // long titles and previews ellipsize rather than pushing the time off screen.
                    Column(Modifier.weight(1f)) {
                        Text(c.title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            c.lastMessage?.let { messagePreview(it) }.orEmpty(),
                            color = TextTertiary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // lastAt is epoch milliseconds and 0 hides the time. Only hour and minute
                        // show, so a message from days ago reads like today's, e.g. 14:05.
                        if (c.lastAt > 0) Text(SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(c.lastAt)), color = TextTertiary, fontSize = 11.sp)
                        if (c.muted) Text("免打扰", color = TextTertiary, fontSize = 11.sp)
                        // The badge disappears at zero and turns grey instead of the error colour
                        // when the conversation is muted, so muted chats still show their count
                        // without the alert colour.
                        if (c.unread > 0) {
                            Text(
                                "${c.unread}",
                                Modifier.clip(RoundedCornerShape(9.dp))
                                    .background(if (c.muted) TextTertiary else MaterialTheme.colorScheme.error)
                                    .padding(horizontal = 6.dp),
                                color = Color.White, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
    // Each action clears menuTarget first, so the dialog closes at once, and flips the flag as it
    // was in c when the menu opened.
    menuTarget?.let { c ->
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            confirmButton = { TextButton(onClick = { menuTarget = null }) { Text("关闭") } },
            title = { Text(c.title) },
            text = {
                Column {
                    TextButton(onClick = { menuTarget = null; vm.setConvSettings(c.convType, c.convId, pinned = !c.pinned) }) {
                        Text(if (c.pinned) "取消置顶" else "置顶")
                    }
                    TextButton(onClick = { menuTarget = null; vm.setConvSettings(c.convType, c.convId, muted = !c.muted) }) {
                        Text(if (c.muted) "取消免打扰" else "消息免打扰")
                    }
                }
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupsTab(state: AppState, vm: ChatViewModel) {
    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("群聊") },
                actions = {
                    TextButton(onClick = { showJoin = true }) { Text("加入群聊") }
                    TextButton(onClick = { showCreate = true }) { Text("创建群聊") }
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (state.groups.isEmpty()) item { EmptyHint("还没有加入群聊") }
            items(state.groups, key = { it.id }) { g -> GroupListItem(g, vm) }
        }
    }
    // name and picked are remembered inside the if, so they leave composition when the dialog
    // closes and each new dialog starts empty.
    if (showCreate) {
        var name by remember { mutableStateOf("") }
        // A MutableState rather than a delegated var so FriendPicker can write the checked ids
        // back into it.
        val picked = remember { mutableStateOf(emptySet<String>()) }
        // Create is enabled once the name has non-blank text, and the name is trimmed before
        // sending; the dialog closes only when the callback gets a non-null id, so a null id
        // leaves the name and picks in place.
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text("创建群聊") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("群名称") }, singleLine = true)
                    FriendPicker(state.friends, picked)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.createGroup(name.trim(), picked.value.toList()) { id -> if (id != null) showCreate = false }
                }, enabled = name.isNotBlank()) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("取消") } },
        )
    }
    // The code is trimmed on every edit, and the dialog, like the create one, stays open unless
    // joinGroup's callback returns an id.
    if (showJoin) {
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showJoin = false },
            title = { Text("加入群聊") },
            text = { OutlinedTextField(code, { code = it.trim() }, Modifier.fillMaxWidth(), label = { Text("群号") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { vm.joinGroup(code) { id -> if (id != null) showJoin = false } }, enabled = code.isNotBlank()) { Text("加入") }
            },
            dismissButton = { TextButton(onClick = { showJoin = false }) { Text("取消") } },
        )
    }
}

/** Friends with a check box each; [picked] holds the checked ids. */
@Composable
internal fun FriendPicker(friends: List<FriendDto>, picked: MutableState<Set<String>>) {
    // The hint sits above an empty list rather than replacing it; the 240 dp cap makes a long
    // friend list scroll inside the dialog.
    if (friends.isEmpty()) EmptyHint("没有可选的好友")
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        items(friends, key = { it.id }) { f ->
            val checked = f.id in picked.value
            // Row and check box share one toggle; since picked is a Set, {a} becomes {} on a
            // second tap and no id is held twice.
            val toggle = { picked.value = if (checked) picked.value - f.id else picked.value + f.id }
            Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = checked, onCheckedChange = { toggle() })
                Text(f.displayName.ifEmpty { f.nickname })
            }
        }
    }
}

/**
 * Its 15 dp horizontal padding matches the list rows, so the hint lines up with row content.
 */
@Composable
internal fun EmptyHint(text: String) {
    Text(text, Modifier.padding(horizontal = 15.dp, vertical = 16.dp), color = TextTertiary, fontSize = 13.sp)
}
