/*
 * Shows a modal voice-call dialog driven by the view model's voice state, collected with lifecycle
 * awareness. A non-empty title shows the call dialog. Otherwise a non-empty error shows an error
 * dialog. Answering goes through the microphone permission prompt.
 */
package com.team.chat.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun VoicePanel(vm: ChatViewModel) {
    val state by vm.voice.state.collectAsStateWithLifecycle()
    // accept() is called only after the user grants record-audio permission. Denial hangs up and
    // passes reset a message saying the microphone permission is missing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.voice.accept() else {
            vm.voice.hangup()
            vm.voice.reset("未获得麦克风权限，无法语音通话")
        }
    }

    // The title takes priority, so when both title and error are set only the call dialog appears.
    if (state.title.isNotEmpty()) {
        // The empty dismiss handler keeps outside taps and back presses from closing the call
        // dialog, so only its buttons act.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(state.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The status line prefers active over incoming. When neither is set, the call
                    // is treated as outgoing.
                    Text(
                        if (state.active) "语音通话中 · 听筒播放" else if (state.incoming) "邀请你语音通话" else "正在呼叫…",
                    )
                    if (state.active) TextButton(onClick = { vm.voice.mute() }) { Text(if (state.muted) "取消静音" else "静音") }
                }
            },
            confirmButton = {
                Row {
                    // Answer appears only for an incoming call that is not yet active. It is
                    // disabled while accepting, so the permission prompt cannot be launched again
                    // mid-join.
                    if (state.incoming && !state.active) {
                        TextButton(onClick = { permission.launch(Manifest.permission.RECORD_AUDIO) }, enabled = !state.accepting) {
                            Text(if (state.accepting) "加入中..." else "接听")
                        }
                    }
                    TextButton(onClick = { vm.voice.hangup() }) { Text("挂断") }
                }
            },
        )
    } else if (state.error.isNotEmpty()) {
        // Both dismissing the dialog and pressing its button call reset() with no message.
        AlertDialog(
            onDismissRequest = { vm.voice.reset() },
            title = { Text("语音通话") },
            text = { Text(state.error) },
            confirmButton = { TextButton(onClick = { vm.voice.reset() }) { Text("知道了") } },
        )
    }
}
