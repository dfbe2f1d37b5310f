/*
 * Runs the app under Robolectric and tests voice messages in a private chat. The test records,
 * sends and plays a message, then receives one from a Peer and transcribes it by its button. Every
 * ShadowMediaPlayer reports a 2000 ms source and is kept in players, so waits can check the newest
 * player directly.
 */
package com.team.chat

import android.Manifest
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.team.chat.data.MessageMeta
import com.team.chat.data.privateConvId
import com.team.chat.data.uploadFileBody
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/** Voice messages: record and send, play, transcribe by the button and automatically. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceMessageTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun recordsSendsPlaysAndTranscribes() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // MediaInfo takes the duration and the preparation delay: each source lasts 2000 ms and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Each player keeps a device's states: a call in the wrong one puts it in error.
        ShadowMediaPlayer.setCreateListener { player, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE; players += player }
        val bob = Peer()
        val vm = rule.signIn()
        rule.befriend(vm, bob)
        rule.click("好友")
        rule.click(bob.username)

        rule.click("🎤")
        rule.waitText("语音消息")
        // The device's recorder writes the audio; here the test does.
        rule.activity.cacheDir.listFiles { f -> f.name.startsWith("voice-record-") }!!.single().writeBytes(ByteArray(3000) { it.toByte() })
        // Lets 2 seconds pass on the main looper's clock while the recorder is running.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        // The dialog's only toggleable node; the check on autoTranscribe below shows that it ends
        // up switched on.
        rule.onNode(isToggleable()).performClick()
        // hasAnyAncestor(isDialog()) keeps this from matching a 发送 outside the dialog.
        rule.onNode(hasText("发送") and hasAnyAncestor(isDialog())).performClick()
        rule.waitText("（3000 字节）", substring = true)
        // single() fails the test unless exactly one voice message is held across all
        // conversations.
        val meta = vm.state.value.messages.values.flatten().single { it.type == "voice" }.meta!!
        assertEquals(true, meta.autoTranscribe)

        // Rounds up to whole seconds: 2000 ms gives (2000 + 999) / 1000 = 2, and 2001 ms gives 3.
        val seconds = (meta.durationMs + 999) / 1000
        rule.click("▶ 语音 ${seconds}秒")
        // The label turning to 暂停 shows that playback has started.
        rule.waitText("暂停 ${seconds}秒")
        rule.snap("chat-voice")
        // Played to its end, the message plays again on the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        rule.click("▶ 语音 ${seconds}秒")
        // players.last() is the most recently created player, so the wait reads the latest
        // playback state.
        rule.waitUntilTrue { players.last().isPlaying }
        // The background pauses it; back in front, a tap resumes it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.click("▶ 语音 ${seconds}秒")
        rule.waitUntilTrue { players.last().isPlaying }

        runBlocking {
            // The stub server accepts a non-text message only if its meta url names an upload
            // owned by the sender, so Bob uploads 500 zero bytes first.
            val upload = uploadFileBody(bob.api, "v.m4a", "voice", "audio/mp4", ByteArray(500))
            // 900 ms rounds up to the label 语音 1秒 awaited below.
            val meta = MessageMeta(url = upload.url, size = upload.size, mime = upload.mime, durationMs = 900)
            // A fresh UUID is used as the clientId because the stub server returns the stored
            // message for a repeated clientId from the same sender.
            bob.api.sendMessage("private", privateConvId(bob.user.id, vm.getMyId()), UUID.randomUUID().toString(), "", "voice", meta)
        }
        rule.waitText("▶ 语音 1秒")
        // onLast takes the last matching 转文字 node, the one on Bob's message, which is the newest.
        rule.onAllNodesWithText("转文字").onLast().performClick()
        rule.waitText("语音 1 秒（500 字节）")
    }
}
