/*
 * Records short voice clips in a dialog, and plays or transcribes received voice messages.
 * VoiceRecordButton opens a dialog that starts recording once microphone permission is granted.
 * The dialog writes AAC audio to a temporary cache file, then hands the bytes, a capped duration
 * and the transcription choice to the view model. VoiceMessageContent downloads the audio on the
 * first tap and keeps one MediaPlayer per message id for pause and resume; it can also request a
 * transcript automatically or on demand. Both composables tie cleanup to the lifecycle: ON_STOP
 * closes the recorder dialog or pauses playback, and disposal releases the media object and
 * deletes the file.
 */
package com.team.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.team.chat.data.MessageDto
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VoiceRecordButton(vm: ChatViewModel, convType: String, convId: String) {
    // Keyed by conversation, so switching to another conversation resets this flag and closes any
    // open dialog.
    var show by remember(convType, convId) { mutableStateOf(false) }
    TextButton(onClick = { show = true }) { Text("🎤") }
    // Every exit path (send, error, cancel) clears show, which removes the dialog from composition
    // and runs its disposal cleanup.
    if (show) VoiceRecordDialog(
        onDismiss = { show = false },
        onSend = { bytes, durationMs, autoTranscribe -> show = false; vm.sendVoiceMessage(convType, convId, bytes, durationMs, autoTranscribe) },
        onError = { vm.showError(it); show = false },
    )
}

