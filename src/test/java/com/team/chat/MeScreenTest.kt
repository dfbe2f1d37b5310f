/*
 * Drives the Me tab of MainActivity under Robolectric against the shared stub server. One test
 * raises a newly registered account to "vip" straight in the server's user table, then saves a
 * nickname and a message retention time and tries a CDK that the server does not accept. The other
 * uses an ordinary account, where retention opens only a notice and the update check ends in a
 * dialog. FreshApp runs first so that no session or update dialog is left over from an earlier
 * test.
 */
package com.team.chat

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Me tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeScreenTest {
    /**
     * Order 0 puts the process reset before the compose rule launches the activity, so the app
     * starts signed out.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun vipUserEditsNicknameAndRetentionAndRedeemIsRefused() {
        val account = Peer()
        // VIP is a purchase: only test code makes this account VIP.
        server.api.users.getValue(account.user.id).role = "vip"
        // logIn rather than signIn: Peer has already registered this account, and logIn waits
        // until the app is both authenticated and connected.
        val vm = rule.logIn(account.username)
        rule.click("我的")
        rule.waitText("在线")
        rule.waitText("好友申请")
        rule.snap("me")

        rule.click("修改昵称")
        rule.field("昵称").performTextReplacement("小明")
        rule.click("保存")
        rule.waitText("小明")

        rule.click("消息保留时间")
        rule.field("保留时间(分钟)").performTextReplacement("30")
        rule.click("保存")
        rule.waitText("30 分钟")
        // Checked in the view model's state as well as on screen, so the saved value came back
        // into the signed-in user.
        assertEquals(30, vm.state.value.me?.messageRetentionMinutes)

        rule.click("CDK激活VIP")
        rule.field("CDK").performTextInput("ANY-CODE-123")
        rule.click("激活")
        // No code was issued on the server, so any code is refused with this message.
        rule.waitText("兑换码无效或已被使用")
        rule.snap("me-redeem")
    }

    @Test fun plainUserSeesTheRetentionNoticeAndTheUpdateCheckError() {
        rule.signIn()
        rule.click("我的")
        // No "好友申请" entry here, unlike the VIP account in the first test.
        rule.onAllNodesWithText("好友申请").assertCountEquals(0)
        rule.click("消息保留时间")
        rule.waitText("知道了")
        // The ordinary account gets no minutes field, only the notice that "知道了" closes.
        rule.onAllNodesWithText("保留时间(分钟)").assertCountEquals(0)
        rule.click("知道了")
        rule.click("检查客户端更新")
        rule.waitText("检查更新")
        rule.waitText("继续聊天")
    }
}
