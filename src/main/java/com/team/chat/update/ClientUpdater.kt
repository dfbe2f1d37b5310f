package com.team.chat.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val installPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored. Install runs only if the permission is now granted. Below
        // Android O there is no per-app permission to check. If the user backs out without
        // granting it, nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            ClientUpdater.install(context)
        }
    }

    // The effect is placed before the visibility return so the check is scheduled even while the
    // dialog is hidden. It runs once per composition. If the prompt leaves composition within the
    // 4 s delay, the check is cancelled.
    LaunchedEffect(Unit) {
        delay(4_000)
        ClientUpdater.check(context)
    }
    if (!ClientUpdater.visible) return

    // While busy, outside taps and the Close button cannot hide the dialog.
    AlertDialog(
        onDismissRequest = { if (!ClientUpdater.busy) ClientUpdater.visible = false },
        title = { Text(if (ClientUpdater.hasUpdate()) "发现新版本" else "检查更新") },
        text = {
            Text(
                buildString {
                    if (ClientUpdater.checking) append("正在检查版本...")
                    ClientUpdater.error?.let { append(it) }
                    // The message is shown only when there is no error.
                    ClientUpdater.message?.takeIf { ClientUpdater.error == null }?.let { append(it) }
                    if (!ClientUpdater.hasUpdate() && ClientUpdater.message == null) append("当前已是最新版本")
                    if (ClientUpdater.hasUpdate()) {
                        append("新版本：v${ClientUpdater.latest?.versionName}")
                        if (!ClientUpdater.latest?.changelog.isNullOrBlank()) append("\n\n${ClientUpdater.latest?.changelog}")
                        if (ClientUpdater.isReady()) append("\n\n安装包已下载完成，点击立即安装。")
                        if (ClientUpdater.downloading) append("\n\n正在安装包...")
                    }
                },
            )
        },
        confirmButton = {
            if (ClientUpdater.hasUpdate()) {
                // Disabled while busy, so repeated taps cannot start a second download or install.
                TextButton(
                    enabled = !ClientUpdater.busy,
                    onClick = {
                        if (!ClientUpdater.isReady()) {
                            ClientUpdater.download(context)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !context.packageManager.canRequestPackageInstalls()
                        ) {
                            // 用户在系统安装权限页返回后会继续完成安装流程
                            runCatching {
                                // If no settings screen handles this intent, the failure becomes a
                                // message instead of a crash.
                                installPermission.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            }.onFailure {
                                ClientUpdater.message = "请在系统设置中允许此应用安装更新"
                            }
                        } else {
                            ClientUpdater.install(context)
                        }
                    },
                ) {
                    Text(
                        when {
                            !ClientUpdater.isReady() ->
                                if (ClientUpdater.downloading) "下载中 ${ClientUpdater.progress}%" else "下载更新"
                            else -> "立即安装"
                        },
                    )
                }
            } else {
                TextButton(onClick = { ClientUpdater.visible = false }) { Text("继续聊天") }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!ClientUpdater.busy) ClientUpdater.visible = false }) { Text("关闭") }
        },
    )
}
