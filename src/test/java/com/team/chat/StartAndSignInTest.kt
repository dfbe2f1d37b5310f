/*
 * Covers start and the account flows through the login and Me screens. With FreshApp clearing any
 * saved session, start shows the login screen, and under xhdpi its button is checked for a scaled
 * minimum height. Registering through the UI lands on the empty chat list. Login first shows the
 * empty-field and wrong-password messages before it succeeds. Logging out from the Me tab returns
 * to login and clears the stored token.
 */
package com.team.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.team.chat.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start, register, log in and log out, through the login and Me screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAndSignInTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheLoginScreenWhenSignedOut() {
        rule.waitText("登录你的账号")
        rule.waitText("登录")
        rule.snap("login")
    }

    /**
     * xhdpi gives a density of 2.0, so the minimum below is (40 × 0.87 × 2.0).toInt() = 69 px.
     */
    @Config(qualifiers = "xhdpi")
    @Test fun startScalesTheDevicesDensity() {
        rule.waitText("登录你的账号")
        // A button is at least 40 dp high, drawn at 0.87 of the device's density.
        val button = rule.onNode(hasText("登录") and hasClickAction()).fetchSemanticsNode()
        assertTrue(button.size.height >= (40 * 0.87f * rule.activity.resources.displayMetrics.density).toInt())
    }

    @Test fun registeringSignsInToTheMainScreen() {
        // Touching the lazy server starts it, since this test registers through the UI rather than
        // through Peer or signIn.
        server
        // A random suffix, because the server and its users last for the whole run.
        val name = unique("reg")
        rule.click("没有账号？注册新账号")
        rule.field("用户名").performTextInput(name)
        rule.field("昵称").performTextInput("Reg")
        rule.field("密码").performTextInput(PASSWORD)
        rule.click("注册")
        rule.waitText("暂无会话")
        assertEquals(name, rule.vm().state.value.me?.username)
        rule.snap("chats")
    }

    @Test fun loginShowsEmptyFieldAndWrongPasswordErrorsThenSignsIn() {
        val peer = Peer()
        // Pressed with both fields empty, to get the empty-field message.
        rule.click("登录")
        rule.waitText("请输入用户名和密码")
        rule.field("用户名").performTextInput(peer.username)
        rule.field("密码").performTextInput("wrong-password")
        rule.click("登录")
        rule.waitText("用户名或密码错误")
        // Replaces the wrong password; performTextInput would append to it.
        rule.field("密码").performTextReplacement(PASSWORD)
        rule.click("登录")
        rule.waitText("暂无会话")
        assertEquals(peer.user.id, rule.vm().getMyId())
    }

    @Test fun logoutFromTheMeTabReturnsToLogin() {
        rule.signIn()
        rule.click("我的")
        rule.click("退出登录")
        // The logout needs this second, confirming press.
        rule.click("退出")
        rule.waitText("登录你的账号")
        assertNull(SessionStore(rule.activity).token)
    }
}
