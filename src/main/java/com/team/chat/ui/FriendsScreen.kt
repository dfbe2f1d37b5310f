/*
 * Builds the friends tab: a lazily scrolled list of incoming friend requests, friends and groups
 * read from an AppState snapshot, plus the dialogs opened from it. FriendsScreen owns all dialog
 * visibility as local remembered state, so each row and button only flips a flag or target and the
 * matching dialog is composed at the end of the function. Every user action is forwarded to
 * ChatViewModel (open a conversation, respond, remove, set remark, search, add), and the list
 * recomposes from the next AppState. AddFriendDialog debounces its query and keeps only the reply
 * for the latest query.
 */
package com.team.chat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.team.chat.data.AppState
import com.team.chat.data.FriendDto
import com.team.chat.data.FriendRequestDto
import com.team.chat.data.GroupDto
import com.team.chat.data.privateConvId
import com.team.chat.data.UserDto
import com.team.chat.ui.components.Avatar
import com.team.chat.ui.theme.TextTertiary

import kotlinx.coroutines.delay

/**
 * Friends & groups tab: incoming friend requests, the friends list and the groups list.
 * Tapping and holding a friend opens an action menu with remark editing and removal.
 * Staff users can open StaffUsersDialog from the top bar; "添加" opens AddFriendDialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(state: AppState, vm: ChatViewModel) {
    // Both the flag and the role check must pass; if state.me is null the role is null, and `null
    // in listOf(...)` is false, so no dialog appears.
    var showStaff by remember { mutableStateOf(false) }
    if (showStaff && state.me?.role in listOf("ow", "admin")) {
        StaffUsersDialog(vm = vm, onDismiss = { showStaff = false })
    }
    // AddFriendDialog stays open until its close button or an outside tap resets this flag; adding
    // a user does not clear it.
    var showAddFriend by remember { mutableStateOf(false) }

    // Friend whose action menu is open
    var menuTarget by remember { mutableStateOf<FriendDto?>(null) }
    // Remark dialog state
    var remarkTarget by remember { mutableStateOf<FriendDto?>(null) }

    // Zero contentWindowInsets stops Scaffold from adding system-bar insets of its own, so the
    // padding passed to the body comes only from the top bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { topBarTitle() },
                actions = { FriendsTopBarActions(state, { showStaff = true }, { showAddFriend = true }) },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // ── Incoming friend requests ────────────────────────────
            if (state.incomingRequests.isNotEmpty()) {
                // The header and the request rows are emitted only when at least one request
                // exists, so the section disappears entirely otherwise.
                item { IncomingRequestsHeader(state, vm) }
                // Keying by id keeps each row's identity stable when a request is accepted or
                // rejected and the list shrinks.
                items(state.incomingRequests, key = { it.id }) { req ->
                    FriendRequestItem(req, vm)
                }
            }
            // ── Friends list ────────────────────────────────────────
            item { FriendsHeader(state) }
            // The hint is a separate item placed before the friend rows; with an empty list,
            // `items` below adds nothing, so only the hint shows.
            if (state.friends.isEmpty()) {
                item {
                    friendsEmptyHint()
                }
            }
            // The long press stores this friend as menuTarget, which composes the action menu
            // below.
            items(state.friends, key = { it.id }) { f ->
                FriendListItem(f, state, vm, onLongClick = { menuTarget = f })
            }
            // ── Groups list ─────────────────────────────────────────
            item { GroupsHeader(state) }
            // Unlike the friends section, groups have no empty hint; the header still appears,
            // with its count at 0.
            items(state.groups, key = { it.id }) { g ->
                GroupListItem(g, vm)
            }
        }
    }

    // ── Friend action menu ──────────────────────────────────────────
    menuTarget?.let { friend ->
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            confirmButton = {
                TextButton(onClick = { menuTarget = null }) {
                    // The confirm button only closes the menu; the actions live in the text slot.
                    confirmLabel()
                }
            },
            title = { Text(friend.displayName.ifEmpty { friend.nickname }) },
            text = {
                Column {
                    // The title shows displayName (or nickname), so the username line keeps the
                    // account identifiable.
                    Text("@${friend.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Clearing menuTarget before setting remarkTarget means the menu closes and
                    // the remark editor opens in the same step, never both at once.
                    Button(onClick = { menuTarget = null; remarkTarget = friend }, modifier = Modifier.fillMaxWidth()) {
                        editRemarkLabel()
                    }
                    Spacer(Modifier.height(6.dp))
                    // Removal is sent to the view model as soon as this button is pressed, after
                    // the menu is closed.
                    TextButton(onClick = { menuTarget = null; vm.removeFriend(friend.id) }, modifier = Modifier.fillMaxWidth()) {
                        removeFriendLabel()
                    }
                }
            },
        )
    }

    // ── Remark editor ──────────────────────────────────────────────
    remarkTarget?.let { friend ->
        var text by remember(friend.id) { mutableStateOf(friend.remark) }
        // The text state above is keyed on friend.id and lives only while remarkTarget is set, so
        // each opening starts from that friend's current remark. On save the text is trimmed, e.g.
        // "  Bob " becomes "Bob", and an all-blank entry is sent as an empty string.
        AlertDialog(
            onDismissRequest = { remarkTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    remarkTarget = null
                    vm.setRemark(friend.id, text.trim())
                }) { saveRemarkLabel() }
            },
            dismissButton = { TextButton(onClick = { remarkTarget = null }) { cancelLabel() } },
            title = { remarkTitle() },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { remarkFieldLabel() },
                    singleLine = true,
                )
            },
        )
    }

    // Search and add are delegated through lambdas, so the dialog itself knows nothing of
    // ChatViewModel.
    if (showAddFriend) {
        AddFriendDialog(
            onDismiss = { showAddFriend = false },
            onSearch = { q, cb -> vm.searchUsers(q, cb) },
            onAdd = { u -> vm.addFriend(u.id) },
        )
    }
}

/**
 * Shared header style for the request, friend and group sections, with the start padding matching
 * the 15 dp of the rows.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 15.dp, top = 16.dp, bottom = 8.dp),
        color = TextTertiary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Search any user (by username/nickname) and add as friend. */
