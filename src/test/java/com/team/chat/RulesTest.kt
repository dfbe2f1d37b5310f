/*
 * Checks rules that the features depend on, using the repository's internals and calling the
 * server directly. The first test sends a socket callback with an outdated generation, which must
 * change nothing; it then drops the server side and follows the reconnect delay, and shows that
 * connecting again replaces a socket that is still open. The second shows a pending send replaced
 * by the server's copy without a duplicate, and a send to a non-friend left marked failed. The
 * third expects 401 for an unknown token, 403 for a non-member reading a group, and an
 * IllegalArgumentException when one character of a sealed envelope is altered.
 */
package com.team.chat

import android.os.Looper
import com.team.chat.data.ApiClient
import com.team.chat.data.ApiException
import com.team.chat.data.ChatRepositorySocketListener
import com.team.chat.data.convKey
import com.team.chat.data.privateConvId
import com.team.chat.net.SecureTransport
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules that the app's features rest on, in the repository and in the server's replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun staleSocketCallbacksAreIgnoredAndReconnectsBackOff() {
        val vm = rule.signIn()
        val repository = vm.repository
        // One below the current generation stands for a listener of a socket already replaced, so
        // its onClosed must neither disconnect nor schedule a reconnect.
        ChatRepositorySocketListener(repository.socketGeneration - 1, repository).onClosed("old socket")
        assertTrue(vm.state.value.connected)
        assertNull(repository.reconnectJob)

        server.connectionsOf(vm.getMyId()).forEach { it.close() }
        rule.waitUntilTrue { !vm.state.value.connected }
        assertEquals(2000L, repository.reconnectDelay)
        // One second of main-looper time, less than the 2000 read above, is enough for the
        // reconnect here, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        rule.waitUntilTrue { vm.state.value.connected }
        assertEquals(1000L, repository.reconnectDelay)

        // Connecting again closes the socket that is still open.
        rule.waitUntilTrue { server.connectionsOf(vm.getMyId()).isNotEmpty() }
        // Keeps the connection objects open now, so the check below can tell new ones from old.
        val first = server.connectionsOf(vm.getMyId())
        repository.socket!!.connect()
        // Passes only once new connections exist and none of the earlier ones remain.
        rule.waitUntilTrue { server.connectionsOf(vm.getMyId()).let { now -> now.isNotEmpty() && now.none { it in first } } }
    }

    @Test fun aPendingSendIsMatchedByClientIdAndAFailedOneIsMarked() {
        val vm = rule.signIn()
        val bob = Peer()
        val stranger = Peer()
        rule.befriend(vm, bob)
        val key = convKey("private", privateConvId(vm.getMyId(), bob.user.id))
        rule.runOnUiThread { vm.sendMessage("private", privateConvId(vm.getMyId(), bob.user.id), "once") }
        // Waits for the server's copy, whose id has no "local_" prefix.
        rule.waitUntilTrue { vm.state.value.messages[key].orEmpty().any { !it.id.startsWith("local_") } }
        rule.waitForIdle()
        // Exactly one entry: the local copy was replaced when the server's copy came back, not
        // added to.
        assertEquals(listOf("once"), vm.state.value.messages[key]!!.map { it.content })

        val strangerConv = privateConvId(vm.getMyId(), stranger.user.id)
        // The stranger is not a friend, so the conversation is opened by hand before sending.
        rule.runOnUiThread { vm.openConversation("private", strangerConv, stranger.username, stranger.user.id) }
        rule.runOnUiThread { vm.sendMessage("private", strangerConv, "anyone?") }
        rule.waitText("发送失败")
        // single: the failed message stays as the only entry, and its id is the one recorded in
        // failedMessages.
        val failed = vm.state.value.messages[convKey("private", strangerConv)]!!.single()
        assertEquals(setOf(failed.id), vm.state.value.failedMessages)
    }

    @Test fun theServerRefusesUnknownTokensOutsidersAndTamperedEnvelopes() {
        val owner = Peer()
        val outsider = Peer()
        var signedOut = false
        // The third argument is called on a 401; signedOut records that it ran.
        val stale = ApiClient(BuildConfig.DEFAULT_SERVER_URL, { "not-a-token" }, { signedOut = true })
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { stale.me() } }.code)
        assertTrue(signedOut)
        // Opening the socket with a bad token throws at once, with the same 401 code.
        assertEquals(401, assertThrows(ApiException::class.java) { SecureTransport.socket(BuildConfig.DEFAULT_SERVER_URL, "not-a-token") }.code)

        // Created with no other members, so the outsider is not in it.
        val group = runBlocking { owner.api.createGroup("Closed", emptyList()) }
        assertEquals(403, assertThrows(ApiException::class.java) { runBlocking { outsider.api.messages("group", group.id) } }.code)

        val request = Request.Builder().url(BuildConfig.DEFAULT_SERVER_URL + "/api/me").header("Authorization", "Bearer ${owner.token}").build()
        val client = OkHttpClient()
        val tampered = assertThrows(IllegalArgumentException::class.java) {
            // execute seals the request and passes it to this block for sending, which lets the
            // test alter the body on the way.
            SecureTransport.execute(request) { sealed ->
                val envelope = JSONObject(Buffer().also { sealed.body!!.writeTo(it) }.readUtf8())
                val c = envelope.getString("c")
                // Swaps the character at index 20 of "c" for "A", or for "B" if it already is "A",
                // so it always changes while the length stays the same; "c" must be longer than 20
                // characters.
                envelope.put("c", c.substring(0, 20) + (if (c[20] == 'A') 'B' else 'A') + c.substring(21))
                client.newCall(sealed.newBuilder().post(envelope.toString().toRequestBody("application/json".toMediaType())).build()).execute()
            }
        }
        assertEquals("加密连接失败，请确认服务端已升级", tampered.message)
    }
}
