/*
 * Runs a one-to-one voice call whose signalling goes out through the send callback and comes in
 * through event(), with progress published as a VoiceState flow. dial or accept starts the
 * exchange, and a voice:active event for the current call opens a 16 kHz mono 16-bit microphone
 * and player. Two threads then run: one sends 960-sample frames as Base64, and one plays received
 * frames from a small queue. The epoch counter and the running flag tie both threads to one call,
 * and each ending path reaches reset, which bumps the epoch, releases the audio and restores the
 * audio settings. Public methods lock the instance, while the threads read the volatile flags
 * without the lock.
 */
package com.team.chat.net

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class VoiceController(
    context: Context,
    private val send: (type: String, build: JsonObjectBuilder.() -> Unit) -> Boolean
) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _state = MutableStateFlow(VoiceState())
    val state: StateFlow<VoiceState> = _state.asStateFlow()
    /**
     * Each frame is 1920 bytes, or 60 ms at 16 kHz, so the queue holds at most 300 ms; offer drops
     * incoming frames once it is full.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(5)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by dial and cancelled by voice:active or reset. hangup clears the state first, so the
     * error set afterwards is what stays visible.
     */
    private val timeout = Runnable {
        hangup()
        _state.value = VoiceState(error = "呼叫超时，请确认对方已更新客户端")
    }
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    /**
     * Saved by startAudio and written back by reset only while audioConfigured is true.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var hasFocus = false
    private var audioConfigured = false
    /**
     * Volatile because the record and play threads read these without holding the lock.
     */
    @Volatile private var running = false
    @Volatile private var epoch = 0
    /**
     * Audio-focus loss values are negative, so losing focus ends the call.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change < 0) hangup()
    }

    @Synchronized fun dial(peer: String, title: String) {
        // A non-empty title marks a call in progress, so a second dial is ignored.
        if (_state.value.title.isNotEmpty()) return
        _state.value = VoiceState(title = title)
        handler.postDelayed(timeout, 40_000)
        // When sending fails, reset clears the state and the pending timeout.
        if (!send("voice:invite") { put("peerId", peer) }) reset("连接已断开")
    }

    @Synchronized fun accept() {
        val id = _state.value.id
        // Only an incoming call with a known id is accepted, and only once, so repeated taps do
        // nothing.
        if (id.isEmpty() || !_state.value.incoming || _state.value.accepting || _state.value.active) return
        _state.value = _state.value.copy(accepting = true)
        if (!send("voice:accept") { put("callId", id) }) reset("连接已断开")
    }

    @Synchronized fun hangup() {
        val id = _state.value.id
        // An outgoing call has no id until voice:ringing arrives, so before that the server is not
        // told.
        if (id.isNotEmpty()) send("voice:end") { put("callId", id) }
        reset()
    }
    @Synchronized fun mute() { _state.value = _state.value.copy(muted = !_state.value.muted) }

    // Primitive content of a field, or "" when it is missing or null.
    private fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull ?: ""

    @Synchronized fun event(event: JsonObject): Boolean {
        val type = event.string("type")
        if (type == "error" && event.string("ref").startsWith("voice:")) {
            // An error for a different call is consumed without touching this one; an error
            // without a callId applies to the current call.
            if (event.string("callId").isNotEmpty() && event.string("callId") != _state.value.id) return true
            val id = _state.value.id
            if (id.isNotEmpty()) send("voice:end") { put("callId", id) }
            reset(event.string("error"))
            return true
        }
        // false tells the caller the event was not voice signalling.
        if (!type.startsWith("voice:")) return false
        val id = event.string("callId")
        // ringing gives the id of our own outgoing call, but if nothing is dialling the server's
        // call is ended; incoming while busy is refused the same way.
        when (type) {
            "voice:ringing" -> if (_state.value.title.isEmpty()) send("voice:end") { put("callId", id) } else _state.value = _state.value.copy(id = id)
            "voice:incoming" -> if (_state.value.title.isNotEmpty()) send("voice:end") { put("callId", id) } else _state.value = VoiceState(
                id = id, incoming = true, title = event.string("name").ifEmpty { "好友" })
            "voice:active" -> if (id == _state.value.id) {
                handler.removeCallbacks(timeout)
                // If any audio step throws, hangup clears everything and then the permission error
                // is shown.
                try { startAudio(); _state.value = _state.value.copy(incoming = false, active = true, accepting = false) }
                catch (_: Exception) { hangup(); _state.value = VoiceState(error = "无法打开麦克风或扬声器，请检查权限") }
            }
            "voice:audio" -> if (id == _state.value.id && running) {
                val bytes = runCatching { Base64.decode(event.string("audio"), Base64.NO_WRAP) }.getOrNull()
                // Only full 1920-byte frames are queued; bad Base64 gives null and is dropped.
                if (bytes?.size == 1920) queue.offer(bytes)
            }
            "voice:ended" -> if (id == _state.value.id) reset(
                if (event.string("reason") == "no-answer") "对方暂未接听" else "通话已结束"
            )
        }
        // Every voice: type counts as handled, even one not listed.
        return true
    }

    private fun startAudio() {
        if (running) return
        check(manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        hasFocus = true
        // Set before the mode changes, so reset restores mode and speaker even if a later step
        // throws.
        audioConfigured = true
        previousMode = manager.mode
        previousSpeaker = manager.isSpeakerphoneOn
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        manager.isSpeakerphoneOn = false
        val recordMin = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(recordMin > 0)
        recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16_000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(recordMin, 7_680))
        check(recorder?.state == AudioRecord.STATE_INITIALIZED)
        val playMin = AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(playMin > 0)
        player = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(16_000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(playMin, 3_840))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        check(player?.state == AudioTrack.STATE_INITIALIZED)
        val input = recorder!!
        val output = player!!
        // Captured once, so every frame the thread sends carries the id of the call it started
        // under.
        val callId = _state.value.id
        input.startRecording(); output.play(); running = true
        // Each thread keeps its own copy of the epoch; once reset or a later call raises the
        // epoch, the thread stops.
        val current = ++epoch
        recordThread = Thread {
            try {
                val samples = ShortArray(960)
                while (running && current == epoch) {
                    var offset = 0
                    // read can return fewer samples than asked, so it loops until all 960 are
                    // filled.
                    while (running && current == epoch && offset < samples.size) {
                        val read = input.read(samples, offset, samples.size - offset)
                        if (read <= 0) throw IllegalStateException("Microphone disconnected")
                        offset += read
                    }
                    if (!running || current != epoch) return@Thread
                    val bytes = ByteArray(1920)
                    // Samples are written little-endian, so 0x1234 becomes 0x34, 0x12; while muted
                    // the array stays zero and silence is still sent.
                    if (!_state.value.muted) samples.forEachIndexed { i, s -> bytes[i * 2] = s.toByte(); bytes[i * 2 + 1] = (s.toInt() shr 8).toByte() }
                    if (!send("voice:audio") { put("callId", callId); put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP)) }) {
                        throw IllegalStateException("Voice connection closed")
                    }
                }
            } catch (_: Exception) {
                // endAudio ends the call only if this thread's epoch is still current, so a stale
                // thread cannot end a newer call.
                endAudio(current)
            }
        }.apply { name = "voice-record"; start() }
        playThread = Thread {
            try {
                while (running && current == epoch) {
                    // The 200 ms wait lets the loop recheck running and epoch when no audio
                    // arrives.
                    val bytes = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                    if (!running || current != epoch) return@Thread
                    if (output.write(bytes, 0, bytes.size) < 0) throw IllegalStateException("Voice playback failed")
                }
            } catch (_: Exception) {
                endAudio(current)
            }
        }.apply { name = "voice-play"; start() }
    }
    @Synchronized private fun endAudio(current: Int) { if (running && current == epoch) hangup() }

    @Synchronized fun reset(error: String = "") {
        val hadAudio = audioConfigured
        // The epoch is raised and running cleared first, so both threads exit at their next check.
        ++epoch; handler.removeCallbacks(timeout); running = false
        // Each call is wrapped separately, so one failing stop or release does not skip the rest.
        runCatching { recorder?.stop() }; runCatching { player?.stop() }
        runCatching { recorder?.release() }; runCatching { player?.release() }
        recorder = null; player = null; queue.clear()
        if (hasFocus) runCatching { manager.abandonAudioFocus(focusListener) }
        hasFocus = false
        audioConfigured = false
        if (hadAudio) runCatching {
            manager.mode = previousMode
            manager.isSpeakerphoneOn = previousSpeaker
        }
        // The whole state is replaced; an empty error means the call ended without a message.
        _state.value = VoiceState(error = error)
    }
}