@Composable
private fun VoiceRecordDialog(onDismiss: () -> Unit, onSend: (ByteArray, Int, Boolean) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once per dialog instance; both finish and onDispose delete it, so reopening the
    // dialog records into a fresh file.
    val file = remember { File.createTempFile("voice-record-", ".m4a", context.cacheDir) }
    var recorder: MediaRecorder? by remember { mutableStateOf(null) }
    // Starts from the current permission state; when it is false, the LaunchedEffect below asks
    // for it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    var seconds by remember { mutableStateOf(0) }
    var started by remember { mutableStateOf(0L) }
    var finished by remember { mutableStateOf(false) }
    var autoTranscribe by remember { mutableStateOf(false) }
    // finish is remembered across recompositions, so it reads the checkbox through this holder to
    // get the latest value, not the one captured when it was built.
    val currentAutoTranscribe = rememberUpdatedState(autoTranscribe)
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        // A denial goes through onError, which in VoiceRecordButton also closes the dialog.
        if (!it) onError("请在系统设置中允许使用麦克风")
    }

    // The finished flag makes this run once, whether the Send button or the 60-second loop
    // triggers it.
    val finish = remember(onError, file, onSend, currentAutoTranscribe) {
        {
            if (!finished) {
                finished = true
                // Measured before stopping and capped at 60000. Example: started at 10000 and
                // finished at 10300 gives 300 ms, which is rejected below as too short.
                val durationMs = minOf(SystemClock.elapsedRealtime() - started, 60_000L).toInt()
                try {
                    recorder?.stop()
                    recorder?.release()
                    recorder = null
                    // Checks run in order: a recording that never started or lasted under 500 ms,
                    // then size over 5 MiB (5242880 bytes), and only then are the bytes sent.
                    if (started == 0L || durationMs < 500) onError("录音太短，请重新录制") else if (file.length() > 5 * 1024 * 1024) onError("录音文件过大") else onSend(file.readBytes(), durationMs, currentAutoTranscribe.value)
                } catch (_: Exception) {
                    onError("录音失败，请重试")
                } finally {
                    // The file is removed in every outcome, after any bytes have been read into
                    // memory.
                    file.delete()
                }
            }
        }
    }

    // Keyed on granted, so when the permission callback sets it to true this effect restarts and
    // begins recording.
    LaunchedEffect(granted) {
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return@LaunchedEffect
        }
        try {
            MediaRecorder().apply {
                // Stored before configuration, so onDispose can still stop and release the
                // recorder if a later setup call throws.
                recorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 16 kHz sampling at 32 kbps AAC in an MPEG-4 container, matching the .m4a suffix
                // of the temp file.
                setAudioSamplingRate(16_000)
                setAudioEncodingBitRate(32_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // Set only after start succeeds; a nonzero value enables the Send button and marks the
            // recording as valid in finish.
            started = SystemClock.elapsedRealtime()
            // Recording stops on its own after 60 seconds.
            while (seconds < 60) {
                delay(1000)
                seconds += 1
            }
            finish()
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition cancels the timer quietly instead of showing
            // the microphone error.
            throw e
        } catch (_: Exception) {
            onError("无法使用麦克风，请检查权限或结束通话后再录音")
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Going to the background closes the dialog without sending; the recorder and file are
        // cleaned up in onDispose.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) onDismiss() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Wrapped because stop can throw on a recorder that never started; after a normal
            // finish the recorder is null, so these calls do nothing.
            runCatching { recorder?.stop() }
            runCatching { recorder?.release() }
            recorder = null
            file.delete()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("语音消息") },
        text = {
            Column {
                Text("已录制 ${seconds} 秒，最长 60 秒")
                Checkbox(checked = autoTranscribe, onCheckedChange = { autoTranscribe = it })
                Text("发送后自动转文字")
            }
        },
        confirmButton = { TextButton(onClick = finish, enabled = started != 0L && !finished) { Text("发送") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * All player and transcript state is keyed on message.id, so this slot shown with a different
 * message starts clean.
 */
@Composable
fun VoiceMessageContent(message: MessageDto, vm: ChatViewModel, mine: Boolean) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    var player by remember(message.id) { mutableStateOf<MediaPlayer?>(null) }
    var file by remember(message.id) { mutableStateOf<File?>(null) }
    var loading by remember(message.id) { mutableStateOf(false) }
    var playing by remember(message.id) { mutableStateOf(false) }
    var converting by remember(message.id) { mutableStateOf(false) }
    var transcript by remember(message.id) { mutableStateOf("") }
    LaunchedEffect(message.id) {
        // Runs once per message id; ids starting with "local_" are skipped here, and the manual
        // transcribe button is disabled for them.
        if (message.meta?.autoTranscribe == true && !message.id.startsWith("local_")) {
            converting = true
            try {
                transcript = vm.transcribeVoice(message.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                vm.showError(e.message ?: "自动转文字失败，可点击转文字重试")
            } finally {
                converting = false
            }
        }
    }
    val contentColor = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface

    // Going to the background pauses playback, so a later tap resumes it. Disposal also releases
    // the player and deletes the cached file.
    DisposableEffect(message.id, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                runCatching { player?.pause() }
                playing = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            runCatching { player?.stop() }
            runCatching { player?.release() }
            player = null
            file?.delete()
            file = null
        }
    }

    // A tap while playing pauses; otherwise it either resumes the existing player or builds a new
    // one in a coroutine.
    fun play() {
        if (playing) {
            player?.pause()
            playing = false
            return
        }
        scope.launch {
            // A tap with no player (the first, or one after completion or a failure) prepares one,
            // downloading the audio only once. Later taps resume.
            if (player == null) {
                loading = true
                runCatching {
                    // A cached file from an earlier play is reused; without metadata, an empty URL
                    // is passed to the loader.
                    val playable = file ?: vm.loadVoiceFile(message.meta?.url.orEmpty())
                    file = playable
                    // Assigned before configuration, so a failed setup is released below.
                    MediaPlayer().also { player = it }.apply {
                        setDataSource(playable.absolutePath)
                        // On completion the player releases itself and clears the reference, so
                        // the next tap prepares a new player from the cached file.
                        setOnCompletionListener { completed -> playing = false; completed.release(); player = null }
                        prepare()
                        start()
                    }
                    playing = true
                }.onFailure { runCatching { player?.release() }; player = null; vm.showError(it.message ?: "语音加载失败") }
                loading = false
            } else {
                player?.start()
                playing = true
            }
        }
    }

    Column {
        TextButton(
            onClick = ::play,
            enabled = !loading,
            colors = ButtonDefaults.textButtonColors(contentColor = contentColor),
        ) {
            // Rounds up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2, and a missing
            // duration shows 0.
            val text = if (loading) "正在加载…" else "${if (playing) "暂停" else "▶ 语音"} ${((message.meta?.durationMs ?: 0) + 999) / 1000}秒"
            Text(text)
        }
        TextButton(
            onClick = {
                scope.launch {
                    converting = true
                    // On success the new transcript replaces the old one; on failure the previous
                    // transcript stays.
                    runCatching { transcript = vm.transcribeVoice(message.id) }
                        .onFailure { vm.showError(it.message ?: "自动转文字失败，可点击转文字重试") }
                    converting = false
                }
            },
            enabled = !converting && !message.id.startsWith("local_"),
            colors = ButtonDefaults.textButtonColors(contentColor = contentColor),
        ) { Text(if (converting) "正在转换…" else "转文字") }
        // Shown only once a non-blank transcript has arrived.
        if (transcript.isNotBlank()) Text(transcript, color = contentColor)
    }
}
