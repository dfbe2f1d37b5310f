/*
 * Shows a staff dialog that searches users a page at a time, turns each user's disabled flag on or
 * off, and adds a user to a staff group. All state lives in remembered Compose variables. A
 * LaunchedEffect reloads the user list whenever the query, the offset or the revision counter
 * changes. The row buttons run view-model calls in the remembered coroutine scope and share one
 * busy flag. Picking a group happens in a second dialog, which is open while target holds a user.
 */
package com.team.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.team.chat.data.StaffGroupDto
import com.team.chat.data.UserDto
import kotlinx.coroutines.launch

@Composable
fun StaffUsersDialog(vm: ChatViewModel, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // Offset of the first user on the current page, stepped in units of 100.
    var offset by remember { mutableStateOf(0) }
    // Has no meaning of its own: bumping it restarts the load effect even when the query and
    // offset are unchanged.
    var revision by remember { mutableStateOf(0) }
    var users by remember { mutableStateOf(emptyList<UserDto>()) }
    var groups by remember { mutableStateOf(emptyList<StaffGroupDto>()) }
    var target by remember { mutableStateOf<UserDto?>(null) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Whenever any key changes, Compose cancels the running load and starts a new one, so only the
    // latest query and offset can fill users.
    LaunchedEffect(query, offset, revision) {
        busy = true
        try {
            users = vm.staffUsers(query, offset)
            status = ""
        } catch (e: Exception) {
            // Keeps the old page on failure and shows the error message, or a fixed fallback when
            // the message is null.
            status = e.message ?: "加载失败"
        } finally {
            busy = false
        }
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("用户管理") },
        text = {
            Column {
                // Each keystroke changes the query and restarts the load from the first page.
                OutlinedTextField(query, { query = it; offset = 0 }, Modifier.fillMaxWidth(), label = { Text("昵称或手机号") })
                // Rerun of the search: with offset 200, it sets offset to 0 and bumps revision, so
                // the effect reloads page one.
                TextButton(onClick = { revision++; offset = 0 }, enabled = !busy) { Text("搜索") }
                if (status.isNotBlank()) Text(status)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keying items by id keeps row state attached to the right user after a reload
                    // changes the list.
                    items(users, key = { it.id }) { user ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            // Users without a phone show their id on the second line instead.
                            Text(user.nickname); Text(user.phone ?: user.id, style = MaterialTheme.typography.bodySmall)
                            Row {
                                if (user.disabled) {
                                    // Busy is set before the launch so every button disables until
                                    // the request finishes; success reloads the page to show the change.
                                    TextButton(enabled = !busy, onClick = { busy = true; scope.launch { runCatching { vm.enableUser(user.id) }.onSuccess { status = ""; revision++ }.onFailure { status = it.message ?: "操作失败" }; busy = false } }) { Text("启用") }
                                } else {
                                    TextButton(enabled = !busy, onClick = { busy = true; scope.launch { runCatching { vm.disableUser(user.id) }.onSuccess { status = ""; revision++ }.onFailure { status = it.message ?: "操作失败" }; busy = false } }) { Text("禁用") }
                                }
                                // Loads the groups first and sets target only on success, so the
                                // picker dialog opens with a freshly loaded list.
                                TextButton(enabled = !busy, onClick = { busy = true; scope.launch { runCatching { groups = vm.staffGroups() }.onSuccess { target = user; status = "" }.onFailure { status = it.message ?: "加载失败" }; busy = false } }) { Text("拉入群聊") }
                            }
                        }
                    }
                }
                Row {
                    // Steps back by one page of 100, for example from offset 200 to 100.
                    if (offset > 0) TextButton(onClick = { offset -= 100 }, enabled = !busy) { Text("上一页") }
                    // The next-page button appears only when the current page came back full, with
                    // exactly 100 users.
                    if (users.size == 100) TextButton(onClick = { offset += 100 }, enabled = !busy) { Text("下一页") }
                }
            }
        })
    // While busy, tapping outside or cancelling does not close the picker, so it stays open until
    // the add request finishes.
    target?.let { user ->
        AlertDialog(onDismissRequest = { if (!busy) target = null }, confirmButton = { TextButton(onClick = { target = null }, enabled = !busy) { Text("取消") } },
            title = { Text("将${user.nickname}拉入群聊") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // On success, clearing target closes the picker. The user list is not
                    // reloaded.
                    items(groups, key = { it.id }) { group ->
                        TextButton(enabled = !busy, onClick = { busy = true; scope.launch { runCatching { vm.assignUser(group.id, user.id) }.onSuccess { target = null; status = "" }.onFailure { status = it.message ?: "操作失败" }; busy = false } }, modifier = Modifier.fillMaxWidth()) { Text("${group.name} · ${group.memberCount}人") }
                    }
                }
            })
    }
}
