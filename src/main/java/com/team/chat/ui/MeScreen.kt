/*
 * Renders the signed-in user's profile page. It has a gradient header showing the avatar, names
 * and a connection dot, a scrollable list of setting rows, and four dialogs. Each row's click only
 * sets a remembered flag or calls the view model. The dialog blocks after the Scaffold read those
 * flags. The retention and VIP dialogs hand `vm` a callback that clears their busy flag, shows any
 * error string and closes the dialog only when that error is null. Which rows appear depends on
 * `state.me?.role`, and every row is drawn by `SettingRow`, which adds a divider beneath itself.
 */
package com.team.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.chat.BuildConfig
import com.team.chat.data.AppState
import com.team.chat.ui.components.Avatar
import com.team.chat.ui.theme.BrandPrimary
import com.team.chat.ui.theme.BrandPrimaryDark
import com.team.chat.ui.theme.DangerRed
import com.team.chat.ui.theme.TextTertiary
import com.team.chat.update.ClientUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Everything shown comes from `state` on each recomposition. The dialog flags and inputs live in
 * `remember`, so they survive recomposition but reset when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeScreen(state: AppState, vm: ChatViewModel) {
    val context = LocalContext.current
    var showEdit by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showVip by remember { mutableStateOf(false) }
    // The typed code persists between openings of the VIP dialog and is cleared only after a
    // successful redemption.
    var vipCode by remember { mutableStateOf("") }
    var vipError by remember { mutableStateOf<String?>(null) }
    // While true, the VIP dialog's field, confirm and cancel buttons are disabled, and tapping
    // outside does not close it, so one request is in flight at a time.
    var redeeming by remember { mutableStateOf(false) }
    var showRetention by remember { mutableStateOf(false) }
    // This default is overwritten from the user's stored value each time the retention row is
    // tapped.
    var retentionInput by remember { mutableStateOf("720") }
    var retentionError by remember { mutableStateOf<String?>(null) }
    var savingRetention by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("我") }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()),
        ) {
            // 用户卡片
            Row(
                Modifier.fillMaxWidth()
                    .background(Brush.linearGradient(listOf(Color(0xFF204A3F), BrandPrimary, BrandPrimaryDark)))
                    .padding(horizontal = 18.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val me = state.me
                // With no user or an empty nickname, the avatar gets "?" as its name and seed 0.
                Avatar(me?.nickname.orEmpty().ifEmpty { "?" }, me?.avatarSeed ?: 0, size = 68.dp)
                Spacer(Modifier.width(15.dp))
                Column {
                    Text(state.me?.nickname.orEmpty().ifEmpty { "未登录" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("@" + (state.me?.username ?: ""), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 7dp box with 4dp corners is fully rounded into a dot. It is bright
                        // green when connected and translucent white otherwise, matching the
                        // status text beside it.
                        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(if (state.connected) Color(0xFFB9FFCF) else Color.White.copy(0.55f)))
                        Spacer(Modifier.width(6.dp))
                        Text(if (state.connected) "在线" else "连接中…", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            SettingRow(Icons.Filled.ChevronRight, "检查客户端更新", BuildConfig.VERSION_NAME) {
                ClientUpdater.check(context, true)
            }

            // This `me` is separate from the one scoped inside the header Row, and it gates the
            // role-dependent rows below.
            val me = state.me
            SettingRow(
                Icons.Filled.Edit,
                "消息保留时间",
                "${me?.messageRetentionMinutes ?: 720} 分钟"
            ) {
                // Reloading the input discards any unsaved edit from a previous opening. For
                // example, a stored 60 shows "60", and a missing user falls back to "720".
                retentionInput = (state.me?.messageRetentionMinutes ?: 720).toString()
                retentionError = null
                showRetention = true
            }

            SettingRow(Icons.Filled.Edit, "修改昵称") { showEdit = true }
            // When `me` is null, `me?.role` is null, so it is not in the list and the row stays
            // hidden.
            if (me?.role in listOf("ow", "admin", "vip")) {
                SettingRow(Icons.Filled.ChevronRight, "好友申请", "${state.incomingRequests.size} 条待处理") {
                    vm.loadRequests()
                }
            }
            if (me?.role == "user" || me?.role == "vip") {
                // `vipExpiresAt` is treated as epoch milliseconds and formatted in the device's
                // default time zone. A null expiry shows the permanent-VIP label, and plain users
                // get an empty string, which `SettingRow` hides.
                val vipText = if (me?.role == "vip") {
                    me.vipExpiresAt?.let { "有效期至 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it)) } ?: "永久VIP"
                } else ""
                SettingRow(Icons.Filled.ChevronRight, "CDK激活VIP", vipText) {
                    vipError = null
                    showVip = true
                }
            }

            Spacer(Modifier.height(12.dp))
            SettingRow(Icons.Filled.Logout, "退出登录", danger = true) { showLogout = true }

            Spacer(Modifier.height(32.dp))
        }
    }

    if (showRetention) {
        // Only VIPs get an input field and a save action. Everyone else sees the notice and a
        // button that just closes.
        val isVip = state.me?.role == "vip"
        AlertDialog(
            onDismissRequest = { if (!savingRetention) showRetention = false },
            title = { Text("消息保留时间") },
            text = {
                Column {
                    Text("消息最多保留12小时。VIP可缩短自己发送的消息保留时间。缩短后清理已有消息；延长仅影响之后发送的消息。")
                    if (isVip) {
                        OutlinedTextField(
                            value = retentionInput,
                            onValueChange = { retentionInput = it },
                            enabled = !savingRetention,
                            label = { Text("保留时间(分钟)") },
                            singleLine = true,
                        )
                    }
                    retentionError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Non-VIP users can only read the notice, so confirming just closes the dialog
                        if (!isVip) { showRetention = false; return@TextButton }
                        val minutes = retentionInput.toIntOrNull()
                        if (minutes == null || minutes !in 1..720) {
                            retentionError = "请输入1至720分钟"
                            return@TextButton
                        }
                        savingRetention = true
                        vm.updateRetention(minutes) { error ->
                            savingRetention = false
                            // A non-null error keeps the dialog open with the message shown; null
                            // closes it.
                            retentionError = error
                            if (error == null) showRetention = false
                        }
                    },
                    enabled = !savingRetention,
                ) { Text(if (isVip) "保存" else "知道了") }
            },
            dismissButton = {
                TextButton(onClick = { showRetention = false }, enabled = !savingRetention) { Text("取消") }
            },
        )
    }

    if (showEdit) {
        // Because this `remember` sits inside the `if`, `nick` starts from the current nickname
        // each time the dialog opens and is dropped when it closes.
        var nick by remember { mutableStateOf(state.me?.nickname ?: "") }
        AlertDialog(
            onDismissRequest = { showEdit = false },
            title = { Text("修改昵称") },
            text = { OutlinedTextField(value = nick, onValueChange = { nick = it }, label = { Text("昵称") }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { showEdit = false; if (nick.isNotBlank()) vm.updateNickname(nick) }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { showEdit = false }) { Text("取消") } },
        )
    }

    if (showVip) {
        AlertDialog(
            onDismissRequest = { if (!redeeming) showVip = false },
            title = { Text("CDK激活VIP") },
            text = {
                Column {
                    // `take(100)` caps the code at 100 characters, so a longer paste is truncated.
                    OutlinedTextField(value = vipCode, onValueChange = { vipCode = it.take(100) }, label = { Text("CDK") }, singleLine = true, enabled = !redeeming)
                    vipError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    redeeming = true
                    vm.redeemVip(vipCode) { error ->
                        redeeming = false
                        vipError = error
                        // On failure the code stays in the field so it can be corrected.
                        if (error == null) { showVip = false; vipCode = "" }
                    }
                }, enabled = !redeeming && vipCode.isNotBlank()) { Text(if (redeeming) "激活中…" else "激活") }
            },
            dismissButton = { TextButton(onClick = { showVip = false }, enabled = !redeeming) { Text("取消") } },
        )
    }

    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = { Text("退出登录？") },
            text = { Text("你在未来时刻将与你的好友失去连接。") },
            confirmButton = { TextButton(onClick = { showLogout = false; vm.logout() }) { Text("退出", color = DangerRed) } },
            dismissButton = { TextButton(onClick = { showLogout = false }) { Text("取消") } },
        )
    }
}

/**
 * Emits two siblings into the caller's Column: the row and a divider under it. `danger` tints both
 * the icon and the title red.
 */
@Composable
private fun SettingRow(
    icon: ImageVector, title: String, value: String = "", danger: Boolean = false, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = if (danger) DangerRed else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(14.dp))
        // `weight(1f)` lets the title take all the free width, pushing the value text to the row's
        // end.
        Text(title, color = if (danger) DangerRed else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // An empty value draws nothing, and a long value is held to one line.
        if (value.isNotEmpty()) Text(value, color = TextTertiary, fontSize = 13.sp, maxLines = 1)
    }
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
}