@Composable
private fun AddFriendDialog(
    onDismiss: () -> Unit,
    onSearch: (String, (List<UserDto>) -> Unit) -> Unit,
    onAdd: (UserDto) -> Unit,
) {
    // Holds the typed text; every change restarts the LaunchedEffect below.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    // Shown in preference to results while true, see the `when` below.
    var searching by remember { mutableStateOf(false) }

    // Keyed on query, so a new keystroke cancels the running block and starts a fresh one.
    LaunchedEffect(query) {
        // A blank query clears the results and never reaches onSearch.
        if (query.isBlank()) { results = emptyList(); searching = false; return@LaunchedEffect }
        // If query changes during this wait the block is cancelled, so only a query left unchanged
        // for 280 ms is sent; typing "a", "al", "ali" quickly sends only "ali".
        delay(280) // debounce
        searching = true
        // searching stays true until the callback of the current query runs, and that callback
        // alone replaces results; a reply to an older query is dropped.
        val sent = query
        // Inside the callback `query` reads the current state rather than a copy, which is what
        // lets the comparison with `sent` detect a newer query.
        onSearch(sent) { list -> if (sent == query) { results = list; searching = false } }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { addFriendCloseLabel() } },
        title = { addFriendTitle() },
        text = {
            Column {
                // Each edit here updates query and so re-triggers the search effect.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { searchFieldLabel() },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // Branch order matters: while searching the old results are hidden behind the
                // progress text, and a blank query shows the prompt even if results were non-empty
                // before it was cleared.
                when {
                    searching -> Text("搜索中…", color = TextTertiary, fontSize = 13.sp)
                    query.isBlank() -> Text("输入用户名或昵称进行搜索", color = TextTertiary, fontSize = 13.sp)
                    results.isEmpty() -> Text("没有找到匹配的用户", color = TextTertiary, fontSize = 13.sp)
                    else -> Column(modifier = Modifier.height(240.dp),
                                   verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The surrounding Column fixes the height at 240 dp, giving the lazy list
                        // a bounded height so it scrolls inside the dialog.
                        LazyColumn {
                            items(results, key = { it.id }) { u ->
                                SearchResultItem(u, onAdd)
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Only renders the section title; state and vm are not read.
 */
@Composable
private fun IncomingRequestsHeader(
    state: AppState,
    vm: ChatViewModel,
) {
    SectionTitle("收到的好友申请")
}

@Composable
private fun FriendsHeader(state: AppState) {
    SectionTitle("好友")
}

/**
 * The staff icon is composed only for roles "ow" and "admin"; the add-friend icon always appears.
 */
@Composable
private fun FriendsTopBarActions(
    state: AppState,
    onStaff: () -> Unit,
    onAddFriend: () -> Unit,
) {
    // Staff-only "全站用户" entry.
    if (state.me?.role in listOf("ow", "admin")) {
        IconButton(onClick = onStaff) {
            Icon(Icons.Outlined.People, contentDescription = "全站用户")
        }
    }
    IconButton(onClick = onAddFriend) {
        Icon(Icons.Default.PersonAdd, contentDescription = "添加好友")
    }
}

@Composable
private fun SearchResultItem(
    u: UserDto,
    onAdd: (UserDto) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the avatar and the title fall back to the username when the nickname is empty.
        Avatar(u.nickname.ifEmpty { u.username }, u.avatarSeed, size = 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(u.nickname.ifEmpty { u.username }, fontWeight = FontWeight.Medium, fontSize = 14.sp, maxLines = 1)
            Text(
                "@${u.username}",
                color = TextTertiary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
        }
        // The row stays after adding, so several users can be added from one search.
        TextButton(onClick = { onAdd(u); }) { addFriendLabel() }
    }
}

@Composable
private fun topBarTitle() = Text("好友")

@Composable
private fun friendsEmptyHint() = EmptyHint("还没有好友，点右上角添加")

/**
 * One row per incoming request, with reject and accept buttons side by side.
 */
@Composable
private fun FriendRequestItem(req: FriendRequestDto, vm: ChatViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(req.user.nickname.ifEmpty { req.user.username }, req.user.avatarSeed, size = 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(req.user.nickname.ifEmpty { req.user.username }, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("@${req.user.username}", color = TextTertiary, fontSize = 12.sp, maxLines = 1)
        }
        // The boolean tells respondRequest which answer to send: false here, true on the accept
        // button below.
        TextButton(onClick = { vm.respondRequest(req.id, false) }) { Text("拒绝") }
        Button(onClick = { vm.respondRequest(req.id, true) }) { Text("接受") }
    }
}

/** Tap opens the private chat; a long press opens the action menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FriendListItem(f: FriendDto, state: AppState, vm: ChatViewModel, onLongClick: () -> Unit) {
    // Falls back to nickname, not username, when no displayName is set; this name is used for the
    // avatar, the row title and the conversation title.
    val name = f.displayName.ifEmpty { f.nickname }
    // Online status is membership of the friend's id in the shared onlineUsers collection.
    val online = f.id in state.onlineUsers
    // combinedClickable sits before padding so the tap and long-press area covers the padded row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(
                onClick = { vm.openConversation("private", privateConvId(vm.getMyId(), f.id), name, f.id) },
                onLongClick = onLongClick,
            )
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name, f.avatarSeed, size = 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("@${f.username}", color = TextTertiary, fontSize = 12.sp, maxLines = 1)
        }
        // Text label and colour both switch on the same online flag.
        Text(
            if (online) "在线" else "离线",
            color = if (online) MaterialTheme.colorScheme.primary else TextTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * The count comes from the size of the list, so it matches the number of rows shown.
 */
@Composable
private fun GroupsHeader(state: AppState) {
    SectionTitle("群聊 (${state.groups.size})")
}

/** Tap opens the group chat. */
@Composable
internal fun GroupListItem(g: GroupDto, vm: ChatViewModel) {
    // Group conversations are opened with the group id directly as the conversation id and no
    // fourth argument, unlike private chats, which derive theirs with privateConvId.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { vm.openConversation("group", g.id, g.name) }
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(g.name, g.avatarSeed, size = 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(g.name, fontWeight = FontWeight.Medium, maxLines = 1)
            // Shows memberCount from the GroupDto, not a count of loaded members.
            Text("${g.memberCount} 人", color = TextTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * Fixed dialog and button labels used by FriendsScreen and AddFriendDialog.
 */
@Composable private fun confirmLabel() = Text("确定")
@Composable private fun editRemarkLabel() = Text("修改备注")
/**
 * Error colour marks the destructive action in the friend menu.
 */
@Composable private fun removeFriendLabel() = Text("删除好友", color = MaterialTheme.colorScheme.error)
@Composable private fun saveRemarkLabel() = Text("保存")
@Composable private fun cancelLabel() = Text("取消")
@Composable private fun remarkTitle() = Text("设置备注")
@Composable private fun remarkFieldLabel() = Text("备注")
@Composable private fun addFriendCloseLabel() = Text("关闭")
@Composable private fun addFriendTitle() = Text("添加好友")
@Composable private fun searchFieldLabel() = Text("用户名或昵称")
@Composable private fun addFriendLabel() = Text("添加")
