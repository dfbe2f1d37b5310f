/*
 * Runs the chat screen end to end under Robolectric: each test signs in through MainActivity,
 * scripts a Peer account on the other side, drives the UI by visible labels and waits on the view
 * model's state. The tests cover sending, replying and recalling, paging older history, drafts
 * with typing notices and back, and group mentions.
 */
package com.team.chat

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.team.chat.data.convKey
import com.team.chat.data.privateConvId
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat screen of a private conversation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    /**
     * Rule order 0 makes FreshApp the outer rule, so its setup runs before the activity is
     * launched.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the chat through the friends tab and returns the signed-in view model once the active
     * conversation's peer is this friend.
     */
    private fun openChatWith(peer: Peer) = rule.signIn().also { vm ->
        rule.befriend(vm, peer)
        rule.click("好友")
        rule.click(peer.username)
        rule.waitUntilTrue { vm.state.value.activeConv?.peerId == peer.user.id }
    }

    @Test fun sendsRepliesAndRecallsMessages() {
        val bob = Peer().connect()
        val vm = openChatWith(bob)
        val key = convKey("private", privateConvId(vm.getMyId(), bob.user.id))
        rule.field("输入消息").performTextInput("hello bob")
        rule.click("发送")
        // The id from the message Bob receives must also appear in the local list, which ties the
        // message on screen to the one actually delivered.
        val sent = bob.await("message")["message"]!!.jsonObject
        assertEquals("hello bob", sent["content"]!!.jsonPrimitive.content)
        rule.waitUntilTrue { vm.state.value.messages[key].orEmpty().any { it.id == sent["id"]!!.jsonPrimitive.content } }

        bob.say(vm.getMyId(), "how are you?")
        rule.waitText("how are you?")
        rule.onNodeWithText("how are you?").performTouchInput { longClick() }
        rule.click("回复")
        rule.field("输入消息").performTextInput("fine")
        rule.click("发送")
        rule.waitUntilTrue { vm.state.value.messages[key].orEmpty().any { it.content == "fine" && it.replyTo?.content == "how are you?" } }
        rule.snap("chat")

        rule.onNodeWithText("hello bob").performTouchInput { longClick() }
        rule.click("撤回")
        rule.waitText("你撤回了一条消息")
        bob.await("recall")
    }

    @Test fun pagesOlderMessagesOldestFirst() {
        val bob = Peer()
        val name = unique("me")
        val vm = rule.signIn(name)
        rule.befriend(vm, bob)
        val me = vm.getMyId()
        // The messages arrive while the user is signed out, so none is held before the first page.
        rule.runOnUiThread { vm.logout() }
        rule.waitUntilTrue { !vm.state.value.authenticated }
        repeat(35) { bob.say(me, "m$it") }
        rule.logIn(name)
        val convId = privateConvId(me, bob.user.id)
        rule.runOnUiThread { vm.openConversation("private", convId, bob.username, bob.user.id) }
        val messages = { vm.state.value.messages[convKey("private", convId)].orEmpty() }
        // With 35 waiting messages the first page holds 30, the newest ones m5 to m34 in
        // oldest-first order, so loading earlier must put exactly m0 to m4 in front of them.
        rule.waitUntilTrue { messages().size == 30 }
        assertEquals("m5", messages().first().content)
        // The button is at the list's far end, so the last scrollable node is scrolled until it is
        // reachable before clicking.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("加载更早的消息"))
        rule.click("加载更早的消息")
        rule.waitUntilTrue { messages().size == 35 }
        assertEquals((0 until 35).map { "m$it" }, messages().map { it.content })
    }

    @Test fun keepsADraftShowsTypingAndBackCloses() {
        val bob = Peer().connect()
        val vm = openChatWith(bob)
        val convId = vm.state.value.activeConv!!.convId
        rule.field("输入消息").performTextInput("half a thought")
        // Typing into the field must itself emit a typing event for Bob to see.
        bob.await("typing")
        bob.send("typing") { put("convType", "private"); put("convId", convId) }
        rule.waitText("${bob.username} 正在输入…")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitUntilTrue { vm.state.value.activeConv == null }
        // Back closes the chat but the text stays as the draft, which reappears in the field when
        // the chat is reopened.
        assertEquals("half a thought", vm.loadDraft(convId))
        rule.click(bob.username)
        rule.waitText("half a thought")
        // takeIf keeps the typing entry only when it belongs to someone other than Bob, so the
        // assertion allows null or Bob's notice, never one for the user.
        assertNull(vm.state.value.typing?.takeIf { it.userId != bob.user.id })
    }

    @Test fun mentionsGroupMembersFromThePicker() {
        val account = Peer()
        // The mention picker loads members for VIP and staff roles; test code makes this one VIP.
        server.api.users.getValue(account.user.id).role = "vip"
        val vm = rule.logIn(account.username)
        val bob = Peer()
        rule.befriend(vm, bob)
        rule.runOnUiThread { vm.createGroup("Crew", listOf(bob.user.id)) {} }
        rule.click("群聊")
        rule.waitText("Crew")
        rule.click("Crew")
        // The picker counts 1 member in a group of two, so the user is left out of it.
        rule.click("@")
        rule.waitText("提醒群里的 1 位成员")
        rule.click(bob.username)
        rule.click("@")
        rule.click("全体成员")
        rule.waitText("@${bob.username} @全体成员 ")
        rule.click("发送")
        rule.waitUntilTrue { vm.state.value.messages.values.flatten().any { !it.id.startsWith("local_") } }
        // Bob was picked before everyone, yet mentions list "all" first and then Bob's id.
        assertEquals(listOf("all", bob.user.id), vm.state.value.messages.values.flatten().single().mentions)
    }
}
