/*
 * Checks the conversation list against live messages from two peers: ordering, unread badges,
 * pinning, muting and clearing unread on open.
 */
package com.team.chat

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The conversations tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationsTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun newestFirstWithUnreadCountsPinMuteAndOpen() {
        val vm = rule.signIn()
        val bob = Peer()
        val carol = Peer()
        rule.befriend(vm, bob)
        rule.befriend(vm, carol)
        bob.say(vm.getMyId(), "hi from bob")
        rule.waitText("hi from bob")
        carol.say(vm.getMyId(), "hi from carol")
        carol.say(vm.getMyId(), "still there?")
        rule.waitText("still there?")
        // Carol's two messages give her badge the count 2.
        rule.waitText("2")
        val titles = { vm.state.value.conversations.map { it.title } }
        // Carol wrote last, so her conversation comes first.
        assertEquals(listOf(carol.username, bob.username), titles())

        rule.onNodeWithText(bob.username).performTouchInput { longClick() }
        rule.click("置顶")
        // Pinning Bob moves his older conversation above Carol's.
        rule.waitUntilTrue { titles() == listOf(bob.username, carol.username) }
        rule.onNodeWithText(carol.username).performTouchInput { longClick() }
        rule.click("消息免打扰")
        // The muted label appears in Carol's row, and the state flag is checked to agree.
        rule.waitText("免打扰")
        assertEquals(true, vm.state.value.conversations.first { it.title == carol.username }.muted)
        rule.snap("conversations")

        rule.click(bob.username)
        rule.waitUntilTrue { vm.state.value.activeConv?.title == bob.username }
        // Opening the conversation must bring its unread count back to 0.
        rule.waitUntilTrue { vm.state.value.conversations.first { it.title == bob.username }.unread == 0 }
    }
}
