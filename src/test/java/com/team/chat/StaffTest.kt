package com.team.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.team.chat.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The staff's user-management dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StaffTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Starts what the last action set off, then lets the dialog's request finish while compose is
     * still: under the compose test's unconfined dispatcher the dialog's coroutines resume on the
     * network thread, and state that they write while a frame is being composed can be missed. The
     * server answers slowly here, so each answer lands in the pause.
     */
    private fun settle() {
        rule.waitForIdle()
        Thread.sleep(1200)
    }

    @After fun fast() {
        server.latencyMillis = 0
    }

    @Test fun pagesUsersDisablesEnablesAndPullsIntoAGroup() {
        // "staffadmin" is the account that the test server's start names as staff.
        val staff = Peer("staffadmin")
        val target = Peer()
        repeat(maxOf(0, 101 - server.api.users.size)) { Peer() }
        val group = runBlocking { staff.api.createGroup("Support", emptyList()) }
        rule.logIn(staff.username)
        server.latencyMillis = 400
        rule.click("好友")
        rule.onNodeWithContentDescription("全站用户").performClick()
        settle()
        rule.waitText("下一页")
        // The page buttons lie below the list, past the small test screen's edge: pressed by their action.
        rule.onNodeWithText("下一页").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        rule.waitText("上一页")

        rule.field("昵称或手机号").performTextInput(target.username)
        settle()
        rule.waitText(target.user.id)
        rule.snap("staff")
        val account = server.api.users.getValue(target.user.id)
        rule.click("禁用")
        settle()
        assertTrue(account.disabled)
        rule.waitText("启用")
        rule.click("搜索")
        settle()
        rule.click("启用")
        settle()
        assertFalse(account.disabled)
        // Then the page reloads to show the change.
        settle()

        rule.click("拉入群聊")
        settle()
        rule.click("Support · 1人")
        rule.waitUntilTrue { runBlocking { staff.api.group(group.id) }!!.members.any { it.id == target.user.id } }
        // Disabling signed the account out everywhere.
        assertEquals(401, runCatching { runBlocking { target.api.me() } }.exceptionOrNull().let { (it as ApiException).code })
    }
}
