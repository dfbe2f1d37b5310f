/*
 * Runs the app under Robolectric and tests voice calls in a private chat, driving the UI on one
 * side and a connected Peer on the other through the stub server's voice socket events. Each test
 * calls friends() first, which grants the microphone, installs a paced fake audio source and
 * befriends a signed-in user with the Peer.
 */
package com.team.chat

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.util.Base64
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/** A voice call in a private chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceCallTest {
    /**
     * Order 0 makes FreshApp the outer rule, so its setup runs before the activity launches and
     * its teardown after the activity closes.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun friends(): Peer {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone gives a 60 ms frame every 60 ms, as a device's does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The source never writes into audioData; returning sizeInShorts reports the whole
                // request as read, so the app gets frames of whatever the buffer already held.
                Thread.sleep(60)
                return sizeInShorts
            }
        })
        val bob = Peer().connect()
        rule.befriend(rule.signIn(), bob)
        return bob
    }

    /**
     * The audio source is static shadow state, so clearing it after each test keeps the sleeping
     * source out of later tests.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test fun dialsRelaysAudioMutesAndHangsUp() {
        val bob = friends()
        rule.click("好友")
        rule.click(bob.username)
        rule.onNodeWithContentDescription("语音通话").performClick()
        rule.waitText("正在呼叫…")
        // The stub server sends voice:incoming only to the Peer's connections that said
        // voice:hello; the callId it carries is needed to accept and to send audio.
        val callId = bob.await("voice:incoming")["callId"]!!.jsonPrimitive.content
        bob.send("voice:accept") { put("callId", callId) }
        rule.waitText("语音通话中 · 听筒播放")
        // Waiting for the app's first relayed frame before answering shows that audio flows from
        // the app's microphone to the peer.
        bob.await("voice:audio")
        // 1920 zero bytes, Base64 encoded; the stub server relays the audio field unchanged to the
        // other side once the call has a callee.
        bob.send("voice:audio") { put("callId", callId); put("audio", Base64.getEncoder().encodeToString(ByteArray(1920))) }
        rule.click("静音")
        rule.waitText("取消静音")
        rule.snap("call")
        rule.click("挂断")
        // Hanging up makes the stub server send voice:ended to the side that did not end the call,
        // here the Peer.
        bob.await("voice:ended")
    }

    @Test fun anIncomingCallIsAcceptedAndEndsWhenTheAppGoesToTheBackground() {
        val bob = friends()
        // The stub server rings only connections that have sent voice:hello, so this invite
        // reaches the app only after its socket has done so.
        bob.send("voice:invite") { put("peerId", rule.vm().getMyId()) }
        rule.waitText("邀请你语音通话")
        rule.click("接听")
        rule.waitText("语音通话中 · 听筒播放")
        // CREATED stops the activity; the stub server sends voice:ended to the Peer whether the
        // app sends voice:end or its socket closes.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        bob.await("voice:ended")
    }
}
