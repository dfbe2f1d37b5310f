/*
 * Walks the friends tab through a whole friendship, mixing UI steps with direct API calls made as
 * the peer accounts: searching and sending a request, accepting one, setting a remark, opening a
 * chat and removing a friend.
 */
package com.team.chat

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The friends tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun searchAddAcceptRemarkOpenAndRemove() {
        val vm = rule.signIn()
        val bob = Peer().connect()
        val carol = Peer()
        rule.click("好友")
        rule.waitText("还没有好友，点右上角添加")
        rule.onNodeWithContentDescription("添加好友").performClick()
        rule.field("用户名或昵称").performTextInput(bob.username)
        rule.waitText("@${bob.username}")
        rule.click("添加")
        bob.await("friends")
        // The request must reach the server as Bob's single incoming request, from this user.
        assertEquals(vm.getMyId(), runBlocking { bob.api.friendRequests() }.incoming.single().user.id)
        rule.click("关闭")

        // Carol's request arrives without any UI action, so the incoming section must appear on
        // its own.
        runBlocking { carol.api.addFriend(vm.getMyId()) }
        rule.waitText("收到的好友申请")
        rule.click("接受")
        rule.waitUntilTrue { vm.state.value.friends.any { it.id == carol.user.id } }
        runBlocking { bob.api.acceptRequest(bob.api.friendRequests().incoming.single().id) }
        rule.waitText(bob.username)
        // Only Bob called connect(), so the online label refers to him.
        rule.waitText("在线")
        rule.snap("friends")

        rule.onNodeWithText(carol.username).performTouchInput { longClick() }
        rule.click("修改备注")
        rule.field("备注").performTextInput("Carol C")
        rule.click("保存")
        // The remark replaces Carol's name in the list.
        rule.waitText("Carol C")

        rule.click(bob.username)
        rule.waitUntilTrue { vm.state.value.activeConv?.peerId == bob.user.id }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText(bob.username).performTouchInput { longClick() }
        rule.click("删除好友")
        rule.waitUntilTrue { vm.state.value.friends.none { it.id == bob.user.id } }
        // Removal must also empty Bob's own friend list on the server.
        assertTrue(runBlocking { bob.api.friends() }.isEmpty())
    }
}
