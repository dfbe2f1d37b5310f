/*
 * Checks that what another user does reaches the app by push, without a refresh. Bob connects
 * through the app's own ChatSocket, which makes him online. He then sends a message, recalls it
 * and marks the app user's reply as read, while a third user sends a friend request and Bob
 * creates a group. Each step waits for the result to show on screen or in the view model's state.
 */
package com.team.chat

import androidx.compose.ui.test.performTextInput
import com.team.chat.data.privateConvId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Pushes over the encrypted socket reach the screens without a refresh. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RealTimeTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun messagesRecallsReadsPresenceFriendsAndGroupsArrive() {
        val vm = rule.signIn()
        // connect blocks until Bob's socket is open, so the presence check below has something to
        // wait for.
        val bob = Peer().connect()
        rule.befriend(vm, bob)
        rule.waitUntilTrue { bob.user.id in vm.state.value.onlineUsers }
        val sent = bob.say(vm.getMyId(), "live message")
        rule.waitText("live message")
        rule.click(bob.username)
        // Recalls the message using the conversation and message ids that the send returned.
        runBlocking { bob.api.recallMessage("private", sent.convId, sent.id) }
        rule.waitText("${bob.username}撤回了一条消息")

        rule.field("输入消息").performTextInput("read me")
        rule.click("发送")
        // Waits until Bob's socket has received the reply, so that marking the conversation read
        // cannot come before the message exists.
        bob.await("message") { it["message"]!!.jsonObject["content"]!!.jsonPrimitive.content == "read me" }
        runBlocking { bob.api.markRead("private", privateConvId(vm.getMyId(), bob.user.id)) }
        rule.waitText("已读")

        // Dave has no socket and is not a friend: his request must reach the app by push alone.
        val dave = Peer()
        runBlocking { dave.api.addFriend(vm.getMyId()) }
        rule.waitUntilTrue { vm.state.value.incomingRequests.any { it.user.id == dave.user.id } }
        runBlocking { bob.api.createGroup("Pushed", listOf(vm.getMyId())) }
        rule.waitUntilTrue { vm.state.value.groups.any { it.name == "Pushed" } }
    }
}
