/*
 * Exercises groups from creation to leaving in one test: creating with a picked friend, joining
 * another user's group by its code, editing name and notice from the detail screen, adding and
 * removing a member, and leaving.
 */
package com.team.chat

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Groups, from the groups tab and the group chat's detail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupsTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun createJoinRenameAddRemoveAndLeave() {
        val vm = rule.signIn()
        val bob = Peer()
        val carol = Peer()
        rule.befriend(vm, bob)
        rule.befriend(vm, carol)
        rule.click("群聊")
        rule.click("创建群聊")
        rule.field("群名称").performTextInput("Team A")
        rule.click(bob.username)
        rule.click("创建")
        // Two people: the user and Bob.
        rule.waitText("2 人")

        // Carol creates this group through the API, so the user can reach it only through its join
        // code.
        val other = runBlocking { carol.api.createGroup("Carol's", emptyList()) }
        rule.click("加入群聊")
        rule.field("群号").performTextInput(other.joinCode)
        rule.click("加入")
        rule.waitText("Carol's")
        rule.snap("groups")

        rule.click("Team A")
        rule.onNodeWithContentDescription("群详情").performClick()
        // The detail screen shows the same join code the view model holds.
        rule.waitText("群号：" + vm.state.value.groups.first { it.name == "Team A" }.joinCode)
        rule.field("群名称").performTextReplacement("Team B")
        rule.field("群公告").performTextInput("Meet at 9")
        rule.click("保存群资料")
        rule.waitUntilTrue { vm.state.value.groups.any { it.name == "Team B" && it.notice == "Meet at 9" } }
        rule.click("添加成员")
        rule.click(carol.username)
        rule.click("添加")
        rule.waitText("成员（3）")
        rule.snap("group-detail")
        // Adding Carol made three; removing the last listed member brings it back to two.
        rule.onAllNodesWithText("移除").onLast().performClick()
        rule.waitText("成员（2）")
        rule.onNodeWithText("退出群聊").performScrollTo().performClick()
        // Leaving closes the chat and drops the group locally.
        rule.waitUntilTrue { vm.state.value.activeConv == null && vm.state.value.groups.none { it.name == "Team B" } }
        // Bob still sees the group, under its new name, after the user leaves.
        assertEquals(listOf("Team B"), runBlocking { bob.api.groups() }.map { it.name })
    }
}
